/*
 * Clears OronBoxWearableService.messageListeners when a registering process dies. binderDied
 * removes the packageName entry only while it still maps to this entry, then logs the package.
 */
package app.channel;

import android.os.IBinder;
import android.util.Log;

import org.lantevik.oronbox.OronBoxWearableService;

/**
 * Drops a message listener when the process that registered it dies.
 */
public final class ListenerDeathRecipient implements IBinder.DeathRecipient {
  public final OronBoxWearableService service;
  public final String packageName;
  public final MessageRegistration entry;

  public ListenerDeathRecipient(OronBoxWearableService service, String packageName, MessageRegistration entry) {
    this.service = service;
    this.packageName = packageName;
    this.entry = entry;
  }

  /**
   * binderDied runs on a binder thread, not the main thread, so messageListeners is changed from
   * there.
   */
  @Override
  public final void binderDied() {
    // The two-argument remove keeps a newer registration for the package.
    service.messageListeners.remove(packageName, entry);
    Log.d("OronBoxXmsService", "message listener died package=".concat(packageName));
  }
}
