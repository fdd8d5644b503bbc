/*
 * Gives the device model name reported by android.os.Build.
 */
package prod.apptest.com.utils;

import android.os.Build;

public class SystemUtil {

    /** 手机型号 */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
