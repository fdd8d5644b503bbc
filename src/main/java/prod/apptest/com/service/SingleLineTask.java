/*
 * Replaces only the line choice of ChooseLineTask, keeping its latch wait and main-thread
 * callback. merchant_urlValue is tried first and BACKUP_DOMAIN second, and the first whose GET
 * answers 2xx is returned unchanged.
 */
package prod.apptest.com.service;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.utils.StringUtil;

/** Single-line mode: merchant_url, else the backup domain, whichever answers first, as it is. */
public class SingleLineTask extends ChooseLineTask {

    public SingleLineTask(Context context, CountDownLatch countDownLatch, Callback callback) {
        super(context, countDownLatch, callback);
    }

    @Override
    protected String chooseLine() {
        for (String url : new String[]{AppTestApp.merchant_urlValue, AppTestApp.BACKUP_DOMAIN}) {
            // Blank entries are skipped and a failed one just moves on; nothing is blacklisted and
            // the last URL is not stored.
            if (StringUtil.isNotBlank(url) && tryLine(url) >= 0) {
                return url;
            }
        }
        return "";
    }
}
