package app.collections;

// A collection whose elements can be reached by index.
public interface IndexedCollection {
}
