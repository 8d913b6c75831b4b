/*
 * Drives the MibeVikNative interface as page script would. Every call passes the capability token
 * read from the home page and a fresh lowercase hex id, and replies come back as evaluated scripts
 * that AppRun collects. Covered are API calls through ApiServer with the session kept across
 * launches, the bootstrap object in the home page, refused calls, cancellation and error replies.
 * Export is covered too: save starts a CREATE_DOCUMENT picker, the test hands the result back
 * itself, and then waits for the saved toast.
 */
package ru.mibevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

/** Jobs 2, 4 and 5 through MibeVikNative, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
  private AppRun app;
  private String token;
  /**
   * JUnit makes a new instance for each test, so ids start again from 1 in every test.
   */
  private int calls;

  @Before
  public void launch() throws Exception {
    ApiServer.start();
    app = AppRun.launch();
    token = app.token();
  }

  @After
  public void close() {
    app.close();
  }

  private String nextId() {
    // The counter as 24 lowercase hex digits: the first call gives 23 zeros followed by 1.
    return String.format("%024x", ++calls);
  }

  /** Makes an API call and returns the reply handed to window.mibevikAndroidComplete. */
  private JSONObject call(String method, String path, String body) throws Exception {
    String id = nextId();
    assertTrue(app.bridge().request(token, id, path, method, body));
    // Searching for the quoted id matches it as the JSON string the reply script passes first.
    String script = app.awaitScript(JSONObject.quote(id), 15_000);
    String prefix = "window.mibevikAndroidComplete?.(" + JSONObject.quote(id) + ",";
    // A reply looks like window.mibevikAndroidComplete?.("id",{...}); the object between that
    // comma and the last parenthesis is parsed.
    assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
    return new JSONObject(script.substring(prefix.length(), script.length() - 1));
  }

  private JSONObject bootstrap(String page) throws Exception {
    // The bootstrap JSON sits between "window.mibevikBoot=" and ";window.mibevikCapability" in the
    // page.
    int start = page.indexOf("window.mibevikBoot=") + "window.mibevikBoot=".length();
    return new JSONObject(page.substring(start, page.indexOf(";window.mibevikCapability")));
  }

  private JSONObject register() throws Exception {
    // A random name avoids the 409 that a taken name gets.
    String name = "user-" + UUID.randomUUID();
    JSONObject reply = call("POST", "/api/register",
        new JSONObject().put("name", name).put("password", "secret-1").toString());
    assertEquals(201, reply.getInt("status"));
    return new JSONObject(reply.getString("body")).getJSONObject("user");
  }

  @Test
  public void apiCallsKeepTheSessionAndBootstrapCarriesUserAndProgress() throws Exception {
    // With the server up but nobody signed in, the bootstrap is ready with user null.
    assertEquals("{\"desktop\":true,\"android\":true,\"ready\":true,\"user\":null}",
        bootstrap(app.home()).toString());

    JSONObject user = register();
    JSONObject me = call("GET", "/api/me", "");
    assertEquals("application/json; charset=utf-8",
        me.getJSONObject("headers").getString("content-type"));
    assertEquals(user.toString(), new JSONObject(me.getString("body")).get("user").toString());
    // Saved progress must show up in the next launch's bootstrap with revision 1 and the saved
    // data.
    assertEquals(200, call("PUT", "/api/progress", "{\"data\":{\"lesson\":3}}").getInt("status"));

    // A fresh activity shows that the session outlives the one that signed in.
    app.close();
    app = AppRun.launch();
    JSONObject boot = bootstrap(app.home());
    assertTrue(boot.getBoolean("ready"));
    assertEquals(user.toString(), boot.getJSONObject("user").toString());
    assertEquals(1, boot.getJSONObject("progress").getInt("revision"));
    assertEquals(3, boot.getJSONObject("progress").getJSONObject("data").getInt("lesson"));
  }

  @Test
  public void bootstrapIsOfflineWhenProgressBelongsToAnotherUser() throws Exception {
    JSONObject user = register();
    // The stored progress now names another user, so it no longer matches the signed-in one and
    // the page falls back to the offline bootstrap.
    ApiServer.progress.get(user.getString("id")).put("userId", "someone-else");
    JSONObject boot = bootstrap(app.home());
    assertFalse(boot.getBoolean("ready"));
    assertTrue(boot.isNull("user"));
  }

  @Test
  public void refusedCalls() throws Exception {
    NativeBridge bridge = app.bridge();
    // Refused at once, each returning false: a wrong token, an uppercase id, an unknown path, the
    // wrong method for login, and a body one byte over CloudClient.MAX_REQUEST_BYTES.
    assertFalse(bridge.request(token + "x", nextId(), "/api/me", "GET", ""));
    assertFalse(bridge.request(token, "0123456789ABCDEF01234567", "/api/me", "GET", ""));
    assertFalse(bridge.request(token, nextId(), "/api/unknown", "GET", ""));
    assertFalse(bridge.request(token, nextId(), "/api/login", "GET", ""));
    assertFalse(bridge.request(token, nextId(), "/api/login", "POST",
        "x".repeat(CloudClient.MAX_REQUEST_BYTES + 1)));
    String id = nextId();
    assertTrue(bridge.request(token, id, "/api/me", "GET", ""));
    // The first call with this id is still pending, so the same id is refused.
    assertFalse("a duplicate id in flight", bridge.request(token, id, "/api/me", "GET", ""));
  }

  @Test
  public void cancelDropsTheCallback() throws Exception {
    String cancelled = nextId();
    assertTrue(app.bridge().request(token, cancelled, "/api/me", "GET", ""));
    app.bridge().cancel(token, cancelled);
    // A later call is awaited in full, so a reply to the cancelled call would have come by then;
    // the extra wait of one second must still find none.
    call("GET", "/api/me", "");
    assertNull(app.awaitScript(JSONObject.quote(cancelled), 1_000));
  }

  @Test
  public void errorRepliesPassThroughAndNoServerGives503() throws Exception {
    JSONObject user = register();
    // Registering the same name again gives 409, and the server's message comes through unchanged.
    JSONObject refused = call("POST", "/api/register",
        new JSONObject().put("name", user.getString("name")).put("password", "secret-2").toString());
    assertEquals(409, refused.getInt("status"));
    assertEquals("Имя уже занято.",
        new JSONObject(refused.getString("body")).getString("error"));

    // With the server stopped, the app itself answers 503 with its own message.
    ApiServer.stop();
    JSONObject offline = call("GET", "/api/me", "");
    assertEquals(503, offline.getInt("status"));
    assertEquals("Нет связи с сервером МатКлуба. Проверь подключение.",
        new JSONObject(offline.getString("body")).getString("error"));
  }

  private boolean save(String name, String text) {
    // The bridge takes content as Base64 without line breaks.
    return app.bridge().save(token, name,
        Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
  }

  /** Answers the picker with a new document, waits for the saved message, and returns its text. */
  private String choose(Intent picker, String name) throws Exception {
    File document = new File(app.activity.getCacheDir(), name);
    // The picker's answer is a file Uri in the cache dir, handed to the activity as its result.
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(document)));
    // The write happens after the result is delivered, so await runs the looper until the saved
    // toast shows, for up to 5 seconds.
    assertTrue(app.await(() -> "Файл сохранён.".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    return Files.readString(document.toPath());
  }

  @Test
  public void exportWritesTheChosenDocument() throws Exception {
    // The name "a/b:c.csv" turns into the picker title "a_b_c.csv", with type text/csv.
    assertTrue(save("a/b:c.csv", "x,y\n1,2\n"));
    // The picker starts from posted work, so await polls until it appears.
    Intent picker = app.await(shadowOf(app.activity)::getNextStartedActivityForResult, 5_000).intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("text/csv", picker.getType());
    assertEquals("a_b_c.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

    assertEquals("x,y\n1,2\n", choose(picker, "chosen.csv"));
  }

  @Test
  public void exportSurvivesRecreationWhileThePickerIsOpen() throws Exception {
    assertTrue(save("turned.txt", "kept"));
    Intent picker = app.await(shadowOf(app.activity)::getNextStartedActivityForResult, 5_000).intent;
    // Recreating while the picker is open must keep the pending content, so the result given to
    // the new activity still writes "kept".
    app = app.recreate();
    assertEquals("kept", choose(picker, "turned.txt"));
  }

  @Test
  public void exportRules() throws Exception {
    assertTrue(save("first.txt", "1"));
    // A second save while one is pending still returns true, but only shows a toast and starts no
    // picker.
    assertTrue(save("second.txt", "2"));
    Intent picker = app.await(shadowOf(app.activity)::getNextStartedActivityForResult, 5_000).intent;
    assertEquals("first.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    assertEquals("Заверши сохранение предыдущего файла.", ShadowToast.getTextOfLatestToast());

    // Cancelling frees the pending save; a save with an empty name then gets the default title.
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertTrue(save("", "3"));
    picker = app.await(shadowOf(app.activity)::getNextStartedActivityForResult, 5_000).intent;
    assertEquals("МатКлуб.txt", picker.getStringExtra(Intent.EXTRA_TITLE));

    // Content that is not valid Base64 and a wrong token are both refused.
    assertFalse(app.bridge().save(token, "bad.txt", "not base64!"));
    assertFalse(app.bridge().save(token + "x", "a.txt", "MQ=="));
    // One byte past 8 MiB still fits the Base64 length limit, and fails after decoding.
    assertFalse(app.bridge().save(token, "big.txt",
        Base64.encodeToString(new byte[8 * 1024 * 1024 + 1], Base64.NO_WRAP)));
  }
}
