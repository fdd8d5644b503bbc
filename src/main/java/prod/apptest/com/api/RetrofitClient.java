package prod.apptest.com.api;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebSettings;

import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import prod.apptest.com.api.modal.Domain;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class RetrofitClient {
    private static String userAgent = System.getProperty("http.agent");
    private static OkHttpClient client;
    private static RouteApi routeApi;

    public interface RouteApi {
        /** The merchant's line list: a JSON array of {"url": ...}. */
        @GET
        Call<List<Domain>> getDomainRoute(@Url String url);
    }

    /** The system's WebView user agent, then the app version and the device UUID. */
    public static synchronized void setUserAgent(Context context, String version, String uuid) {
        userAgent = WebSettings.getDefaultUserAgent(context) + " AppTest/" + version + " " + uuid;
        client = null;
        routeApi = null;
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            String agent = userAgent;
            client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", agent).build()))
                    .build();
        }
        return client;
    }

    public static synchronized RouteApi getRouteApi() {
        if (routeApi == null) {
            // every call passes its full URL with @Url, so the base URL is never used
            routeApi = new Retrofit.Builder().baseUrl("http://localhost/").client(getClient())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(RouteApi.class);
        }
        return routeApi;
    }

    /** The host (and port) of an address, lower case: "HTTPS://A.b.com:8080/x/" gives "a.b.com:8080". */
    public static String getCleanURL(String url) {
        String authority = Uri.parse(url.trim()).getAuthority();
        if (authority == null) {
            authority = url.trim().replaceAll("/.*$", "");
        }
        return authority.toLowerCase(Locale.ROOT);
    }
}
