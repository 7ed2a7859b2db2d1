/*
 * Mirrors MediaRouter and its nested Static class for reflection. The outer TYPE comes from the
 * MediaRouter class itself, and the nested TYPEs come from the string name of MediaRouter$Static.
 * The other static fields are declared with no value.
 */
package app.mirror.system;

import android.media.MediaRouter;
import android.os.IInterface;

import mirror.ReflectedStaticField;
import mirror.Reflector;
import mirror.ServiceFetcher;

/**
 * android.media.MediaRouter
 */
public class MediaRouterMirror {


    public static Class<?> TYPE = Reflector.resolveType(MediaRouterMirror.class, MediaRouter.class);

    public static ServiceFetcher sStatic;


    /**
     * {@link android.media.MediaRouter.Static}
     */
    public static class MediaRouterStaticMirror {

        public static Class<?> TYPE = Reflector.resolveTypeByName(MediaRouterStaticMirror.class, "android.media.MediaRouter$Static");

        public static ReflectedStaticField<IInterface> mMediaRouterService;
    }


    /**
     * {@link android.media.MediaRouter.Static}
     */
    public static class AudioStaticMirror {

        /**
         * Resolves the same nested class name as MediaRouterStaticMirror, so both mirrors target
         * one type and differ only in the field they declare.
         */
        public static Class<?> TYPE = Reflector.resolveTypeByName(AudioStaticMirror.class, "android.media.MediaRouter$Static");

        public static ReflectedStaticField<IInterface> mAudioService;
    }
}
