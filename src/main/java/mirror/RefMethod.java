package mirror;

import java.lang.reflect.Method;

/**
 * Ref* family handle to an instance method of the target class.
 */
public class RefMethod<T> extends ReflectedMethod<T> {

    RefMethod(Method method) {
        super(method);
    }

    public T invoke(Object receiver, Object... args) {
        return call(receiver, args);
    }
}
