/*
 * Acts as a gated HTTP client through which the embedded page reaches one fixed server origin.
 * `accepts` checks each path and method against a fixed list of API routes plus a pattern family
 * of exam routes. `exchange` then sends the call over `HttpURLConnection` and shares the session
 * cookie with the WebView `CookieManager` in both directions. It turns rejected or unusable
 * responses into `Reply` objects that carry a JSON error body. `bootstrap` uses two such calls to
 * build the start-up state, and `read` caps every response body.
 */
package ru.mibevik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudClient {

  static final String ORIGIN = "https://api.example";

  /**
   * Counts the UTF-8 encoded body, so it is 1 MiB plus 4096 bytes of encoded data, not that many
   * characters.
   */
  static final int MAX_REQUEST_BYTES = 1024 * 1024 + 4096;
  private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;

  /**
   * Matches `attempts/` followed by an 8-4-4-4-12 hex id. It is used only through `matches()`, so
   * the whole route must fit it.
   */
  private static final String ATTEMPT =
      "attempts/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
  /**
   * Group 1 is the route after `/api/oge`, `/api/ege` or either one with `-physics`, and group 2
   * is the optional query. For example, `/api/ege-physics/attempts?page=2` gives route `attempts`
   * and query `page=2`.
   */
  private static final Pattern EXAM_ROUTE = Pattern.compile(
      "^/api/(?:oge|ege)(?:-physics)?/([^?]+)(?:\\?([^?#]*))?$");
  private static final Pattern EXAM_ATTEMPT = Pattern.compile(ATTEMPT);
  private static final Pattern EXAM_ACTION =
      Pattern.compile(ATTEMPT + "/(?:start|save|check|finish|self)");

  private final ConnectivityManager network;
  private final CookieManager cookies;

  CloudClient(Context context) {
    network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    cookies = CookieManager.getInstance();
  }

  /**
   * Whitelists paths by exact match; anything not listed falls through to the exam patterns. A
   * null path or method is refused, and method names are compared case-sensitively.
   */
  static boolean accepts(String path, String method) {
    if (path == null || method == null) {
      return false;
    }
    switch (path) {
      case "/api/ready":
      case "/api/me":
        return method.equals("GET");
      case "/api/register":
      case "/api/login":
      case "/api/logout":
      case "/api/password":
        return method.equals("POST");
      case "/api/account":
        return method.equals("DELETE");
      case "/api/profile":
        return method.equals("PUT");
      case "/api/progress":
        return method.equals("GET") || method.equals("PUT");
      case "/api/assistant":
        return method.equals("GET") || method.equals("POST");
      default:
        return acceptsExam(path, method);
    }
  }

  private static boolean acceptsExam(String path, String method) {
    // Refuses overlong paths before any regex work.
    if (path.length() > 2000) {
      return false;
    }
    Matcher matcher = EXAM_ROUTE.matcher(path);
    if (!matcher.matches()) {
      return false;
    }

    String route = matcher.group(1);
    String query = matcher.group(2);
    boolean get = method.equals("GET");
    boolean post = method.equals("POST");
    // A query string is allowed only on GET of `attempts` or `admin/bank`, with up to 1800
    // characters from a restricted set. A bare `?` passes, because the count may be zero.
    if (query != null) {
      return get && (route.equals("attempts") || route.equals("admin/bank")) &&
          query.matches("[A-Za-z0-9._~*%+&=-]{0,1800}");
    }

    switch (route) {
      case "catalog":
        return get;
      case "attempts":
      case "admin/bank":
        return get || post;
      case "admin/config":
        return post;
      default:
        // Allows GET of one attempt, or POST of one action on an attempt. For example,
        // `attempts/<id>/save` is accepted with POST and refused with GET.
        return (get && EXAM_ATTEMPT.matcher(route).matches()) ||
            (post && EXAM_ACTION.matcher(route).matches());
    }
  }

  /**
   * Starts from offline defaults and returns them unchanged on any failed check. A null
   * `ConnectivityManager` skips the offline test. A signed-out session, where `user` is null,
   * still ends with `ready` true and no progress. A signed-in session also needs progress that
   * belongs to that same user, has a non-negative revision and has a `data` object.
   */
  JSONObject bootstrap() throws JSONException {
    JSONObject result = new JSONObject();
    result.put("desktop", true);
    result.put("android", true);
    result.put("ready", false);
    result.put("user", JSONObject.NULL);
    if (network != null && network.getActiveNetwork() == null) {
      return result;
    }

    try {
      Reply ready = exchange("/api/me", "GET", "", 1600);
      if (ready.status != 200) {
        return result;
      }
      JSONObject session = new JSONObject(ready.body);
      if (!session.optBoolean("ready") || !session.has("user")) {
        return result;
      }

      if (!session.isNull("user")) {
        JSONObject user = session.getJSONObject("user");
        Reply progress = exchange("/api/progress", "GET", "", 1600);
        if (progress.status != 200) {
          return result;
        }
        JSONObject data = new JSONObject(progress.body);
        // A missing `id` or `userId` throws `JSONException`, which the catch below turns into the
        // defaults.
        if (!user.getString("id").equals(data.getString("userId")) ||
            data.optLong("revision", -1L) < 0L ||
            data.optJSONObject("data") == null) {
          return result;
        }
        result.put("user", user);
        result.put("progress", data);
      }
      result.put("ready", true);
    } catch (IOException | JSONException failure) {
      // Unreachable or malformed responses leave the offline defaults in place.
    }
    return result;
  }

  /**
   * Rejected routes and oversized bodies come back as 404 and 413 replies without touching the
   * network. Connection and size failures surface as `IOException`.
   */
  Reply exchange(String path, String method, String body, int timeoutMs)
      throws IOException, JSONException {
    if (!accepts(path, method)) {
      return Reply.error(404, "Метод API не найден.");
    }

    byte[] payload = body.getBytes(StandardCharsets.UTF_8);
    if (payload.length > MAX_REQUEST_BYTES) {
      return Reply.error(413, "Данные слишком большие.");
    }

    HttpURLConnection connection = (HttpURLConnection)
        new URL(ORIGIN + path).openConnection();
    connection.setRequestMethod(method);
    // With redirects off, a 3xx response reaches the status check below and becomes a 503.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // The connect timeout never exceeds 4000 ms, while the read timeout uses the full value.
    connection.setConnectTimeout(Math.min(timeoutMs, 4000));
    connection.setReadTimeout(timeoutMs);
    connection.setRequestProperty("Accept", "application/json");
    // Reads the cookie from the WebView store, so native calls and page requests share one
    // session.
    String cookie = cookies.getCookie(ORIGIN);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }

    try {
      // GET never sends a body, whatever `body` holds.
      if (!method.equals("GET")) {
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // A fixed-length stream must receive exactly `payload.length` bytes, which the single
        // write below supplies.
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }
      }

      int status = connection.getResponseCode();
      // Statuses below 200 and 3xx become 503. 4xx and 5xx pass through and are read from the
      // error stream.
      if (status < 200 || (status >= 300 && status < 400)) {
        return Reply.error(503, "Сервер МатКлуба временно недоступен.");
      }
      // Any response that is not JSON, error statuses included, is replaced by a 503.
      String contentType = connection.getContentType();
      if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
          .startsWith("application/json")) {
        return Reply.error(503, "Сервер МатКлуба временно недоступен.");
      }
      String text;
      try (InputStream input = status < 400
            ? connection.getInputStream()
            : connection.getErrorStream()) {
        if (input == null) {
          return Reply.error(503, "Сервер МатКлуба не вернул данные.");
        }
        // Throws `IOException` above 2 MiB. The `finally` block still disconnects.
        text = new String(read(input, MAX_RESPONSE_BYTES), StandardCharsets.UTF_8);
      }
      // Runs only after a JSON body has been read, so rejected responses never update the stored
      // session.
      saveSession(connection);
      // The content type is normalised, and only these three server headers are copied into the
      // reply.
      JSONObject headers = new JSONObject();
      headers.put("content-type", "application/json; charset=utf-8");
      String[] names = {"retry-after", "allow", "x-request-id"};
      for (String name : names) {
        String value = connection.getHeaderField(name);
        if (value != null) {
          headers.put(name, value);
        }
      }
      return new Reply(status, headers, text);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Stores only `Set-Cookie` values that begin with the session cookie name and ignores all
   * others. The status line's null header key simply fails `equalsIgnoreCase`. The store is
   * flushed only when at least one cookie was set.
   */
  private void saveSession(HttpURLConnection connection) {
    boolean changed = false;
    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
      if (!"set-cookie".equalsIgnoreCase(header.getKey())) {
        continue;
      }
      for (String value : header.getValue()) {
        if (value.startsWith("__Host-mibevik_session=")) {
          cookies.setCookie(ORIGIN, value);
          changed = true;
        }
      }
    }
    if (changed) {
      cookies.flush();
    }
  }

  /**
   * Checks the size before writing each chunk, so exactly `limit` bytes pass and one byte more
   * throws.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int count;
    while ((count = input.read(chunk)) != -1) {
      if (output.size() + count > limit) {
        throw new IOException("Response exceeds the size limit");
      }
      output.write(chunk, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * Holds a response as its status, a JSON object of headers and the raw body text.
   */
  static final class Reply {

    final int status;
    final JSONObject headers;
    final String body;

    Reply(int status, JSONObject headers, String body) {
      this.status = status;
      this.headers = headers;
      this.body = body;
    }

    /**
     * The body is the JSON text of an object whose single `error` field holds the message.
     */
    static Reply error(int status, String message) throws JSONException {
      return new Reply(status,
          new JSONObject().put("content-type", "application/json; charset=utf-8"),
          new JSONObject().put("error", message).toString());
    }

    /**
     * The body is embedded as a string field, not as parsed JSON.
     */
    String asJson() throws JSONException {
      return new JSONObject()
          .put("status", status)
          .put("headers", headers)
          .put("body", body)
          .toString();
    }
  }
}
