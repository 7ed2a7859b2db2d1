package com.multi.appspace.runtime.client.ipc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.Serializable;

import provider.ProviderCaller;

public class ContentCallHelper {
    public static Bundle call(String str, Context context, String str2, String str3, Bundle bundle) {
        return ProviderCaller.call(context, Uri.parse("content://" + str), str2, str3, bundle);
    }

    /**
     * Same as call(), using the context held by SpaceRuntime.
     */
    public static Bundle callCurrent(String str, String str2, String str3, Bundle bundle) {
        return call(str, SpaceRuntime.get().getContext(), str2, str3, bundle);
    }

    public static final class CallBuilder {
        private Context context;
        private Bundle extras;
        private String method;
        private String authority;
        private String arg;

        public CallBuilder(Context ctx, String str) {
            extras = new Bundle();
            context = ctx;
            authority = str;
        }

        /**
         * method and arg stay null unless setMethod and setArg were called.
         */
        public Bundle call() {
            return ContentCallHelper.call(authority, context, method, arg, extras);
        }

        /**
         * A null value is skipped and adds no entry. The order of checks matters. Boolean, Integer
         * and String are also Serializable, so they must be tested first to get typed entries.
         * Bundle is Parcelable, so it must come before the Parcelable branch. Other Serializable
         * values such as Long fall into putSerializable, so putExtra("n", 5L) has to be read back
         * with getSerializable.
         */
        public CallBuilder putExtra(String str, Object v) {
            if (v != null) {
                if (v instanceof Boolean) {
                    extras.putBoolean(str, (Boolean) v);
                } else if (v instanceof Integer) {
                    extras.putInt(str, (Integer) v);
                } else if (v instanceof String) {
                    extras.putString(str, (String) v);
                } else if (v instanceof Serializable) {
                    extras.putSerializable(str, (Serializable) v);
                } else if (v instanceof Bundle) {
                    extras.putBundle(str, (Bundle) v);
                } else if (v instanceof Parcelable) {
                    extras.putParcelable(str, (Parcelable) v);
                } else {
                    throw new IllegalArgumentException("Unknown type " + ((Object) v.getClass()) + " in Bundle.");
                }
            }
            return this;
        }

        public CallBuilder setMethod(String str) {
            method = str;
            return this;
        }

        public CallBuilder setArg(String str) {
            arg = str;
            return this;
        }
    }

}
