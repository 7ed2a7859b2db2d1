package mirror;

import java.lang.reflect.Method;

/**
 * Ref* family handle to a static method of the target class.
 */
public class RefStaticMethod<T> {

    private final Method method;

    RefStaticMethod(Method method) {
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

    public T invoke(Object... args) {
        return call(args);
    }
}
