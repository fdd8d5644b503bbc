package prod.apptest.com.jpush;

import prod.apptest.com.utils.StringUtil;

public class ExampleUtil {

    /** true for null, empty or blank */
    public static boolean isEmpty(String s) {
        return StringUtil.isBlank(s);
    }
}
