/*
 * Treats null and whitespace-only strings alike as blank; lowerCaseAndTrim needs a non-null string
 * and lowercases with the root locale.
 */
package prod.apptest.com.utils;

import java.util.Locale;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static String lowerCaseAndTrim(String s) {
        return s.toLowerCase(Locale.ROOT).trim();
    }
}
