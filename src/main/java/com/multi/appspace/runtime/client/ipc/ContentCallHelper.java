/*
 * Sends a named method call to a content provider found only by its authority string, and returns
 * the Bundle the provider replies with. The static call turns the authority into a URI and hands
 * everything to ProviderCaller, and callCurrent supplies the runtime's own Context. CallBuilder
 * collects the context, authority, method, arg and typed extras, then forwards them to the same
 * static call.
 */
package com.multi.appspace.runtime.client.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.Serializable;

import provider.ProviderCaller;

public class ContentCallHelper {
    public static Bundle call(String authority, Context context, String method, String arg, Bundle extras) {
        return ProviderCaller.call(context, Uri.parse("content://" + authority), method, arg, extras);
    }

    public static Bundle callCurrent(String authority, String method, String arg, Bundle extras) {
        return call(authority, SpaceRuntime.get().getContext(), method, arg, extras);
    }

    public static final class CallBuilder {
        private Context context;
        private Bundle extras;
        private String method;
        private String authority;
        private String arg;

        public CallBuilder(Context ctx, String authority) {
            // Extras start as an empty Bundle, while method and arg stay null until their setters
            // run.
            extras = new Bundle();
            context = ctx;
            this.authority = authority;
        }

        public Bundle call() {
            return ContentCallHelper.call(authority, context, method, arg, extras);
        }

        /**
         * A null value is skipped and its key is not added; a repeated key replaces the earlier
         * value, as Bundle puts do.
         */
        public CallBuilder putExtra(String key, Object v) {
            if (v != null) {
                if (v instanceof Boolean) {
                    extras.putBoolean(key, (Boolean) v);
                } else if (v instanceof Integer) {
                    extras.putInt(key, (Integer) v);
                } else if (v instanceof String) {
                    extras.putString(key, (String) v);
                } else if (v instanceof Serializable) {
                    extras.putSerializable(key, (Serializable) v);
                } else if (v instanceof Bundle) {
                    extras.putBundle(key, (Bundle) v);
                } else if (v instanceof Parcelable) {
                    extras.putParcelable(key, (Parcelable) v);
                } else {
                    throw new IllegalArgumentException("Unknown type " + v.getClass() + " in Bundle.");
                }
            }
            return this;
        }

        public CallBuilder setMethod(String method) {
            this.method = method;
            return this;
        }

        public CallBuilder setArg(String arg) {
            this.arg = arg;
            return this;
        }
    }

}
