package t2;

// A mutable holder.
public final class o_2 {
  public Object b;
}
