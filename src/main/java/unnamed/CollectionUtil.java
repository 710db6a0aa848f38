/*
 * Adds all of from's elements to to through its addAll.
 */
package unnamed;

import java.util.Collection;

public final class CollectionUtil {
    public static void copyInto(Collection<?> from, Collection to) {
        to.addAll(from);
    }
}
