package mirror;

import java.lang.reflect.Method;

/**
 * Handle to an instance method of the mirror's target class.
 */
public class ReflectedMethod<T> {

    private final Method method;

    ReflectedMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (ReflectiveOperationException e) {
            throw Reflector.unchecked(e);
        }
    }
}
