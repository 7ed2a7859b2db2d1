package mirror;

import java.lang.reflect.Method;

/**
 * Ref* family handle to an instance method of the target class.
 */
public class RefMethod<T> {

    private final Method method;

    RefMethod(Method method) {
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

    public T invoke(Object receiver, Object... args) {
        return call(receiver, args);
    }
}
