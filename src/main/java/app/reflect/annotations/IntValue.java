/*
 * Method annotation kept at runtime that carries one int value, so reflection can read it back
 * while the program runs.
 */
package app.reflect.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@meta.LaunchPolicy
public @interface IntValue {
    int value();
}
