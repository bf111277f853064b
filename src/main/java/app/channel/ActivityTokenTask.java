/*
 * Runnable that calls runPendingAction on a MainActivity only when the activity's pendingToken
 * still equals the token captured at construction; a task whose token has since been replaced does
 * nothing.
 */
package app.channel;

import org.lantevik.oronbox.MainActivity;

public final class ActivityTokenTask implements Runnable {
  public final MainActivity activity;

  public final long token;

  public ActivityTokenTask(MainActivity activity, long token) {
    this.activity = activity;
    this.token = token;
  }

  @Override
  public final void run() {
    if (activity.pendingToken == token) {
      activity.runPendingAction();
    }
  }
}
