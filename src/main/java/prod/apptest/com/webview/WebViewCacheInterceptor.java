/*
 * The Builder collects the settings, and the constructor turns them into one OkHttpClient with a
 * disk cache and timeouts, so every setter must be called before construction. interceptRequest
 * lets through only GET requests over http or https for file extensions the CacheExtensionConfig
 * accepts, fetches them through that client, and wraps the body as a WebResourceResponse. In FORCE
 * mode a network interceptor rewrites each response's caching headers before OkHttp decides
 * whether to store it, so even no-store answers are kept. Every refusal or failure returns null,
 * which hands the request back to the WebView.
 */
package prod.apptest.com.webview;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import prod.apptest.com.utils.LogUtils;
import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/** Serves the WebView's GET requests for cacheable static files through an OkHttp disk cache. */
public class WebViewCacheInterceptor {
    private final Builder builder;
    private final OkHttpClient client;

    WebViewCacheInterceptor(Builder builder) {
        this.builder = builder;
        // The cache directory and size are read here; timeouts left unset stay 0, which OkHttp
        // treats as no timeout.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .cache(new Cache(builder.cachePath, builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS);
        if (builder.cacheType == CacheType.FORCE) {
            // stored and reused whatever the server says of caching
            client.addNetworkInterceptor(chain -> chain.proceed(chain.request()).newBuilder()
                    .removeHeader("Pragma").header("Cache-Control", "public, max-age=31536000").build());
        }
        this.client = client.build();
    }

    /** The cached or fetched answer, or null so that the WebView loads the request itself. */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        String scheme = request.getUrl().getScheme();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !("http".equals(scheme) || "https".equals(scheme))
                || !builder.cacheExtensionConfig.canCache(MimeTypeMap.getFileExtensionFromUrl(url))) {
            return null;
        }
        try {
            // The call is synchronous and either answers from the disk cache or goes to the
            // network and stores the result.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                // A non-2xx response is closed to free its connection, and the WebView loads the
                // address itself.
                response.close();
                return null;
            }
            if (builder.debug) {
                // cacheResponse is non-null when the disk cache supplied or validated the answer.
                LogUtils.d("cache interceptor {}: {}", response.cacheResponse() != null ? "cached" : "fetched", url);
            }
            MediaType type = response.body().contentType();
            // "application/json; charset=utf-8" gives the MIME type "application/json" and the
            // charset "UTF-8"; without a Content-Type both are null.
            String mimeType = type == null ? null : type.type() + "/" + type.subtype();
            String charset = type == null || type.charset() == null ? null : type.charset().name();
            // The body stream is not closed here; whoever reads the returned response owns it and
            // must close it to release the call.
            return new WebResourceResponse(mimeType, charset, response.body().byteStream());
        } catch (Exception e) {
            // Network, timeout and I/O failures alike give null, so the WebView then tries the
            // request on its own.
            LogUtils.w("cache interceptor failed: {}", url, e);
            return null;
        }
    }

    public static class Builder {
        private File cachePath;
        /**
         * Maximum size of the disk cache in bytes.
         */
        private long cacheSize;
        private long connectTimeoutSecond;
        private long readTimeoutSecond;
        /**
         * Defaults used when no setter is called: the library's default extension config, and
         * NORMAL, under which no caching headers are rewritten.
         */
        private CacheExtensionConfig cacheExtensionConfig = new CacheExtensionConfig();
        private CacheType cacheType = CacheType.NORMAL;
        private boolean debug;

        public Builder(Context context) {
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig cacheExtensionConfig) {
            this.cacheExtensionConfig = cacheExtensionConfig;
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }
}
