package prod.apptest.com.utils;

import android.util.Log;

/**
 * Logs through android.util.Log under customTagPrefix. Each "{}" in the message takes the next
 * argument; a Throwable given as the last argument is logged with its stack.
 */
public class LogUtils {
    public static String customTagPrefix = "";

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    private static void log(int priority, String msg, Object... args) {
        int count = args.length;
        Throwable error = count > 0 && args[count - 1] instanceof Throwable ? (Throwable) args[--count] : null;
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (int i = 0, at; i < count && (at = msg.indexOf("{}", from)) >= 0; i++, from = at + 2) {
            text.append(msg, from, at).append(args[i]);
        }
        text.append(msg.substring(from));
        if (error != null) {
            text.append('\n').append(Log.getStackTraceString(error));
        }
        Log.println(priority, customTagPrefix, text.toString());
    }
}
