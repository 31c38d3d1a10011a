// Stand-in for PermissionsDispatcher 2.x's GrantableRequest, written for this app's callers:
// a pending request whose guarded call (with its saved arguments) runs on grant().
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {

    void grant();
}
