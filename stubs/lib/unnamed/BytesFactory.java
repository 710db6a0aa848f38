/* Stand-in for an HTTP library's byte string factory; see the README. */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class BytesFactory {
    public static Bytes encodeUtf8(String text) {
        return new Bytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
