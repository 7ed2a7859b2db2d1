package com.multi.appspace.app.abs.ui;

import android.os.SystemClock;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Runs one piece of work on a background thread and hands its result or error to callbacks on
 * the main thread. {@code create().submit(work).onSuccess(...).onError(...)}; the work starts at
 * {@code submit}/{@code execute}, and a callback added after it finished still runs.
 */
public final class AsyncTaskRunner {

    private static final AndroidDeferredManager MANAGER = new AndroidDeferredManager();

    private AsyncTaskRunner() {
    }

    public static AsyncTaskRunner create() {
        return new AsyncTaskRunner();
    }

    /** The shared manager whose promise callbacks run on the main thread. */
    static AndroidDeferredManager manager() {
        return MANAGER;
    }

    /** Starts work that has no result; onSuccess gets null. */
    public Result<Void> execute(Runnable work) {
        return new Result<>(MANAGER.when(work));
    }

    /** Starts work with a result; a thrown exception goes to onError. */
    public <T> Result<T> submit(Callable<T> work) {
        return new Result<>(MANAGER.when(work));
    }

    /** Sleeps the calling (background) thread. */
    public static void sleep(long millis) {
        SystemClock.sleep(millis);
    }

    /** The pending outcome of one piece of work. */
    public static final class Result<T> {

        private final Promise<T, Throwable, Void> promise;

        Result(Promise<T, Throwable, Void> promise) {
            this.promise = promise;
        }

        public Result<T> onSuccess(Consumer<T> callback) {
            promise.done(callback::accept);
            return this;
        }

        public Result<T> onError(Consumer<Throwable> callback) {
            promise.fail(callback::accept);
            return this;
        }
    }
}
