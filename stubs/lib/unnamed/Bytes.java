/* Stand-in for an HTTP library's immutable byte string; see the README. */
package unnamed;

public final class Bytes {
    public static final Bytes Companion = new Bytes(new byte[0]);

    public final byte[] data;

    public Bytes(byte[] data) {
        this.data = data;
    }
}
