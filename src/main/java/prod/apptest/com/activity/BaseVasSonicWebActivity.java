/*
 * Builds the page in onCreate from the subclass's layout ids and flags. It switches on JavaScript
 * and DOM storage, sets zoom, file access and multi-window support from the abstract answers,
 * installs PageClient and ChromeClient, and hides the WebView behind the splash. A load goes
 * through initSonicSession(url) and then initView(). PageClient reports the outcome through
 * mLoadFailed and onWebViewDidLoad, while ChromeClient puts fullscreen video into mFrameLayout and
 * turns window.open into a new activity. The inner classes share the activity's fields: PageClient
 * sets mLoadFailed and ChromeClient sets mCustomView.
 */
package prod.apptest.com.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import prod.apptest.com.R;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.webview.WebViewCacheInterceptorInst;

/**
 * A WebView page behind a splash (the theme's window background). The subclass names its layout
 * and views and what the page may do; initSonicSession(url) and initView() load an address.
 */
public abstract class BaseVasSonicWebActivity extends AppCompatActivity {
    /**
     * Made INVISIBLE by showSplash and shown again by onPageFinished, so the splash background
     * stays in view until a page has finished.
     */
    protected WebView mWebView;
    protected FrameLayout mFrameLayout;
    private String mUrl;
    /**
     * Set only by a main-frame error, cleared by initView before each load, and read by
     * onPageFinished to decide whether the load succeeded.
     */
    private boolean mLoadFailed;
    /**
     * The fullscreen video view now inside mFrameLayout, or null; at most one is shown at a time,
     * since a second request is refused while this is set.
     */
    private View mCustomView;

    protected abstract int getContentViewId();

    protected abstract int getFrameLayoutId();

    protected abstract int getWebViewId();

    /**
     * When true, initView sends no-cache request headers with the main page load.
     */
    protected abstract boolean isIndexNoCache();

    protected abstract boolean isSupportStaticAssets();

    protected abstract boolean isSupportZoom();

    protected abstract boolean isFullyOpenVideo();

    /**
     * When true, every link, http and https included, leaves the WebView and goes to another app
     * through ACTION_VIEW.
     */
    protected abstract boolean forceOpenBrowser();

    /**
     * When true, every request the WebView makes is offered to WebViewCacheInterceptorInst before
     * the WebView loads it itself.
     */
    protected abstract boolean shouldInterceptRequest();

    /**
     * When true, the WebView is shown even after a failed main-frame load, instead of leaving the
     * splash up.
     */
    protected abstract boolean isAutoCloseSplash();

    /** The activity that a window.open of the page starts, or null for no new windows. */
    protected abstract Class getOpenWindowClass();

    protected abstract String getTag();

    /** Called once a page has finished, with whether it loaded. */
    protected void onWebViewDidLoad(boolean loadSuccess) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        mFrameLayout = findViewById(getFrameLayoutId());
        mWebView = findViewById(getWebViewId());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(isSupportZoom());
        settings.setBuiltInZoomControls(isSupportZoom());
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(isSupportStaticAssets());
        // Multiple windows and script-opened windows are allowed only when an open-window class
        // exists, so that onCreateWindow has somewhere to send the new page.
        settings.setSupportMultipleWindows(getOpenWindowClass() != null);
        settings.setJavaScriptCanOpenWindowsAutomatically(getOpenWindowClass() != null);
        mWebView.setWebViewClient(new PageClient());
        mWebView.setWebChromeClient(new ChromeClient());
        // Done last, so the page starts hidden behind the splash until PageClient.onPageFinished
        // reveals it.
        showSplash();
    }

    /**
     * Only stores the address; initView loads whatever is stored here, so this must be called
     * first.
     */
    protected void initSonicSession(String url) {
        mUrl = url;
    }

    protected void initView() {
        LogUtils.d("{} load {}", getTag(), mUrl);
        // Cleared before every load so that an error left from the previous page cannot mark this
        // one as failed.
        mLoadFailed = false;
        Map<String, String> headers = new HashMap<>();
        // The no-cache headers go only with this main request, so the index page is fetched fresh
        // while other resources can still come from caches.
        if (isIndexNoCache()) {
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
        }
        mWebView.loadUrl(mUrl, headers);
    }

    /** Hides the page and puts the splash back. */
    protected void showSplash() {
        mWebView.setVisibility(View.INVISIBLE);
        // Puts the splash drawable behind the now invisible WebView so that it shows through.
        getWindow().setBackgroundDrawableResource(R.drawable.splash);
    }

    /** Fits the WebView to the window's current size. */
    protected void resize() {
        // The display metrics give the window's size at the time of the call, so after a rotation
        // the WebView takes the new width and height, for example 2340 by 1080 where it was 1080
        // by 2340.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = mWebView.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        mWebView.setLayoutParams(params);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https links stay in the WebView unless forceOpenBrowser says otherwise; any
            // other scheme, such as tel:, always goes to the system.
            if (!forceOpenBrowser() && (url.startsWith("http://") || url.startsWith("https://"))) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // With no app to handle the address, it is only logged, and true is still returned
                // so the WebView does not try to load the scheme itself.
                LogUtils.w("{} no app for {}", getTag(), url);
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A null answer lets the WebView load the request itself; the holder also gives null
            // when no interceptor was ever set up.
            return BaseVasSonicWebActivity.this.shouldInterceptRequest()
                    ? WebViewCacheInterceptorInst.getInstance().interceptRequest(request) : null;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of images, scripts and other sub-requests are ignored; only a failure of the
            // page itself counts as a failed load.
            if (request.isForMainFrame()) {
                mLoadFailed = true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished runs after a failed load too, so the flag decides: a main-frame error
            // leaves the WebView hidden unless isAutoCloseSplash, and the subclass gets
            // onWebViewDidLoad(false).
            boolean success = !mLoadFailed;
            if (success || isAutoCloseSplash()) {
                mWebView.setVisibility(View.VISIBLE);
            }
            onWebViewDidLoad(success);
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Refused when the subclass does not allow fullscreen video or a video is already
            // shown; onCustomViewHidden tells the page its request ended.
            if (!isFullyOpenVideo() || mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            // The video view fills the frame layout, and FLAG_FULLSCREEN hides the status bar
            // until onHideCustomView clears it.
            mFrameLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no video view is shown, so the flag and the layout are only
            // touched for a view this class added.
            if (mCustomView != null) {
                mFrameLayout.removeView(mCustomView);
                mCustomView = null;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        /** window.open: the first address the new window is asked to load opens getOpenWindowClass(). */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (getOpenWindowClass() == null) {
                // Returning false tells the WebView that no window was created.
                return false;
            }
            // This WebView is never added to the layout; it exists only to catch the first address
            // the new window is asked to load.
            WebView window = new WebView(BaseVasSonicWebActivity.this);
            window.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView newWindow, String url) {
                    // The address travels in the "Url" extra; the throwaway WebView is destroyed
                    // and true stops it from loading the page itself.
                    startActivity(new Intent(BaseVasSonicWebActivity.this, getOpenWindowClass()).putExtra("Url", url));
                    newWindow.destroy();
                    return true;
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
            // The new WebView must be handed back through the transport and the message sent
            // before returning true, or the page's window.open gets no window.
            resultMsg.sendToTarget();
            return true;
        }
    }
}
