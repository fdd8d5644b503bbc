package prod.apptest.com.service;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.Response;
import prod.apptest.com.AppTestApp;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.modal.Domain;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

/**
 * Tries each web line of the merchant and gives the one that answered fastest ("" when none did).
 * The result waits for the latch, and the callback runs on the main thread.
 */
public class ChooseLineTask extends AsyncTask<Void, Void, String> {
    public interface Callback {
        void onLineChosen(String url);
    }

    private final AppTestApp app;
    private final CountDownLatch countDownLatch;
    private final Callback callback;

    public ChooseLineTask(Context context, CountDownLatch countDownLatch, Callback callback) {
        this.app = (AppTestApp) context.getApplicationContext();
        this.countDownLatch = countDownLatch;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        String url = chooseLine();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        callback.onLineChosen(url);
    }

    protected String chooseLine() {
        List<String> lines = new ArrayList<>();
        for (Domain domain : getDomainRoute()) {
            lines.add(domain.getUrl());
        }
        if (StringUtil.isNotBlank(AppTestApp.BACKUP_DOMAIN)) {
            lines.add(AppTestApp.BACKUP_DOMAIN);
        }
        String fastest = "";
        long fastestTime = Long.MAX_VALUE;
        for (String line : lines) {
            if (AppTestApp.blackLines.contains(RetrofitClient.getCleanURL(line))) {
                continue;
            }
            long time = tryLine(line);
            if (time < 0) {
                app.addBlackLine(line);
            } else if (time < fastestTime) {
                fastestTime = time;
                fastest = line;
            }
        }
        LogUtils.i("fastest line: {} ({} ms)", fastest, fastestTime);
        if (fastest.isEmpty()) {
            // no line answered: let Retry try them all again
            AppTestApp.blackLines.clear();
        } else {
            app.setLastUrl(fastest, true);
        }
        return fastest;
    }

    /** The cached line list while it is under a day old, else the one that merchant_url gives. */
    private List<Domain> getDomainRoute() {
        List<Domain> domains = app.getDomainRoute();
        if (domains.isEmpty() || new Date().getTime() - app.getAccessDomainRoute() >= DateUtils.DAY_IN_MILLIS) {
            try {
                List<Domain> fetched = RetrofitClient.getRouteApi().getDomainRoute(AppTestApp.merchant_urlValue).execute().body();
                if (fetched != null) {
                    app.setDomainRoute(fetched);
                    domains = fetched;
                }
            } catch (Exception e) {
                LogUtils.e("domain route of {} failed", AppTestApp.merchant_urlValue, e);
            }
        }
        return domains;
    }

    /** The time a GET of the line took in ms, or -1 when it failed or did not answer 2xx. */
    protected static long tryLine(String url) {
        long start = System.currentTimeMillis();
        try (Response response = RetrofitClient.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? System.currentTimeMillis() - start : -1;
        } catch (Exception e) {
            LogUtils.w("line {} failed: {}", url, e.toString());
            return -1;
        }
    }
}
