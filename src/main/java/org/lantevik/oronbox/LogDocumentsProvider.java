/*
 * Exposes the app's files/logs directory through the Android documents framework as one root with
 * document id "logs"; each child's id is its bare file name. getFileForDocId maps ids back to
 * files and refuses path separators, and addRow builds cursor rows for the root and for files.
 * Listings show only .log and .zip files, and documents open read-only.
 */
package org.lantevik.oronbox;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import text.TextUtil;

import collections.ListUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import files.FileExtensions;

import app.channel.FileModifiedComparator;

public final class LogDocumentsProvider extends DocumentsProvider {
  /**
   * Default columns for the query methods when the caller passes a null projection.
   */
  public static final String[] rootProjection = {"root_id", "document_id", "title", "summary", "flags", "icon", "mime_types", "available_bytes"};
  public static final String[] documentProjection = {"document_id", "_display_name", "mime_type", "flags", "last_modified", "_size"};

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor queryRoots(String[] projection) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : rootProjection);
    MatrixCursor.RowBuilder row = cursor.newRow();
    row.add("root_id", "logs");
    row.add("document_id", "logs");
    row.add("title", "OronBox logs");
    row.add("summary", "Recent 7 days");
    // FLAG_SUPPORTS_IS_CHILD lets the framework call isChildDocument to test whether an id belongs
    // under this root.
    row.add("flags", DocumentsContract.Root.FLAG_LOCAL_ONLY | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD);
    row.add("icon", R.mipmap.ic_launcher);
    // Several MIME types go in one newline-separated string.
    row.add("mime_types", "text/plain\napplication/zip");
    row.add("available_bytes", getLogsDir().getUsableSpace());
    return cursor;
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
    // Only the root has children, so asking for the children of "app.log" throws.
    if (!parentDocumentId.equals("logs")) {
      throw new FileNotFoundException(parentDocumentId);
    }
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : documentProjection);
    File[] files = getLogsDir().listFiles();
    // listFiles returns null when the directory cannot be read, and the cursor then comes back
    // empty.
    if (files != null) {
      List<File> filtered = new ArrayList<>();
      for (File file : files) {
        // Directories and files with other extensions, such as notes.txt, are skipped.
        if (file.isFile() && (FileExtensions.extensionOf(file).equals("log") || FileExtensions.extensionOf(file).equals("zip"))) {
          filtered.add(file);
        }
      }
      Comparator modifiedComparator = new FileModifiedComparator();
      Iterable sorted;
      // Order comes from FileModifiedComparator; a list of zero or one file needs no sorting.
      if (filtered.size() <= 1) {
        sorted = ListUtil.toList(filtered);
      } else {
        Object[] array = filtered.toArray(new Object[0]);
        if (array.length > 1) {
          Arrays.sort(array, modifiedComparator);
        }
        sorted = Arrays.asList(array);
      }
      for (File file : (Iterable<File>) sorted) {
        // Passing the name as the id makes addRow resolve and check the file again, so a file
        // deleted since listing raises FileNotFoundException.
        addRow(cursor, file.getName());
      }
    }
    return cursor;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    // There is no parent check here, so the id may be "logs" or any file name.
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : documentProjection);
    addRow(cursor, documentId);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    // Only the exact mode "r" is served, and "w" or "rw" throw.
    if (mode.equals("r")) {
      return ParcelFileDescriptor.open(getFileForDocId(documentId), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    throw new FileNotFoundException("Logs are read-only");
  }

  public final void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
    if (documentId.equals("logs")) {
      MatrixCursor.RowBuilder row = cursor.newRow();
      row.add("document_id", "logs");
      row.add("_display_name", "OronBox logs");
      row.add("mime_type", DocumentsContract.Document.MIME_TYPE_DIR);
      row.add("flags", 0);
      row.add("last_modified", getLogsDir().lastModified());
      return;
    }
    File file = getFileForDocId(documentId);
    if (!file.isFile()) {
      throw new FileNotFoundException(documentId);
    }
    MatrixCursor.RowBuilder row = cursor.newRow();
    row.add("document_id", file.getName());
    row.add("_display_name", file.getName());
    // Any extension other than zip is reported as text/plain.
    row.add("mime_type", FileExtensions.extensionOf(file).equals("zip") ? "application/zip" : "text/plain");
    row.add("flags", 0);
    row.add("last_modified", file.lastModified());
    row.add("_size", file.length());
  }

  public final File getFileForDocId(String documentId) {
    try {
      // An id such as "sub/a.log" or "..\\a.log" contains a separator and is refused, so every
      // other id is joined under the logs directory as a single name.
      if (documentId.equals("logs") || TextUtil.contains(documentId, '/') || TextUtil.contains(documentId, '\\')) {
        if (documentId.equals("logs")) {
          return getLogsDir();
        }
        throw new FileNotFoundException(documentId);
      }
      return new File(getLogsDir(), documentId);
    } catch (Throwable thrown) {
      // This method declares no checked exception, so the FileNotFoundException is rethrown
      // unchecked and also reaches isChildDocument and getDocumentType.
      throw sneakyThrow(thrown);
    }
  }

  public final File getLogsDir() {
    Context context = getContext();
    if (context == null) {
      // getContext returns null until the provider is attached to a context.
      throw new IllegalStateException("Required value was null.");
    }
    File logsDir = new File(context.getFilesDir(), "logs");
    // Creates the directory on every call so that listing and space queries find it; the result is
    // not checked.
    logsDir.mkdirs();
    return logsDir;
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    // The root is not its own child, and a name counts only if it resolves to an existing regular
    // file.
    return parentDocumentId.equals("logs") && !documentId.equals("logs") && getFileForDocId(documentId).isFile();
  }

  @Override
  public String getDocumentType(String documentId) {
    if (documentId.equals("logs")) {
      return DocumentsContract.Document.MIME_TYPE_DIR;
    }
    return FileExtensions.extensionOf(getFileForDocId(documentId)).equals("zip") ? "application/zip" : "text/plain";
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception is thrown unchanged; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
