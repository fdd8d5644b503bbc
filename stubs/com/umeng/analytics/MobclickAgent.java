package com.umeng.analytics;

/** Stand-in for the analytics SDK's page collection; the analytics service is not rebuilt here. */
public class MobclickAgent {

    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
