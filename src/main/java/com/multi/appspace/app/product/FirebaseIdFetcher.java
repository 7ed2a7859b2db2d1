/*
 * Asks FirebaseInstallations for this install's ID and reports the result to the callback. It
 * always passes either a non-empty ID with a null error, or a null ID with an error.
 */
package com.multi.appspace.app.product;

import android.text.TextUtils;

import com.google.firebase.installations.FirebaseInstallations;

/**
 * 读取宿主 Firebase 基础设施暴露的 Installation ID。
 */
public final class FirebaseIdFetcher {

    public interface IdCallback {
        void onResult(String installationId, Throwable error);
    }

    private FirebaseIdFetcher() {
    }

    /**
     * A null callback makes the call a no-op. A synchronous failure from getInstance or getId is
     * reported through the same callback.
     */
    public static void fetchInstallationId(final IdCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            FirebaseInstallations.getInstance()
                    .getId()
                    .addOnCompleteListener(task -> {
                        // An empty ID counts as a failure. When the task carries no exception, an
                        // IllegalStateException is created so the error is never null.
                        if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                            callback.onResult(task.getResult(), null);
                        } else {
                            Exception error = task.getException() != null
                                    ? task.getException()
                                    : new IllegalStateException("Firebase Installation ID is unavailable");
                            callback.onResult(null, error);
                        }
                    });
        } catch (Throwable t) {
            callback.onResult(null, t);
        }
    }
}
