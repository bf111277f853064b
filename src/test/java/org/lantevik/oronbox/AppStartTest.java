/*
 * Starts MainActivity under Robolectric before each test and calls its channels as Dart would,
 * checking answers and stored side effects. call adds the shared channel prefix and then idles the
 * main looper, so anything the handler posted to the main thread has run before the answer is
 * read. The first test sweeps every channel in MainActivity.CHANNELS for an unimplemented answer
 * and then gives several channels a bad or missing argument; the others check how device-status
 * numbers land in preferences and how a screenshot file name is cut down.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  private MainActivity activity;
  private DartExecutor dart;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
  }

  private DartExecutor.Answer call(String channel, String method, Object arguments) {
    DartExecutor.Answer answer = dart.invokeMethod("org.lantevik.oronbox/" + channel, method, arguments);
    // Idling lets answers and side effects posted to the main looper complete before the test
    // looks at them.
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  @Test
  public void everyChannelAnswersItsUnknownMethodsAndARequiredArgument() {
    for (String channel : MainActivity.CHANNELS) {
      // An unknown method must still be answered, but with implemented false, on every channel.
      DartExecutor.Answer answer = call(channel, "noSuchMethod", null);
      assertTrue(channel, answer.answered);
      assertEquals(channel, false, answer.implemented);
    }
    assertEquals(1, call("background_task", "begin", null).value);
    assertEquals("INVALID_ARGUMENT", call("screenshot", "save", new HashMap<>()).errorCode);
    assertEquals("INVALID_ARGUMENT", call("status_surfaces", "updateDeviceStatus", "not a map").errorCode);
    // share on a name with no such file in the logs folder gives LOG_NOT_FOUND.
    assertEquals("LOG_NOT_FOUND", call("logs", "share", Map.of("name", "a.log")).errorCode);
    assertEquals("INVALID_ARGUMENT", call("apk", "installApk", new HashMap<>()).errorCode);
    assertEquals("INVALID_ARGUMENT", call("spp", "send", new HashMap<>()).errorCode);
    // A url made only of whitespace counts as invalid.
    assertEquals("INVALID_ARGUMENT", call("url", "resolve", Map.of("url", " ")).errorCode);
    DartExecutor.Answer initialFile = call("initial_file", "getInitialFile", null);
    // With no file passed at start, getInitialFile answers a plain null, not an error.
    assertTrue(initialFile.answered && initialFile.value == null && initialFile.errorCode == null);
    assertEquals("INVALID_ARGUMENT", call("web_app", "open", Map.of("appId", 1)).errorCode);
    assertTrue(call("phone_finder", "stop", null).answered);
    // The answer of scanLatest is not checked; what counts is that it starts the system folder
    // picker, asserted next.
    call("wearable_logs", "scanLatest", null);
    assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void numbersAreStoredAsReportedAndOthersAsMissing() {
    Map<String, Object> status = new HashMap<>();
    // 3.7 is stored as 3 by Number.intValue, the String "12" is not a Number and is stored as -1,
    // and the absent storageTotal is stored as -1 as well.
    status.put("battery", 3.7);
    // 5_000_000_000 is beyond the int range, so storageUsed must be kept as a long to match.
    status.put("storageUsed", 5_000_000_000L);
    status.put("appCount", "12");
    call("status_surfaces", "updateDeviceStatus", status);
    SharedPreferences preferences = activity.getSharedPreferences("oronbox_status_surfaces", Context.MODE_PRIVATE);
    assertEquals(3, preferences.getInt("device.battery", 0));
    assertEquals(5_000_000_000L, preferences.getLong("device.storageUsed", 0));
    assertEquals(-1, preferences.getInt("device.appCount", 0));
    assertEquals(-1L, preferences.getLong("device.storageTotal", 0));
  }

  @Test
  public void aScreenshotKeepsTheLastPathSegmentAndOnePngSuffix() {
    // The first name mixes slash and backslash and already ends in upper-case .PNG, which is kept;
    // the second has no suffix and gains .png.
    for (String[] names : new String[][] {{"shots/a\\b.PNG", "b.PNG"}, {"c:/x/today", "today.png"}}) {
      Map<String, Object> arguments = new HashMap<>();
      arguments.put("bytes", new byte[] {1, 2});
      arguments.put("fileName", names[0]);
      DartExecutor.Answer answer = call("screenshot", "save", arguments);
      // Only the final segment of the returned path is compared.
      assertTrue(answer.toString(), String.valueOf(answer.value).endsWith("/" + names[1]));
    }
  }
}
