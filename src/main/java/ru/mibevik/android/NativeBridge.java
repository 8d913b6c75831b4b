/*
 * Exposes three JavaScript-callable entry points to a WebView page, and each one first checks the
 * token against the capability given at construction. request forwards an API call to CloudClient
 * on a small background pool and later calls the page back with the reply. cancel drops a pending
 * request, and save decodes base64 export data and hands it to the activity. The pending set is
 * shared by request, its worker task, cancel and close, and tracks an id from acceptance until its
 * callback is sent or it is cancelled.
 */
package ru.mibevik.android;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is untrusted. It can request only API calls that CloudClient
 * accepts and transfer export data to the activity. Every call must carry
 * the capability this bridge was created with.
 */
public final class NativeBridge {
  /**
   * Base64 length of MAX_EXPORT_BYTES: 8,388,608 bytes make 2,796,203 three-byte groups (rounded
   * up), and four characters each gives 11,184,812, so oversized exports are rejected before
   * decoding.
   */
  private static final int MAX_EXPORT_BASE64 = 11_184_812;
  private static final int MAX_EXPORT_BYTES = 8 * 1024 * 1024;
  private final MainActivity activity;
  private final CloudClient cloud;
  private final byte[] capability;
  private final Set<String> pending = ConcurrentHashMap.newKeySet();
  /**
   * Two worker threads and a queue of eight; a further waiting task makes execute throw
   * RejectedExecutionException, which request turns into false.
   */
  private final ThreadPoolExecutor requests = new ThreadPoolExecutor(
      2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8));

  NativeBridge(MainActivity activity, CloudClient cloud, String capability) {
    this.activity = activity;
    this.cloud = cloud;
    this.capability = capability.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * MessageDigest.isEqual takes the same time whatever position the bytes first differ at; a null
   * token fails.
   */
  private boolean authorized(String candidate) {
    return candidate != null
        && candidate.length() == capability.length
        && MessageDigest.isEqual(capability, candidate.getBytes(StandardCharsets.UTF_8));
  }

  @JavascriptInterface
  public boolean request(String token, String id, String path, String method, String body) {
    // pending.add comes last, so an id is claimed only after every other check passes; a second
    // call with an id that is still pending fails here.
    if (!authorized(token) || id == null || !id.matches("[0-9a-f]{24}")
        || !CloudClient.accepts(path, method) || body == null
        || body.length() > CloudClient.MAX_REQUEST_BYTES || !pending.add(id)) {
      return false;
    }
    try {
      requests.execute(() -> {
        // Skips the network call for a request that was cancelled while it was queued.
        if (!pending.contains(id)) return;
        String reply;
        try {
          int timeout = "/api/assistant".equals(path) ? 30000 : 11500;
          reply = cloud.exchange(path, method, body, timeout).asJson();
        } catch (IOException | JSONException ex) {
          try {
            reply = CloudClient.Reply.error(
                503, "Нет связи с сервером МатКлуба. Проверь подключение.").asJson();
          } catch (JSONException fatal) {
            pending.remove(id);
            return;
          }
        }
        // A cancelled request is no longer pending and gets no callback.
        if (!pending.remove(id)) return;
        // The id is quoted as a JS string and the reply follows as the second argument; the
        // optional call does nothing if the page defines no handler.
        activity.evaluateLocal("window.mibevikAndroidComplete?.("
            + JSONObject.quote(id) + "," + reply + ")");
      });
      return true;
    } catch (RejectedExecutionException ex) {
      // Releases the id so the page can retry with it.
      pending.remove(id);
      return false;
    }
  }

  @JavascriptInterface
  public void cancel(String token, String id) {
    if (authorized(token) && id != null) pending.remove(id);
  }

  @JavascriptInterface
  public boolean save(String token, String filename, String data) {
    if (!authorized(token) || filename == null || filename.length() > 160
        || data == null || data.length() > MAX_EXPORT_BASE64) return false;
    final byte[] bytes;
    try {
      bytes = Base64.decode(data, Base64.NO_WRAP);
    } catch (IllegalArgumentException ex) {
      return false;
    }
    if (bytes.length > MAX_EXPORT_BYTES) return false;
    activity.exportDocument(filename, bytes);
    return true;
  }

  void close() {
    // Clearing first makes queued tasks return at their pending check and running ones skip their
    // callback.
    pending.clear();
    requests.shutdownNow();
  }
}
