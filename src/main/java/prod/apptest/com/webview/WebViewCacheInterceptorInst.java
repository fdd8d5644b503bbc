/*
 * Holds a single process-wide interceptor that stays absent until init builds one. Until then
 * interceptRequest returns null, so the WebView loads everything itself; a later init replaces the
 * interceptor.
 */
package prod.apptest.com.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/** The app's one WebViewCacheInterceptor, set up by AppTestApp.initWebView. */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor interceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        interceptor = new WebViewCacheInterceptor(builder);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptor == null ? null : interceptor.interceptRequest(request);
    }
}
