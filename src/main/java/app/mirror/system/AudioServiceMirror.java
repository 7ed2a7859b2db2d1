/*
 * Mirrors the hidden IAudioService interface and its nested Stub. Each one gets its TYPE by
 * passing a class name string to Reflector.
 */
package app.mirror.system;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * android.media.IAudioService
 */
public class AudioServiceMirror {

    public static Class<?> TYPE = Reflector.resolveTypeByName(AudioServiceMirror.class, "android.media.IAudioService");

    /**
     * {@link android.media.IAudioService.Stub}
     */
    public static class AudioStubMirror {

        public static Class<?> TYPE = Reflector.resolveTypeByName(AudioStubMirror.class, "android.media.IAudioService$Stub");

        /**
         * Starts null; the annotation ties IBinder to this asInterface mirror.
         */
        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;

    }
}
