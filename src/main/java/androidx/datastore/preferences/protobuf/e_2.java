package androidx.datastore.preferences.protobuf;

public final class e_2 {
  private e_2() {}

  public static String e(String a, String b, String c) {
    return a + b + c;
  }

  public static String c(String a, int i, String b, int j) {
    return a + i + b + j;
  }
}
