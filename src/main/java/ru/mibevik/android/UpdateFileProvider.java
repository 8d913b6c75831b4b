/*
 * Serves one APK from the app's cache directory to other apps, answering only the fixed URI.
 * getType and query describe it with the package-archive MIME type, its display name and its
 * current size. openFile opens it read-only, and every write operation throws. file is
 * package-visible so other code here can locate the same path.
 */
package ru.mibevik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes the single cached MibeVik update APK, read-only, under one fixed URI.
 */
public final class UpdateFileProvider extends ContentProvider {
  static final Uri URI = Uri.parse("content://ru.mibevik.android.update/MibeVik-Update.apk");
  static final String MIME_TYPE = "application/vnd.android.package-archive";
  private static final String NAME = "MibeVik-Update.apk";

  static File file(Context context) {
    return new File(context.getCacheDir(), NAME);
  }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    return URI.equals(uri) ? MIME_TYPE : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any other URI, or any mode other than plain "r" (such as "rw"), is reported as not found; a
    // missing cache file also throws FileNotFoundException from ParcelFileDescriptor.open.
    if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    if (!URI.equals(uri)) return null;
    // A null projection means all columns, which here are the two OpenableColumns names.
    if (projection == null) {
      projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    }
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    Object[] row = new Object[projection.length];
    // Unknown column names stay null in the row; the size is read on each query, so File.length
    // gives 0 when the file is absent.
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = NAME;
      if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file(getContext()).length();
    }
    cursor.addRow(row);
    return cursor;
  }

  /**
   * Inserts, updates and deletes are all refused, keeping the provider read-only.
   */
  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
  @Override public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
