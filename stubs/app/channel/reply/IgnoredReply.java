// Stand-in for a universal_ble Flutter plugin callback (the plugin is not served here): kind 7 takes
// the reply to a pair-state report and ignores it.
package app.channel.reply;

import app.core.NoValue;
import app.function.UnaryFunction;

public class IgnoredReply implements UnaryFunction {
    public final int kind;

    public IgnoredReply(int kind) {
        this.kind = kind;
    }

    @Override
    public Object resume(Object value) {
        return NoValue.INSTANCE;
    }
}
