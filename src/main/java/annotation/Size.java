package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter (a string, array or collection) whose length lies between {@link #min()} and
 * {@link #max()}, both inclusive. A bound that is left out is open.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.PARAMETER)
public @interface Size {
    long min() default Long.MIN_VALUE;

    long max() default Long.MAX_VALUE;
}
