/*
 * Failure continuation that passes its argument, cast to a Status, to the IDataCallback's
 * onFailure when a callback is present, then returns NoValue.INSTANCE.
 */
package app.channel;

import app.core.NoValue;
import app.function.UnaryFunction;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.node.IDataCallback;

public final class DataCallbackFunction implements UnaryFunction {
  public final int kind;

  public final IDataCallback callback;

  public DataCallbackFunction(IDataCallback callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public final Object resume(Object value) {
      // An argument that is not a Status throws ClassCastException here, before the callback null
      // check.
      Status status = (Status) value;
      if (callback != null) {
        callback.onFailure(status);
      }
    return NoValue.INSTANCE;
  }
}
