/*
 * Caches styled attribute arrays read from other installed packages' themes, held in one shared
 * instance. obtainAttributes looks up the package, then the theme id, then the attribute array. On
 * a miss it builds a package context from the host context and calls obtainStyledAttributes.
 * invalidatePackage drops one package, and onConfigurationChanged drops all packages on relevant
 * changes. Each cache access synchronizes on the instance.
 */
package com.multi.appspace.runtime.server.am;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.WeakHashMap;

public final class PackageStyleCache {

    private static PackageStyleCache sInstance;

    public static void init(Context host) {
        // Later calls are ignored, so the first host context passed in is the one kept.
        if (sInstance == null) {
            sInstance = new PackageStyleCache(host);
        }
    }

    public static PackageStyleCache getInstance() {
        return sInstance;
    }

    /**
     * Keys are held weakly, so a package's record can disappear once nothing else holds that key
     * string, and it is rebuilt on the next lookup.
     */
    private final WeakHashMap<String, PackageRecord> mCaches = new WeakHashMap<>();
    private final Context mHostContext;
    private final Configuration mConfig = new Configuration();

    public PackageStyleCache(Context context) {
        mHostContext = context;
    }

    /**
     * Returns attribute info of a given app under specific theme
     *
     * @param pkg        an app's package name
     * @param resId      id of the theme
     * @param styleAttrs attrs want to get
     * @return info of attributes
     */
    public StyledAttributes obtainAttributes(String pkg, int resId, int[] styleAttrs) {
        synchronized (this) {
            PackageRecord rc = mCaches.get(pkg);
            HashMap<int[], StyledAttributes> lut = null;
            if (rc != null) {
                lut = rc.styles.get(resId);
                if (lut != null) {
                    // The innermost map has int[] keys, which hash by identity, so a hit needs the
                    // same array instance as before rather than equal contents.
                    StyledAttributes attrs = lut.get(styleAttrs);
                    // found in cache
                    if (attrs != null) {
                        return attrs;
                    }
                }
            } else {
                // create a new context of the guest
                Context guestContext;
                try {
                    guestContext = mHostContext.createPackageContext(pkg,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    // When the package is not found, the method returns null and caches nothing
                    // for that package.
                    return null;
                }
                if (guestContext == null) {
                    return null;
                }
                rc = new PackageRecord(guestContext);
                mCaches.put(pkg, rc);
            }
            // Reached for a new package or for a theme not seen yet. The per-theme map is created
            // even if obtaining the attributes then fails.
            if (lut == null) {
                lut = new HashMap<>();
                rc.styles.put(resId, lut);
            }
            StyledAttributes attrs;
            try {
                attrs = new StyledAttributes(
                        rc.context,
                        rc.context.obtainStyledAttributes(resId, styleAttrs)
                );
            } catch (Resources.NotFoundException e) {
                return null;
            }
            // The stored TypedArray is the same object handed to every later caller that uses this
            // package, theme and array instance.
            lut.put(styleAttrs, attrs);
            return attrs;
        }
    }

    public void invalidatePackage(String pkg) {
        synchronized (this) {
            mCaches.remove(pkg);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        synchronized (this) {
            int delta = mConfig.updateFrom(newConfig);
            // updateFrom returns the bits of what changed. If any of them falls inside this mask,
            // every cached package is dropped; otherwise the cache is kept.
            if ((delta & 0xbfffff5f) != 0) {
                mCaches.clear();
            }
        }
    }

    public static final class PackageRecord {
        public final Context context;
        /**
         * theme -> styleable -> typed array
         */
        private final SparseArray<HashMap<int[], StyledAttributes>> styles = new SparseArray<>();

        public PackageRecord(Context newContext) {
            this.context = newContext;
        }
    }

    public static final class StyledAttributes {

        public final Context context;
        public final TypedArray attributes;

        public StyledAttributes(Context context, TypedArray attributes) {
            this.context = context;
            this.attributes = attributes;
        }
    }
}
