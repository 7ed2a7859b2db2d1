/*
 * Loads the hidden cache-directory class into TYPE when this class is initialised, and declares a
 * setupDiskCache field handle whose target class is File.
 */
package app.renderscript.cache;

import java.io.File;

import mirror.Reflector;
import mirror.ReflectedField;
import mirror.TargetClass;

// Mirror of the hidden android.renderscript.RenderScriptCacheDir class.
@SuppressWarnings("unused")
public class RenderScriptCacheHelper {

    /**
     * Runs during static initialisation, so an exception thrown inside Reflector.load surfaces on
     * first use of this class.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static          Class<?>          TYPE         = Reflector.load(RenderScriptCacheHelper.class, "android.renderscript.RenderScriptCacheDir");

    @TargetClass(File.class)
    public static          ReflectedField<Void> setupDiskCache;
}
