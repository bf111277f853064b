/*
 * Tests the logs and apk channels together with LogDocumentsProvider, the crash handler
 * MainActivity installs and ApkFileProvider, under Robolectric with the test acting as Dart. setUp
 * builds a fresh activity, keeps the uncaught-exception handler it installed in installed and puts
 * the old default back, then creates files/logs and registers the documents provider. write makes
 * files with chosen modification times, children lists the provider's child document ids of the
 * logs root in cursor order, and call turns alternating key and value arguments into the argument
 * map.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.channel.CrashLogHandler;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Channels logs and apk, the logs documents provider, crash logs and the APK file provider. */
@RunWith(RobolectricTestRunner.class)
public class LogsAndApkTest {
  /**
   * Authority of the logs documents provider; the root document id is logs and child ids are file
   * names inside files/logs.
   */
  private static final String LOGS = "org.lantevik.oronbox.logs";
  /**
   * Authority under which the APK FileProvider builds the expected content URI.
   */
  private static final String APK = "org.lantevik.oronbox.apk";

  private MainActivity activity;
  private DartExecutor dart;
  private File logs;
  /**
   * The crash handler setUp finds installed by the activity; kept for
   * crashLeavesALogTheProviderLists and never left as the default.
   */
  private Thread.UncaughtExceptionHandler installed;

  @Before
  public void setUp() {
    MainActivity.initialized = false; // each test's files dir is new: the crash handler must follow it
    Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    installed = Thread.getDefaultUncaughtExceptionHandler();
    // Restoring the previous default means the crash handler runs only when a test calls it
    // directly.
    Thread.setDefaultUncaughtExceptionHandler(old);
    dart = activity.getFlutterEngine().getDartExecutor();
    logs = new File(activity.getFilesDir(), "logs");
    logs.mkdirs();
    Robolectric.setupContentProvider(LogDocumentsProvider.class); // the manifest's info and authority
  }

  private File write(File file, String text, long modified) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    // The modification time decides the provider's listing order, newest first, as
    // providerListsReadsAndDescribesLogs checks.
    file.setLastModified(modified);
    return file;
  }

  private DartExecutor.Answer call(String channel, String method, Object... keyValues) {
    Map<String, Object> args = new java.util.HashMap<>();
    // keyValues alternate key and value; an odd count reads past the array end and throws, and a
    // null value is kept as a mapping to null.
    for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
    // Unlike the call helper in AppStartTest, this does not idle the main looper.
    return dart.invokeMethod("org.lantevik.oronbox/" + channel, method, args);
  }

  private List<String> children() {
    List<String> ids = new ArrayList<>();
    // The Bundle cast selects the query overload that takes query arguments and a cancellation
    // signal.
    try (Cursor c = activity.getContentResolver().query(DocumentsContract.buildChildDocumentsUri(LOGS, "logs"), null, (Bundle) null, null)) {
      while (c.moveToNext()) ids.add(c.getString(c.getColumnIndex("document_id")));
    }
    return ids;
  }

  private static String read(InputStream in) throws IOException {
    // The stream is closed after the whole content is read as UTF-8 text.
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void providerListsReadsAndDescribesLogs() throws Exception {
    ContentResolver resolver = activity.getContentResolver();
    // Four files with distinct times plus a directory named like a log: only regular .log and .zip
    // files are expected, so notes.txt and dir.log are left out.
    write(new File(logs, "old.log"), "old", 1_000_000L);
    write(new File(logs, "new.zip"), "zip", 3_000_000L);
    write(new File(logs, "mid.log"), "mid line", 2_000_000L);
    write(new File(logs, "notes.txt"), "skip", 4_000_000L);
    new File(logs, "dir.log").mkdirs();

    // The roots query yields one root whose root and document ids are both logs and whose
    // mime_types lists the two accepted types separated by newlines.
    try (Cursor root = resolver.query(DocumentsContract.buildRootsUri(LOGS), null, (Bundle) null, null)) {
      assertTrue(root.moveToFirst());
      assertEquals("logs", root.getString(root.getColumnIndex("root_id")));
      assertEquals("logs", root.getString(root.getColumnIndex("document_id")));
      List<String> types = Arrays.asList(root.getString(root.getColumnIndex("mime_types")).split("\n"));
      assertEquals(Arrays.asList("text/plain", "application/zip"), types);
    }
    // Newest first: new.zip at 3_000_000, mid.log at 2_000_000, old.log at 1_000_000.
    assertEquals(Arrays.asList("new.zip", "mid.log", "old.log"), children());

    try (Cursor doc = resolver.query(DocumentsContract.buildDocumentUri(LOGS, "mid.log"), null, (Bundle) null, null)) {
      assertTrue(doc.moveToFirst());
      assertEquals("text/plain", doc.getString(doc.getColumnIndex("mime_type")));
      // 8 is the UTF-8 byte length of "mid line".
      assertEquals(8L, doc.getLong(doc.getColumnIndex("_size")));
    }
    assertEquals("application/zip", resolver.getType(DocumentsContract.buildDocumentUri(LOGS, "new.zip")));
    // The root document id logs reports the directory mime type.
    assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, resolver.getType(DocumentsContract.buildDocumentUri(LOGS, "logs")));
    assertEquals("mid line", read(resolver.openInputStream(DocumentsContract.buildDocumentUri(LOGS, "mid.log"))));
  }

  @Test
  public void providerRefusesWritesAndPathsOutsideTheFolder() throws Exception {
    write(new File(logs, "a.log"), "a", 1_000L);
    // secret.log sits in files, one level above the logs folder, as the target of a .. escape.
    write(new File(activity.getFilesDir(), "secret.log"), "secret", 1_000L);
    ContentResolver resolver = activity.getContentResolver();
    // Write and read-write modes are refused on a real log, and an id that climbs out of the
    // folder is refused even for reading, each with FileNotFoundException.
    for (String[] idAndMode : new String[][] {{"a.log", "w"}, {"a.log", "rw"}, {"../secret.log", "r"}}) {
      try (ParcelFileDescriptor fd = resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(LOGS, idAndMode[0]), idAndMode[1])) {
        fail("opened " + idAndMode[0] + " with " + idAndMode[1]);
      } catch (FileNotFoundException expected) {
      }
    }
    // Querying the escaping id yields a null cursor, not a row.
    assertNull(resolver.query(DocumentsContract.buildDocumentUri(LOGS, "../secret.log"), null, (Bundle) null, null));
  }

  @Test
  public void shareSendsTheDocumentThroughAChooser() throws Exception {
    write(new File(logs, "a.log"), "a", 1_000L);
    DartExecutor.Answer a = call("logs", "share", "name", "a.log");
    // share answers true once the chooser has been started.
    assertEquals(Boolean.TRUE, a.value);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is the provider's document URI for the
    // log, not a file path.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals(DocumentsContract.buildDocumentUri(LOGS, "a.log"), uri);
    // The read grant lets the chosen app open that content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The shared URI reads back the file's contents through the provider.
    assertEquals("a", read(activity.getContentResolver().openInputStream(uri)));
  }

  @Test
  public void shareRefusesMissingOrUnsafeNames() throws Exception {
    write(new File(activity.getFilesDir(), "outside.log"), "x", 1_000L);
    write(new File(logs, "notes.txt"), "x", 1_000L);
    // A missing file, a path out of the folder, a .txt file and a null name all give
    // LOG_NOT_FOUND, with the name itself as the message, null for the last.
    for (String name : new String[] {"none.log", "../outside.log", "notes.txt", null}) {
      DartExecutor.Answer a = call("logs", "share", "name", name);
      assertEquals(name, "LOG_NOT_FOUND", a.errorCode);
      assertEquals(name, a.errorMessage);
    }
    // No activity is started for any refused name.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void openBrowsesTheLogsRoot() {
    // open takes no arguments beyond an empty map and answers true.
    assertEquals(Boolean.TRUE, call("logs", "open").value);
    Intent browse = shadowOf(activity).getNextStartedActivity();
    // The browse intent names the provider's logs root with the document-root mime type.
    assertEquals("android.provider.action.BROWSE", browse.getAction());
    assertEquals(DocumentsContract.buildRootUri(LOGS, "logs"), browse.getData());
    assertEquals("vnd.android.document/root", browse.getType());
  }

  @Test
  public void exportCopiesTheZipIntoDocumentsAndClearsPending() throws Exception {
    // export copies a zip from the logs folder into shared Documents through MediaStore and
    // answers a path ending in Documents/pack.zip.
    write(new File(logs, "pack.zip"), "PK zip bytes", 1_000L);
    DartExecutor.Answer a = call("logs", "export", "name", "pack.zip");
    assertTrue(String.valueOf(a.value), String.valueOf(a.value).endsWith("/Documents/pack.zip"));

    ContentResolver resolver = activity.getContentResolver(); // Robolectric's FakeMediaProvider
    Uri files = MediaStore.Files.getContentUri("external_primary");
    // The first insert marks the new row pending with is_pending 1.
    assertEquals(1, shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsInteger("is_pending").intValue());
    // Afterwards there is exactly one row for the name, no longer pending, under Documents,
    // holding the copied bytes.
    try (Cursor row = resolver.query(files, new String[] {"_id", "is_pending", "relative_path"}, "_display_name = ?", new String[] {"pack.zip"}, null)) {
      assertEquals(1, row.getCount());
      row.moveToFirst();
      assertEquals(0, row.getInt(1));
      assertTrue(row.getString(2), row.getString(2).startsWith("Documents"));
      assertEquals("PK zip bytes", read(resolver.openInputStream(ContentUris.withAppendedId(files, row.getLong(0)))));
    }
  }

  @Test
  public void exportRefusesWhatIsNotAZipInTheLogs() throws Exception {
    write(new File(logs, "a.log"), "a", 1_000L);
    write(new File(activity.getFilesDir(), "out.zip"), "z", 1_000L);
    // A missing zip, a .log file and a zip outside the folder all give LOG_EXPORT_NOT_FOUND.
    for (String name : new String[] {"none.zip", "a.log", "../out.zip"}) {
      assertEquals(name, "LOG_EXPORT_NOT_FOUND", call("logs", "export", "name", name).errorCode);
    }
    // A refused export inserts no MediaStore row.
    assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
  }

  @Test
  public void crashLeavesALogTheProviderLists() throws Exception {
    // setUp captured the default handler MainActivity installed, which must be a CrashLogHandler.
    assertTrue(installed instanceof CrashLogHandler);
    List<Throwable> handedOn = new ArrayList<>();
    // The handler passes the crash to whatever previousExceptionHandler holds when it runs, so
    // setting it here captures what is handed on.
    MainActivity.previousExceptionHandler = (thread, e) -> handedOn.add(e);
    RuntimeException crash = new IllegalStateException("watch link broke");

    // Invoked directly on the current thread, so nothing is thrown in the test.
    installed.uncaughtException(Thread.currentThread(), crash);

    // The crash reaches the previous handler exactly once and unchanged.
    assertEquals(Collections.singletonList(crash), handedOn);
    List<String> ids = children();
    assertEquals(ids.toString(), 1, ids.size());
    // The log's name starts with oronbox-native-crash- and ends in .log; the part in between is
    // not fixed here.
    assertTrue(ids.get(0), ids.get(0).startsWith("oronbox-native-crash-") && ids.get(0).endsWith(".log"));
    String text = read(activity.getContentResolver().openInputStream(DocumentsContract.buildDocumentUri(LOGS, ids.get(0))));
    // The log text holds the exception class and its message.
    assertTrue(text, text.contains("IllegalStateException: watch link broke"));
  }

  @Test
  public void installApkOpensTheFileThroughTheApkProvider() throws Exception {
    // Registers the APK FileProvider so the content URI in the view intent can be opened.
    Robolectric.setupContentProvider(ApkFileProvider.class);
    // The APK lies under cache/updates and its name contains a space.
    File apk = write(new File(activity.getCacheDir(), "updates/Oron Box 2.apk"), "APK bytes", 1_000L);

    DartExecutor.Answer a = call("apk", "installApk", "path", apk.getPath());
    assertEquals(Boolean.TRUE, a.value);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/vnd.android.package-archive", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The data URI is exactly the one FileProvider builds for this file under the apk authority.
    assertEquals(FileProvider.getUriForFile(activity, APK, apk), view.getData());
    assertEquals("APK bytes", read(activity.getContentResolver().openInputStream(view.getData())));
  }

  @Test
  public void installApkRefusesAMissingFile() {
    // A path in the cache that was never written.
    String path = new File(activity.getCacheDir(), "none.apk").getPath();
    DartExecutor.Answer a = call("apk", "installApk", "path", path);
    assertEquals("APK_NOT_FOUND", a.errorCode);
    // The error message is the path that was passed.
    assertEquals(path, a.errorMessage);
    // No path argument at all gives INVALID_ARGUMENT rather than APK_NOT_FOUND.
    assertEquals("INVALID_ARGUMENT", call("apk", "installApk").errorCode);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void supportedAbiIsThePreferredOne() {
    // With two ABIs the first listed wins, here x86_64 over arm64-v8a.
    ShadowBuild.setSupportedAbis(new String[] {"x86_64", "arm64-v8a"});
    assertEquals("x86_64", call("apk", "getSupportedAbi").value);
    ShadowBuild.setSupportedAbis(new String[0]);
    // With no ABIs the method still succeeds, answering null instead of an error.
    DartExecutor.Answer a = call("apk", "getSupportedAbi");
    assertTrue(a.answered && a.implemented && a.errorCode == null);
    assertNull(a.value);
  }
}
