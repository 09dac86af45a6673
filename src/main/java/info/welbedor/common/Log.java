/*
 * Static wrappers that map one to one onto android.util.Log's d, i, w and e. Only exception uses
 * the fixed app tag.
 */
package info.welbedor.common;

/**
 * The app's one logger. Hands each call on to android.util.Log.
 */
public final class Log {
    private static final String TAG = "AerialTv";

    private Log() {}

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void exception(Throwable throwable) {
        // The whole stack trace is logged as one message under TAG, not the caller's tag.
        android.util.Log.e(TAG, android.util.Log.getStackTraceString(throwable));
    }
}
