package mirror;

import java.lang.reflect.Method;

/**
 * Ref* family handle to a static method of the target class.
 */
public class RefStaticMethod<T> extends ReflectedField<T> {

    RefStaticMethod(Method method) {
        super(method);
    }

    public T invoke(Object... args) {
        return call(args);
    }
}
