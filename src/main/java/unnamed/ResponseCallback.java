package unnamed;

/** Result of requestWithAuth, delivered on the main thread. */
public interface ResponseCallback {
    void onResponse(int code, String body);

    void onFailure(Exception error);
}
