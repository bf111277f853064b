/*
 * Base for lists whose subclasses supply get and getSize. size is final and always returns
 * getSize, so subclasses override getSize instead.
 */
package app.collectionsupport;

import java.util.AbstractList;

// A list whose size comes from getSize(); every change is refused, as AbstractList does.
public abstract class ReadOnlyAbstractList extends AbstractList {
  public ReadOnlyAbstractList(int unused) {
  }

  public abstract int getSize();

  @Override
  public final int size() {
    return getSize();
  }
}
