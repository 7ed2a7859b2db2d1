package mirror;

import java.lang.reflect.Field;

/**
 * Ref* family handle to a static field of the target class.
 */
public class RefStaticObject<T> extends ServiceFetcher<T> {

    RefStaticObject(Field field) {
        super(field);
    }

    /**
     * The field's declared type.
     */
    public Class<?> type() {
        return field.getType();
    }
}
