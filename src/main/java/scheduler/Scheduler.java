/*
 * An empty public class with no fields or methods of its own.
 */
package scheduler;

public class Scheduler {
}
