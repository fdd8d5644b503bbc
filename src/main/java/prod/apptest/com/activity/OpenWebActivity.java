/*
 * Shows one page, taken from the launching intent's "Url" extra, in a secondary web screen locked
 * to portrait. A draggable close button floats over the page. Loading goes through the base
 * activity: initSonicSession is given the address first, then initView. The base class reads this
 * screen's settings from the boolean and id overrides below. The static isOpened flag is set in
 * onCreate and cleared in onDestroy, so other code can tell whether such a screen is alive.
 */
package prod.apptest.com.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sonnyjack.widget.dragview.SonnyJackDragView;

import prod.apptest.com.R;

public class OpenWebActivity extends BaseVasSonicWebActivity {

    /**
     * Static, so it is one flag for the whole process rather than per instance: true from onCreate
     * until onDestroy.
     */
    public static boolean isOpened = false;
    private static final String TAG = OpenWebActivity.class.getSimpleName();
    private SonnyJackDragView mSonnyJackDragView;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks to portrait, but checkOrientation below still hides the status bar if the current
        // configuration reports landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        isOpened = true;
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.mipmap.close_floating_window);
        // Tapping the button finishes this activity, and onDestroy then clears isOpened.
        imageView.setOnClickListener(v -> finish());

        // Places the floating view 30 from the left and top, at size 80. With edge snapping off,
        // it stays wherever the user drops it.
        mSonnyJackDragView = new SonnyJackDragView.Builder()
                .setActivity(this)
                .setDefaultLeft(30)
                .setDefaultTop(30)
                .setNeedNearEdge(false)
                .setSize(80)
                .setView(imageView)
                .build();

        checkOrientation(getResources().getConfiguration());

        // A missing extra gives null. The session has to be set up with the address before
        // initView builds the page.
        String url = getIntent().getStringExtra("Url");
        initSonicSession(url);
        initView();
    }

    @Override
    protected boolean isIndexNoCache() {
        return false;
    }

    @Override
    protected boolean isSupportStaticAssets() {
        return false;
    }

    @Override
    protected boolean shouldInterceptRequest() {
        return false;
    }

    @Override
    protected boolean isSupportZoom() {
        return true;
    }

    @Override
    protected boolean isFullyOpenVideo() {
        return false;
    }

    @Override
    protected Class getOpenWindowClass() {
        // Null names no activity for opening new windows from this screen, whereas X5_Activity
        // returns this class.
        return null;
    }

    @Override
    protected boolean isAutoCloseSplash() {
        return true;
    }

    @Override
    protected boolean forceOpenBrowser() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a rotation, the status bar rule is applied again and the base class resizes the
        // page.
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
        resize();
    }

    private void checkOrientation(Configuration newConfig) {
        // Landscape sets the fullscreen flag. Every other orientation value clears it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //隐藏状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            //显示状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_open_web;
    }

    @Override
    protected int getWebViewId() {
        return R.id.twv_test;
    }

    @Override
    protected int getFrameLayoutId() {
        return R.id.frameLayout2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only after the base class has finished its own teardown.
        isOpened = false;
    }
}
