/*
 * Renders every placed widget through one final draw method, which both onUpdate and
 * onAppWidgetOptionsChanged call, so a resize redraws the same way a periodic update does. draw
 * reads the widget's minimum size, lets the subclass pick and fill a layout, makes the whole
 * widget open MainActivity and hands the views to the manager. A fresh RemoteViews is built each
 * time, so anything populateViews leaves unset shows the layout's defaults.
 */
package app.channel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.lantevik.oronbox.MainActivity;

/**
 * Draws each placed widget with the layout its size calls for, filled by the subclass, and opens
 * MainActivity when tapped.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
  public abstract int getRequestCode();

  /**
   * Receives the minimum width and height in dp from the widget options, or 0 for either when the
   * options or the key are missing.
   */
  public abstract int getLayoutId(int width, int height);

  public abstract void populateViews(Context context, RemoteViews views);

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      draw(context, manager, appWidgetId, manager.getAppWidgetOptions(appWidgetId));
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
    draw(context, manager, appWidgetId, newOptions);
  }

  public final void draw(Context context, AppWidgetManager manager, int appWidgetId, Bundle options) {
    int width = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
    int height = options != null ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) : 0;
    RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(width, height));
    populateViews(context, views);
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Each provider's own request code keeps its PendingIntent apart from other providers', and
    // FLAG_IMMUTABLE keeps the launcher from filling in the intent.
    views.setOnClickPendingIntent(widget.WidgetSupport.ROOT_ID, PendingIntent.getActivity(context, getRequestCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    manager.updateAppWidget(appWidgetId, views);
  }
}
