/*
 * Keeps the scanGeneration it was created with. run compares that value with the activity's
 * current one, so a timeout left over from an earlier scan does not stop a later scan.
 */
package app.channel;

import org.lantevik.oronbox.MainActivity;

// Stops the scan it was posted for, unless a newer scan has started since.
public final class ScanTimeoutTask implements Runnable {
  public final MainActivity activity;
  public final long generation;

  public ScanTimeoutTask(MainActivity activity, long generation) {
    this.activity = activity;
    this.generation = generation;
  }

  @Override
  public final void run() {
    if (activity.scanGeneration == generation) {
      activity.stopScan();
    }
  }
}
