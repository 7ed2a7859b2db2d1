package contentmirror;

import android.content.ContentResolver;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@link ContentResolver} 反射封装
 */
public class ContentResolverMirror {
    public static Class<?> TYPE = Reflector.load(ContentResolverMirror.class, ContentResolver.class);

    public static ReflectedInstanceField<String> mPackageName;
}
