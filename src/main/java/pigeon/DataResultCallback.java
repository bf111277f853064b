/*
 * Adapts a ResultEnvelope consumer to UnaryFunction: resume casts the value, hands it to deliver,
 * and returns NoValue.INSTANCE.
 */
package pigeon;

import app.core.NoValue;
import app.function.UnaryFunction;
import result.ResultEnvelope;

// A UnaryFunction, since RemoteCallOrReply takes its reply callback as one.
public interface DataResultCallback extends UnaryFunction {
  void deliver(ResultEnvelope result);

  @Override
  default Object resume(Object value) {
    deliver((ResultEnvelope) value);
    return NoValue.INSTANCE;
  }
}
