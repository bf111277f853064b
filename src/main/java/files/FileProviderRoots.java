/*
 * Builds a map from each root name to its folder for a FileProvider authority. The package manager
 * resolves the provider's ProviderInfo, and its paths XML meta-data is opened. The parser walks
 * only start tags, mapping each files-path or cache-path element's name attribute to its canonical
 * folder under the app's files or cache directory; all other tags are skipped. A missing provider,
 * missing meta-data or any IO or XML failure surfaces as IllegalArgumentException, so callers get
 * either a complete map or none.
 */
package files;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A FileProvider's authority and each configured root name with its folder, read from the same
 * android.support.FILE_PROVIDER_PATHS XML that the provider serves, since FileProvider's own
 * strategy is private.
 */
public final class FileProviderRoots {
  public final String authority;
  /**
   * Keys are the XML name attributes; a repeated name keeps the folder of its last element, as
   * HashMap.put replaces.
   */
  public final HashMap<String, File> roots = new HashMap<>();

  public FileProviderRoots(String authority) {
    this.authority = authority;
  }

  public static FileProviderRoots read(Context context, String authority) {
    ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    }
    FileProviderRoots providerRoots = new FileProviderRoots(authority);
    try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
      if (parser == null) {
        throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
      }
      int type;
      // next() is what advances the parser; text, end tags and other events are skipped by the
      // check below.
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
          // Without a path attribute the root is the base folder itself; path "shared" under the
          // files dir gives filesDir/shared.
          File root = path == null ? base : new File(base, path);
          // Canonical form resolves ".." and symlinks, so the stored folders compare equal to
          // other canonical paths; its IOException is wrapped by the catch below.
          providerRoots.roots.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
        }
      }
    } catch (IOException | XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
    }
    return providerRoots;
  }

  // Drops a trailing '/'.
  public static String withoutTrailingSlash(String path) {
    // Only one slash is removed: "a/b/" gives "a/b", "a//" gives "a/", and "" stays "".
    return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }
}
