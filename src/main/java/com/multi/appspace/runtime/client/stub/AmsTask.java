package com.multi.appspace.runtime.client.stub;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountManagerResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future of an account operation sent to the runtime's account service, as the framework's
 * AccountManager builds for its own calls. Subclasses send the request in {@link #doWork()},
 * passing {@link #mResponse} as the response; {@link #start()} starts it. The result bundle
 * completes the future and is handed to the callback on the handler (the main thread if none).
 * An intent in the result is started from the activity, if one was given, and a "retry" result
 * sends the request again.
 */
public abstract class AmsTask extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
    /** The response the request is sent with. */
    protected final IAccountManagerResponse mResponse;
    private final Handler handler;
    private final AccountManagerCallback<Bundle> callback;
    private final Activity activity;

    public AmsTask(Activity activity, Handler handler, AccountManagerCallback<Bundle> callback) {
        super(() -> {
            throw new IllegalStateException("this should never be called");
        });
        this.handler = handler;
        this.callback = callback;
        this.activity = activity;
        this.mResponse = new Response();
    }

    /** Sends the request to the account service. */
    public abstract void doWork() throws RemoteException;

    /** Sends the request and returns this future; a failed send completes it with the error. */
    public final AccountManagerFuture<Bundle> start() {
        try {
            doWork();
        } catch (RemoteException e) {
            setException(e);
        }
        return this;
    }

    @Override
    public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(null, null);
    }

    @Override
    public Bundle getResult(long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        return internalGetResult(timeout, unit);
    }

    private Bundle internalGetResult(Long timeout, TimeUnit unit)
            throws OperationCanceledException, IOException, AuthenticatorException {
        if (!isDone() && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("calling this from your main thread can lead to deadlock");
        }
        try {
            return timeout == null ? get() : get(timeout, unit);
        } catch (CancellationException | TimeoutException | InterruptedException e) {
            // Reported as a cancel below.
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof UnsupportedOperationException) {
                throw new AuthenticatorException(cause);
            } else if (cause instanceof AuthenticatorException) {
                throw (AuthenticatorException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new IllegalStateException(cause);
            }
        } finally {
            cancel(true);
        }
        throw new OperationCanceledException();
    }

    @Override
    protected void done() {
        if (callback != null) {
            Handler h = handler == null ? new Handler(Looper.getMainLooper()) : handler;
            h.post(() -> callback.run(this));
        }
    }

    private static Exception toException(int code, String message) {
        switch (code) {
            case AccountManager.ERROR_CODE_NETWORK_ERROR:
                return new IOException(message);
            case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
                return new UnsupportedOperationException(message);
            case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                return new IllegalArgumentException(message);
            default:
                return new AuthenticatorException(message);
        }
    }

    private class Response extends IAccountManagerResponse.Stub {
        @Override
        public void onResult(Bundle bundle) throws RemoteException {
            if (bundle == null) {
                onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                return;
            }
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            } else if (bundle.getBoolean("retry")) {
                doWork();
            } else {
                set(bundle);
            }
        }

        @Override
        public void onError(int code, String message) {
            if (code == AccountManager.ERROR_CODE_CANCELED
                    || code == AccountManager.ERROR_CODE_USER_RESTRICTED
                    || code == AccountManager.ERROR_CODE_MANAGEMENT_DISABLED_FOR_ACCOUNT_TYPE) {
                cancel(true);
                return;
            }
            setException(toException(code, message));
        }
    }
}
