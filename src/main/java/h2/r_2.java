package h2;

import java.util.Collections;
import java.util.Map;

public final class r_2 {
  public static final Map b = Collections.emptyMap();

  private r_2() {}
}
