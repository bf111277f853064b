/*
 * Builds a LinkedHashMap from KeyValue pairs in argument order. A repeated key keeps its first
 * position but takes the last value.
 */
package app.collectionsupport;

import app.core.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {
  private MapFactory() {}

  public static Map mapOf(KeyValue... entries) {
    Map map = new LinkedHashMap(entries.length * 2);
    for (KeyValue entry : entries) {
      map.put(entry.key, entry.value);
    }
    return map;
  }
}
