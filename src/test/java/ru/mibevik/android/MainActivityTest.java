/*
 * Tests the activity directly. It starts on the home URL and turns window insets into padding.
 * shouldOverrideUrlLoading sorts links into local loads, external intents or nothing. The back key
 * makes a round trip through a page script. State and bridge teardown are checked across
 * recreation and destroy. Links go to the WebViewClient through made-up requests, and visit pushes
 * history entries by hand so that back has pages to return to.
 */
package ru.mibevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 6, 7 and 10: the start, links, back and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private AppRun app;

  @Before
  public void launch() {
    app = AppRun.launch();
  }

  @After
  public void close() {
    // A test may destroy the activity itself, as the recreation test does, and then it must not be
    // closed again.
    if (!app.activity.isDestroyed()) {
      app.close();
    }
  }

  /**
   * true means the client took the link itself and the WebView must not load it.
   */
  private boolean open(String url, boolean mainFrame) {
    return shadowOf(app.web).getWebViewClient()
        .shouldOverrideUrlLoading(app.web, AppRun.request(url, "GET", mainFrame));
  }

  /** Follows a link as the page would, and records the pages in history as the engine does. */
  private void visit(String url) {
    // The entries before and after the navigation give history two pages, so canGoBack holds and
    // goBack has somewhere to go.
    shadowOf(app.web).pushEntryToHistory(app.web.getUrl());
    open(url, true);
    shadowOf(app.web).pushEntryToHistory(app.web.getUrl());
  }

  private String opened() {
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    // Null when nothing was started; otherwise action and data in one string for a single
    // comparison.
    return intent == null ? null : intent.getAction() + " " + intent.getData();
  }

  @Test
  public void launcherStartsFullScreenWebViewOnHomeWithInsetsAsPadding() {
    assertEquals(MainActivity.class.getName(), AppRun.launcherIntent().getComponent().getClassName());
    assertEquals(AppRun.HOME, shadowOf(app.web).getLastLoadedUrl());
    View root = (View) app.web.getParent();
    assertEquals(Color.rgb(12, 16, 15), ((ColorDrawable) root.getBackground()).getColor());
    // System bars of 1, 2, 3, 4 and a keyboard bottom of 9 give a padding of 1, 2, 3, 9: the
    // bottom takes the keyboard's 9, not the bars' 4.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 9)).build());
    assertEquals(List.of(1, 2, 3, 9), List.of(root.getPaddingLeft(), root.getPaddingTop(),
        root.getPaddingRight(), root.getPaddingBottom()));
  }

  @Test
  public void publicMaterialOnOriginLoadsLocally() {
    // A public path on the API origin is loaded from HOME, with its path, query and fragment kept,
    // and no external app is opened.
    assertTrue(open("https://api.example/topics/sets?page=2#top", true));
    assertEquals(AppRun.HOME + "topics/sets?page=2#top", shadowOf(app.web).getLastLoadedUrl());
    assertNull(opened());
  }

  @Test
  public void linkRules() {
    // Local pages in the main frame, and local pages in a subframe, are left to the WebView.
    assertFalse(open(AppRun.HOME + "python", true));
    assertFalse(open(AppRun.HOME + "ege/generator", false));

    // The APK link goes to the browser on the API origin, keeping the query and dropping the
    // fragment.
    assertTrue(open(AppRun.HOME + "downloads/MibeVik-Android.apk?v=2#x", true));
    assertEquals(Intent.ACTION_VIEW + " https://api.example/downloads/MibeVik-Android.apk?v=2",
        opened());
    // Whole path segments and the exact origin only.
    assertTrue(open("https://api.example/topicsx", true));
    assertEquals(Intent.ACTION_VIEW + " https://api.example/topicsx", opened());
    assertTrue(open("https://api.example:8443/topics", true));
    assertEquals(Intent.ACTION_VIEW + " https://api.example:8443/topics", opened());
    assertTrue(open("http://example.org/page", true));
    assertEquals(Intent.ACTION_VIEW + " http://example.org/page", opened());
    // None of the external links changed the loaded page.
    assertEquals(AppRun.HOME, shadowOf(app.web).getLastLoadedUrl());

    // mailto and subframe loads from other hosts are blocked, and no intent is started for them.
    assertTrue(open("mailto:someone@example.org", true));
    assertTrue(open("https://example.org/frame", false));
    assertNull(opened());

    // With this check on, starting an activity that nothing resolves fails, so the link ends in
    // the toast instead.
    shadowOf(app.activity.getApplication()).checkActivities(true);
    assertTrue(open("https://example.org/", true));
    assertEquals("Браузер недоступен.", ShadowToast.getTextOfLatestToast());
  }

  /** Presses back and answers the page's script with the given JSON result. */
  private void back(String result) {
    // Back only starts a script evaluation, so its callback must be answered by hand.
    app.activity.onBackPressed();
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
  }

  @Test
  public void backGoesBackInHistory() {
    visit("https://api.example/about");
    // When the page answers "page" and history has an entry, back goes back instead of finishing.
    back("\"page\"");
    assertEquals(AppRun.HOME, app.web.getUrl());
    assertFalse(app.activity.isFinishing());
  }

  @Test
  public void backBranches() {
    // The first press evaluates the probe script; the script and its callback are kept for the
    // checks below.
    app.activity.onBackPressed();
    String probe = shadowOf(app.web).getLastEvaluatedJavascript();
    var callback = shadowOf(app.web).getLastEvaluatedJavascriptCallback();
    app.activity.onBackPressed();
    assertEquals("a press while the script runs is ignored", callback,
        shadowOf(app.web).getLastEvaluatedJavascriptCallback());
    // "closed" means the page handled back itself, so the activity stays.
    callback.onReceiveValue("\"closed\"");
    assertFalse(app.activity.isFinishing());

    back("\"workspace\"");
    // "workspace" makes the app click the page's brand link, which goes home inside the page.
    assertEquals("document.querySelector('.mc-brand')?.click()",
        shadowOf(app.web).getLastEvaluatedJavascript());
    assertFalse(app.activity.isFinishing());

    // "page" with no history left finishes the activity, and the same probe script is used on
    // every press.
    back("\"page\"");
    assertEquals(probe, shadowOf(app.web).getLastEvaluatedJavascript());
    assertTrue(app.activity.isFinishing());
  }

  @Test
  public void stateIsRestoredOnRecreationAndDestroyEndsBridgeAndWebView() throws Exception {
    visit("https://api.example/releases");
    WebView before = app.web;
    // Recreation destroys the old WebView and restores the URL and the back history into the new
    // one.
    app = app.recreate();
    assertTrue(shadowOf(before).wasDestroyCalled());
    assertEquals(AppRun.HOME + "releases", app.web.getUrl());
    assertTrue(app.web.canGoBack());

    NativeBridge bridge = app.bridge();
    String id = "0123456789abcdef01234567";
    String token = app.token();
    // This call starts before close, and its reply must never arrive: destroy removes the
    // interface and drops the pending reply.
    assertTrue(bridge.request(token, id, "/api/me", "GET", ""));
    app.close();
    assertNull(shadowOf(app.web).getJavascriptInterface("MibeVikNative"));
    // Any script with the id within 1.5 seconds would count as a delivered reply.
    assertNull(app.awaitScript(id, 1_500));
    // The bridge object kept from before close refuses new calls.
    assertFalse(bridge.request(token, "123456789abcdef012345678", "/api/me", "GET", ""));
  }
}
