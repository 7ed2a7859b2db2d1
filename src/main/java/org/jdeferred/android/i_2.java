/*
 * AsyncTask that reports its outcome through the promise returned by d(). A subclass's a() runs in
 * the background, and the AsyncTask hooks on the main thread then resolve, reject or notify the
 * internal DeferredObject.
 */
package org.jdeferred.android;

import android.os.AsyncTask;

import java.util.concurrent.CancellationException;

import org.jdeferred.DeferredManager;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class i_2<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Logger a = LoggerFactory.getLogger(i_2.class);

    private final DeferredObject<Result, Throwable, Progress> b = new DeferredObject<Result, Throwable, Progress>();
    /**
     * Failure thrown by a(). It is set in doInBackground and read by onPostExecute, which
     * AsyncTask runs after doInBackground returns.
     */
    private Throwable d;
    /**
     * Only stored and handed out by b(); nothing here acts on it.
     */
    private final DeferredManager.StartPolicy c;

    public i_2() {
        this.c = DeferredManager.StartPolicy.DEFAULT;
    }

    public i_2(DeferredManager.StartPolicy startPolicy) {
        this.c = startPolicy;
    }

    public DeferredManager.StartPolicy b() {
        return c;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        try {
            // Any Throwable is caught, so the task always completes normally with null and the
            // failure reaches onPostExecute through d.
            result = a(params);
        } catch (Throwable t) {
            d = t;
            result = null;
        }
        return result;
    }

    protected abstract Result a(Params... params) throws Exception;

    protected final void c(Progress progress) {
        publishProgress(progress);
    }

    public Promise<Result, Throwable, Progress> d() {
        return b.promise();
    }

    @Override
    protected final void onCancelled() {
        // Cancellation rejects with a CancellationException; AsyncTask calls these instead of
        // onPostExecute for a cancelled task.
        b.reject(new CancellationException());
    }

    @Override
    protected final void onCancelled(Result result) {
        b.reject(new CancellationException());
    }

    @Override
    protected final void onPostExecute(Result result) {
        Throwable t = d;
        DeferredObject<Result, Throwable, Progress> tmp = b;

        if (t != null) {
            tmp.reject(t);
        } else {
            tmp.resolve(result);
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        if (values == null || values.length == 0) {
            b.notify(null);
        } else {
            if (values.length <= 0) {
                return;
            }
            // For example, publishProgress(a, b) notifies only a; with no values at all, null is
            // notified.
            if (values.length > 1) {
                a.warn("There were multiple progress values.  Only the first one was used!");
            }

            b.notify(values[0]);
        }
    }
}
