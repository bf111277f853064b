/*
 * Holder for one shared Scheduler, created when the class first loads.
 */
package coroutines;

import scheduler.Scheduler;

public final class DefaultDispatchers {
    public static final Scheduler DEFAULT = new Scheduler();

    private DefaultDispatchers() {}
}
