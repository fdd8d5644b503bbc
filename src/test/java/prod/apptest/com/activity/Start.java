package prod.apptest.com.activity;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.api.modal.Domain;
import routeserver.RouteServer;

/**
 * The app's start (README): Robolectric, its host here, creates the app from the manifest and
 * launches the main screen, with the route stand-in serving three lines at merchant_url.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RouteServer server = new RouteServer(AppTestApp.merchant_urlValue)
                .line(X5ActivityTest.SLOW, 300).line(X5ActivityTest.FAST, 0).line(X5ActivityTest.BROKEN, -1);
        X5_Activity activity = X5ActivityTest.launch();
        X5ActivityTest.waitFor(() -> X5ActivityTest.loadedUrl(activity) != null);
        String loaded = X5ActivityTest.loadedUrl(activity);
        WebView webView = X5ActivityTest.webView(activity);
        // the page has finished, as the WebView engine would report it
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded);
        server.stop();

        for (Domain domain : AppTestApp.instance.getDomainRoute()) {
            System.out.println("line:        " + domain.getUrl());
        }
        System.out.println("backup:      " + AppTestApp.BACKUP_DOMAIN);
        System.out.println("black lines: " + AppTestApp.blackLines);
        System.out.println("chosen line: " + AppTestApp.instance.getLastUrl());
        System.out.println("loaded:      " + loaded);
        System.out.println("toast:       " + ((TextView) ShadowToast.getLatestToast().getView()).getText());
        System.out.println("last URL:    " + AppTestApp.instance.getLastUrl() + " at " + AppTestApp.instance.getAccessLastUrl());
    }
}
