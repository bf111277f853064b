/*
 * Value holder pairing a package name with an IMessageListener, with equals and hashCode defined
 * over both fields so registrations compare by content.
 */
package app.channel;

import app.runtime.ObjectChecks;
import com.xiaomi.xms.wearable.message.IMessageListener;

public final class MessageRegistration {

  public final String packageName;
  public final IMessageListener listener;

  public MessageRegistration(String packageName, IMessageListener listener) {
    this.packageName = packageName;
    this.listener = listener;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // packageName is compared null-tolerantly, but listener is called directly, so a null listener
    // throws.
    return other instanceof MessageRegistration
        && ObjectChecks.areEqual(packageName, ((MessageRegistration) other).packageName)
        && listener.equals(((MessageRegistration) other).listener);
  }

  @Override
  public final int hashCode() {
    // Equal registrations have equal fields and therefore equal hashes; both fields must be
    // non-null here.
    return listener.hashCode() + packageName.hashCode() * 31;
  }

  @Override
  public final String toString() {
    return "MessageRegistration(packageName="
        + packageName
        + ", listener="
        + listener
        + ")";
  }
}
