/*
 * Deferred that mirrors another Promise and can hand its callbacks to the main thread. The
 * constructor subscribes to the source promise, so its done, progress and fail events resolve,
 * notify or reject this object. Each trigger override asks F for the callback's scope. For UI, it
 * packs the callback and values into a d_2 and posts them through the shared main-looper handler
 * k, which unpacks them by message code. For any other scope, it falls back to the base class.
 */
package org.jdeferred.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class c_2<D, F, P> extends DeferredObject<D, F, P> {

    protected final Logger i = LoggerFactory.getLogger(c_2.class);

    /**
     * Message codes for done, progress, fail and always; handleMessage switches on them to pick
     * the callback type to cast to.
     */
    private static final int l = 1;
    private static final int m = 2;
    private static final int n = 3;
    private static final int o = 4;

    /**
     * One handler serves every instance. It is created at class load on the main looper, so UI
     * callbacks run on the main thread in the order they were posted.
     */
    private static final e_2 k = new e_2();

    /**
     * Default scope, used when a callback does not report one of its own.
     */
    private final AndroidExecutionScope j;

    public c_2(Promise<D, F, P> prom) {
        //use UI thread by default
        this(prom, AndroidExecutionScope.UI);
    }

    public c_2(Promise<D, F, P> prom, AndroidExecutionScope executionScope) {
        j = executionScope;
        prom.done(new DoneCallback<D>() {
            @Override
            public void onDone(D result) {
                c_2.this.resolve(result);
            }
        }).progress(new ProgressCallback<P>() {
            @Override
            public void onProgress(P progress) {
                c_2.this.notify(progress);
            }
        }).fail(new FailCallback<F>() {
            @Override
            public void onFail(F rejection) {
                c_2.this.reject(rejection);
            }
        });
    }

    @Override
    protected void triggerDone(DoneCallback<D> doneCallback, D resolve) {
        AndroidExecutionScope ctx = F(doneCallback);

        if (ctx == AndroidExecutionScope.UI) {
            G(l, doneCallback, Promise.State.RESOLVED, resolve, null, null);
        } else {
            super.triggerDone(doneCallback, resolve);
        }
    }

    @Override
    protected void triggerFail(FailCallback<F> failCallback, F rejection) {
        AndroidExecutionScope ctx = F(failCallback);

        if (ctx == AndroidExecutionScope.UI) {
            G(n, failCallback, Promise.State.REJECTED, null, rejection, null);
        } else {
            super.triggerFail(failCallback, rejection);
        }
    }

    @Override
    protected void triggerProgress(ProgressCallback<P> progressCallback, P progress) {
        AndroidExecutionScope ctx = F(progressCallback);

        if (ctx == AndroidExecutionScope.UI) {
            G(m, progressCallback, Promise.State.PENDING, null, null, progress);
        } else {
            super.triggerProgress(progressCallback, progress);
        }
    }

    /**
     * The callback's own scope wins when it implements AndroidExecutionScopeable and returns
     * non-null; otherwise j applies. For example, with the one-argument constructor (UI) and a
     * callback that reports another scope, the callback goes to the base trigger method instead of
     * the handler.
     */
    protected AndroidExecutionScope F(Object callback) {
        AndroidExecutionScope ctx = null;

        if (callback instanceof AndroidExecutionScopeable) {
            ctx = ((AndroidExecutionScopeable) callback).getExecutionScope();
        }

        ctx = (ctx == null) ? j : ctx;
        return ctx;
    }

    @SuppressWarnings("unchecked")
    protected <Callback> void G(int msg, Callback cb, Promise.State state, D resolve, F reject, P progress) {
        // sendToTarget enqueues the message, so the callback runs later on the main thread, even
        // when this is called there, and not inside the trigger call.
        k.obtainMessage(msg, new d_2<Callback, D, F, P>(this, cb, state, resolve, reject, progress)).sendToTarget();
    }

    @Override
    protected void triggerAlways(AlwaysCallback<D, F> notifyCallback, Promise.State state, D resolve, F reject) {
        AndroidExecutionScope ctx = F(notifyCallback);

        if (ctx == AndroidExecutionScope.UI) {
            G(o, notifyCallback, state, resolve, reject, null);
        } else {
            super.triggerAlways(notifyCallback, state, resolve, reject);
        }
    }

    private static class e_2 extends Handler {

        public e_2() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            d_2<Object, Object, Object, Object> callbackMsg = (d_2<Object, Object, Object, Object>) msg.obj;
            // Message codes outside l to o fall through the switch and are ignored.
            switch (msg.what) {
                case l:
                    ((DoneCallback<Object>) callbackMsg.b).onDone(callbackMsg.c);
                    break;
                case m:
                    ((ProgressCallback<Object>) callbackMsg.b).onProgress(callbackMsg.e);
                    break;
                case n:
                    ((FailCallback<Object>) callbackMsg.b).onFail(callbackMsg.d);
                    break;
                case o:
                    ((AlwaysCallback<Object, Object>) callbackMsg.b).onAlways(callbackMsg.f, callbackMsg.c, callbackMsg.d);
                    break;
            }
        }
    }

    /**
     * Carrier for one posted callback: it holds the callback, the state and whichever of the
     * resolve, reject or progress values applies, with the others null.
     */
    private static class d_2<Callback, D, F, P> {
        final Deferred a;
        final Callback b;
        final Promise.State f;
        final D c;
        final F d;
        final P e;

        d_2(Deferred deferred, Callback callback, Promise.State state, D resolved, F rejected, P progress) {
            this.a = deferred;
            this.b = callback;
            this.f = state;
            this.c = resolved;
            this.d = rejected;
            this.e = progress;
        }
    }
}
