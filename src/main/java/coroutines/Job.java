/*
 * Empty marker interface; ChildHandle.getParent returns this type.
 */
package coroutines;

public interface Job {
}
