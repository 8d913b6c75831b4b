/*
 * Stand-in for the two servers the app talks to, for tests and the start only: the site's API
 * (CloudClient.ORIGIN, https://api.example) and the update server (https://update-server.example),
 * as one HTTPS server on port 443 of this machine. The build maps both names to this machine in
 * the hosts file that the JVM is given, and generates the certificate that the JVM trusts.
 * Accounts, sessions and progress live in memory; the update manifest is computed from the APK
 * file that the build made and that this server serves.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
  private static final String COOKIE = "__Host-mibevik_session";
  private static final Pattern VERSION =
      Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'");

  /** Progress documents ({"userId","revision","data"}) by user id. */
  public static final Map<String, JSONObject> progress = new ConcurrentHashMap<>();
  private static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
  private static final Map<String, String> passwords = new ConcurrentHashMap<>();
  private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
  private static HttpsServer server;

  private ApiServer() {}

  /** The folder of the build's keys, hosts file and update APK. */
  public static Path work() {
    return Paths.get(System.getProperty("stubs.work"));
  }

  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    char[] password = System.getProperty("stubs.password").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(work().resolve("server.p12").toFile())) {
      keys.load(in, password);
    }
    KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", ApiServer::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      route(exchange);
    } catch (JSONException malformed) {
      error(exchange, 400, "Неверный JSON.");
    } catch (Exception failure) {
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
    }
  }

  private static void route(HttpExchange exchange) throws Exception {
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    JSONObject user = sessions.get(session(exchange));
    switch (route) {
      case "GET /api/me":
        json(exchange, 200, new JSONObject().put("ready", true)
            .put("user", user == null ? JSONObject.NULL : user));
        return;
      case "POST /api/register":
      case "POST /api/login":
        signIn(exchange, route.endsWith("register"), body(exchange));
        return;
      case "POST /api/logout":
        sessions.remove(session(exchange));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Secure; Max-Age=0");
        json(exchange, 200, new JSONObject().put("ok", true));
        return;
      case "GET /api/progress":
      case "PUT /api/progress":
        if (user == null) {
          error(exchange, 401, "Войди в аккаунт.");
          return;
        }
        JSONObject saved = progress.get(user.getString("id"));
        if (route.startsWith("PUT")) {
          JSONObject data = body(exchange).optJSONObject("data");
          if (data == null) {
            error(exchange, 400, "Нет данных.");
            return;
          }
          saved = new JSONObject().put("userId", user.getString("id"))
              .put("revision", saved.getLong("revision") + 1).put("data", data);
          progress.put(user.getString("id"), saved);
        }
        json(exchange, 200, saved);
        return;
      case "GET /updates/android/latest.json":
        latest(exchange);
        return;
      case "GET /downloads/MibeVik-Android.apk":
        byte[] apk = Files.readAllBytes(apk());
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, apk.length);
        exchange.getResponseBody().write(apk);
        return;
      default:
        error(exchange, 404, "Не найдено.");
    }
  }

  /** Registers a new name or checks a known one, then opens a session in the cookie. */
  private static void signIn(HttpExchange exchange, boolean register, JSONObject request)
      throws Exception {
    String name = request.optString("name").trim();
    String password = request.optString("password");
    if (name.isEmpty() || password.length() < 6) {
      error(exchange, 400, "Нужны имя и пароль от 6 символов.");
      return;
    }
    JSONObject user;
    synchronized (users) {
      user = users.get(name);
      if (register ? user != null : user == null || !passwords.get(name).equals(password)) {
        error(exchange, register ? 409 : 401,
            register ? "Имя уже занято." : "Неверное имя или пароль.");
        return;
      }
      if (register) {
        user = new JSONObject().put("id", "u" + (users.size() + 1)).put("name", name);
        users.put(name, user);
        passwords.put(name, password);
        progress.put(user.getString("id"), new JSONObject().put("userId", user.getString("id"))
            .put("revision", 0).put("data", new JSONObject()));
      }
    }
    byte[] token = new byte[32];
    new SecureRandom().nextBytes(token);
    String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    sessions.put(session, user);
    exchange.getResponseHeaders().add("Set-Cookie",
        COOKIE + "=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    json(exchange, register ? 201 : 200, new JSONObject().put("user", user));
  }

  /** The version that aapt reads from the served APK, with its size and SHA-256. */
  private static void latest(HttpExchange exchange) throws Exception {
    Process dump = new ProcessBuilder("aapt", "dump", "badging", apk().toString())
        .redirectErrorStream(true).start();
    Matcher version = VERSION.matcher(
        new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    if (dump.waitFor() != 0 || !version.find()) {
      error(exchange, 404, "Нет сборки.");
      return;
    }
    byte[] apk = Files.readAllBytes(apk());
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    json(exchange, 200, new JSONObject().put("versionCode", Long.parseLong(version.group(1)))
        .put("versionName", version.group(2)).put("bytes", apk.length).put("sha256", sha));
  }

  /** The update APK that the build made and this server serves. */
  public static Path apk() {
    return work().resolve("downloads/MibeVik-Android.apk");
  }

  private static String session(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    for (String cookie : header == null ? new String[0] : header.split(";\\s*")) {
      if (cookie.startsWith(COOKIE + "=")) {
        return cookie.substring(COOKIE.length() + 1);
      }
    }
    return "";
  }

  private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    json(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
  }

  private static void json(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
