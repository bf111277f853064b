/*
 * Disposable link that takes a child's cancellation cause and gives access to the parent Job.
 */
package coroutines;

// The link from a child to its parent job.
public interface ChildHandle extends DisposableHandle {
    boolean childCancelled(Throwable cause);

    Job getParent();
}
