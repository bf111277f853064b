package t;

import java.io.File;
import java.util.HashMap;

// A FileProvider path strategy: the authority, and each configured root name with its folder.
public final class a_2 {
  public final String a;
  public final HashMap<String, File> b = new HashMap<>();

  public a_2(String authority) {
    this.a = authority;
  }
}
