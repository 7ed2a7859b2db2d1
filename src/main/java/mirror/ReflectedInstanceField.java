package mirror;

import java.lang.reflect.Field;

/**
 * Handle to an instance field of the mirror's target class.
 */
public class ReflectedInstanceField<T> {

    private final Field field;

    ReflectedInstanceField(Field field) {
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
