// Stand-in for the host platform's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) { return s == null || s.length() == 0; }

    public static boolean isNotEmpty(CharSequence s) { return !isEmpty(s); }

    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
}
