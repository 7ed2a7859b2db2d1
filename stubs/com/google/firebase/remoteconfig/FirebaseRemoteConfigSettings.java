/*
 * STAND-IN for the Firebase Remote Config SDK's FirebaseRemoteConfigSettings
 * (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings), which is not available to this
 * build. Only the members the app calls.
 */
package com.google.firebase.remoteconfig;

/** Stand-in: the fetch timeout and the minimum interval between fetches, in seconds. */
public class FirebaseRemoteConfigSettings {

    final long fetchTimeoutInSeconds;
    final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        fetchTimeoutInSeconds = builder.fetchTimeoutInSeconds;
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    /** Stand-in builder for the settings. */
    public static class Builder {
        private long fetchTimeoutInSeconds;
        private long minimumFetchIntervalInSeconds;

        public Builder setFetchTimeoutInSeconds(long seconds) {
            fetchTimeoutInSeconds = seconds;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
