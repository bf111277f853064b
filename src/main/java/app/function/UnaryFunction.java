/*
 * Single-argument continuation; callers such as ChannelReply ignore what resume returns.
 */
package app.function;

public interface UnaryFunction {
  Object resume(Object value);
}
