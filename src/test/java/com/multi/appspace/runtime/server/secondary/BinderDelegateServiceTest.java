package com.multi.appspace.runtime.server.secondary;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.server.IBinderDelegateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The binder delegate hands a Play Core service to a guest with the guest as its caller. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Host.BinderShadow.class)
public class BinderDelegateServiceTest {
    @Test
    public void playCoreServiceSeesTheClientAsCaller() throws Exception {
        Host.boot(":x", System.out);
        String descriptor = "com.google.android.play.core.assetpacks.protocol.IAssetModuleService";
        int[] caller = new int[2];
        Binder service = new Binder(descriptor) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                caller[0] = Binder.getCallingUid();
                caller[1] = Binder.getCallingPid();
                return true;
            }
        };
        ComponentName component = new ComponentName("com.android.vending", "com.google.android.finsky.assetmoduleservice.AssetModuleService");
        IBinderDelegateService delegate = IBinderDelegateService.Stub.asInterface(
                new BinderDelegateService(component, service, "com.example.guest", 10123));

        assertEquals(component, delegate.getComponent());
        delegate.getService().transact(1, Parcel.obtain(), Parcel.obtain(), 0);
        assertEquals(10123, caller[0]);
        assertEquals(0, caller[1]);
    }
}
