package content;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.content.IContentService} 反射封装
 */
public class ContentServiceMirror {

    /**
     * {@code android.content.IContentService.Stub}
     */
    public static class ContentStubMirror {
        public static Class<?> TYPE = Reflector.load(ContentStubMirror.class, "android.content.IContentService$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
