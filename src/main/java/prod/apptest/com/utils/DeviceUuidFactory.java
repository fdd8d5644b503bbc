package prod.apptest.com.utils;

import android.content.Context;

import java.util.UUID;

import prod.apptest.com.AppTestApp;

/** One random UUID for this install, kept in the app's preferences through AppTestApp.getUUID/setUUID. */
public class DeviceUuidFactory {
    private final String uuid;

    public DeviceUuidFactory(Context context) {
        AppTestApp app = AppTestApp.instance;
        String saved = app.getUUID();
        if (StringUtil.isBlank(saved)) {
            saved = UUID.randomUUID().toString();
            app.setUUID(saved);
        }
        uuid = saved;
    }

    public String getUuid() {
        return uuid;
    }
}
