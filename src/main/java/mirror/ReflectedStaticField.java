package mirror;

import java.lang.reflect.Field;

/**
 * Handle to a field read and written on a given object of the mirror's target class; despite its
 * name it binds an instance field (e.g. the fields of {@code MediaRouter$Static}).
 */
public class ReflectedStaticField<T> extends ReflectedInstanceField<T> {

    ReflectedStaticField(Field field) {
        super(field);
    }
}
