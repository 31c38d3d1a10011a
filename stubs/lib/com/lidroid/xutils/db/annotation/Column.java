// Stand-in for the xUtils 2 annotation Column, written for this app's callers.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** defaultValue is not an SQL DEFAULT: it replaces a null value on save and a NULL column on read. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    String column() default "";

    String defaultValue() default "";
}
