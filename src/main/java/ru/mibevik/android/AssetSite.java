package ru.mibevik.android;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AssetSite {
    static final String HOST = "appassets.androidplatform.net";
    static final String HOME = "https://" + HOST + "/";
    private static final String PYTHON_CDN = "https://cdn.jsdelivr.net/pyodide/v0.27.7/full/";
    private static final String PAGE_POLICY =
            "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; " +
            "img-src 'self' blob: data:; connect-src 'self' blob:; frame-src 'none'; object-src 'none'; " +
            "base-uri 'self'; form-action 'self'; worker-src 'self' blob:";
    private static final String PYTHON_POLICY =
            "default-src 'none'; script-src 'self' 'unsafe-eval'; connect-src 'self'; worker-src 'none'";
    private final AssetManager assets;
    private final CloudClient cloud;
    private final String capability;

    AssetSite(AssetManager assets, CloudClient cloud, String capability) {
        this.assets = assets;
        this.cloud = cloud;
        this.capability = capability;
    }

    static boolean local(Uri uri) {
        return "https".equals(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!local(uri)) return failure(403, "Forbidden");
        String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) return failure(405, "Method Not Allowed");
        String path = uri.getPath();
        if (path == null || !path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf('\u0000') >= 0)
            return failure(400, "Bad Request");
        for (String part : path.split("/"))
            if (".".equals(part) || "..".equals(part)) return failure(400, "Bad Request");
        if (path.startsWith("/api/")) return failure(503, "Service Unavailable");

        String asset;
        try {
            asset = path.substring(1);
            // The native bridge script and the Python runtime live outside the site folder.
            if (!"mibevik-native.js".equals(asset) && !asset.startsWith("python-runtime/")) {
                if (asset.isEmpty() || asset.endsWith("/")) asset += "index.html";
                else if (!asset.substring(asset.lastIndexOf('/') + 1).contains(".")) asset += "/index.html";
                asset = "site/" + asset;
            }
            InputStream in = assets.open(asset);
            String mime = mime(asset);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            if (mime.equals("text/html")) headers.put("Content-Security-Policy", PAGE_POLICY);
            if ("HEAD".equals(method)) {
                in.close();
                in = new ByteArrayInputStream(new byte[0]);
            } else if ("site/index.html".equals(asset) || examPage(asset)) {
                in = text(bridgePage(in, "site/index.html".equals(asset)));
            } else if ("site/python-worker.js".equals(asset)) {
                try (InputStream opened = in) {
                    in = text(new String(CloudClient.read(opened, 256 * 1024), StandardCharsets.UTF_8)
                            .replace(PYTHON_CDN, HOME + "python-runtime/"));
                }
                headers.put("Content-Security-Policy", PYTHON_POLICY);
            }
            String charset = mime.startsWith("text/") || "application/json".equals(mime) ? "UTF-8" : null;
            return new WebResourceResponse(mime, charset, 200, "OK", headers, in);
        } catch (IOException | JSONException ignored) { return failure(404, "Not Found"); }
    }

    private static boolean examPage(String asset) {
        return "site/oge/generator/index.html".equals(asset) || "site/oge/physics/generator/index.html".equals(asset)
                || "site/ege/generator/index.html".equals(asset) || "site/ege/physics/generator/index.html".equals(asset);
    }

    // Injects the capability token (and optionally the bootstrap data) plus the native bridge script into the page head.
    private String bridgePage(InputStream in, boolean injectBootstrap) throws IOException, JSONException {
        String html;
        try (InputStream opened = in) {
            html = new String(CloudClient.read(opened, 512 * 1024), StandardCharsets.UTF_8);
        }
        return html.replace("<head>",
                "<head><script>" + (injectBootstrap
                ? "window.mibevikBoot=" + cloud.bootstrap().toString().replace("<", "\\u003c") + ";"
                : "") + "window.mibevikCapability=" + JSONObject.quote(capability) +
                ";</script><script src=\"/mibevik-native.js\"></script>");
    }

    private static WebResourceResponse failure(int code, String reason) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "UTF-8", code, reason, headers, text(reason));
    }

    private static ByteArrayInputStream text(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String mime(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": case "mjs": return "text/javascript";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "jpg": case "jpeg": return "image/jpeg";
            case "ttf": return "font/ttf";
            case "woff2": return "font/woff2";
            case "wasm": return "application/wasm";
            case "zip": return "application/zip";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }
}
