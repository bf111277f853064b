/*
 * Holds one public link to another MainDispatcher, so dispatchers can form a chain.
 */
package dispatcher;

public class MainDispatcher {
    // The dispatcher this one hands work to, or null.
    public MainDispatcher linked;
}
