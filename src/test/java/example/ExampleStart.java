/*
 * Drives the app's method channels from the JVM as the Dart side would: one Robolectric-built
 * MainActivity, then a fixed sequence of invokeMethod calls whose answers are printed, not
 * asserted. print adds the shared org.lantevik.oronbox/ prefix, so each call only names the short
 * channel and the method. Error answers are printed the same way as values.
 */
package example;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantevik.oronbox.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity under Robolectric and plays the Dart side: a few calls on its channels, with
 * the answers printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
  @Test
  public void run() {
    // setup() runs the activity through its start-up lifecycle, so its engine and channels exist
    // before the first call.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    Map<String, Object> begin = new HashMap<>();
    begin.put("label", "Installing watch face");
    print(dart, "background_task", "begin", begin);
    Map<String, Object> device = new HashMap<>();
    device.put("hasDevice", true);
    device.put("deviceName", "Watch");
    device.put("battery", 80);
    print(dart, "status_surfaces", "updateDeviceStatus", device);
    print(dart, "apk", "getSupportedAbi", null);
    print(dart, "initial_file", "getInitialFile", null);
    print(dart, "logs", "share", new HashMap<>(Map.of("name", "missing.log")));
  }

  private static void print(DartExecutor dart, String channel, String method, Object arguments) {
    // Prints whatever the Answer's string form holds, errors included, and does not idle the main
    // looper.
    System.out.println(channel + "." + method + " -> " + dart.invokeMethod("org.lantevik.oronbox/" + channel, method, arguments));
  }
}
