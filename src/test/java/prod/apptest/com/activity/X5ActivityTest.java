/*
 * Drives X5_Activity end to end under Robolectric. RouteServer answers the route list at
 * merchant_urlValue and serves the given lines; launch builds the activity; waitFor pumps the main
 * looper while the line task works in the background; loadedUrl reads what the WebView was last
 * asked to load. setUp clears the static state the app and activity keep between launches, and
 * tearDown stops any server a test started. The later tests replay engine callbacks such as
 * onPageFinished, onCreateWindow and shouldInterceptRequest by hand through the WebView's shadow.
 */
package prod.apptest.com.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jpush.android.api.JPushInterface;
import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import routeserver.RouteServer;

@RunWith(RobolectricTestRunner.class)
public class X5ActivityTest {
    /**
     * Three line addresses on separate local ports; Start uses them too.
     */
    static final String SLOW = "http://localhost:18081";
    static final String FAST = "http://localhost:18082";
    static final String BROKEN = "http://localhost:18083";
    /**
     * Set only by tests that need routes; tearDown stops it.
     */
    private RouteServer server;

    @Before
    public void setUp() throws Exception {
        // blackLines is static, so lines blacklisted by one test would otherwise be skipped in the
        // next.
        AppTestApp.blackLines.clear();
        java.lang.reflect.Field loaded = X5_Activity.class.getDeclaredField("loaded");
        // loaded is a private static field of X5_Activity, reached by reflection and set to false
        // so that each test starts from the same value.
        loaded.setAccessible(true);
        loaded.set(null, false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    static X5_Activity launch() {
        // setup() takes the activity through create, start and resume, so it has started its first
        // load or line choice when this returns.
        return Robolectric.buildActivity(X5_Activity.class).setup().get();
    }

    static WebView webView(X5_Activity activity) {
        return activity.findViewById(R.id.twv_test);
    }

    static String loadedUrl(X5_Activity activity) {
        // Null until the activity calls loadUrl, which is why tests poll it.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until done, while the line task works in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 15-second limit; past it, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the background task time to work, and idle then runs what it posted
            // to the main thread, such as onPostExecute.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void severalLinesLoadTheFastestAndBlackListFailures() throws Exception {
        // FAST, with delay 0, should beat SLOW, with 400, and BROKEN, given -1, is expected to
        // fail and be blacklisted.
        server = new RouteServer(AppTestApp.merchant_urlValue).line(SLOW, 400).line(FAST, 0).line(BROKEN, -1);
        X5_Activity activity = launch();
        waitFor(() -> loadedUrl(activity) != null);
        assertEquals(FAST + "/m/index.html", loadedUrl(activity));
        assertEquals(FAST, AppTestApp.instance.getLastUrl());
        // Blacklist entries are keyed by getCleanURL, so BROKEN is stored as "localhost:18083".
        assertTrue(AppTestApp.blackLines.contains(RetrofitClient.getCleanURL(BROKEN)));
        // The backup domain is tried after the listed lines, and here it also ended up
        // blacklisted, so it failed.
        assertTrue(AppTestApp.blackLines.contains(RetrofitClient.getCleanURL(AppTestApp.BACKUP_DOMAIN)));
        // The route list the app caches holds only the three served lines, not the backup domain.
        assertEquals(3, AppTestApp.instance.getDomainRoute().size());

        WebView webView = webView(activity);
        // The test plays the engine's page-finished call; the activity then shows the
        // find_fastest_route toast and makes the WebView visible.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl(activity));
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.find_fastest_route), toast.getText().toString());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void singleLineLoadsMerchantUrlAsItIs() throws Exception {
        server = new RouteServer(AppTestApp.merchant_urlValue);
        // IS_SINGLE_LINE is static and switches on single-line mode, in which merchant_urlValue is
        // loaded as it is, without "/m/index.html".
        AppTestApp.IS_SINGLE_LINE = true;
        X5_Activity activity = launch();
        waitFor(() -> loadedUrl(activity) != null);
        assertEquals(AppTestApp.merchant_urlValue, loadedUrl(activity));
    }

    @Test
    public void freshLastUrlLoadsAtOnceWithAffiliateSubDomainAndOnlyOnce() throws Exception {
        AppTestApp.instance.setLastUrl("http://example.com", true);
        assertEquals("http://aff.example.com/m/index.html", loadedUrl(launch()));
        AppTestApp.instance.setLastUrl("http://www.example.com", true);
        assertEquals("http://aff.example.com/m/index.html", loadedUrl(launch()));

        // FAST is loaded at once from the last URL; the background choice later picks FAST again
        // and logs "URL same, skip" instead of loading it a second time.
        server = new RouteServer(AppTestApp.merchant_urlValue).line(FAST, 0);
        AppTestApp.instance.setLastUrl(FAST, true);
        assertEquals(FAST + "/m/index.html", loadedUrl(launch()));
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("URL same, skip")));
    }

    @Test
    public void lastUrlOlderThanADayIsDropped() {
        AppTestApp app = AppTestApp.instance;
        app.setLastUrl(FAST, true);
        // 25 hours ago is past the one-day limit, so launch loads nothing straight away.
        app.getSharedPreferences(app.getString(R.string.app_preference), Context.MODE_PRIVATE).edit()
                .putLong("access_apptest_lastUrl", new Date().getTime() - 25 * 60 * 60 * 1000L).commit();
        assertNull(loadedUrl(launch()));
    }

    @Test
    public void noLineOrNoNetworkShowsRetryOnceAndRetryChoosesAgain() throws Exception {
        // No RouteServer is running here, so no line answers and the retry dialog appears.
        X5_Activity activity = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // a page that finishes without network brings back the splash, not a second dialog
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityHelper reports the device offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        WebView webView = webView(activity);
        // A page finishing while offline leaves the WebView hidden and the one dialog as the only
        // one shown.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The server is started before Retry is clicked, so the new choice finds FAST.
        server = new RouteServer(AppTestApp.merchant_urlValue).line(FAST, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the paused main looper's clock by 500 ms, so that main-thread work posted with
        // a delay up to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> loadedUrl(activity) != null);
        assertEquals(FAST + "/m/index.html", loadedUrl(activity));
    }

    @Test
    public void landscapeHidesStatusBarAndResizes() {
        ActivityController<X5_Activity> controller = Robolectric.buildActivity(X5_Activity.class).setup();
        // Landscape should set FLAG_FULLSCREEN and size the WebView to the display width, and
        // going back to portrait should clear the flag.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        X5_Activity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Compared with the width read after the change, which resize() copies into the WebView's
        // layout params.
        assertEquals(width, webView(activity).getLayoutParams().width);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void storagePermissionIsAskedAndTheAnswerLogged() {
        X5_Activity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request asks for more than one permission, with storage second.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Get permissions")));
    }

    @Test
    public void pushMessageBecomesNotificationThatOpensMainScreen() {
        ActivityController<X5_Activity> controller = Robolectric.buildActivity(X5_Activity.class).setup();
        X5_Activity activity = controller.get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes use one notification id, 1, so the second replaces the first: one
        // notification, reading "second". After destroy, the third creates nothing because no
        // screen receives it.
        sendPush("first");
        sendPush("second");
        controller.destroy();
        sendPush("after the screen is gone");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        // The title is the app's desktop name.
        assertEquals("AppTest", shadowOf(notification).getContentTitle());
        assertEquals("second", shadowOf(notification).getContentText());
        // Tapping the notification starts X5_Activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(X5_Activity.class.getName(), open.getComponent().getClassName());
    }

    private static void sendPush(String message) {
        // Sends the broadcast the push library would send; idle then delivers it and the local
        // broadcast that follows.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowOpenStartsPopUpPageThatItsFloatingButtonCloses() {
        X5_Activity activity = launch();
        WebView webView = webView(activity);
        // The transport and a message aimed at the main looper stand in for the engine's, so
        // onCreateWindow can hand back its WebView and send the message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView window = transport.getWebView();
        // Replays the new window's first navigation, which starts OpenWebActivity with the "Url"
        // extra.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://localhost:18084/promo");

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Builds the pop-up from the intent the main screen started.
        ActivityController<OpenWebActivity> controller = Robolectric.buildActivity(OpenWebActivity.class, started).setup();
        OpenWebActivity popUp = controller.get();
        assertEquals("http://localhost:18084/promo", shadowOf((WebView) popUp.findViewById(R.id.twv_test)).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, popUp.getRequestedOrientation());
        ViewGroup content = popUp.findViewById(android.R.id.content);
        // The floating close button is taken to be the last child added to the content view.
        View close = content.getChildAt(content.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10) make a click, which should finish the pop-up.
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(popUp.isFinishing());
        controller.destroy();
        // isOpened is a static flag of OpenWebActivity, cleared once it is destroyed.
        assertFalse(OpenWebActivity.isOpened);
    }

    @Test
    public void jsonIsServedFromTheCacheButPagesAndPostsAreNot() throws Exception {
        // An array so the handler lambda can count requests that reach the server.
        int[] hits = {0};
        // Port 0 lets the system pick a free port.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            hits[0]++;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // The server forbids storing, so only the rewritten caching headers of FORCE mode can
            // let the second GET come from the cache and keep the hit count at 1.
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            // 7 is the byte length of {"a":1}.
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("{\"a\":1}".getBytes(UTF_8));
            exchange.close();
        });
        site.start();
        String base = "http://localhost:" + site.getAddress().getPort();
        // Launching the activity installs its PageClient, whose shouldInterceptRequest goes to the
        // shared interceptor.
        WebView webView = webView(launch());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, request("GET", base + "/data.json"));
            assertEquals("application/json", response.getMimeType());
            assertEquals("{\"a\":1}", new String(response.getData().readAllBytes(), UTF_8));
            // Reading the body to the end and closing it lets OkHttp finish writing the cache
            // entry before the second request.
            response.getData().close();
        }
        assertEquals(1, hits[0]);
        // The html page is not taken from the cache, and a POST never is.
        assertNull(client.shouldInterceptRequest(webView, request("GET", base + "/index.html")));
        assertNull(client.shouldInterceptRequest(webView, request("POST", base + "/data.json")));
        site.stop(0);
    }

    static WebResourceRequest request(String method, String url) {
        // A minimal sub-resource request with no headers, enough for the interceptor's checks of
        // method, scheme and extension.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
