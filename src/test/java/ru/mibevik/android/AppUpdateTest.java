/*
 * Tests the app's self-update and the file provider that hands the update to the installer. At
 * launch the app runs an update check on its own thread and, when ApiServer offers a newer
 * version, shows a dialog. Confirming it starts a download thread, which checks the file and opens
 * the system installer through UpdateFileProvider. Each test starts ApiServer and keeps the served
 * APK bytes, so a test that alters the file can put them back in close. The helpers must run in
 * order: prompt launches the app and joins the check thread, then update clicks the button and
 * joins the download thread.
 */
package ru.mibevik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.ApiServer;

/** Jobs 8 and 9: the self-update from the stand-in update server, and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  /**
   * The file ApiServer serves as the update; tests overwrite it, so its original bytes are kept in
   * apk.
   */
  private final Path served = ApiServer.apk();
  private byte[] apk;
  private AppRun app;

  @Before
  public void start() throws Exception {
    ApiServer.start();
    // Read after the server starts; these bytes are the expected download in every comparison
    // below.
    apk = Files.readAllBytes(served);
  }

  @After
  public void close() throws Exception {
    // Restored even when a test fails partway through its loop, so the next test gets the
    // unchanged APK.
    Files.write(served, apk);
    // app is null when a test never launched the app, or when it closed its own runs and cleared
    // the field.
    if (app != null) {
      app.close();
    }
  }

  /**
   * The mutable record lets a test change the installed version code and signatures before the app
   * reads them.
   */
  private static PackageInfo installed() {
    return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("ru.mibevik.android");
  }

  private AlertDialog prompt() throws Exception {
    app = AppRun.launch();
    // Joining runs the check thread and then what it posted, so any dialog exists before it is
    // read; null means no prompt was shown.
    app.join("MibeVik update check");
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * The click starts the download, and join then waits for that thread and its posted result, so a
   * toast or a started installer is visible afterwards.
   */
  private void update(AlertDialog prompt) throws Exception {
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.join("MibeVik update download");
  }

  private List<String> cached() {
    return Arrays.asList(app.activity.getCacheDir().list());
  }

  @Test
  public void newerVersionIsDownloadedVerifiedAndInstalledWhileResumed() throws Exception {
    AlertDialog prompt = prompt();
    assertEquals("Версия 1.0.1. Скачать и открыть установщик Android?",
        shadowOf(prompt).getMessage());
    // Pausing before the download shows that the installer start is held back until the activity
    // resumes.
    app.controller.pause();
    update(prompt);
    assertNull("no installer while paused", shadowOf(app.activity).getNextStartedActivity());

    app.controller.resume();
    Intent installer = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
    assertEquals(UpdateFileProvider.URI, installer.getData());
    // The installer can read the provider's file only because this flag is set.
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Only the single update file is left in the cache.
    assertEquals(List.of("MibeVik-Update.apk"), cached());
    try (InputStream in = app.activity.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test
  public void equalVersionGivesNoPrompt() throws Exception {
    // Raising the installed version code to 2 must suppress the dialog, so prompt returns null.
    installed().setLongVersionCode(2);
    assertNull(prompt());
  }

  @Test
  public void mismatchedDownloadLeavesToastAndEmptyCache() throws Exception {
    // Three ways a download must fail: a file one byte short, a flipped bit at byte 10, and a
    // changed installed signature with the served bytes left intact.
    List<UnaryOperator<byte[]>> changes = List.of(
        bytes -> Arrays.copyOf(bytes, bytes.length - 1),
        // Same size and still validly signed: only the first entry's local modification time differs.
        bytes -> { byte[] other = bytes.clone(); other[10] ^= 1; return other; },
        bytes -> { installed().signatures = new Signature[] {new Signature("3082")}; return bytes; });
    // Each round relaunches the app and restores the file, because the next round's check must see
    // the original APK.
    for (UnaryOperator<byte[]> change : changes) {
      ShadowToast.reset();
      AlertDialog prompt = prompt();
      // The file is altered only after the prompt appears, so the check saw the original and only
      // the download gets the changed bytes.
      Files.write(served, change.apply(apk));
      update(prompt);
      assertEquals("Обновление скачать не удалось. Попробуй при следующем запуске.",
          ShadowToast.getTextOfLatestToast());
      // A failed download must leave nothing behind in the cache.
      assertEquals(List.of(), cached());
      assertNull(shadowOf(app.activity).getNextStartedActivity());
      app.close();
      Files.write(served, apk);
    }
    // Cleared because the last round is already closed, so close in @After does not close it
    // twice.
    app = null;
  }

  @Test
  public void providerServesTheUpdateReadOnly() throws Exception {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // The update file is written directly, with no download, so the provider can be tested on its
    // own.
    Files.write(UpdateFileProvider.file(RuntimeEnvironment.getApplication()).toPath(), apk);
    // Same authority with another file name; the provider must answer for its one path only.
    Uri other = Uri.parse("content://ru.mibevik.android.update/other.apk");

    assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateFileProvider.URI));
    // Unknown paths have no type rather than a guessed one.
    assertNull(resolver.getType(other));
    try (InputStream in = resolver.openInputStream(UpdateFileProvider.URI)) {
      assertArrayEquals(apk, in.readAllBytes());
    }
    // Opening for writing throws, so the file is only ever readable through the provider.
    assertThrows(FileNotFoundException.class,
        () -> resolver.openOutputStream(UpdateFileProvider.URI, "w"));
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));

    // The one row gives the display name and the exact byte count of the file.
    try (Cursor row = resolver.query(UpdateFileProvider.URI, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("MibeVik-Update.apk",
          row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(apk.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    assertNull(resolver.query(other, null, null, null, null));

    // insert, update and delete all throw on the provider.
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.insert(UpdateFileProvider.URI, null));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.update(UpdateFileProvider.URI, null, null, null));
    assertThrows(UnsupportedOperationException.class,
        () -> resolver.delete(UpdateFileProvider.URI, null, null));
  }
}
