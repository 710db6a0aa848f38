/* Stand-in for an HTTP library's request builder; see the README. */
package unnamed;

public final class RequestBuilder {
    String url;
    final HeaderList headers = new HeaderList();

    public RequestBuilder(int kind) {
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    /** Sets the header, replacing any value it had. */
    public RequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
