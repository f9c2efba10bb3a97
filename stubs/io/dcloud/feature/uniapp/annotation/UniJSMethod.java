/*
 * Stand-in for the uni-app runtime's annotation, which no registry serves: it marks the module
 * methods that a page may call from JavaScript. Compiled for the build and tests only.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    /** Whether the host runs the call on the UI thread. */
    boolean uiThread() default true;
}
