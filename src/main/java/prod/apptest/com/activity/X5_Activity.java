/*
 * Main web screen. onCreate starts a line-choosing task before the base activity is created, and
 * hands it a latch that is counted down only after super.onCreate and the permission request. The
 * chosen address, or a cached one under 24 hours old, gets the affiliate code inserted as a
 * subdomain and is passed to initSonicSession and then initView. Failed loads or lost connectivity
 * bring back the splash and a single retry dialog, which clears the cache and chooses a line
 * again. A local broadcast receiver turns push messages into a notification that reopens this
 * screen.
 */
package prod.apptest.com.activity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hjq.toast.ToastUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.jpush.ExampleUtil;
import prod.apptest.com.service.ChooseLineTask;
import prod.apptest.com.service.SingleLineTask;
import prod.apptest.com.utils.ConnectivityHelper;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

public class X5_Activity extends BaseVasSonicWebActivity {
    private static final String TAG = X5_Activity.class.getSimpleName();
    /**
     * Cached address read in onCreate. It is compared with the chosen line so the same address is
     * skipped, set to null when expired, and set to "" by cleanLastUrl.
     */
    private String lastUrl;
    /**
     * Static, so it outlives this instance. Once a page has loaded, later load callbacks return
     * early until lost connectivity resets it.
     */
    private static boolean loaded = false;
    /**
     * Keeps retryDialog to one dialog at a time; it is cleared when Retry is pressed.
     */
    private boolean showDialog = false;

    @Override
    protected Class getOpenWindowClass() {
        return OpenWebActivity.class;
    }

    @Override
    protected boolean isAutoCloseSplash() {
        return AppTestApp.IS_SINGLE_LINE;
    }

    @Override
    protected void onWebViewDidLoad(boolean loadSuccess) {
        // Connectivity is checked before the loaded guard, so a dropped connection resets loaded
        // even after an earlier success. The latch passed at count zero is already released.
        Resources res = getResources();

        //只要发现网络断开就重置loaded，重现SPLASH界面并弹出重试对话框
        if (!ConnectivityHelper.isConnectedToNetwork(this)) {
            loaded = false;
            showSplash();
            retryDialog(new CountDownLatch(0));
        }

        if (loaded)
            return;

        // Only the first success shows the route toast and the white background. If the connection
        // is down and loadSuccess is false, retryDialog runs twice, but the showDialog guard makes
        // the second call return.
        if (loadSuccess) {
            loaded = true;
            ToastUtils.show(res.getText(R.string.find_fastest_route));
            //把窗口背景改为白色
            getWindow().setBackgroundDrawableResource(R.color.white);
        } else {
            showSplash();
            retryDialog(new CountDownLatch(0));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The latch starts at 1 and is handed to the task. It is released only after the base
        // activity is created and permissions are requested.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Read before chooseLine so chooseLineCallback can compare the chosen line against it.
        lastUrl = AppTestApp.instance.getLastUrl();
        chooseLine(countDownLatch);
        super.onCreate(savedInstanceState);
        requestStoragePermission();

        countDownLatch.countDown();

        // Runs on the main thread after the latch is released. The task may report its line before
        // or after this call.
        loadLastTimeUrl();

        registerMessageReceiver();
    }

    private void loadLastTimeUrl() {
        // Example: if access was recorded 23 hours ago, the cached domain plus /m/index.html is
        // loaded. At 24 hours or more, or -1, lastUrl becomes null, so no chosen line can equal
        // it.
        if(StringUtil.isNotBlank(lastUrl)){
            long timeLastUrl =  AppTestApp.instance.getAccessLastUrl();
            long now = new Date().getTime();

            // A value of -1 means no access time was recorded; a cached address older than 24
            // hours is dropped.
            if(timeLastUrl == -1 || now - timeLastUrl >= DateUtils.DAY_IN_MILLIS){
                LogUtils.d("Last url: {} expired", lastUrl);
                lastUrl = null;
            } else {
                initSonicSession(getAffDomain(lastUrl) + "/m/index.html");
                initView();
            }
        }
    }

    /**
     * 把推广码作为子域名插入到地址中
     */
    private String getAffDomain(String url) {
        String affCd = AppTestApp.AFFILIATE_CODE;

        // A blank affiliate code returns the address unchanged, as does an address with no dot.
        if (StringUtil.isNotBlank(affCd)) {
            String[] ss = url.split("\\.");
            if (ss.length == 2) {
                url = url.replace("//", "//" + affCd + ".");
                return url;
            } else if(ss.length > 2) {
                String subDomain = ss[0].replaceAll("(https|http):", "");
                url = url.replaceAll(subDomain, "//" + affCd);
            }
        }

        return url;
    }

    private void requestStoragePermission() {
        // Runtime prompts apply only from API 23. The result is only logged, and loading continues
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RxPermissions rxPermission = new RxPermissions(this);
            rxPermission
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (granted) {
                            LogUtils.i("Get permissions");
                        } else {
                            LogUtils.i("Not get permissions");
                        }
                    });
        }
    }


    private void chooseLine(final CountDownLatch countDownLatch) {
        // Both tasks receive the same latch and report through chooseLineCallback.
        if(AppTestApp.IS_SINGLE_LINE) {
            new SingleLineTask(this, countDownLatch, url -> {
                chooseLineCallback(url, countDownLatch);
            }).execute();
        } else {
            new ChooseLineTask(this, countDownLatch, url -> {
                chooseLineCallback(url, countDownLatch);
            }).execute();
        }
    }

    private void chooseLineCallback(String url, CountDownLatch countDownLatch) {
        // A blank result opens the retry dialog with the same latch, and Retry passes that latch
        // on to the next chooseLine.
        if (StringUtil.isBlank(url)) {
            retryDialog(countDownLatch);
            return;
        }

        if (url.equals(lastUrl)) {
            LogUtils.d("URL same, skip");
            return;
        }

        String affDomain = getAffDomain(url);

        // Multi-line addresses get /m/index.html appended; single-line addresses load as returned.
        if (!AppTestApp.IS_SINGLE_LINE) {
            initSonicSession(affDomain + "/m/index.html");
        } else {
            initSonicSession(affDomain);
        }

        initView();
    }

    private void retryDialog(final CountDownLatch countDownLatch) {
        // Skipped while finishing, and while another dialog is up.
        if (this.isFinishing() || this.showDialog)
            return;

        showDialog = true;
        Resources res = getResources();

        // The dialog cannot be cancelled, so Retry is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_delete)
                .setTitle(res.getString(R.string.no_network))
                .setMessage(res.getString(R.string.domain_route_not_found))
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, id) -> {
                    // After 500 ms, the guard and the cached address are cleared before choosing
                    // again, so the new result is never skipped as equal to lastUrl.
                    new Handler().postDelayed(() -> {
                        showDialog = false;
                        cleanLastUrl();
                        chooseLine(countDownLatch);
                    }, 500);
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void cleanLastUrl() {
        //clear the cached url before choosing a line again
        AppTestApp.instance.setLastUrl("", false);
        // An empty string cannot equal any non-blank chosen address, so the next result is loaded.
        lastUrl = "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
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
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate before the base class tears down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activtiy_vassonic;
    }

    @Override
    protected int getFrameLayoutId() {
        return R.id.frameLayout;
    }

    @Override
    protected int getWebViewId() {
        return R.id.twv_test;
    }

    @Override
    protected boolean isIndexNoCache() {
        return true;
    }

    @Override
    protected boolean isSupportStaticAssets() {
        return true;
    }

    @Override
    protected boolean isSupportZoom() {
        return false;
    }

    @Override
    protected boolean isFullyOpenVideo() {
        return true;
    }

    @Override
    protected boolean forceOpenBrowser() {
        return false;
    }

    @Override
    protected boolean shouldInterceptRequest() {
        return true;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private MessageReceiver messageReceiver;
    /**
     * Action and extra keys that senders must use for the receiver to react.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    public void registerMessageReceiver() {
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Registered only with the local broadcast manager, so only broadcasts sent through it
        // within this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("onReceive");
            try {
                // Other actions are ignored. Any exception is logged instead of escaping the
                // receiver.
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String message = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(KEY_MESSAGE + " : " + message + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                    // 自定义通知栏样式
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent pushIntent = new Intent(X5_Activity.this, X5_Activity.class);
                    pushIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. It opens
                    // this activity as single top.
                    PendingIntent contentIntent = PendingIntent.getActivity(X5_Activity.this, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification notification = new Notification.Builder(X5_Activity.this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(AppTestApp.appDesktopName)
                            .setContentText(message)
                            .setContentIntent(contentIntent)
                            .build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    // Assignment replaces all flags with auto-cancel, so the notification
                    // disappears when tapped.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // Fixed id 1, so each push replaces the previous notification instead of
                    // adding another.
                    notificationManager.notify(1, notification);
                }
            }catch (Exception e){
                LogUtils.e("error",e);
            }
        }
    }


}
