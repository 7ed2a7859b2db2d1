package mirror;

/**
 * Entry point of the Ref* handle family ({@link RefMethod}, {@link RefStaticMethod},
 * {@link RefConstructor}, {@link RefStaticObject}); binds a mirror class the same way as
 * {@link Reflector}.
 */
public final class RefClass {

    private RefClass() {
    }

    public static Class<?> load(Class<?> mirror, Class<?> target) {
        return Reflector.load(mirror, target);
    }

    public static Class<?> load(Class<?> mirror, String className) {
        return Reflector.load(mirror, className);
    }
}
