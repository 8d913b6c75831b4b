/*
 * Stand-in for a device's package manager signatures, for Robolectric only (tests and the start).
 * Robolectric's host returns no archive info once GET_SIGNATURES is asked and reports no
 * signatures for the installed app. Here the archive is parsed without that flag and gets the
 * signer certificates that the JDK's JarFile verification reads from it, and the installed app
 * carries the certificate of the release key that the build generated, as a signed install would.
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import server.ApiServer;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
      try {
        info.signatures = signers(path);
      } catch (IOException | SecurityException unsigned) {
        return null;
      }
    }
    return info;
  }

  @Implementation
  @Override
  protected PackageInfo getPackageInfo(String packageName, int flags)
      throws PackageManager.NameNotFoundException {
    PackageInfo info = super.getPackageInfo(packageName, flags);
    if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null
        && packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
      try {
        info.signatures = new Signature[] {new Signature(
            Files.readAllBytes(ApiServer.work().resolve("release.cer")))};
      } catch (IOException missing) {
        // Without the build's certificate the app stays unsigned, as Robolectric has it.
      }
    }
    return info;
  }

  /** The signers of every entry outside META-INF/, which must all be the same; null if unsigned. */
  private static Signature[] signers(String path) throws IOException {
    List<Signature> signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        try (InputStream in = jar.getInputStream(entry)) {
          in.readAllBytes(); // Verifies the entry against its digest; a mismatch throws.
        }
        List<Signature> found = new ArrayList<>();
        CodeSigner[] codeSigners = entry.getCodeSigners();
        for (CodeSigner signer : codeSigners == null ? new CodeSigner[0] : codeSigners) {
          try {
            found.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
          } catch (CertificateEncodingException broken) {
            throw new IOException(broken);
          }
        }
        if (found.isEmpty() || (signers != null && !signers.equals(found))) {
          return null;
        }
        signers = found;
      }
    }
    return signers == null ? null : signers.toArray(new Signature[0]);
  }
}
