/*
 * Receives a permission request's outcome: either everything granted, or the denied permissions.
 */
package app.permission;

public interface PermissionCallback {
    void allPermissionsGranted();
    void permissionsDenied(String[] permissions);
}
