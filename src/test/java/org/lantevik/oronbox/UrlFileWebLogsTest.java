/*
 * Exercises the url, initial_file, web_app and wearable_logs channels with Robolectric. Some of
 * this work answers from other threads, so call and nextPicker poll the main looper until an
 * answer or a picker appears. TreeProvider serves the document tree under AUTHORITY and is
 * registered before each activity starts. URL resolution is checked against a local HttpServer,
 * and the web_app test reads WebView shadows and the activity's webAppView and webAppId fields.
 * Log scanning remembers the chosen tree URI in the activity's preferences under DIRECTORY_KEY,
 * which tests seed or read back.
 */
package org.lantevik.oronbox;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Channels url, initial_file, web_app and wearable_logs, with the Dart side played. */
@RunWith(RobolectricTestRunner.class)
public class UrlFileWebLogsTest {
  private static final String AUTHORITY = "org.lantevik.oronbox.test.tree";
  private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "watch");
  private static final String DIRECTORY_KEY = "wearable_log_directory";

  /** A document tree listing rows (id = name, time, size); a document's bytes are its id. */
  public static final class TreeProvider extends ContentProvider {
    /**
     * Rows of name, last-modified time and size, filled by a test before scanning; a null size is
     * passed through as given.
     */
    final List<Object[]> rows = new ArrayList<>();
    /**
     * Makes every query throw, as a revoked grant would.
     */
    boolean denied;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      if (denied) throw new SecurityException("grant revoked");
      // Any URI other than a children listing is a single-document query, whose display name
      // carries folders that initial_file must strip.
      if (!uri.getPath().endsWith("/children")) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {"../shared/track.gpx"});
        return cursor;
      }
      MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID,
          Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE});
      // The name doubles as the document id, so opening a listed file reads its name back as
      // bytes.
      for (Object[] row : rows) cursor.addRow(new Object[] {row[0], row[0], row[1], row[2]});
      return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      try {
        File file = File.createTempFile("doc", null, getContext().getCacheDir());
        // The last path segment becomes the content: document/track reads as track.
        Files.write(file.toPath(), uri.getLastPathSegment().getBytes(UTF_8));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (IOException e) {
        // Wrapped because FileNotFoundException is the only checked exception openFile may throw.
        throw new FileNotFoundException(e.getMessage());
      }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private TreeProvider tree;
  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void setUp() {
    // Registered before the activity starts, so content URIs given at launch already resolve.
    tree = Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
    start(null);
  }

  /**
   * Relaunches MainActivity with the intent and rebinds dart; tests call it again to change the
   * launch intent.
   */
  private MainActivity start(Intent intent) {
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
    return activity;
  }

  // Runs the main looper until the condition holds or ten seconds pass (work runs on other threads).
  private static void until(BooleanSupplier condition) throws InterruptedException {
    // Returns quietly at the deadline, leaving the assertion that follows to report the failure.
    long deadline = System.currentTimeMillis() + 10_000;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      // Short sleeps give background threads time to post their results to the main looper.
      Thread.sleep(5);
    } while (System.currentTimeMillis() < deadline);
  }

  private DartExecutor.Answer call(String channel, String method, Object arguments) throws InterruptedException {
    DartExecutor.Answer answer = dart.invokeMethod("org.lantevik.oronbox/" + channel, method, arguments);
    until(() -> answer.answered);
    return answer;
  }

  private IntentForResult nextPicker() throws InterruptedException {
    // One-element array so the lambda can hand back the intent it found.
    IntentForResult[] started = new IntentForResult[1];
    until(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
    return started[0];
  }

  /**
   * The provider makes a document's bytes equal its name, so both expectations come from name.
   */
  private void assertLogZip(String name, DartExecutor.Answer answer) {
    assertTrue(answer.toString(), answer.value instanceof Map);
    Map<?, ?> value = (Map<?, ?>) answer.value;
    assertEquals(answer.toString(), name, value.get("name"));
    assertArrayEquals(name.getBytes(UTF_8), (byte[]) value.get("bytes"));
  }

  @Test
  public void resolveAnswersTheAddressAfterItsRedirectsAndRefusesOthers() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // /start redirects by a relative path to /hop, /hop by an absolute URL to /end, and /loop to
    // itself; any other path answers 200 with no body, as -1 requests.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String next = path.equals("/start") ? "/hop" : path.equals("/hop") ? base + "/end"
          : path.equals("/loop") ? "/loop" : null;
      if (next != null) exchange.getResponseHeaders().set("Location", next);
      exchange.sendResponseHeaders(next != null ? 302 : 200, -1);
      exchange.close();
    });
    server.start();
    try {
      // Two hops reach /end, whose absolute URL is the answer.
      assertEquals(base + "/end", call("url", "resolve", Map.of("url", base + "/start")).value);
      // A redirect that never ends fails with RESOLVE_FAILED.
      assertEquals("RESOLVE_FAILED", call("url", "resolve", Map.of("url", base + "/loop")).errorCode);
    } finally {
      server.stop(0);
    }
    // A blank URL is refused before any request, so this can run after the server has stopped.
    assertEquals("INVALID_ARGUMENT", call("url", "resolve", Map.of("url", " \t")).errorCode);
  }

  @Test
  public void initialFileIsTheViewedFileOrACopyOfTheViewedDocument() throws Exception {
    assertNull(call("initial_file", "getInitialFile", null).value);
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/run.gpx")));
    // A file URI is answered with its path as is.
    assertEquals("/sdcard/Download/run.gpx", call("initial_file", "getInitialFile", null).value);

    start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + AUTHORITY + "/document/track")));
    DartExecutor.Answer answer = call("initial_file", "getInitialFile", null);
    // The shown name's folders are dropped, so the copy stays in its cache folder.
    File copy = new File(new File(activity.getCacheDir(), "initial_file"), "track.gpx");
    assertEquals(copy.getPath(), answer.value);
    // The copy holds the document's bytes, its id track.
    assertArrayEquals("track".getBytes(UTF_8), Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void webAppOpensOverTheScreenTakesItsSettingsAndCloses() throws Exception {
    // contentTop is in dp: 24 becomes a top margin of round(24 × density) pixels.
    assertTrue(call("web_app", "open", Map.of("appId", 7, "html", "<p>7</p>", "contentTop", 24.0)).answered);
    WebView first = activity.webAppView;
    assertEquals(Long.valueOf(7), activity.webAppId);
    assertSame(activity.findViewById(android.R.id.content), first.getParent());
    assertEquals(Math.round(24 * activity.getResources().getDisplayMetrics().density),
        ((FrameLayout.LayoutParams) first.getLayoutParams()).topMargin);
    assertEquals("<p>7</p>", shadowOf(first).getLastLoadDataWithBaseURL().data);

    // A change for another app id is ignored; the open app's settings are passed as JSON to a
    // global function in its page.
    call("web_app", "settingsChanged", Map.of("appId", 8, "settingsJson", "{\"a\":8}"));
    assertNull(shadowOf(first).getLastEvaluatedJavascript());
    call("web_app", "settingsChanged", Map.of("appId", 7, "settingsJson", "{\"a\":7}"));
    assertEquals("globalThis.__oronboxSettingsChanged({\"a\":7})", shadowOf(first).getLastEvaluatedJavascript());

    // A second app replaces the first.
    call("web_app", "open", Map.of("appId", 9, "html", "<p>9</p>"));
    WebView second = activity.webAppView;
    assertNull(first.getParent());
    // Without contentTop the margin is 0.
    assertEquals(0, ((ViewGroup.MarginLayoutParams) second.getLayoutParams()).topMargin);
    assertEquals(Long.valueOf(9), activity.webAppId);

    // close detaches and destroys the view and clears both fields.
    assertTrue(call("web_app", "close", null).answered);
    assertNull(second.getParent());
    assertTrue(shadowOf(second).wasDestroyCalled());
    assertNull(activity.webAppView);
    assertNull(activity.webAppId);
  }

  @Test
  public void scanLatestAsksForAFolderThenAnswersItsNewestLogZip() throws Exception {
    // notes.txt is no log zip and big_log.zip is one byte over 64 MiB. c_LOG.ZIP and b_log.zip tie
    // at 300, and c sorts after b; old_log.zip is older.
    tree.rows.add(new Object[] {"old_log.zip", 100L, 10L});
    tree.rows.add(new Object[] {"c_LOG.ZIP", 300L, 10L});
    tree.rows.add(new Object[] {"notes.txt", 900L, 10L});
    tree.rows.add(new Object[] {"big_log.zip", 800L, 64L * 1024 * 1024 + 1});
    tree.rows.add(new Object[] {"b_log.zip", 300L, null});

    // Nothing is stored yet, so scanLatest opens the tree picker.
    DartExecutor.Answer cancelled = dart.invokeMethod("org.lantevik.oronbox/wearable_logs", "scanLatest", null);
    IntentForResult picker = nextPicker();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    assertEquals(MainActivity.REQUEST_LOG_DIRECTORY, picker.requestCode);
    // Cancelling the picker answers NO_DIRECTORY.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertEquals("NO_DIRECTORY", cancelled.errorCode);

    DartExecutor.Answer answer = dart.invokeMethod("org.lantevik.oronbox/wearable_logs", "scanLatest", null);
    picker = nextPicker();
    assertFalse(answer.answered);
    // The answer waits on the picker; the chosen tree is then read and remembered.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE));
    until(() -> answer.answered);
    // Newest by time, the greater name on a tie, any case of the suffix, at most 64 MiB.
    assertLogZip("c_LOG.ZIP", answer);
    // The pick is stored and its permission persisted, so a later scan skips the picker.
    assertEquals(TREE.toString(), activity.getPreferences(0).getString(DIRECTORY_KEY, null));
    assertEquals(TREE, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
  }

  @Test
  public void scanLatestReadsTheStoredFolderAndAsksAgainWhenItsGrantIsGone() throws Exception {
    tree.rows.add(new Object[] {"only_log.zip", 5L, 12L});
    activity.getPreferences(0).edit().putString(DIRECTORY_KEY, TREE.toString()).commit();
    assertLogZip("only_log.zip", call("wearable_logs", "scanLatest", null));
    // A stored folder is read without opening the picker.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    tree.denied = true;
    DartExecutor.Answer answer = dart.invokeMethod("org.lantevik.oronbox/wearable_logs", "scanLatest", null);
    IntentForResult picker = nextPicker();
    // A failed read clears the stored folder before asking for one again.
    assertNull(activity.getPreferences(0).getString(DIRECTORY_KEY, null));
    // A folder just chosen is not asked for again.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE));
    until(() -> answer.answered);
    assertEquals("READ_FAILED", answer.errorCode);
    assertEquals("grant revoked", answer.errorMessage);
  }

  @Test
  public void scanLatestWithoutALogZipFailsToRead() throws Exception {
    // log.zip.txt does not end in the suffix, so nothing qualifies and the scan fails.
    tree.rows.add(new Object[] {"log.zip.txt", 5L, 12L});
    activity.getPreferences(0).edit().putString(DIRECTORY_KEY, TREE.toString()).commit();
    assertEquals("READ_FAILED", call("wearable_logs", "scanLatest", null).errorCode);
  }
}
