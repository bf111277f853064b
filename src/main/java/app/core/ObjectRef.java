/*
 * Lets code share one value it can reassign; UrlResolveTask reads element when it runs.
 */
package app.core;

// A mutable holder.
public final class ObjectRef {
  public Object element;
}
