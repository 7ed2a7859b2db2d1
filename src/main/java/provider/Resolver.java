/*
 * Supplies values by invoking a Factory; the WorkerThread annotation marks it for background
 * threads.
 */
package provider;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface Resolver {

    <T> T provide(Factory<T> factory);
    interface Factory<T> {
        T get();
    }
}
