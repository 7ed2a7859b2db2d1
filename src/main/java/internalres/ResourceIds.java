package internalres;

import mirror.Reflector;
import mirror.ServiceFetcher;
import mirror.StaticIntRef;

/**
 * Ids of the framework's internal resources ({@code com.android.internal.R}), read by reflection.
 */
public class ResourceIds {

    /**
     * {@code com.android.internal.R.styleable}
     */
    public static class StyleableIds {
        public static Class<?> TYPE = Reflector.load(StyleableIds.class, "com.android.internal.R$styleable");

        public static ServiceFetcher<int[]> Window;

        public static StaticIntRef Window_windowShowWallpaper;

        public static ServiceFetcher<int[]> SyncAdapter;

        public static StaticIntRef SyncAdapter_contentAuthority;

        public static StaticIntRef SyncAdapter_accountType;

        public static StaticIntRef SyncAdapter_userVisible;

        public static StaticIntRef SyncAdapter_supportsUploading;

        public static StaticIntRef SyncAdapter_isAlwaysSyncable;

        public static StaticIntRef SyncAdapter_allowParallelSyncs;

        public static StaticIntRef SyncAdapter_settingsActivity;

        public static ServiceFetcher<int[]> AccountAuthenticator;

        public static StaticIntRef AccountAuthenticator_accountType;

        public static StaticIntRef AccountAuthenticator_label;

        public static StaticIntRef AccountAuthenticator_icon;

        public static StaticIntRef AccountAuthenticator_smallIcon;

        public static StaticIntRef AccountAuthenticator_accountPreferences;

        public static StaticIntRef AccountAuthenticator_customTokens;
    }
}
