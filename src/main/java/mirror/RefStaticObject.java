package mirror;

import java.lang.reflect.Field;

/**
 * Ref* family handle to a static field of the target class.
 */
public class RefStaticObject<T> {

    private final Field field;

    RefStaticObject(Field field) {
        this.field = field;
    }

    /**
     * The field's declared type.
     */
    public Class<?> type() {
        return field.getType();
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
