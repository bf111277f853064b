/*
 * Runnable with two jobs chosen by kind, where kind also fixes the target's type: a List of
 * WearableOperation for kind 7, a WearableConnectionManager otherwise.
 */
package org.lantevik.oronbox.xms.internal;

import java.util.List;

/**
 * Kind 7 fails the task of each queued operation, since no service is left to bind; kind 8 moves
 * the connection manager on to its next candidate.
 */
public final class BindNextTask implements Runnable {
  public final int kind;
  public final Object target;

  public BindNextTask(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    if (kind == 7) {
      // Each queued operation's task gets a null result with an IllegalStateException.
      for (Object operation : (List) target) {
        ((WearableOperation) operation).task.setResult(null, new IllegalStateException("No wearable service to bind"));
      }
    } else {
      ((WearableConnectionManager) target).bindNext();
    }
  }
}
