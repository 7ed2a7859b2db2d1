/*
 * Mirrors the hidden IMediaRouterService interface and its Stub, with the TYPE of each resolved by
 * name through Reflector.
 */
package app.mirror.system;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * android.media.IMediaRouterService
 */
public class MediaRouterServiceMirror {

    public static Class<?> TYPE = Reflector.resolveTypeByName(MediaRouterServiceMirror.class, "android.media.IMediaRouterService");


    /**
     * {@link android.media.IMediaRouterService.Stub}
     */
    public static class MediaRouterStubMirror {

        public static Class<?> TYPE = Reflector.resolveTypeByName(MediaRouterStubMirror.class, "android.media.IMediaRouterService$Stub");

        /**
         * Starts null; its annotation names IBinder for this asInterface mirror.
         */
        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
