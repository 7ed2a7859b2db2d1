package mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.PackageInstaller;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReflectorTest {

    public static class Base {
        private String greet(String who) {
            return "hi " + who;
        }
    }

    public static class Target extends Base {
        private static final int CODE = 7;
        private static String sName = "a";
        private final Object token;
        private long count;

        private Target() {
            this("none");
        }

        private Target(Object token) {
            this.token = token;
        }

        private static String pick(String s) {
            return "s:" + s;
        }

        private static String pick(int i) {
            return "i:" + i;
        }

        private int add(int a, int b) {
            return a + b;
        }

        private static void fail(boolean checked) throws IOException {
            if (checked) {
                throw new IOException("io");
            }
            throw new IllegalStateException("boom");
        }
    }

    public static class TargetMirror {
        public static Class<?> TYPE = Reflector.loadByName(TargetMirror.class, "mirror.ReflectorTest$Target");
        @TargetClass(int.class)
        public static ReflectedField<String> pick;
        public static ReflectedField<Void> fail;
        public static ReflectedMethod<Integer> add;
        public static ReflectedMethod<String> greet;
        public static ReflectedInstanceField<Long> count;
        public static ReflectedStaticField<Object> token;
        public static ServiceFetcher<String> sName;
        public static StaticIntRef CODE;
        public static RefConstructor<Target> ctor;
    }

    public static class TargetRef {
        public static Class<?> TYPE = RefClass.load(TargetRef.class, Target.class);
        @MethodParams(String.class)
        public static RefStaticMethod<String> pick;
        public static RefMethod<Integer> add;
        public static RefStaticObject<String> sName;
        @MethodParams(Object.class)
        public static RefConstructor<Target> ctor;
    }

    public static class LackingMirror {
        public static Class<?> TYPE = Reflector.load(LackingMirror.class, Target.class);
        @TargetClass(long.class)
        public static ReflectedField<String> pick;
        public static ReflectedField<Integer> add;
        public static ReflectedInstanceField<Object> missing;
        public static ReflectedMethod<Integer> greet;
    }

    public static class AbsentMirror {
        public static Class<?> TYPE = Reflector.loadByName(AbsentMirror.class, "mirror.NoSuchTarget");
        public static ReflectedField<Object> pick;
    }

    @Test
    public void bindsByNameAndSelectorPicksOverload() {
        assertSame(Target.class, TargetMirror.TYPE);
        assertSame(Target.class, TargetRef.TYPE);
        assertEquals("i:3", TargetMirror.pick.call(3));
        assertEquals("s:x", TargetRef.pick.call("x"));
        assertEquals("none", TargetMirror.token.get(TargetMirror.ctor.newInstance()));
        assertEquals("t", TargetMirror.token.get(TargetRef.ctor.newInstance("t")));
    }

    @Test
    public void lackingMembersLeaveNullHandlesAndClassStillLoads() {
        assertSame(Target.class, LackingMirror.TYPE);
        assertNull(LackingMirror.pick);
        assertNull(LackingMirror.add);
        assertNull(LackingMirror.missing);
        assertNotNull(LackingMirror.greet);

        assertNull(AbsentMirror.TYPE);
        assertNull(AbsentMirror.pick);

        // API 35 has no SessionParams.grantedRuntimePermissions.
        assertNull(PackageInstallerMirror.SessionParamFields.grantedRuntimePermissions);
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_INHERIT_EXISTING);
        PackageInstallerMirror.SessionParamFields.sizeBytes.set(params, 42L);
        assertEquals(2, (int) PackageInstallerMirror.SessionParamFields.mode.get(params));
        assertEquals(42L, (long) PackageInstallerMirror.SessionParamFields.sizeBytes.get(params));
    }

    @Test
    public void getSetAndCallReachTheRealMembers() throws Exception {
        Target target = new Target();
        TargetMirror.count.set(target, 5L);
        assertEquals(5L, target.count);
        TargetMirror.token.set(target, "final");
        assertEquals("final", target.token);
        assertEquals(5, (int) TargetMirror.add.call(target, 2, 3));
        assertEquals(9, (int) TargetRef.add.invoke(target, 4, 5));
        assertEquals("hi b", TargetMirror.greet.call(target, "b"));

        assertEquals(7, TargetMirror.CODE.get());
        assertSame(String.class, TargetRef.sName.type());
        TargetMirror.sName.set("b");
        assertEquals("b", TargetRef.sName.get());
        TargetRef.sName.set("a");
        assertEquals("a", Target.sName);

        try {
            TargetMirror.fail.call(false);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        try {
            TargetMirror.fail.call(true);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
