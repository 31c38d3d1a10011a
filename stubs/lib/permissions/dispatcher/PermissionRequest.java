// Stand-in for PermissionsDispatcher 2.x's PermissionRequest, written for this app's callers:
// a pending permission request that can be carried on or abandoned.
package permissions.dispatcher;

public interface PermissionRequest {

    void proceed();

    void cancel();
}
