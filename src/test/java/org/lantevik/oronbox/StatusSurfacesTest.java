/*
 * Drives the status_surfaces channel through the running activity's Dart executor and checks what
 * lands on screen. It reads the placed home-screen widgets back through Robolectric's widget
 * shadow and the queue notification through the notification manager shadow. A test places widgets
 * with place, sends calls through call, which idles the main looper so the redraw has already run,
 * and then compares joined texts, bar progress, colours or notification extras. start rebuilds the
 * fields before every test and re-registers the widget providers so broadcasts reach them by class
 * only.
 */
package org.lantevik.oronbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Channel status_surfaces as Dart calls it, read off placed widgets and the queue notification. */
@RunWith(RobolectricTestRunner.class)
public class StatusSurfacesTest {
  private static final String CHANNEL = "org.lantevik.oronbox/status_surfaces";
  /**
   * Fixed timestamp sent as updatedAt, so updated() can format the expected "Updated" line from
   * the same value.
   */
  private static final long AT = 1_700_000_000_000L;
  /**
   * Device widget text views in the order texts joins them; every expected device string follows
   * this order.
   */
  private static final int[] DEVICE = {R.id.widget_device_name, R.id.widget_connection_state,
      R.id.widget_battery_value, R.id.widget_storage_value, R.id.widget_apps_value, R.id.widget_watchfaces_value,
      R.id.widget_updated};
  private static final int[] HEALTH = {R.id.widget_health_steps, R.id.widget_health_calories,
      R.id.widget_health_standing, R.id.widget_health_heart_rate, R.id.widget_health_blood_oxygen,
      R.id.widget_health_stress, R.id.widget_health_sleep, R.id.widget_health_updated};

  private MainActivity activity;
  private DartExecutor dart;
  private AppWidgetManager manager;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = activity.getFlutterEngine().getDartExecutor();
    manager = AppWidgetManager.getInstance(activity);
    // Robolectric gives an explicit broadcast to every receiver whose filter has its action; Android
    // gives it to the named provider alone, so each provider is left reachable by name only.
    Application app = activity.getApplication();
    // Iterates a copy, since unregistering inside the loop changes the shadow's receiver list.
    for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
      if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
        app.unregisterReceiver(wrapper.broadcastReceiver);
        // An empty filter matches no action, so only a broadcast naming the provider's class
        // reaches it.
        app.registerReceiver(wrapper.broadcastReceiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
      }
    }
  }

  /**
   * Builds the argument map from alternating keys and values, so an odd count throws on the
   * missing value. The assertion requires an answered success with a null value, which is the
   * reply every update method gives here.
   */
  private void call(String method, Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    DartExecutor.Answer answer = dart.invokeMethod(CHANNEL, method, map);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(answer.answered && answer.errorCode == null && answer.value == null);
  }

  private static Bundle size(int width, int height) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
    return options;
  }

  /**
   * Creates the widget with the small layout, then stores its minimum size as options; the next
   * update draws the layout that size calls for.
   */
  private int place(Class<? extends AppWidgetProvider> provider, int width, int height) {
    int id = shadowOf(manager).createWidget(provider, provider == DeviceStatusWidgetProvider.class
        ? R.layout.widget_device_status_small : R.layout.widget_health_status_small);
    manager.updateAppWidgetOptions(id, size(width, height));
    return id;
  }

  /**
   * Reads the widget's last drawn view tree; a view absent from the current layout comes back
   * null, which the layout test relies on.
   */
  private View view(int widgetId, int viewId) {
    return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
  }

  // The views' drawn texts, joined by '|'.
  private String texts(int widgetId, int... viewIds) {
    StringBuilder joined = new StringBuilder();
    for (int viewId : viewIds) {
      joined.append(joined.length() > 0 ? "|" : "").append(((TextView) view(widgetId, viewId)).getText());
    }
    return joined.toString();
  }

  // The battery and storage bars as "battery/storage".
  private String bars(int widgetId) {
    return ((ProgressBar) view(widgetId, R.id.widget_battery_progress)).getProgress() + "/"
        + ((ProgressBar) view(widgetId, R.id.widget_storage_progress)).getProgress();
  }

  private static String updated() {
    return "Updated " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(AT));
  }

  @Test
  public void updateDeviceStatusDrawsThePlacedDeviceWidget() {
    int id = place(DeviceStatusWidgetProvider.class, 200, 120);
    // Storage is sent in bytes: 3 GiB of 8 GiB shows as 3.0 GB / 8.0 GB and fills 3/8, 37.5
    // percent, which the bar holds as 37. Charging adds the bolt after the percentage.
    call("updateDeviceStatus", "hasDevice", true, "deviceName", "Band", "connected", true, "battery", 80,
        "charging", true, "storageUsed", 3L << 30, "storageTotal", 8L << 30, "appCount", 12, "watchfaceCount", 4,
        "updatedAt", AT);
    assertEquals("Band|Connected|80% ⚡|3.0 GB / 8.0 GB|12|4|" + updated(), texts(id, DEVICE));
    assertEquals("80/37", bars(id));
    assertEquals(0xFF1C1C1E, ((TextView) view(id, R.id.widget_device_name)).getCurrentTextColor());
    // A tap opens MainActivity under the device widget's own request code.
    assertNotNull(PendingIntent.getActivity(activity, 4201, new Intent(activity, MainActivity.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
  }

  @Test
  public void deviceWidgetShowsNoValueForMissingAndOutOfRangeFields() {
    int id = place(DeviceStatusWidgetProvider.class, 200, 120);
    // Every field here is refused. Without hasDevice, name and state read No device despite
    // connected. Battery 101 shows -- while its bar is clamped to 100. Storage without a total and
    // a count sent as a String both show --.
    call("updateDeviceStatus", "hasDevice", false, "deviceName", " ", "connected", true, "battery", 101,
        "charging", true, "storageUsed", 5L, "appCount", "12");
    assertEquals("No device|No device|--|--|--|--|--", texts(id, DEVICE));
    assertEquals("100/0", bars(id));
    // Connecting wins over connected; used beyond the total fills the bar.
    call("updateDeviceStatus", "hasDevice", true, "connecting", true, "connected", true, "battery", 100,
        "storageUsed", 1536, "storageTotal", 1000, "appCount", 0);
    assertEquals("No device|Connecting…|100%|1.5 KB / 1000 B|0|--|--", texts(id, DEVICE));
    assertEquals("100/100", bars(id));
    // With no connection flags a present device reads Disconnected; battery 0 is in range and
    // shows 0%.
    call("updateDeviceStatus", "hasDevice", true, "battery", 0);
    assertEquals("No device|Disconnected|0%|--|--|--|--", texts(id, DEVICE));
    assertEquals("0/0", bars(id));
  }

  @Test
  public void updateHealthStatusDrawsThePlacedHealthWidget() {
    int id = place(HealthStatusWidgetProvider.class, 200, 120);
    // Sleep is in seconds: 27000 is 7.5 hours, shown as 7h 30m.
    call("updateHealthStatus", "steps", 8000, "activeCalories", 320, "standingHours", 6, "heartRate", 72,
        "bloodOxygen", 98, "stress", 30, "sleepDuration", 27000, "updatedAt", AT);
    assertEquals("8000|320|6h|72 bpm|98%|30|7h 30m|" + updated(), texts(id, HEALTH));
  }

  @Test
  public void healthWidgetShowsDashesForMissingMetricsAndMinutesForShortSleep() {
    int id = place(HealthStatusWidgetProvider.class, 200, 120);
    // The second call replaces the first, so steps vanish, and a heart rate sent as a String
    // counts as missing. 2700 seconds is under an hour and shows as 45m. Missing steps, calories
    // and stress show an em dash, the rest two hyphens.
    call("updateHealthStatus", "steps", 8000, "heartRate", 72);
    call("updateHealthStatus", "sleepDuration", 2700, "heartRate", "72");
    assertEquals("—|—|--|--|--|—|45m|--", texts(id, HEALTH));
  }

  @Test
  public void eachWidgetTakesTheLayoutItsSizeCallsFor() {
    // 160 by 96 and 160 by 0 get the medium layout; 159 wide or 95 high keeps the small one, which
    // lacks the storage and calories views.
    int[][] sizes = {{160, 96}, {160, 0}, {159, 200}, {400, 95}};
    for (int i = 0; i < sizes.length; i++) {
      boolean medium = i < 2;
      int device = place(DeviceStatusWidgetProvider.class, sizes[i][0], sizes[i][1]);
      int health = place(HealthStatusWidgetProvider.class, sizes[i][0], sizes[i][1]);
      call("updateDeviceStatus");
      call("updateHealthStatus");
      assertEquals(i + " device", medium, view(device, R.id.widget_storage_value) != null);
      assertEquals(i + " health", medium, view(health, R.id.widget_health_calories) != null);
    }
    // The launcher resizing a widget redraws it in the layout of its new size.
    int id = place(DeviceStatusWidgetProvider.class, 100, 40);
    call("updateDeviceStatus");
    // Sent with an explicit class, so after the filter change in start only the device provider
    // receives it.
    activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setClass(activity, DeviceStatusWidgetProvider.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(200, 120)));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(view(id, R.id.widget_storage_value));
  }

  @Test
  @Config(qualifiers = "night")
  public void widgetsTurnDarkInNightMode() {
    int device = place(DeviceStatusWidgetProvider.class, 200, 120);
    int health = place(HealthStatusWidgetProvider.class, 200, 120);
    call("updateDeviceStatus");
    call("updateHealthStatus");
    // In night mode the device root gets a dark solid background and the health texts a light
    // colour.
    assertEquals(0xFF1C1C1E, ((ColorDrawable) view(device, R.id.widget_root).getBackground()).getColor());
    assertEquals(0xFFF2F2F7, ((TextView) view(health, R.id.widget_health_sleep)).getCurrentTextColor());
  }

  private Notification queue() {
    return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2402);
  }

  // The queue notification's title, text and progress, joined by '|'.
  private String queueText() {
    Bundle extras = queue().extras;
    return extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + extras.getCharSequence(Notification.EXTRA_TEXT)
        + "|" + extras.getInt(Notification.EXTRA_PROGRESS);
  }

  @Test
  public void updateQueueActivityPostsTheQueueNotification() {
    // Progress is a percentage put before the title with a middle dot; total is appended to the
    // status.
    call("updateQueueActivity", "active", true, "title", "Sync", "status", "Installing", "progress", 40, "total", 3);
    assertEquals("40% · Sync|Installing · 3|40", queueText());
    Notification notification = queue();
    // The channel has low importance, the bar is determinate out of 100, and the notification is
    // flagged ongoing.
    assertEquals(NotificationManager.IMPORTANCE_LOW, activity.getSystemService(NotificationManager.class)
        .getNotificationChannel(notification.getChannelId()).getImportance());
    assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertFalse(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    call("clearQueueActivity");
    assertNull(queue());
  }

  @Test
  public void queueNotificationFallsBackAndGoesAwayWhenInactive() {
    // A blank title falls back to Queue and a missing status to Waiting; 150 is clamped to 100 and
    // a total sent as a String is left out.
    call("updateQueueActivity", "active", true, "title", " ", "progress", 150, "total", "3");
    assertEquals("100% · Queue|Waiting|100", queueText());
    // Nothing carries over from the previous call, and -5 is clamped to 0.
    call("updateQueueActivity", "active", true, "status", " ", "progress", -5);
    assertEquals("0% · Queue|Waiting|0", queueText());
    // Only a Boolean true keeps the notification; the String "true" counts as inactive and removes
    // it.
    call("updateQueueActivity", "active", "true");
    assertNull(queue());
  }

  @Test
  public void nonMapArgumentsAreRefused() {
    // A bare String where a map belongs gets INVALID_ARGUMENT from every update method.
    for (String method : new String[] {"updateDeviceStatus", "updateHealthStatus", "updateQueueActivity"}) {
      assertEquals(method, "INVALID_ARGUMENT", dart.invokeMethod(CHANNEL, method, "status").errorCode);
    }
  }
}
