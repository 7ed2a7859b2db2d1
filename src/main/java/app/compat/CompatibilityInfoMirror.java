/*
 * Declares a reflection mirror of android.content.res.CompatibilityInfo, loaded by class name
 * through RefClass.load, with handles for its DEFAULT_COMPATIBILITY_INFO static field and a
 * four-argument constructor.
 */
package app.compat;

import android.content.pm.ApplicationInfo;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefConstructor;
import mirror.RefStaticObject;

public class CompatibilityInfoMirror {
    public static Class<?> TYPE = RefClass.load(CompatibilityInfoMirror.class, "android.content.res.CompatibilityInfo");
    public static RefStaticObject<Object> DEFAULT_COMPATIBILITY_INFO;
    @MethodParams({ApplicationInfo.class, int.class, int.class, boolean.class})
    public static RefConstructor ctor;
}
