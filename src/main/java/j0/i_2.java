package j0;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class i_2 {
  private i_2() {}

  // An int from a Number in the map; -1, read as "not reported", when missing or not a number.
  public static int D(Map map, String key) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number) value).intValue() : -1;
  }

  public static long F(Map map, String key) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number) value).longValue() : -1L;
  }

  // Redraws every placed widget of the provider.
  public static void S(Context context, Class providerClass) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    if (manager == null) {
      return;
    }
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
    if (ids == null || ids.length == 0) {
      return;
    }
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, providerClass);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
    context.sendBroadcast(intent);
  }

  // Closes, adding a failure of the close to cause as suppressed.
  public static void i(Closeable closeable, Throwable cause) {
    if (closeable == null) {
      return;
    }
    if (cause == null) {
      try {
        closeable.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }

  public static long k(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long total = 0;
    int count;
    while ((count = in.read(buffer)) >= 0) {
      out.write(buffer, 0, count);
      total += count;
    }
    return total;
  }
}
