// Stand-in for PermissionsDispatcher 2.x's @OnNeverAskAgain, written for this app's callers:
// marks the method run when the user chose "never ask again".
// Documentation only: no annotation processor reads it.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {

    String[] value();
}
