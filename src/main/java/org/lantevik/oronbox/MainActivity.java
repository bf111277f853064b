/*
 * The single Flutter screen and the state its channels work on. configureFlutterEngine registers
 * one MethodChannelRouter per entry of CHANNELS, passing the entry's index as the router's id, and
 * hands a separate xms channel to OronBoxWearableService. The public fields hold the phone-finder
 * player and its timeout token, a screenshot save waiting for permission, task and connection
 * labels, the Bluetooth scan and SPP socket, the opened file, the web app view and a waiting
 * log-folder pick. Permission and picker answers come back through onRequestPermissionsResult and
 * onActivityResult, keyed by the request codes below, and onDestroy releases the player, scan,
 * socket and WebView.
 */
package org.lantevik.oronbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import app.channel.ActivityTokenTask;
import app.channel.CrashLogHandler;
import app.channel.DiscoveryReceiver;
import app.channel.MethodChannelRouter;
import app.channel.PendingScreenshotSave;
import app.channel.ScanTimeoutTask;
import app.channel.WearableLogTask;
import files.Streams;

/**
 * The app's only screen. Each platform channel gets one MethodChannelRouter, whose id picks the
 * branch that serves it; the router keeps its state here.
 */
public class MainActivity extends FlutterActivity {
  // Channel names in router id order, each under "org.lantevik.oronbox/".
  public static final String[] CHANNELS = {"phone_finder", "screenshot", "background_task", "status_surfaces", "logs",
      "apk", "spp", "url", "initial_file", "web_app", "wearable_logs"};
  /**
   * Sixty seconds of ringing before the queued timeout stops the phone finder.
   */
  public static final long PHONE_FINDER_TIMEOUT_MS = 60000L;
  /**
   * Request codes tell the permission and picker answers apart when they return to this activity.
   */
  public static final int REQUEST_BLUETOOTH = 23057;
  public static final int REQUEST_SCREENSHOT_STORAGE = 23059;
  public static final int REQUEST_LOG_DIRECTORY = 23060;

  /**
   * The handler that was the default before CrashLogHandler replaced it, kept per process.
   */
  public static Thread.UncaughtExceptionHandler previousExceptionHandler;
  /**
   * Static, so the crash handler is installed once per process even when the activity is
   * recreated.
   */
  public static boolean initialized;

  /**
   * Main-thread handler; the phone-finder and scan timeouts are posted to it and removed from it.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public MediaPlayer phoneFinderPlayer;
  /**
   * Bumped by every stopPhoneFinder; each queued timeout carries the value current when it was
   * posted.
   */
  public long pendingToken;

  /**
   * Non-null only while a storage permission request is waiting; the permission answer takes it
   * and clears it.
   */
  public PendingScreenshotSave pendingScreenshotSave;

  /**
   * Insertion-ordered, so iteration follows the order ids were added.
   */
  public final Set<Integer> activeTaskIds = new LinkedHashSet<>();
  public int lastTaskId;
  public String taskLabel;
  public String connectionLabel;
  public Integer connectionBattery;

  public long scanGeneration;
  // Keyed by address, so a bonded device found again by discovery is listed once.
  public final Map<String, Map<String, Object>> discoveredDevices = new LinkedHashMap<>();
  /**
   * Non-null exactly while a discovery receiver is registered; stopScan unregisters it once and
   * clears it.
   */
  public DiscoveryReceiver discoveryReceiver;
  public ScanTimeoutTask scanTimeout;
  /**
   * Volatile because it is set and cleared from different threads; readers copy it once before
   * use.
   */
  public volatile BluetoothSocket sppSocket;
  /**
   * One thread, so SPP connection work runs one job at a time in the order submitted.
   */
  public final ExecutorService sppExecutor = Executors.newSingleThreadExecutor();
  public final AtomicLong connectionAttempt = new AtomicLong();

  public String initialFile;

  public Long webAppId;
  /**
   * Cleared together with webAppId by closeWebApp.
   */
  public WebView webAppView;

  /**
   * One background thread for scanning log folders, away from the main thread.
   */
  public final ExecutorService logScanExecutor = Executors.newSingleThreadExecutor();
  /**
   * At most one picker answer waits; a newer pickLogDirectory replaces it.
   */
  public MethodChannel.Result pendingLogDirectoryResult;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (!initialized) {
      initialized = true;
      // Kept before the replacement below, which would otherwise be all that
      // getDefaultUncaughtExceptionHandler returns.
      previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(new File(getFilesDir(), "logs"), this));
    }
    // Read before super.onCreate, which attaches the engine and calls configureFlutterEngine, so
    // the file is known before any channel can ask for it.
    initialFile = readInitialFile(getIntent());
    super.onCreate(savedInstanceState);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    // The array index is the router id, so reordering CHANNELS changes which branch serves each
    // channel.
    for (int id = 0; id < CHANNELS.length; id++) {
      new MethodChannel(messenger, "org.lantevik.oronbox/" + CHANNELS[id]).setMethodCallHandler(new MethodChannelRouter(this, id));
    }
    // The service keeps this channel statically, so apps bound to it reach Dart for as long as the
    // channel is set.
    OronBoxWearableService.setChannel(new MethodChannel(messenger, "org.lantevik.oronbox/xms"));
  }

  @Override
  protected void onDestroy() {
    // Each close step checks its own state, so all four run even when nothing was started.
    stopPhoneFinder();
    stopScan();
    closeSppConnection();
    closeWebApp();
    super.onDestroy();
  }

  // The file of a VIEW intent as a path this app can read: a content document is copied to the
  // cache first. Null when the app was not opened with a file.
  public final String readInitialFile(Intent intent) {
    // Only a VIEW intent with data counts; a launcher start gives null.
    Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
    if (uri == null) {
      return null;
    }
    if ("file".equals(uri.getScheme())) {
      // A file URI is used in place without copying.
      return uri.getPath();
    }
    // Fallback name when the provider gives no display name or the query fails.
    String name = "shared_file";
    try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
        // getName keeps only the last segment, so a display name "a/b.txt" gives "b.txt" and the
        // copy stays inside initial_file.
        name = new File(cursor.getString(0)).getName();
      }
    } catch (RuntimeException ignored) {
      // The name is only cosmetic; the copy below decides.
    }
    // A later open with the same name overwrites the earlier copy.
    File target = new File(new File(getCacheDir(), "initial_file"), name);
    target.getParentFile().mkdirs();
    try (InputStream input = getContentResolver().openInputStream(uri);
         OutputStream output = new FileOutputStream(target)) {
      if (input == null) {
        return null;
      }
      Streams.copy(input, output);
      return target.getPath();
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  // Rings the alarm sound, looping, until stopPhoneFinder or the timeout.
  public final void startPhoneFinder() throws IOException {
    // Stopping first leaves at most one player and bumps the token, so the earlier start's timeout
    // no longer matches.
    stopPhoneFinder();
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    MediaPlayer player = new MediaPlayer();
    try {
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
      player.setDataSource(this, uri);
      player.setLooping(true);
      // prepare is synchronous, so playback can start on the next line.
      player.prepare();
      player.start();
    } catch (IOException | RuntimeException e) {
      // Release frees the native player before rethrowing; phoneFinderPlayer is already null from
      // the stop above.
      player.release();
      throw e;
    }
    phoneFinderPlayer = player;
    // Token traced: with pendingToken 4, the stop above makes it 5 and this timeout carries 5; a
    // later stop makes it 6, so the queued task with 5 is stale.
    mainHandler.postDelayed(new ActivityTokenTask(this, pendingToken), PHONE_FINDER_TIMEOUT_MS);
  }

  public final void stopPhoneFinder() {
    // A newer start or stop invalidates the timeout queued by an earlier start.
    pendingToken++;
    runPendingAction();
  }

  // Stops the ringing; reached through the timeout of the start that is still current.
  public final void runPendingAction() {
    // Read and clear before releasing, so a second call finds null and does nothing.
    MediaPlayer player = phoneFinderPlayer;
    phoneFinderPlayer = null;
    if (player != null) {
      player.release();
    }
  }

  // Writes the PNG into the pictures collection and answers the path it went to.
  public final void saveScreenshot(byte[] bytes, String name, MethodChannel.Result result) {
    try {
      // Computed in both branches; from Q on it is used only to build the reported path.
      File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
          throw new IOException("Unable to create the screenshot entry");
        }
        try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
          if (output == null) {
            throw new IOException("Unable to open the screenshot entry");
          }
          output.write(bytes);
        } catch (IOException | RuntimeException e) {
          // Deleting the half-written entry leaves no pending row behind before the failure is
          // rethrown.
          getContentResolver().delete(uri, null, null);
          throw e;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Setting IS_PENDING back to 0 publishes the finished image.
        getContentResolver().update(uri, values, null, null);
      } else {
        // Before Q the file is written straight into the public folder, which needs storage
        // permission; without it the save is parked in pendingScreenshotSave.
        picturesDir.mkdirs();
        try (OutputStream output = new FileOutputStream(new File(picturesDir, name))) {
          output.write(bytes);
        }
      }
      // On Q and later this path is built from the folder and name, not read back from the
      // inserted entry.
      result.success(new File(picturesDir, name).getPath());
    } catch (IOException | RuntimeException e) {
      // Both write paths and the MediaStore calls report through this one error code.
      result.error("SAVE_FAILED", e.getMessage(), null);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes, such as the Bluetooth one, pass through here unanswered.
    if (requestCode != REQUEST_SCREENSHOT_STORAGE || pendingScreenshotSave == null) {
      return;
    }
    PendingScreenshotSave pending = pendingScreenshotSave;
    // Cleared before saving, so a repeated callback cannot answer the same result twice.
    pendingScreenshotSave = null;
    // An empty grant array, as for a cancelled request, counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      saveScreenshot(pending.bytes, pending.name, pending.result);
    } else {
      pending.result.error("PERMISSION_DENIED", "Storage permission was denied", null);
    }
  }

  // Runs BackgroundTaskService in the foreground with a notification of text and the battery.
  public final void showStatusNotification(String text, String kind, Integer battery) {
    Intent intent = new Intent(this, BackgroundTaskService.class)
        .putExtra(BackgroundTaskService.EXTRA_TEXT, text)
        .putExtra(BackgroundTaskService.EXTRA_KIND, kind);
    // Without a battery the extra is absent, and the service then shows no battery line.
    if (battery != null) {
      intent.putExtra(BackgroundTaskService.EXTRA_BATTERY, battery.intValue());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From O a background start must use startForegroundService, and the service then has to
      // call startForeground soon, which its onStartCommand does.
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }

  public final void requestBluetoothPermissions() {
    // From S discovery and connection need the Bluetooth runtime permissions; earlier versions
    // need fine location to scan.
    requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
        : new String[] {"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_BLUETOOTH);
  }

  public final void addDevice(BluetoothDevice device) {
    Map<String, Object> entry = new HashMap<>();
    entry.put("addr", device.getAddress());
    entry.put("name", device.getName());
    entry.put("bonded", device.getBondState() == BluetoothDevice.BOND_BONDED);
    // Putting an address again replaces its entry but keeps its first position in the
    // LinkedHashMap.
    discoveredDevices.put(device.getAddress(), entry);
  }

  // Ends discovery and returns the devices found, bonded ones first.
  public final List<Map<String, Object>> stopScan() {
    // Every step checks for null, so a call with no scan running just returns the current list.
    if (scanTimeout != null) {
      mainHandler.removeCallbacks(scanTimeout);
      scanTimeout = null;
    }
    if (discoveryReceiver != null) {
      unregisterReceiver(discoveryReceiver);
      // Cleared after unregistering, since unregistering the same receiver twice throws.
      discoveryReceiver = null;
      // Discovery is cancelled only when this activity had a receiver, that is, when it started
      // the scan.
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      try {
        if (adapter != null && adapter.isDiscovering()) {
          adapter.cancelDiscovery();
        }
      } catch (SecurityException ignored) {
        // Without the scan permission there is no discovery of ours to cancel.
      }
    }
    // A copy, so later discoveries do not change the returned list; the map itself is not cleared
    // here.
    return new ArrayList<>(discoveredDevices.values());
  }

  public final void closeSppConnection() {
    // Taken and cleared before closing, so other threads see no socket while it closes; closing
    // also ends any read blocked on it with an IOException.
    BluetoothSocket socket = sppSocket;
    sppSocket = null;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // The socket is dropped either way.
      }
    }
  }

  public final void closeWebApp() {
    WebView view = webAppView;
    webAppView = null;
    webAppId = null;
    if (view != null) {
      // Detached from its parent before destroy, so the layout no longer holds a destroyed view.
      if (view.getParent() instanceof ViewGroup) {
        ((ViewGroup) view.getParent()).removeView(view);
      }
      view.destroy();
    }
  }

  // Asks for a folder of wearable logs; onActivityResult keeps it and scans it.
  public final void pickLogDirectory(MethodChannel.Result result) {
    pendingLogDirectoryResult = result;
    try {
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_LOG_DIRECTORY);
    } catch (RuntimeException e) {
      pendingLogDirectoryResult = null;
      result.error("PICKER_UNAVAILABLE", e.getMessage(), null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    MethodChannel.Result result = pendingLogDirectoryResult;
    // Only the log-folder request with a waiting result is handled; any other answer returns here.
    if (requestCode != REQUEST_LOG_DIRECTORY || result == null) {
      return;
    }
    pendingLogDirectoryResult = null;
    // A cancelled picker has no data and answers NO_DIRECTORY.
    Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
    if (uri == null) {
      result.error("NO_DIRECTORY", "No folder was chosen", null);
      return;
    }
    // A persistable read grant keeps the folder readable after restarts, and its URI is stored in
    // this activity's private preferences.
    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getPreferences(MODE_PRIVATE).edit().putString("wearable_log_directory", uri.toString()).apply();
    // A folder just granted is not asked for again if reading it fails.
    logScanExecutor.execute(new WearableLogTask(uri, this, result, false));
  }

  // Writes text to file in UTF-8, creating its folder; a failure is dropped, as this runs while
  // the process is crashing.
  public static void writeTextFile(File file, String text) {
    // mkdirs does nothing when the folder already exists.
    file.getParentFile().mkdirs();
    try (OutputStream output = new FileOutputStream(file)) {
      output.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException ignored) {
      // Nothing is left to report the failure to.
    }
  }
}
