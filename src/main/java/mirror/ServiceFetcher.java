package mirror;

import java.lang.reflect.Field;

/**
 * Handle to a static field of the mirror's target class, such as a cached service interface.
 */
public class ServiceFetcher<T> {

    final Field field;

    ServiceFetcher(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (IllegalAccessException e) {
            throw Reflector.unchecked(e);
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw Reflector.unchecked(e);
        }
    }
}
