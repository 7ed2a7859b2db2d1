/*
 * STAND-IN for the Firebase Remote Config SDK's FirebaseRemoteConfigValue
 * (com.google.firebase.remoteconfig.FirebaseRemoteConfigValue), which is not available to this
 * build. Only the members the app calls.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for one config value, known by where it came from: 1 for an in-app default, 2 for a
 * value fetched from the Remote Config backend.
 */
public class FirebaseRemoteConfigValue {

    private final int source;

    FirebaseRemoteConfigValue(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
