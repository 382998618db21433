// Stand-in for the host platform's utility string helpers.
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() { return ""; }
}
