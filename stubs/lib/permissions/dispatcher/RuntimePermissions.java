// Stand-in for PermissionsDispatcher 2.x's @RuntimePermissions, written for this app's callers:
// marks a class whose *PermissionsDispatcher is checked in by hand.
// Documentation only: no annotation processor reads it.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
