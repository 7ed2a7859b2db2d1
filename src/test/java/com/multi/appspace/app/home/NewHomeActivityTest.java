package com.multi.appspace.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.product.GuestPackageNames;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewHomeActivityTest {

    @Test
    public void homeListsTheGuestPackages() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, NewHomeActivity.class)).run(300);

        assertEquals(NewHomeActivity.class, host.top().getClass());
        List<String> texts = Host.texts(host.top().getWindow().getDecorView());
        // Neither game is on this device, so each row shows its package name.
        for (String pkg : GuestPackageNames.PACKAGES) {
            assertTrue(pkg + " in " + texts, texts.contains(pkg));
        }
    }

    @Test
    public void updateCheckAnswers() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, NewHomeActivity.class)).run(300);
        host.top().findViewById(R.id.home_check_update).performClick();
        host.run(500);

        // No policy fetcher is installed until Firebase policy control joins the start.
        assertEquals(host.app.getString(R.string.host_update_service_unavailable),
                ShadowToast.getTextOfLatestToast());
    }
}
