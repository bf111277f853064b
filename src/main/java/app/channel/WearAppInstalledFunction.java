/*
 * Chains an isWearAppInstalled call to the wearable service and delivers its outcome to one
 * IWearAppInstalledCallback. The kind-1 step receives a package name and invokes the method. It
 * passes a kind-2 instance as the success continuation and a kind-3 instance as the failure
 * continuation. The callback therefore gets either onWearAppInstalled or onFailure.
 */
package app.channel;

import app.core.NoValue;
import app.function.UnaryFunction;
import app.runtime.ObjectChecks;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;

import java.util.Collections;
import java.util.Map;

import org.lantevik.oronbox.OronBoxWearableService;

/**
 * Chosen by kind: 1 starts isWearAppInstalled, 2 handles its reply, 0 and 3 forward a Status to
 * onFailure. Every branch returns NoValue.INSTANCE.
 */
public final class WearAppInstalledFunction implements UnaryFunction {
  public final int kind;

  public final IWearAppInstalledCallback callback;

  public WearAppInstalledFunction(IWearAppInstalledCallback callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  /**
   * The service argument is not stored; this constructor always builds the starting kind-1 step.
   */
  public WearAppInstalledFunction(
          OronBoxWearableService service, IWearAppInstalledCallback callback) {
    this.kind = 1;
    this.callback = callback;
  }

  @Override
  public final Object resume(Object value) {
    switch (kind) {
      case 2:
        {
          if (callback != null) {
            // Only Boolean.TRUE counts as installed, so null or any other reply reports false.
            callback.onWearAppInstalled(
                ObjectChecks.areEqual(value, Boolean.TRUE));
          }
          break;
        }
      default:
        {
          // A non-Status value throws ClassCastException here, before the callback null check.
          Status status = (Status) value;
          if (callback != null) {
            callback.onFailure(status);
          }
          break;
        }
      case 1:
        {
          // The value must be a String or null or the cast throws; a null name goes into the map
          // as is.
          String packageName = (String) value;
          Map params = Collections.singletonMap("packageName", packageName);
          OronBoxWearableService.invokeMethod(
              "isWearAppInstalled",
              params,
              new WearAppInstalledFunction(this.callback, 2),
              new WearAppInstalledFunction(this.callback, 3));
          break;
        }
      case 0:
        {
          Status status = (Status) value;
          if (callback != null) {
            callback.onFailure(status);
          }
          break;
        }
    }
    return NoValue.INSTANCE;
  }
}
