package com.google.firebase.analytics.connector;

import annotation.BlockingCall;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import metadata.Experimental;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every call takes an origin string that tags where the data came from. The methods marked
 * BlockingCall may block the calling thread until a result is available.
 */
public interface AnalyticsConnector {

    @NonNull
    @BlockingCall
    @sdk.Keep
    Map<String, Object> getUserProperties(boolean includeInternalProperties);

    @sdk.Keep
    void setConditionalUserProperty(@NonNull ConditionalUserProperty conditionalUserProperty);

    /**
     * A non-null prefix must be 1 to 23 characters long. null is allowed and is passed through
     * as-is.
     */
    @NonNull
    @BlockingCall
    @sdk.Keep
    List<ConditionalUserProperty> getConditionalUserProperties(@NonNull String origin, @Nullable @Size(max = 23, min = 1) String propertyNamePrefix);

    /**
     * The name must be 1 to 24 characters, one more than the prefix limit in
     * getConditionalUserProperties. Origin and bundle may be null.
     */
    @sdk.Keep
    void clearConditionalUserProperty(@NonNull @Size(max = 24, min = 1) String name, @Nullable String origin, @Nullable Bundle bundle);

    @sdk.Keep
    void setUserProperty(@NonNull String origin, @NonNull String name, @NonNull Object value);

    /**
     * May return null, so callers must check before calling unregister, resume or setEventNames.
     */
    @Nullable
    @Experimental
    @sdk.Keep
    ListenerHandle registerListener(@NonNull String origin, @NonNull AnalyticsListener listener);

    @sdk.Keep
    void logEvent(@NonNull String origin, @NonNull String name, @Nullable Bundle params);

    @BlockingCall
    @sdk.Keep
    int getMaxUserProperties(@NonNull @Size(min = 1) String origin);

    @sdk.Keep
    interface AnalyticsListener {
        @sdk.Keep
        void onEvent(int eventId, @Nullable Bundle params);
    }

    @sdk.Keep
    interface ListenerHandle {
        @sdk.Keep
        void unregister();

        @sdk.Keep
        void resume();

        @sdk.Keep
        void setEventNames(@NonNull Set<String> eventNames);
    }

    /**
     * A plain mutable holder with public fields. A fresh instance has every String, Bundle and
     * Object field null, longs 0 and active false, including origin and name, which are marked
     * NonNull. Set those two before passing the instance to setConditionalUserProperty.
     */
    @sdk.Keep
    class ConditionalUserProperty {
        @sdk.Keep
        public boolean active;
        @sdk.Keep
        public long creationTimestamp;
        @Nullable
        @sdk.Keep
        public String expiredEventName;
        @Nullable
        @sdk.Keep
        public Bundle expiredEventParams;
        @NonNull
        @sdk.Keep
        public String origin;
        @NonNull
        @sdk.Keep
        public String name;
        @Nullable
        @sdk.Keep
        public String timedOutEventName;
        @Nullable
        @sdk.Keep
        public Bundle timedOutEventParams;
        @sdk.Keep
        public long timeToLive;
        @Nullable
        @sdk.Keep
        public String triggerEventName;
        @sdk.Keep
        public long triggerTimeout;
        @Nullable
        @sdk.Keep
        public String triggeredEventName;
        @Nullable
        @sdk.Keep
        public Bundle triggeredEventParams;
        @sdk.Keep
        public long triggeredTimestamp;
        @Nullable
        @sdk.Keep
        public Object value;
    }
}
