package collections;

import java.util.ArrayList;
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
}
