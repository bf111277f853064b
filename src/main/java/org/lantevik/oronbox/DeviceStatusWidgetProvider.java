/*
 * Fills a home-screen widget with the device status last saved in the oronbox_status_surfaces
 * preferences, choosing a small or medium layout by size. Each stored value has a sentinel
 * default, and populateViews shows the widget_no_value text for any value that is missing or out
 * of range; the progress bars are set either way.
 */
package org.lantevik.oronbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import text.TextUtil;

import widget.WidgetSupport;

import app.channel.BaseWidgetProvider;

import app.channel.reply.MathUtil;

public final class DeviceStatusWidgetProvider extends BaseWidgetProvider {
  @Override
  public final int getRequestCode() {
    // Kept distinct from the health widget's 4202.
    return 4201;
  }

  @Override
  public final int getLayoutId(int width, int height) {
    // Medium layout when wide enough and the height is unknown (not positive) or tall enough.
    if (width >= 160 && (height <= 0 || height >= 96)) {
      // For example, width 200 with height 0 or 120 picks this layout, while width 200 with height
      // 80 gets the small one.
      return R.layout.widget_device_status_medium;
    }
    return R.layout.widget_device_status_small;
  }

  @Override
  public final void populateViews(Context context, RemoteViews views) {
    SharedPreferences preferences =
        context.getApplicationContext().getSharedPreferences("oronbox_status_surfaces", Context.MODE_PRIVATE);
    boolean hasDevice = preferences.getBoolean("device.has", false);
    String storedName = preferences.getString("device.name", "");
    // Keeps deviceName non-null so the blank check and the text view always receive a string.
    String deviceName = storedName == null ? "" : storedName;
    boolean connected = preferences.getBoolean("device.connected", false);
    boolean connecting = preferences.getBoolean("device.connecting", false);
    // A default of -1 marks a value that was never written, and the branches below test for it.
    int battery = preferences.getInt("device.battery", -1);
    boolean charging = preferences.getBoolean("device.charging", false);
    long storageUsed = preferences.getLong("device.storageUsed", -1L);
    long storageTotal = preferences.getLong("device.storageTotal", -1L);
    int appCount = preferences.getInt("device.appCount", -1);
    int watchfaceCount = preferences.getInt("device.watchfaceCount", -1);
    long updatedAt = preferences.getLong("device.updatedAt", 0L);
    WidgetSupport.applyStyle(views, WidgetSupport.resolveStyle(context), true);
    if (TextUtil.isBlank(deviceName)) {
      deviceName = context.getString(R.string.widget_no_device);
    }
    views.setTextViewText(R.id.widget_device_name, deviceName);
    String connectionState;
    // Checks run in priority order: with no device the other flags are ignored, and connecting
    // wins over connected when both are set.
    if (!hasDevice) {
      connectionState = context.getString(R.string.widget_no_device);
    } else if (connecting) {
      connectionState = context.getString(R.string.widget_connecting);
    } else if (connected) {
      connectionState = context.getString(R.string.widget_connected);
    } else {
      connectionState = context.getString(R.string.widget_disconnected);
    }
    views.setTextViewText(R.id.widget_connection_state, connectionState);
    String batteryText;
    // Accepts 0 to 100 inclusive; 57 while charging gives "57% ⚡", while -1 or 101 show the
    // no-value text.
    if (battery >= 0 && battery < 101) {
      batteryText = battery + "%" + (charging ? " ⚡" : "");
    } else {
      batteryText = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_battery_value, batteryText);
    views.setProgressBar(R.id.widget_battery_progress, 100, MathUtil.clamp(battery, 100), false);
    String storageText;
    if (storageTotal > 0L) {
      storageText = WidgetSupport.formatBytes(storageUsed) + " / " + WidgetSupport.formatBytes(storageTotal);
    } else {
      storageText = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_storage_value, storageText);
    // Dividing as double avoids long integer division, which would give 0 whenever used is below
    // total; 32 GB of 64 GB gives 0.5 * 100 = 50. An unknown total leaves the bar at 0.
    views.setProgressBar(R.id.widget_storage_progress, 100,
        storageTotal > 0L ? MathUtil.clamp((int) ((double) storageUsed / storageTotal * 100), 100) : 0, false);
    String appsText;
    // Zero is a real count and shows as "0"; only a negative value is treated as missing.
    if (appCount >= 0) {
      appsText = String.valueOf(appCount);
    } else {
      appsText = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_apps_value, appsText);
    String watchfacesText;
    if (watchfaceCount >= 0) {
      watchfacesText = String.valueOf(watchfaceCount);
    } else {
      watchfacesText = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_watchfaces_value, watchfacesText);
    // updatedAt defaults to 0 when no status was ever saved, and formatting that case is left to
    // WidgetSupport.
    views.setTextViewText(R.id.widget_updated, WidgetSupport.formatUpdatedAt(context, updatedAt));
  }
}
