/*
 * Tests what the activity's WebViewClient answers for requests to the app's asset host. Covered
 * are the home page with its injected bootstrap and capability scripts, other local pages, the
 * bridge and Python files, and the status codes of refused requests. Every request goes through
 * AppRun.serve, so each response is the one the WebView itself would get. A fresh activity is
 * launched before each test and closed after it.
 */
package ru.mibevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.ApiServer;

/** Jobs 2 and 3: the home page with its bootstrap, and the local site as the WebView asks it. */
@RunWith(RobolectricTestRunner.class)
public class AssetSiteTest {
  private AppRun app;

  @Before
  public void launch() {
    app = AppRun.launch();
  }

  @After
  public void close() {
    app.close();
  }

  @Test
  public void homePageCarriesOfflineBootstrapWithoutServer() throws Exception {
    // The server is stopped first, so the page must be built with no reply from it; the bootstrap
    // then says ready false and user null.
    ApiServer.stop();
    WebResourceResponse home = app.serve("GET", AppRun.HOME);
    assertEquals(List.of(200, "text/html", "UTF-8"),
        List.of(home.getStatusCode(), home.getMimeType(), home.getEncoding()));
    Map<String, String> headers = home.getResponseHeaders();
    assertEquals("nosniff", headers.get("X-Content-Type-Options"));
    assertEquals("no-store", headers.get("Cache-Control"));
    // Only the start of the policy is pinned, so further directives do not break the test.
    assertTrue(headers.get("Content-Security-Policy").startsWith("default-src 'self'"));
    String page = AppRun.body(home);
    // The bootstrap must be the first thing in head, so it is set before any later script on the
    // page runs.
    assertTrue(page.startsWith("<!doctype html>\n<html lang=\"ru\">\n<head><script>window.mibevikBoot="
        + "{\"desktop\":true,\"android\":true,\"ready\":false,\"user\":null};"
        + "window.mibevikCapability=\""));
    // The capability string closes the first script, and the bridge script follows from the site
    // root.
    assertTrue(page.contains("\";</script><script src=\"/mibevik-native.js\"></script>"));
    assertTrue(page.contains("class=\"mc-brand\" href=\"/\""));
  }

  @Test
  public void servesLocalSite() throws Exception {
    // Folders and extensionless paths are index.html; exam pages get the capability only.
    for (String path : List.of("ege/generator", "ege/generator/")) {
      // Both spellings of the path must give the same index page.
      String exam = AppRun.body(app.serve("GET", AppRun.HOME + path));
      // app.token reads the token from the home page, so this checks that both pages of one launch
      // carry the same token.
      assertTrue(exam.contains("<head><script>window.mibevikCapability=\"" + app.token() + "\";"));
      assertFalse(exam.contains("mibevikBoot"));
    }

    // The bridge script and the Python runtime come from outside site/.
    WebResourceResponse bridge = app.serve("GET", AppRun.HOME + "mibevik-native.js");
    assertEquals("text/javascript", bridge.getMimeType());
    assertEquals("nosniff", bridge.getResponseHeaders().get("X-Content-Type-Options"));
    assertTrue(AppRun.body(bridge).contains("MibeVikNative"));
    // The body is compared in full, so the served runtime file must match it byte for byte.
    assertEquals("self.loadPyodide = () => null;\n",
        AppRun.body(app.serve("GET", AppRun.HOME + "python-runtime/pyodide.js")));

    WebResourceResponse worker = app.serve("GET", AppRun.HOME + "python-worker.js");
    // The worker imports the runtime by an absolute URL on the home origin.
    assertEquals("importScripts(\"" + AppRun.HOME + "python-runtime/pyodide.js\");\n",
        AppRun.body(worker));
    // The worker gets a stricter policy than pages: nothing is allowed by default.
    assertTrue(worker.getResponseHeaders().get("Content-Security-Policy")
        .startsWith("default-src 'none'"));

    WebResourceResponse head = app.serve("HEAD", AppRun.HOME);
    assertEquals(200, head.getStatusCode());
    // HEAD answers 200 like GET, but with an empty body.
    assertEquals("", AppRun.body(head));
  }

  @Test
  public void refusals() throws Exception {
    // Each key is "METHOD URL". Other hosts, plain http and another port give 403, POST gives 405,
    // a dot-dot path or an encoded backslash or NUL gives 400, the API path 503 and a missing file
    // 404.
    Map<String, Integer> expected = Map.of(
        "GET https://example.org/", 403,
        "GET http://appassets.androidplatform.net/", 403,
        "GET https://appassets.androidplatform.net:8443/", 403,
        "POST " + AppRun.HOME, 405,
        "GET " + AppRun.HOME + "site/../index.html", 400,
        "GET " + AppRun.HOME + "a%5Cb.html", 400,
        "GET " + AppRun.HOME + "a%00.html", 400,
        "GET " + AppRun.HOME + "api/me", 503,
        "GET " + AppRun.HOME + "missing.css", 404);
    for (Map.Entry<String, Integer> request : expected.entrySet()) {
      String[] parts = request.getKey().split(" ");
      WebResourceResponse response = app.serve(parts[0], parts[1]);
      // Map.of has no fixed order, so the key is the message that names the failing case.
      assertEquals(request.getKey(), request.getValue(), (Integer) response.getStatusCode());
      // Refusals are not cached either.
      assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
    }
  }
}
