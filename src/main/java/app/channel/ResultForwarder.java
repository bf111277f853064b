/*
 * Wraps a continuation so that a callback from the wearable SDK resolves it with a plain Boolean;
 * resume returns NoValue.INSTANCE and ignores what the delegate returns.
 */
package app.channel;

import app.core.NoValue;
import app.function.UnaryFunction;

import com.xiaomi.xms.wearable.Status;

// Kind 0 turns a failure status into false; any other kind turns a success into true.
public final class ResultForwarder implements UnaryFunction {
  /**
   * Set at construction; only 0 is special, and every other value takes the success branch.
   */
  public final int kind;
  public final UnaryFunction delegate;

  public ResultForwarder(final UnaryFunction delegate, final int kind) {
    this.kind = kind;
    this.delegate = delegate;
  }

  @Override
  public final Object resume(Object object) {
    NoValue noValue = NoValue.INSTANCE;
    UnaryFunction delegate = this.delegate;

    switch (kind) {
      case 0: {
        Status status = (Status) object;
        delegate.resume(Boolean.FALSE);
        return noValue;
      }

      default: {
        String message = (String) object;
        delegate.resume(Boolean.TRUE);
        return noValue;
      }
    }
  }
}
