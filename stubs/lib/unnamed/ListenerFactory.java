/* Stand-in for an HTTP library's event listener factory and its protocol checks; see the README. */
package unnamed;

import java.util.List;

public final class ListenerFactory {
    public ListenerFactory(int kind) {
    }

    public static void rejectProtocols(List<?> protocols, String message) {
        throw new IllegalArgumentException(message + protocols);
    }
}
