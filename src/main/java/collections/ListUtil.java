/*
 * List helpers. toList copies any Iterable into a new mutable ArrayList. listOf clones the varargs
 * array first, so later changes to the caller's array do not show in the result.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtil {
  private ListUtil() {}

  public static List toList(Iterable items) {
    List list = new ArrayList();
    for (Object item : items) {
      list.add(item);
    }
    return list;
  }

  // An immutable list of the items.
  public static List listOf(Object... items) {
    return Collections.unmodifiableList(Arrays.asList(items.clone()));
  }
}
