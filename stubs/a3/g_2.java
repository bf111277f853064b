// Stand-in for a universal_ble Flutter plugin callback (the plugin is not served here): kind 7 takes
// the reply to a pair-state report and ignores it.
package a3;

import app.core.NoValue;
import app.function.UnaryFunction;

public class g_2 implements UnaryFunction {
    public final int kind;

    public g_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object resume(Object value) {
        return NoValue.INSTANCE;
    }
}
