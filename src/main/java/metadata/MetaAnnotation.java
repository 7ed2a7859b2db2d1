/*
 * Memberless annotation, itself marked with AnnotationMarker. It has default class retention, so
 * reflection cannot see it at runtime.
 */
package metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import marker.AnnotationMarker;

@AnnotationMarker
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MetaAnnotation {
}
