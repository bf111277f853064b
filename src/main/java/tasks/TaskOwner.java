package tasks;

/**
 * An empty interface with no members.
 */
public interface TaskOwner {
}
