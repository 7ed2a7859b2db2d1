package com.multi.appspace.app.home.models;

/**
 * Where one app's install into the space stands, as AppInstaller reports it: its APK being read
 * (loading), being installed, or done; and the name it shows.
 */
public class AppItem {
    public static final int LOADING = 0;
    public static final int INSTALLING = 1;
    public static final int DONE = 2;

    private final CharSequence name;
    private final int state;

    public AppItem(CharSequence name, int state) {
        this.name = name;
        this.state = state;
    }

    public boolean isLoading() {
        return state == LOADING;
    }

    public boolean isInstalling() {
        return state == INSTALLING;
    }

    public CharSequence getName() {
        return name;
    }
}
