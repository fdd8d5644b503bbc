package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the push service's client API; the push service itself is not rebuilt here.
 * It keeps only the calls the app makes, and the action and extra names of a delivered custom
 * message, which the app's receiver reads.
 */
public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setDebugMode(boolean debugMode) {
    }

    public static void init(Context context) {
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
    }
}
