/* Stand-in for an HTTP library's protocol names; see the README. */
package unnamed;

public enum HttpProtocol {
    HTTP_1_0, HTTP_1_1, SPDY_3, H2_PRIOR_KNOWLEDGE
}
