/* Stand-in for an HTTP library's request; see the README. */
package unnamed;

public final class HttpRequest {
    public final String url;
    public final HeaderList headers;

    public HttpRequest(RequestBuilder builder) {
        url = builder.url;
        headers = new HeaderList(builder.headers);
    }

    public RequestBuilder newBuilder() {
        RequestBuilder builder = new RequestBuilder(0).url(url);
        builder.headers.putAll(headers);
        return builder;
    }
}
