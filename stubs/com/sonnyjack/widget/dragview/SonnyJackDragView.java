package com.sonnyjack.widget.dragview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Replacement of the floating drag-view library: build() puts the view over the activity's
 * content at (defaultLeft, defaultTop) with the given size, all in dp. The view follows a drag;
 * with needNearEdge it snaps to the nearer left or right edge on release. A tap without a drag
 * reaches the view's click listener.
 */
public class SonnyJackDragView implements View.OnTouchListener {
    private Activity activity;
    private View view;
    private int defaultLeft;
    private int defaultTop;
    private int size;
    private boolean needNearEdge;
    private float downX;
    private float downY;
    private int startLeft;
    private int startTop;
    private boolean dragging;

    private void attach() {
        float density = activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(size * density), Math.round(size * density));
        params.leftMargin = Math.round(defaultLeft * density);
        params.topMargin = Math.round(defaultTop * density);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(view, params);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                dragging |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                if (dragging) {
                    params.leftMargin = startLeft + Math.round(dx);
                    params.topMargin = startTop + Math.round(dy);
                    v.setLayoutParams(params);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    v.performClick();
                } else if (needNearEdge) {
                    int parentWidth = ((View) v.getParent()).getWidth();
                    params.leftMargin = params.leftMargin + v.getWidth() / 2 < parentWidth / 2 ? 0 : parentWidth - v.getWidth();
                    v.setLayoutParams(params);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static class Builder {
        private final SonnyJackDragView dragView = new SonnyJackDragView();

        public Builder setActivity(Activity activity) {
            dragView.activity = activity;
            return this;
        }

        public Builder setDefaultLeft(int left) {
            dragView.defaultLeft = left;
            return this;
        }

        public Builder setDefaultTop(int top) {
            dragView.defaultTop = top;
            return this;
        }

        public Builder setNeedNearEdge(boolean needNearEdge) {
            dragView.needNearEdge = needNearEdge;
            return this;
        }

        public Builder setSize(int size) {
            dragView.size = size;
            return this;
        }

        public Builder setView(View view) {
            dragView.view = view;
            return this;
        }

        public SonnyJackDragView build() {
            dragView.attach();
            return dragView;
        }
    }
}
