/*
 * Runs the app for a person to watch, with no assertions: it launches the activity with ApiServer
 * up and prints the loaded URL, the home page and any update prompt. Then it carries out each step
 * from the system property. A request step calls the bridge with the page's token and a random id
 * and prints the script the app evaluates for it; relaunch starts a fresh activity; update presses
 * the dialog's positive button and prints the installer intent and the provided file. Steps depend
 * on earlier state: update needs a prompt from the last launch.
 */
package ru.mibevik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebResourceResponse;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import server.ApiServer;

/**
 * The start: launches the app under Robolectric with the stand-in servers up and prints what it
 * shows. Steps from -Dsteps, separated by ";", then play the user's and the page's part:
 * "request METHOD PATH [BODY]", "relaunch" and "update" (presses "Обновить").
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void launch() throws Exception {
    ApiServer.start();
    AppRun app = show(AppRun.launch());
    // With no property the single empty step matches no branch, so only the launch is shown.
    for (String step : System.getProperty("steps", "").split(";")) {
      // A limit of 4 keeps any spaces inside a request body in the last word; words[1] is the
      // method and words[2] the path.
      String[] words = step.trim().split(" ", 4);
      if (words[0].equals("request")) {
        // 12 random bytes give a 24-digit lowercase hex id, the form the bridge accepts.
        byte[] random = new byte[12];
        new SecureRandom().nextBytes(random);
        String id = HexFormat.of().formatHex(random);
        boolean accepted = app.bridge().request(app.token(), id, words[2], words[1],
            words.length > 3 ? words[3] : "");
        System.out.println("\n" + step.trim() + " -> " + accepted);
        // A refused call prints an empty line; an accepted one waits up to 15 seconds for the
        // reply script that contains the id.
        System.out.println(accepted ? app.awaitScript(id, 15_000) : "");
      } else if (words[0].equals("relaunch")) {
        app.close();
        // The reset keeps getLatestAlertDialog from returning the previous launch's dialog.
        ShadowAlertDialog.reset();
        app = show(AppRun.launch());
      } else if (words[0].equals("update")) {
        // This throws if the last launch showed no dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
            .performClick();
        app.join("MibeVik update download");
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        System.out.println("\nStarted: " + installer);
        try (Cursor file = app.activity.getContentResolver()
                .query(UpdateFileProvider.URI, null, null, null, null);
            InputStream in = app.activity.getContentResolver()
                .openInputStream(UpdateFileProvider.URI)) {
          // Columns 0 and 1 are read by position and printed as the name and the size.
          file.moveToFirst();
          System.out.println(UpdateFileProvider.URI + ": " + file.getString(0) + ", "
              + file.getLong(1) + " bytes, SHA-256 " + HexFormat.of().formatHex(
                  MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())));
        }
      }
    }
    app.close();
  }

  private static AppRun show(AppRun app) throws Exception {
    System.out.println("Loaded: " + shadowOf(app.web).getLastLoadedUrl());
    WebResourceResponse home = app.serve("GET", AppRun.HOME);
    System.out.println(home.getStatusCode() + " " + home.getMimeType() + "\n" + AppRun.body(home));
    // Joining the check thread lets any update dialog appear before it is looked up.
    app.join("MibeVik update check");
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    if (prompt != null) {
      System.out.println("Prompt: " + shadowOf(prompt).getMessage());
    }
    return app;
  }
}
