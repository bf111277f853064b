/*
 * Helpers for the home-screen widgets: choose a light or dark style from the night-mode flag,
 * paint RemoteViews with it, format byte counts and update times, read numbers from a loosely
 * typed map, and ask every placed widget of a provider to redraw. resolveStyle's result is meant
 * for applyStyle's style argument. The map readers turn anything that is not a Number into -1 as a
 * missing marker, and the formatters treat zero or negative input as nothing to show.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.lantevik.oronbox.R;

// Colours and text formats shared by the home-screen widgets.
public final class WidgetSupport {
  public static final int ROOT_ID = R.id.widget_root;
  public static final int STYLE_LIGHT = 0;
  public static final int STYLE_DARK = 1;

  /**
   * Text views recoloured for a device widget; applyStyle uses this array when isDevice is true
   * and HEALTH_TEXT_IDS otherwise.
   */
  private static final int[] DEVICE_TEXT_IDS = {R.id.widget_device_name, R.id.widget_connection_state,
      R.id.widget_battery_value, R.id.widget_storage_value, R.id.widget_apps_value, R.id.widget_watchfaces_value,
      R.id.widget_updated};
  private static final int[] HEALTH_TEXT_IDS = {R.id.widget_health_steps, R.id.widget_health_calories,
      R.id.widget_health_standing, R.id.widget_health_heart_rate, R.id.widget_health_blood_oxygen,
      R.id.widget_health_stress, R.id.widget_health_sleep, R.id.widget_health_updated};

  private WidgetSupport() {}

  // Dark when the system is in night mode, light otherwise.
  public static int resolveStyle(Context context) {
    int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return nightMode == Configuration.UI_MODE_NIGHT_YES ? STYLE_DARK : STYLE_LIGHT;
  }

  public static void applyStyle(RemoteViews views, int style, boolean isDevice) {
    boolean dark = style == STYLE_DARK;
    // The background is set through the setBackgroundColor method by name, and the text colour is
    // chosen to contrast with it in each style.
    views.setInt(ROOT_ID, "setBackgroundColor", dark ? 0xFF1C1C1E : 0xFFFFFFFF);
    int textColor = dark ? 0xFFF2F2F7 : 0xFF1C1C1E;
    for (int id : isDevice ? DEVICE_TEXT_IDS : HEALTH_TEXT_IDS) {
      views.setTextColor(id, textColor);
    }
  }

  // 1536 gives "1.5 KB"; units step by 1024.
  public static String formatBytes(long bytes) {
    // Values under 1024, including negatives, are shown in bytes; Math.max turns -1 into "0 B".
    if (bytes < 1024) {
      return Math.max(bytes, 0) + " B";
    }
    String[] units = {"KB", "MB", "GB", "TB"};
    double value = bytes / 1024.0;
    int unit = 0;
    // Divides until under 1024 or at TB: 5_000_000_000 gives 4882812.5 KB, then 4768.4 MB, then
    // 4.7 GB; anything larger stays in TB.
    while (value >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    // Locale.ROOT keeps the decimal separator a dot whatever the device locale.
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
  }

  // The update time, or the plain no-value text when it is not known.
  public static String formatUpdatedAt(Context context, long millis) {
    // Zero and negative times, such as the -1 from longValue, show the no-value text.
    if (millis <= 0L) {
      return context.getString(R.string.widget_no_value);
    }
    return context.getString(R.string.widget_updated, DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis)));
  }

  // An int from a Number in the map; -1, read as "not reported", when missing or not a number.
  public static int intValue(Map map, String key) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number) value).intValue() : -1;
  }

  /**
   * Same as intValue but keeps the full long, so 5_000_000_000 survives; missing or non-number
   * values give -1L.
   */
  public static long longValue(Map map, String key) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number) value).longValue() : -1L;
  }

  // Redraws every placed widget of the provider.
  public static void refreshAll(Context context, Class providerClass) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Without a widget manager there is nothing to refresh, so it returns quietly.
    if (manager == null) {
      return;
    }
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
    // No placed widgets means no broadcast is sent.
    if (ids == null || ids.length == 0) {
      return;
    }
    // An explicit update broadcast carrying every id makes the provider rebuild each placed
    // widget.
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, providerClass);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    context.sendBroadcast(intent);
  }
}
