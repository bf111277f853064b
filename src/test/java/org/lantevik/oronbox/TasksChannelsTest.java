/*
 * Drives the phone_finder, screenshot and background_task channels through the activity's Dart
 * executor and checks their effects on Robolectric shadows. These effects are the alarm
 * MediaPlayer kept in phoneFinderPlayer, MediaStore insert and update statements or files in the
 * public Pictures folder, and the foreground notification of BackgroundTaskService. Time moves
 * only when the main looper is idled, so the finder's timeout runs on the test's clock. shown and
 * assertServiceStopped consume the shadow's queues of started and stopped services, so each check
 * sees only what happened since the one before.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Channels phone_finder, screenshot and background_task, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class TasksChannelsTest {
  private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

  private MainActivity activity;
  private DataSource alarm;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The same default alarm URI the finder plays, so the player's data source can be compared and
    // failures can be attached to it.
    alarm = DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    // Longer than any test runs, so the shadow's playback loop posts nothing while time passes.
    ShadowMediaPlayer.addMediaInfo(alarm, new ShadowMediaPlayer.MediaInfo(600000, 0));
  }

  /**
   * Returns the answer unchecked so a test can read its value, its error code or that it is still
   * unanswered.
   */
  private DartExecutor.Answer call(String channel, String method, Object... keysAndValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    var answer = activity.getFlutterEngine().getDartExecutor().invokeMethod("org.lantevik.oronbox/" + channel, method, args);
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static File pictures(String name) {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
  }

  // Runs BackgroundTaskService with the last start the activity asked for; its foreground notification.
  private Notification shown() {
    Intent last = null;
    // Drains every queued start and keeps the last, since only the latest request decides what the
    // service shows.
    for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
      last = next;
    }
    assertNotNull("no notification was shown", last);
    assertEquals(BackgroundTaskService.class.getName(), last.getComponent().getClassName());
    // Runs the service's create and start-command steps with that intent, which posts the
    // foreground notification read back next.
    var service = Robolectric.buildService(BackgroundTaskService.class, last).create().startCommand(0, 1).get();
    return shadowOf(service).getLastForegroundNotification();
  }

  /**
   * progress is compared with the indeterminate flag: a running task shows a spinning bar, a
   * connection alone shows none.
   */
  private static void assertShows(Notification n, String title, String text, boolean progress) {
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(progress, n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
  }

  /**
   * Takes the next stopped-service entry; passing false expects none to be queued.
   */
  private void assertServiceStopped(boolean stopped) {
    Intent intent = shadowOf(activity).getNextStoppedService();
    assertEquals(stopped ? BackgroundTaskService.class.getName() : null, intent == null ? null : intent.getComponent().getClassName());
  }

  // The system's answer to the permission request, delivered the way the system delivers it.
  private void answerPermission(int grant) {
    // The permission request shows up as a started activity for result, and answering it with the
    // names and results extras reaches the activity's result handling.
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant});
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void finderRingsTheAlarmLoopingUntilStopped() {
    var start = call("phone_finder", "start");
    assertTrue(start.answered && start.errorCode == null);
    var player = activity.phoneFinderPlayer;
    assertEquals(alarm, shadowOf(player).getDataSource());
    assertEquals(State.STARTED, shadowOf(player).getState());
    assertTrue(player.isLooping());

    var stop = call("phone_finder", "stop");
    assertTrue(stop.answered && stop.errorCode == null);
    // Stopping releases the player, leaving its shadow in END, and clears the field.
    assertEquals(State.END, shadowOf(player).getState());
    assertNull(activity.phoneFinderPlayer);
  }

  @Test
  public void finderStopsAfterTheTimeoutOfTheLatestStartOnly() {
    // With timeout T, the second start comes at T/2, so its timer is due at 3T/2. The clock then
    // passes T+1, where only the first start's timer was due, and finally 3T/2+1.
    long half = MainActivity.PHONE_FINDER_TIMEOUT_MS / 2;
    call("phone_finder", "start");
    var first = activity.phoneFinderPlayer;
    idleFor(half);
    call("phone_finder", "start");
    var second = activity.phoneFinderPlayer;
    // A new start releases the player already ringing.
    assertEquals(State.END, shadowOf(first).getState());

    // The first start's timeout is due now, but the second start invalidated it.
    idleFor(half + 1);
    assertSame(second, activity.phoneFinderPlayer);
    assertEquals(State.STARTED, shadowOf(second).getState());

    idleFor(half);
    assertEquals(State.END, shadowOf(second).getState());
    assertNull(activity.phoneFinderPlayer);
  }

  @Test
  public void finderStartFailureAnswersStartFailed() {
    // The shadow throws this when the alarm is set as data source; its message is passed through
    // as the error message.
    ShadowMediaPlayer.addException(alarm, new IOException("no alarm sound"));
    var start = call("phone_finder", "start");
    assertEquals("PHONE_FINDER_START_FAILED", start.errorCode);
    assertEquals("no alarm sound", start.errorMessage);
    assertNull(activity.phoneFinderPlayer);
  }

  @Test
  public void saveFromApi29WritesAMediaStoreRowAndAnswersThePath() {
    var resolver = shadowOf(activity.getContentResolver());
    Uri collection = Images.Media.getContentUri("external_primary");
    Uri row = ContentUris.withAppendedId(collection, 1); // the shadow numbers inserted rows from 1
    var written = new ByteArrayOutputStream();
    // Captures what the channel writes to the inserted row.
    resolver.registerOutputStream(row, written);

    // The folder part of fileName is dropped and .png appended: shots/watch becomes watch.png,
    // answered as its path in the public Pictures folder.
    var save = call("screenshot", "save", "bytes", PNG, "fileName", "shots/watch");
    assertEquals(pictures("watch.png").getPath(), save.value);
    assertArrayEquals(PNG, written.toByteArray());
    var insert = resolver.getInsertStatements().get(0);
    assertEquals(collection, insert.getUri());
    var values = insert.getContentValues();
    assertEquals("watch.png", values.getAsString(MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", values.getAsString(MediaColumns.MIME_TYPE));
    assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaColumns.RELATIVE_PATH));
    // The row is inserted first and published by a later update that sets IS_PENDING to 0.
    var published = resolver.getUpdateStatements().get(0);
    assertEquals(row, published.getUri());
    assertEquals(0, (int) published.getContentValues().getAsInteger(MediaColumns.IS_PENDING));

    // Empty bytes are refused with INVALID_ARGUMENT.
    assertEquals("INVALID_ARGUMENT", call("screenshot", "save", "bytes", new byte[0], "fileName", "a").errorCode);
  }

  @Test
  public void saveBelowApi29WaitsForTheStoragePermission() throws IOException {
    int sdk = Build.VERSION.SDK_INT;
    // Forcing the static SDK level takes the pre-MediaStore path; finally restores it so code run
    // afterwards sees the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      shadowOf(activity.getApplication()).denyPermissions(WRITE);
      var refused = call("screenshot", "save", "bytes", PNG, "fileName", "a.png");
      // The save is held unanswered until the permission result arrives.
      assertFalse(refused.answered);
      var request = shadowOf(activity).getLastRequestedPermission();
      assertEquals(MainActivity.REQUEST_SCREENSHOT_STORAGE, request.requestCode);
      assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
      // Only one save waits; a second one is refused and the first keeps its place.
      assertEquals("PERMISSION_REQUEST_PENDING", call("screenshot", "save", "bytes", PNG, "fileName", "b").errorCode);
      // The denial answers the held save; the second save was already refused.
      answerPermission(PackageManager.PERMISSION_DENIED);
      assertEquals("PERMISSION_DENIED", refused.errorCode);

      // Once the first save is answered a new one may wait; the grant writes the file to Pictures
      // and clears pendingScreenshotSave.
      var granted = call("screenshot", "save", "bytes", PNG, "fileName", "c");
      assertFalse(granted.answered);
      answerPermission(PackageManager.PERMISSION_GRANTED);
      assertEquals(pictures("c.png").getPath(), granted.value);
      assertArrayEquals(PNG, Files.readAllBytes(pictures("c.png").toPath()));
      assertNull(activity.pendingScreenshotSave);

      // With the grant held, a save goes straight through.
      shadowOf(activity.getApplication()).grantPermissions(WRITE);
      assertEquals(pictures("d.png").getPath(), call("screenshot", "save", "bytes", PNG, "fileName", "d").value);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void tasksKeepTheServiceUntilTheLastEnds() {
    // begin answers task ids counting from 1. The latest begin's label titles the notification,
    // and a missing label falls back to Installing resources.
    assertEquals(1, call("background_task", "begin", "label", "Syncing").value);
    assertShows(shown(), "Syncing", null, true);
    assertEquals(2, call("background_task", "begin").value);
    assertShows(shown(), "Installing resources", null, true);

    // The service stops only when no task is left.
    call("background_task", "end", "id", 1);
    assertServiceStopped(false);
    call("background_task", "end", "id", 2);
    assertServiceStopped(true);
    assertNull(activity.taskLabel);
  }

  @Test
  public void connectionShowsItsLabelAndBatteryUntilEnded() {
    call("background_task", "beginConnection", "label", "Band", "battery", 80);
    assertShows(shown(), "Band", "Battery 80%", false);
    // An update replaces the label too; without one the title falls back to Device connected.
    call("background_task", "updateConnection", "battery", 55);
    assertShows(shown(), "Device connected", "Battery 55%", false);
    call("background_task", "endConnection");
    assertServiceStopped(true);
  }

  @Test
  public void aRunningTaskOutranksTheConnectionNotification() {
    call("background_task", "begin", "label", "Syncing");
    call("background_task", "beginConnection", "label", "Band", "battery", 80);
    // The task's title and spinner, with the connection's battery as text.
    assertShows(shown(), "Syncing", "Battery 80%", true);
    // Held while the task runs, shown when it ends.
    call("background_task", "updateConnection", "label", "Watch", "battery", 40);
    // No service start while the task holds the notification; the update is shown when the task
    // ends.
    assertNull(shadowOf(activity).getNextStartedService());
    call("background_task", "end", "id", 1);
    assertShows(shown(), "Watch", "Battery 40%", false);
    // The connection keeps the service running after the task ends.
    assertServiceStopped(false);

    // Ids keep counting, so this task is 2. Its notification has no battery text although the
    // connection is still up. Ending the connection restarts the service with the same task
    // notification.
    call("background_task", "begin", "label", "Syncing");
    assertShows(shown(), "Syncing", null, true);
    call("background_task", "endConnection");
    assertShows(shown(), "Syncing", null, true);
    assertServiceStopped(false);
    call("background_task", "end", "id", 2);
    assertServiceStopped(true);
  }
}
