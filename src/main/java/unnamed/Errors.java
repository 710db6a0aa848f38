/*
 * Throws an IllegalArgumentException with the given message and never returns normally.
 */
package unnamed;

public final class Errors {
    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
