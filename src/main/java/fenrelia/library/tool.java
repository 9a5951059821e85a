package fenrelia.library;

import android.content.res.Resources;
import android.os.Build;

/**
 * Small helpers shared by the lockscreens.
 */
public class tool {

    /**
     * Uses the system's display metrics, so it works before any Context exists.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean atLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
