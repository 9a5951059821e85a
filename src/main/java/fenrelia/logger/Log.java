/*
 * Static wrappers that pass tag and message unchanged to android.util.Log at debug, verbose and
 * warning level.
 */
package fenrelia.logger;

/**
 * The app's log; hands on to android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
