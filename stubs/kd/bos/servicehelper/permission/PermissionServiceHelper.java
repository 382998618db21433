// Stand-in for the host platform's permission service: grants any signed-in user.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean hasApiPermission(long userId) { return userId > 0; }
}
