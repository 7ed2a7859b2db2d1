package mirror;

import java.lang.reflect.Method;

/**
 * Handle to a static method of the mirror's target class (e.g. a Stub's asInterface).
 */
public class ReflectedField<T> {

    private final Method method;

    ReflectedField(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        try {
            return (T) method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw Reflector.unchecked(e);
        }
    }
}
