package mirror;

import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Mirrors of {@link PackageInstaller}'s nested classes.
 */
public class PackageInstallerMirror {

    /**
     * Instance fields of {@link PackageInstaller.SessionParams}. {@code grantedRuntimePermissions}
     * is absent on newer platforms (API 35 has none), where its handle stays null.
     */
    public static class SessionParamFields {
        public static Class<?> TYPE = Reflector.load(SessionParamFields.class, PackageInstaller.SessionParams.class);
        public static ReflectedInstanceField<Integer> mode;
        public static ReflectedInstanceField<Integer> installFlags;
        public static ReflectedInstanceField<Integer> installLocation;
        public static ReflectedInstanceField<Long> sizeBytes;
        public static ReflectedInstanceField<String> appPackageName;
        public static ReflectedInstanceField<Bitmap> appIcon;
        public static ReflectedInstanceField<String> appLabel;
        public static ReflectedInstanceField<Long> appIconLastModified;
        public static ReflectedInstanceField<Uri> originatingUri;
        public static ReflectedInstanceField<Uri> referrerUri;
        public static ReflectedInstanceField<String> abiOverride;
        public static ReflectedInstanceField<String> volumeUuid;
        public static ReflectedInstanceField<String[]> grantedRuntimePermissions;
    }
}
