package com.hjq.toast;

import android.app.Application;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Replacement of the toast library: a real Toast with the layout given to setView (its TextView
 * android:id/message takes the text), at the gravity and offsets given to setGravity.
 */
public final class ToastUtils {
    private static Application application;
    private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private static int xOffset;
    private static int yOffset;
    private static int layoutId;

    public static void init(Application app) {
        application = app;
    }

    public static void setGravity(int g, int x, int y) {
        gravity = g;
        xOffset = x;
        yOffset = y;
    }

    public static void setView(int layout) {
        layoutId = layout;
    }

    public static void show(CharSequence text) {
        View view = LayoutInflater.from(application).inflate(layoutId, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        Toast toast = new Toast(application);
        toast.setView(view);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
