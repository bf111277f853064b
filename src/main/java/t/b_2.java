package t;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the roots of a FileProvider from the same android.support.FILE_PROVIDER_PATHS XML that the
 * provider serves, since FileProvider's own strategy is private.
 */
public final class b_2 {
  private b_2() {}

  public static a_2 c(Context context, String authority) {
    ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }
    a_2 strategy = new a_2(authority);
    try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
      if (parser == null) {
        throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
      }
      int type;
      while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        File base = null;
        if ("files-path".equals(parser.getName())) {
          base = context.getFilesDir();
        } else if ("cache-path".equals(parser.getName())) {
          base = context.getCacheDir();
        }
        if (base != null) {
          String path = parser.getAttributeValue(null, "path");
          File root = path == null ? base : new File(base, path);
          strategy.b.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
        }
      }
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
    }
    return strategy;
  }

  // Drops a trailing '/'.
  public static String a(String path) {
    return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }
}
