/* Stand-in for an HTTP library's header list: names compare without case; see the README. */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

public final class HeaderList extends TreeMap<String, String> {
    public HeaderList() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public HeaderList(Map<String, String> headers) {
        this();
        putAll(headers);
    }
}
