/*
 * Helpers that rewrite a call's argument array in place. They find a String or Integer argument
 * through ArrayUtils, return the old value and put the host package name or the runtime uid from
 * SpaceRuntime in its slot. Callers see the change because the array itself is edited, not copied.
 * getAllInterfaces stands apart and gathers interfaces along a class chain.
 */
package app.runtime.args;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.ArrayUtils;

import java.util.Arrays;
import java.util.HashSet;

public class ArgUtils {

    /**
     * The result order follows the HashSet and is unspecified; each interface appears once,
     * however many classes declare it.
     */
    public static Class<?>[] getAllInterfaces(Class<?> cls) {
        HashSet<Class<?>> interfaces = new HashSet<>();
        collectInterfaces(cls, interfaces);
        Class<?>[] array = new Class<?>[interfaces.size()];
        interfaces.toArray(array);
        return array;
    }

    /**
     * Adds only the interfaces each class names directly, not their superinterfaces, then recurses
     * up the superclasses and stops at Object or null. For B extends A implements J, with A
     * implements I, the set gets J and then I.
     */
    public static void collectInterfaces(Class<?> cls, HashSet<Class<?>> interfaces) {
        Class<?>[] cis = cls.getInterfaces();
        if (cis.length != 0) {
            interfaces.addAll(Arrays.asList(cis));
        }
        Class<?> su = cls.getSuperclass();
        if (su != null && su != Object.class) {
            collectInterfaces(su, interfaces);
        }
    }


    /**
     * 从参数中获取第一个类型为 {@code clazz} 的参数
     */
    public static <T> T takeArgByType(Object[] argv, Class<T> clazz) {
        if (argv == null) {
            return null;
        }
        int index = ArrayUtils.indexOfFirst(argv, clazz);
        if (index != -1) {
            return (T) argv[index];
        }
        return null;
    }

    /**
     * 从参数中获取第一个类型为String的参数，并将该位置的数据改为当前app的包名
     */
    public static String takeStringArg(Object[] argv) {
        if (argv == null) {
            return null;
        }
        int index = ArrayUtils.indexOfFirst(argv, String.class);
        if (index != -1) {
            String arg = (String) argv[index];
            argv[index] = SpaceRuntime.get().getHostPackageName();
            return arg;
        }
        return null;
    }

    /**
     * 从参数中获取最后一个String的参数 并替换当前app包名
     */
    public static String takeLastStringArg(Object[] argv) {
        int index = ArrayUtils.indexOfLast(argv, String.class);
        if (index != -1) {
            String arg = (String) argv[index];
            argv[index] = SpaceRuntime.get().getHostPackageName();
            return arg;
        }
        return null;
    }

    /**
     * 若最后一个Integer参数等于当前进程uid，则替换为运行时的uid
     */
    public static void replaceUidArg(Object[] argv) {
        int index = ArrayUtils.indexOfLast(argv, Integer.class);
        if (index == -1) {
            return;
        }
        Integer uid = (Integer) argv[index];
        // Unboxes the last Integer for the comparison. With a process uid of 10123, an argument of
        // 10123 becomes SpaceRuntime's uid, while an argument of 1000 is kept.
        if (uid == android.os.Process.myUid()) {
            argv[index] = SpaceRuntime.get().getUid();
        }
    }

    /**
     * 从参数指定位置获取String的参数 并替换当前app包名
     */
    public static String takeStringArgAt(Object[] argv, int atIndex) {
        int index = ArrayUtils.indexOf(argv, String.class, atIndex);
        if (index != -1) {
            String arg = (String) argv[index];
            argv[index] = SpaceRuntime.get().getHostPackageName();
            return arg;
        }
        return null;
    }
}
