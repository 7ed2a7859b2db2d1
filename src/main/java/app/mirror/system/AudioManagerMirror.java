/*
 * Mirrors AudioManager for reflection: TYPE comes from Reflector.resolveType, while sService and
 * getService are declared with no value and stay null unless assigned elsewhere.
 */
package app.mirror.system;

import android.media.AudioManager;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.ServiceFetcher;

/**
 * android.media.AudioManager
 */
public class AudioManagerMirror {

    public static Class<?> TYPE = Reflector.resolveType(AudioManagerMirror.class, AudioManager.class);

    public static ServiceFetcher<IInterface> sService;

    public static ReflectedField getService;
}
