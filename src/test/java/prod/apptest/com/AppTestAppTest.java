/*
 * Checks under Robolectric that the application reads its settings at start and keeps the last
 * URL, the line list and the install UUID in its preferences file. The test stores a last URL,
 * then forges an older stored VERSION and runs onCreate again to show that a version change clears
 * the cached lines and the last URL and records the new version.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import prod.apptest.com.api.modal.Domain;
import prod.apptest.com.utils.DeviceUuidFactory;
import prod.apptest.com.utils.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class AppTestAppTest {

    @Test
    public void startReadsManifestAndKeepsPreferences() {
        AppTestApp app = (AppTestApp) RuntimeEnvironment.getApplication();
        assertEquals("AppTest", AppTestApp.appDesktopName);
        assertEquals("apptest", AppTestApp.appnames);
        assertEquals("1.0.0", AppTestApp.VERSION);
        assertEquals("aff", AppTestApp.AFFILIATE_CODE);
        assertFalse(AppTestApp.IS_SINGLE_LINE);
        assertEquals(1, AppTestApp.DEVICE);

        // The same preferences file the app writes, named by the app_preference string resource.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_preference), Context.MODE_PRIVATE);
        app.setLastUrl("http://line.example", true);
        assertEquals("http://line.example", prefs.getString("cache_apptest_lastUrl", null));
        // The stored URL is accompanied by a positive timestamp of when it was set.
        assertTrue(prefs.getLong("access_apptest_lastUrl", -1) > 0);

        // the next start with another version clears the cached lines and the last URL
        app.setDomainRoute(Arrays.asList(new Gson().fromJson("{\"url\":\"http://a.example\"}", Domain.class)));
        // commit writes at once, so the onCreate that follows reads the older version.
        prefs.edit().putString("VERSION", "0.9").commit();
        app.onCreate();
        assertTrue(app.getDomainRoute().isEmpty());
        assertEquals("", app.getLastUrl());
        // -1 is what the app reports when no time is stored.
        assertEquals(-1, app.getAccessLastUrl());
        assertEquals("1.0.0", prefs.getString("VERSION", null));

        String uuid = app.getUUID();
        assertTrue(StringUtil.isNotBlank(uuid));
        // A new DeviceUuidFactory returns the stored UUID instead of making another one.
        assertEquals(uuid, new DeviceUuidFactory(app).getUuid());
    }
}
