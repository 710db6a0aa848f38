/* Stand-in for the vendor push SDK, which no registry serves: it only logs the registration. */
package unnamed;

import android.content.Context;
import android.util.Log;

public final class PushRegistrar {
    public static void register(Context ctx, String appKey, String appSecret) {
        Log.i("PushRegistrar", "push registered for " + ctx.getPackageName() + " with app key " + appKey);
    }
}
