/*
 * Fills the health widget from the health.* keys in the shared oronbox_status_surfaces
 * preferences, picking a small or medium layout by size. Every metric defaults to -1, and a
 * negative value is shown as a dash or the widget_no_value text rather than a number.
 */
package org.lantevik.oronbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import widget.WidgetSupport;

import app.channel.BaseWidgetProvider;

public final class HealthStatusWidgetProvider extends BaseWidgetProvider {
  @Override
  public final int getRequestCode() {
    // Distinct from the device widget's 4201.
    return 4202;
  }

  @Override
  public final int getLayoutId(int width, int height) {
    // Medium layout when wide enough and the height is unknown (not positive) or tall enough.
    if (width >= 160 && (height <= 0 || height >= 96)) {
      return R.layout.widget_health_status_medium;
    }
    return R.layout.widget_health_status_small;
  }

  @Override
  public final void populateViews(Context context, RemoteViews views) {
    SharedPreferences preferences =
        context.getApplicationContext().getSharedPreferences("oronbox_status_surfaces", Context.MODE_PRIVATE);
    // Styling is applied before any text is set, passing false where the device widget passes
    // true.
    WidgetSupport.applyStyle(views, WidgetSupport.resolveStyle(context), false);
    int steps = preferences.getInt("health.steps", -1);
    int activeCalories = preferences.getInt("health.activeCalories", -1);
    int standingHours = preferences.getInt("health.standingHours", -1);
    int heartRate = preferences.getInt("health.heartRate", -1);
    preferences.getLong("health.heartRateAt", -1L);
    int bloodOxygen = preferences.getInt("health.bloodOxygen", -1);
    preferences.getLong("health.bloodOxygenAt", -1L);
    int stress = preferences.getInt("health.stress", -1);
    preferences.getLong("health.stressAt", -1L);
    preferences.getInt("health.vitality", -1);
    int sleepDuration = preferences.getInt("health.sleepDuration", -1);
    preferences.getLong("health.sleepStart", -1L);
    preferences.getLong("health.sleepEnd", -1L);
    long updatedAt = preferences.getLong("health.updatedAt", 0L);
    String stringResource = "—";
    // Steps, calories and stress fall back to a literal dash, whereas the other fields use the
    // widget_no_value string.
    views.setTextViewText(R.id.widget_health_steps, steps >= 0 ? String.valueOf(steps) : "—");
    views.setTextViewText(R.id.widget_health_calories, activeCalories >= 0 ? String.valueOf(activeCalories) : "—");
    String textResource;
    // textResource is reassigned in both branches for each field before it is set, so no text
    // carries over from the field before.
    if (standingHours >= 0) {
      textResource = standingHours + "h";
    } else {
      textResource = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_health_standing, textResource);
    if (heartRate >= 0) {
      textResource = heartRate + " bpm";
    } else {
      textResource = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_health_heart_rate, textResource);
    if (bloodOxygen >= 0) {
      textResource = bloodOxygen + "%";
    } else {
      textResource = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_health_blood_oxygen, textResource);
    views.setTextViewText(R.id.widget_health_stress, stress >= 0 ? String.valueOf(stress) : stringResource);
    // The value is in seconds: 27000 gives 7 hours and a remainder of 1800, shown as "7h 30m";
    // 2700 gives 0 hours and shows only "45m".
    if (sleepDuration >= 0) {
      int hours = sleepDuration / 3600;
      // Reuses sleepDuration for the leftover seconds, so the minutes below exclude whole hours.
      sleepDuration %= 3600;
      if (hours > 0) {
        textResource = hours + "h " + (sleepDuration / 60) + "m";
      } else {
        textResource = (sleepDuration / 60) + "m";
      }
    } else {
      textResource = context.getString(R.string.widget_no_value);
    }
    views.setTextViewText(R.id.widget_health_sleep, textResource);
    views.setTextViewText(R.id.widget_health_updated, WidgetSupport.formatUpdatedAt(context, updatedAt));
  }
}
