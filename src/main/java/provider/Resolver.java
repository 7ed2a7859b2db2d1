package provider;

import a.y0_2;

@y0_2
public interface Resolver {

    <T> T provide(Factory<T> factory);
    interface Factory<T> {
        T get();
    }
}
