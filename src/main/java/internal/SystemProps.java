/*
 * Non-instantiable holder of a single compile-time int constant.
 */
package internal;

public final class SystemProps {
    public static final int CONFIG_VALUE = 0;

    private SystemProps() {}
}
