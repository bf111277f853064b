/*
 * Single-method interface for a handle that can be disposed.
 */
package coroutines;

public interface DisposableHandle {
    void dispose();
}
