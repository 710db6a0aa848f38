/* Stand-in for an HTTP library's immutable byte string; see the README. */
package unnamed;

public final class Bytes {
    public final byte[] data;

    public Bytes(byte[] data) {
        this.data = data;
    }
}
