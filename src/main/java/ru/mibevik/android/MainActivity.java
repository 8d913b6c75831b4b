/*
 * Hosts one WebView whose requests all pass through `AssetSite` and which exposes `NativeBridge`
 * to the page as `MibeVikNative`. Both receive the same random token, which is created again on
 * each `onCreate`. Navigation decides whether a target loads in place, is remapped onto the local
 * home, or is handed to an external browser. Exports go in three steps: `exportDocument` parks the
 * bytes in `pendingExport`, a system document picker chooses the target, and `onActivityResult`
 * writes it on a worker thread. `pendingExport` survives configuration changes.
 */
package ru.mibevik.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Locale;

public final class MainActivity extends Activity {

  /**
   * The request code that `onActivityResult` matches for the export picker.
   */
  private static final int EXPORT_DOCUMENT = 86;
  private static final int BACKGROUND = Color.rgb(12, 16, 15);

  private WebView web;
  private NativeBridge bridge;
  private final AppUpdate updater = new AppUpdate(this);
  /**
   * Set while a back script is in flight, so repeated back presses do not queue overlapping
   * scripts.
   */
  private boolean backPending;
  /**
   * Non-null while an export waits for the picker, which blocks a second export until the first
   * resolves.
   */
  private byte[] pendingExport;

  @Override
  protected void onResume() {
    super.onResume();
    updater.resume();
  }

  @Override
  protected void onPause() {
    updater.pause();
    super.onPause();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A configuration change while the document picker is open hands its bytes on to this instance.
    pendingExport = (byte[]) getLastNonConfigurationInstance();

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BACKGROUND);
    // From API 30 the layout draws edge to edge and pads the root itself. The bottom padding takes
    // the larger of the bars and the keyboard: bars 48 and keyboard 800 give 800, which keeps the
    // page above the keyboard. Returning `CONSUMED` stops the insets reaching the WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
            WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(
            bars.left,
            bars.top,
            bars.right,
            Math.max(bars.bottom, keyboard.bottom));
        return WindowInsets.CONSUMED;
      });
    }

    web = new WebView(this);
    web.setBackgroundColor(BACKGROUND);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // Remote debugging follows the debuggable flag of the installed build.
    WebView.setWebContentsDebuggingEnabled(
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    // 32 random bytes are encoded as URL-safe Base64 on one line.
    byte[] tokenBytes = new byte[32];
    new SecureRandom().nextBytes(tokenBytes);
    String token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    CloudClient cloud = new CloudClient(this);
    AssetSite site = new AssetSite(getAssets(), cloud, token);
    bridge = new NativeBridge(this, cloud, token);
    web.addJavascriptInterface(bridge, "MibeVikNative");

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Every request goes through `AssetSite`. A null result lets the WebView load it normally.
        return site.intercept(request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        if (AssetSite.local(target) && !isInstallerDownload(target)) {
          return false;
        }
        if (!request.isForMainFrame()) {
          return true;
        }

        if (isPublicMaterial(target)) {
          // Drops the leading slash and keeps the query and fragment. `ORIGIN` plus
          // `/topics/a?x=1#b` becomes `HOME` plus `topics/a?x=1#b`.
          view.loadUrl(AssetSite.HOME +
              target.getEncodedPath().substring(1) +
              (target.getEncodedQuery() == null ? "" : "?" + target.getEncodedQuery()) +
              (target.getEncodedFragment() == null ? "" : "#" + target.getEncodedFragment()));
          return true;
        }

        if (AssetSite.local(target) && isInstallerDownload(target)) {
          target = Uri.parse(CloudClient.ORIGIN + target.getEncodedPath() +
              (target.getEncodedQuery() == null ? "" : "?" + target.getEncodedQuery()));
        }
        openExternal(target);
        return true;
      }
    });

    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    // From API 33 back gestures come through the dispatcher. Older versions reach `navigateBack`
    // through `onBackPressed`.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
    }

    // A fresh start, or a bundle that restores no history, loads the home page.
    if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
      web.loadUrl(AssetSite.HOME);
    }
  }

  private boolean isInstallerDownload(Uri target) {
    return "/downloads/MibeVik-Portable-x64.exe".equals(target.getPath()) ||
        "/downloads/MibeVik-Android.apk".equals(target.getPath());
  }

  private boolean isPublicMaterial(Uri target) {
    // Scheme and authority must equal `ORIGIN` exactly, so another port or `http` fails.
    if (!CloudClient.ORIGIN.equals(target.getScheme() + "://" + target.getAuthority())) {
      return false;
    }
    String path = target.getPath();
    if (path == null) {
      return false;
    }
    if (path.equals("/")) {
      return true;
    }
    String[] prefixes = {
      "/topics", "/ege", "/python", "/cpp", "/laboratory", "/about", "/releases"
    };
    for (String prefix : prefixes) {
      // Matches whole segments: `/topics` and `/topics/a` pass, while `/topicsx` does not.
      if (path.equals(prefix) || path.startsWith(prefix + "/")) {
        return true;
      }
    }
    return false;
  }

  private void openExternal(Uri target) {
    // Targets other than http and https are dropped without feedback.
    if (!"https".equals(target.getScheme()) && !"http".equals(target.getScheme())) {
      return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, target));
    } catch (ActivityNotFoundException missing) {
      Toast.makeText(this, "Браузер недоступен.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * May be called from any thread. The script runs on the UI thread, and only while the current
   * page passes `AssetSite.local`; otherwise it is discarded.
   */
  void evaluateLocal(String script) {
    runOnUiThread(() -> {
      if (web != null && web.getUrl() != null && AssetSite.local(Uri.parse(web.getUrl()))) {
        web.evaluateJavascript(script, null);
      }
    });
  }

  void exportDocument(String requestedName, byte[] content) {
    runOnUiThread(() -> {
      if (isFinishing() || web == null) {
        return;
      }
      if (pendingExport != null) {
        Toast.makeText(this, "Заверши сохранение предыдущего файла.", Toast.LENGTH_SHORT).show();
        return;
      }
      // Replaces slashes, backslashes, colons and control characters with underscores. A name that
      // is empty after trimming gets the default.
      String name = requestedName.replaceAll("[/\\\\:\\p{Cntrl}]", "_").trim();
      if (name.isEmpty()) {
        name = "МатКлуб.txt";
      }

      // The bytes are parked before the picker starts and are released again if no picker exists.
      pendingExport = content;
      Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      picker.addCategory(Intent.CATEGORY_OPENABLE);
      picker.setType(exportType(name));
      picker.putExtra(Intent.EXTRA_TITLE, name);
      try {
        startActivityForResult(picker, EXPORT_DOCUMENT);
      } catch (ActivityNotFoundException missing) {
        pendingExport = null;
        Toast.makeText(this, "Сохранение файлов недоступно.", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Picks the MIME type from the extension, ignoring case, and falls back to `text/plain`.
   */
  private static String exportType(String name) {
    String value = name.toLowerCase(Locale.ROOT);
    if (value.endsWith(".svg")) {
      return "image/svg+xml";
    }
    if (value.endsWith(".csv")) {
      return "text/csv";
    }
    if (value.endsWith(".json")) {
      return "application/json";
    }
    return "text/plain";
  }

  @Override
  protected void onActivityResult(int requestCode, int result, Intent data) {
    super.onActivityResult(requestCode, result, data);
    if (requestCode != EXPORT_DOCUMENT) {
      return;
    }
    // Takes and clears the parked bytes first, so a cancel or a failure also frees the slot for
    // the next export.
    byte[] content = pendingExport;
    pendingExport = null;
    if (content == null || result != RESULT_OK || data == null || data.getData() == null) {
      return;
    }
    Uri target = data.getData();
    // Writes off the UI thread in truncating `w` mode. A null stream counts as a failure, and the
    // result toast is posted back to the UI thread.
    new Thread(() -> {
      String message;
      try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
        if (output == null) {
          throw new IOException("No writable document");
        }
        output.write(content);
        message = "Файл сохранён.";
      } catch (IOException | SecurityException failure) {
        message = "Не удалось сохранить файл.";
      }
      String finalMessage = message;
      runOnUiThread(() -> Toast.makeText(MainActivity.this, finalMessage, Toast.LENGTH_SHORT).show());
    }, "MibeVik export").start();
  }

  /**
   * The script closes the topmost open dialog if there is one, or else reports the current screen.
   * Without a dialog, WebView history is used first. With no history, the workspace screen clicks
   * the brand element, and any other screen finishes the activity.
   */
  private void navigateBack() {
    if (web == null || backPending) {
      return;
    }
    backPending = true;
    web.evaluateJavascript("(() => {" +
        "const d = [...document.querySelectorAll('dialog[open]')].pop();" +
        "if (d) { d.close(); return 'closed'; }" +
        "return document.documentElement.dataset.screen === 'workspace' ? 'workspace' : 'page';" +
        "})()", response -> {
      backPending = false;
      // The callback receives a JSON-encoded string, hence the quotes, and `web` may already be
      // null if the activity was destroyed meanwhile.
      if (web == null || "\"closed\"".equals(response)) {
        return;
      }
      if (web.canGoBack()) {
        web.goBack();
      } else if ("\"workspace\"".equals(response)) {
        web.evaluateJavascript("document.querySelector('.mc-brand')?.click()", null);
      } else {
        finish();
      }
    });
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBackPressed() {
    navigateBack();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (web != null) {
      web.saveState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Hands the parked export bytes to the next instance, which reads them in `onCreate`.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    return pendingExport;
  }

  /**
   * Closes the bridge and removes the interface before destroying the WebView, then nulls `web` so
   * late callbacks and `evaluateLocal` stop.
   */
  @Override
  protected void onDestroy() {
    if (bridge != null) {
      bridge.close();
    }
    if (web != null) {
      web.removeJavascriptInterface("MibeVikNative");
      ((FrameLayout) web.getParent()).removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
