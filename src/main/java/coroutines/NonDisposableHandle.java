/*
 * Gives one shared handle for places that need a handle but have nothing to dispose and no parent.
 */
package coroutines;

/**
 * A disposable handle that does nothing.
 */
public final class NonDisposableHandle implements DisposableHandle, ChildHandle {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public final void dispose() { }

    /**
     * Always reports false, since no parent exists to take over a child's cancellation.
     */
    @Override
    public final boolean childCancelled(Throwable cause) { return false; }

    @Override
    public final Job getParent() {
        return null;
    }

    @Override
    public final String toString() {
        return "NonDisposableHandle";
    }
}
