package mirror;

import java.lang.reflect.Field;

/**
 * Handle to a static int field of the mirror's target class, such as a message code constant.
 */
public class StaticIntRef {

    private final Field field;

    StaticIntRef(Field field) {
        this.field = field;
    }

    public int get() {
        try {
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw Reflector.unchecked(e);
        }
    }
}
