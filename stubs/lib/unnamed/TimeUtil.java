/* Stand-in for an HTTP library's time helpers; see the README. */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class TimeUtil {
    public static int durationMillis(long duration, TimeUnit unit) {
        return (int) unit.toMillis(duration);
    }
}
