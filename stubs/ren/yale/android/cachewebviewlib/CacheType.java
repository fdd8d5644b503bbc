package ren.yale.android.cachewebviewlib;

/**
 * Replacement of the WebView cache library's cache type: NORMAL follows the server's cache
 * headers, FORCE caches whatever they say.
 */
public enum CacheType {
    NORMAL, FORCE
}
