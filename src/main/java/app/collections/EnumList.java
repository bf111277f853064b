/*
 * Read-only random-access List over an array of enum constants, sized by the array length.
 * Membership and index lookups take constant time: a constant's ordinal is used as the array
 * index, and the slot is checked by identity instead of scanning.
 */
package app.collections;

import app.collectionsupport.ReadOnlyAbstractList;

import java.io.Serializable;
import java.util.RandomAccess;

public final class EnumList extends ReadOnlyAbstractList implements IndexedCollection, RandomAccess, Serializable {

  /**
   * Each constant is expected at the index of its ordinal, as Enum.values() returns them;
   * otherwise contains and indexOf miss elements that are present.
   */
  public final Enum[] values;

  public EnumList(Enum[] values) {
    super(0);
    this.values = values;
  }

  @Override
  public final int getSize() {
    return values.length;
  }

  // An enum constant is contained only if the entry at its ordinal is that same constant.
  @Override
  public final boolean contains(Object object) {
    if (object instanceof Enum) {
      Enum element = (Enum) object;
      int ordinal = element.ordinal();
      Enum[] entries = values;
      if ((ordinal >= 0 && ordinal < entries.length ? entries[ordinal] : null) == element) return true;
    }
    return false;
  }

  @Override
  public final Object get(int index) {
    Enum[] entries = values;
    int length = entries.length;
    if (index < 0 || index >= length) {
      throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
    }
    return entries[index];
  }

  @Override
  public final int indexOf(Object object) {
    if (!(object instanceof Enum)) return -1;
    Enum element = (Enum) object;
    int ordinal = element.ordinal();
    Enum[] entries = values;
    if ((ordinal >= 0 && ordinal < entries.length ? entries[ordinal] : null) == element) return ordinal;
    return -1;
  }

  @Override
  public final int lastIndexOf(Object object) {
    if (!(object instanceof Enum)) return -1;
    Enum element = (Enum) object;
    int ordinal = element.ordinal();
    Enum[] entries = values;
    if ((ordinal >= 0 && ordinal < entries.length ? entries[ordinal] : null) == element) return ordinal;
    return -1;
  }
}
