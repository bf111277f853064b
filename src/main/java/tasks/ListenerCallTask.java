/*
 * Runs a finished Task's outcome into a listener held as a plain Object, casting it by kind when
 * run. Any kind other than 7 takes the failure path, so the listener must then be an
 * OnFailureListener or the cast throws.
 */
package tasks;

import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;
import com.xiaomi.xms.wearable.tasks.Task;

// Kind 7 hands the task's result to a success listener, kind 6 its exception to a failure listener.
public final class ListenerCallTask implements Runnable {
  public final Object listener;
  public final int kind;
  public final Task task;

  public ListenerCallTask(Object listener, int kind, Task task) {
    this.listener = listener;
    this.kind = kind;
    this.task = task;
  }

  @Override
  public final void run() {
    // Only 7 is tested, so 6 and every other value reach the failure branch.
    if (kind == 7) {
      ((OnSuccessListener) listener).onSuccess(task.getResult());
    } else {
      ((OnFailureListener) listener).onFailure(task.getException());
    }
  }
}
