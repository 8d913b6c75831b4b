/*
 * Checks a fixed HTTPS server for a newer release of this Android app, offers it in a dialog,
 * downloads and verifies the APK, then opens the system installer. The activity calls resume and
 * pause, and the first resume starts one background manifest check per instance. Results reach the
 * UI thread through available and pendingInstall, which present consumes only while the activity
 * is resumed and alive. The download runs on its own thread and is checked against the manifest's
 * size and SHA-256 and the installed app's package name, version and signatures before it is moved
 * to the UpdateFileProvider path.
 */
package ru.mibevik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdate {
    private static final String MANIFEST = "/updates/android/latest.json";
    private static final String APK = "/downloads/MibeVik-Android.apk";
    /**
     * 25 MiB (26,214,400 bytes) caps the size a manifest may declare, which also keeps the int
     * byte counter in download far from overflow.
     */
    private static final int MAX_APK_BYTES = 25 * 1024 * 1024;
    private final Activity activity;
    private boolean resumed;
    private boolean checked;
    /**
     * Set on the UI thread by check and cleared by present, so a found release is offered once.
     */
    private Release available;
    /**
     * Set after a verified download; if the activity is paused by then, the installer opens on the
     * next resume.
     */
    private boolean pendingInstall;

    AppUpdate(Activity activity) { this.activity = activity; }

    /**
     * present runs before the checked guard so a release or download that finished while paused is
     * shown on return.
     */
    void resume() {
        resumed = true;
        present();
        if (checked) return;
        checked = true;
        new Thread(this::check, "MibeVik update check").start();
    }

    void pause() { resumed = false; }

    /**
     * Runs on a background thread and passes on only a release newer than the installed one; for
     * example, installed 41 and manifest 41 stop at the comparison.
     */
    private void check() {
        PackageInfo installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            HttpURLConnection connection = connect(MANIFEST);
            try (InputStream in = connection.getInputStream()) {
                Release release = new Release(new JSONObject(new String(CloudClient.read(in, 4096), StandardCharsets.UTF_8)));
                if (release.code <= versionCode(installed)) return;
                activity.runOnUiThread(() -> { available = release; present(); });
            } finally { connection.disconnect(); }
        } catch (Exception ignored) { /* offline or malformed metadata only disables the update prompt */ }
    }

    private void present() {
        // Returning early keeps available and pendingInstall set for a later resume.
        if (!resumed || activity.isFinishing() || activity.isDestroyed()) return;
        if (pendingInstall) {
            pendingInstall = false;
            install();
            return;
        }
        if (available == null) return;
        // Cleared before the dialog shows; after "Later" nothing is offered again in this
        // instance, because checked blocks a second check.
        Release release = available;
        available = null;
        new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление МатКлуба")
                .setMessage("Версия " + release.name + ". Скачать и открыть установщик Android?")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Обновить", (dialog, which) -> startDownload(release))
                .show();
    }

    private void startDownload(Release release) {
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage("Скачиваем обновление…")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            boolean ready = false;
            try { download(release); ready = true; } catch (Exception ignored) { /* reported to the user below */ }
            // Copied into an effectively final variable so the UI lambda can capture it.
            boolean success = ready;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                // Routed through present so the installer only starts in a resumed activity.
                if (success) { pendingInstall = true; present(); }
                else Toast.makeText(activity, "Обновление скачать не удалось. Попробуй при следующем запуске.", Toast.LENGTH_LONG).show();
            });
        }, "MibeVik update download").start();
    }

    private void download(Release release) throws Exception {
        File download = File.createTempFile("mibevik-update-", ".apk", activity.getCacheDir());
        try {
            HttpURLConnection connection = connect(APK + "?v=" + release.name);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int bytes = 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(download)) {
                byte[] buffer = new byte[32768];
                for (int read; (read = in.read(buffer)) != -1;) {
                    bytes += read;
                    // Stops as soon as the stream exceeds the declared size; with 1,000,000
                    // declared, a read taking the total to 1,010,000 aborts before it is written.
                    if (bytes > release.bytes) throw new IOException("Unexpected APK size");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            } finally { connection.disconnect(); }
            StringBuilder checksum = new StringBuilder(64);
            // b & 0xff turns the signed byte into 0..255, so -1 becomes "ff", in the lowercase
            // form the manifest pattern requires.
            for (byte b : digest.digest()) checksum.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (bytes != release.bytes || !release.sha.equals(checksum.toString())) throw new IOException("APK checksum mismatch");

            PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(download.getPath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // The APK must have the same package name and signatures as the installed app and a
            // version code equal to the manifest's and above the installed one.
            if (downloaded == null || !installed.packageName.equals(downloaded.packageName)
                    || versionCode(downloaded) != release.code || versionCode(downloaded) <= versionCode(installed)
                    || installed.signatures == null || !Arrays.equals(installed.signatures, downloaded.signatures))
                throw new IOException("Unexpected APK identity");

            // After a successful move nothing remains at the temp path, so the cleanup below
            // deletes only failed or partial downloads.
            Files.move(download.toPath(), UpdateFileProvider.file(activity).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(download.toPath()); }
    }

    private void install() {
        // The read grant lets the installer open the content URI.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, UpdateFileProvider.URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(intent); }
        catch (RuntimeException ignored) { Toast.makeText(activity, "Не удалось открыть установщик Android.", Toast.LENGTH_LONG).show(); }
    }

    private static HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://update-server.example" + path).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Asks for an uncompressed body so the bytes counted and hashed match the stored file.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update endpoint unavailable");
            return connection;
        } catch (IOException failure) {
            // The caller never receives the connection on failure, so it is closed here.
            connection.disconnect();
            throw failure;
        }
    }

    /**
     * getLongVersionCode exists from API 28 (P); older releases only have the int versionCode.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static final class Release {
        final long code;
        final String name;
        final int bytes;
        final String sha;

        Release(JSONObject json) throws Exception {
            code = json.getLong("versionCode");
            name = json.getString("versionName");
            bytes = json.getInt("bytes");
            sha = json.getString("sha256");
            // versionName must be three dot-separated groups of 1 to 5 digits, such as 2.10.3, and
            // it is also sent as the v query value of the download URL.
            if (code <= 0 || !name.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
                    || bytes <= 0 || bytes > MAX_APK_BYTES || !sha.matches("[a-f0-9]{64}"))
                throw new IOException("Invalid Android release manifest");
        }
    }
}
