package ru.mibevik.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app started as the launcher starts it, with the page's part played from outside: requests
 * go through the activity's own WebViewClient, calls through its MibeVikNative interface, and
 * every script the app evaluates is kept.
 */
final class AppRun {
  static final String HOME = "https://appassets.androidplatform.net/";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final List<String> scripts = new ArrayList<>();

  private AppRun(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(0);
  }

  static Intent launcherIntent() {
    return RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("ru.mibevik.android");
  }

  static AppRun launch() {
    return new AppRun(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup());
  }

  /** The activity recreated as on a configuration change, with its state saved and restored. */
  AppRun recreate() {
    return new AppRun(controller.recreate());
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  WebResourceResponse serve(String method, String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method, true));
  }

  static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  String home() throws IOException {
    return body(serve("GET", HOME));
  }

  /** The capability token, read from the served home page as the page reads it. */
  String token() throws IOException {
    Matcher token = Pattern.compile("window.mibevikCapability=\"([^\"]+)\"").matcher(home());
    return token.find() ? token.group(1) : null;
  }

  NativeBridge bridge() {
    return (NativeBridge) shadowOf(web).getJavascriptInterface("MibeVikNative");
  }

  /** Runs the main looper until the probe gives something other than null or false. */
  <T> T await(Supplier<T> probe, long millis) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
      while (!looper.isIdle()) {
        looper.runOneTask();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script != null && (scripts.isEmpty() || script != scripts.get(scripts.size() - 1))) {
          scripts.add(script);
        }
      }
      T found = probe.get();
      if ((found != null && !Boolean.FALSE.equals(found)) || System.currentTimeMillis() > end) {
        return found;
      }
    }
  }

  /** The first evaluated script that holds the text, or null after the wait. */
  String awaitScript(String text, long millis) throws InterruptedException {
    return await(() -> scripts.stream().filter(s -> s.contains(text)).findFirst().orElse(null),
        millis);
  }

  /** Runs what is posted, waits for the app's own thread of that name, then runs what it posted. */
  void join(String name) throws InterruptedException {
    await(() -> true, 0);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals(name)) {
        thread.join(30_000);
      }
    }
    await(() -> true, 0);
  }

  void close() {
    controller.pause().stop().destroy();
  }
}
