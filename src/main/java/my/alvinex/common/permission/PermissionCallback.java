/*
 * Notified once the requested runtime permissions are treated as granted.
 */
package my.alvinex.common.permission;

public interface PermissionCallback {

    void onGranted();
}
