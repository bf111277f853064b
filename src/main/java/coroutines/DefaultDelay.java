/*
 * Stateless singleton, reachable only through INSTANCE because the constructor is private.
 */
package coroutines;

// The delay used when the main dispatcher does not provide one.
public final class DefaultDelay {
    public static final DefaultDelay INSTANCE = new DefaultDelay();

    private DefaultDelay() {}
}
