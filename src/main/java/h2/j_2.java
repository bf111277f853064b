package h2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class j_2 {
  private j_2() {}

  public static List E(Object... items) {
    return Collections.unmodifiableList(Arrays.asList(items.clone()));
  }
}
