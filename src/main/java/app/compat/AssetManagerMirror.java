/*
 * Declares a reflection mirror of AssetManager, loaded through RefClass.load, with handles for its
 * constructor and an addAssetPath method taking a String and yielding Integer.
 */
package app.compat;

import android.content.res.AssetManager;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefConstructor;
import mirror.RefMethod;

public class AssetManagerMirror {
    public static Class<?> TYPE = RefClass.load(AssetManagerMirror.class, AssetManager.class);
    public static RefConstructor<AssetManager> ctor;
    @MethodParams(String.class)
    public static RefMethod<Integer> addAssetPath;
}
