package mirror;

import java.lang.reflect.Field;

/**
 * Handle to a field read and written on a given object of the mirror's target class; despite its
 * name it binds an instance field (e.g. the fields of {@code MediaRouter$Static}).
 */
public class ReflectedStaticField<T> {

    private final Field field;

    ReflectedStaticField(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            return (T) field.get(obj);
        } catch (IllegalAccessException e) {
            throw Reflector.unchecked(e);
        }
    }

    public void set(Object obj, T value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw Reflector.unchecked(e);
        }
    }
}
