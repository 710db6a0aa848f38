package unnamed;

import android.os.Handler;
import android.os.Looper;

/** What the UI shares with the service: whether it is attached and where raw socket texts go. */
public final class AppState {
    public static volatile boolean uiAttached;
    public static volatile MessageSink messageSink;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
