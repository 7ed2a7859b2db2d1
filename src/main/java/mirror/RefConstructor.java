package mirror;

import java.lang.reflect.Constructor;

/**
 * Ref* family handle to a constructor of the target class; without {@link MethodParams} it is the
 * no-argument constructor.
 */
public class RefConstructor<T> {

    private final Constructor<?> constructor;

    RefConstructor(Constructor<?> constructor) {
        this.constructor = constructor;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw Reflector.unchecked(e);
        }
    }
}
