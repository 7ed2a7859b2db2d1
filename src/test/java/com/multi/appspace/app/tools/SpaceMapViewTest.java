package com.multi.appspace.app.tools;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpaceMapViewTest {

    @Test
    public void tapOnMarkerOfEachKindSelectsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = Host.boot("main", System.out);
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "space-tools-overlay")
                .putExtra("show_map", true)).run(500);
        View window = ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class)))
                .getViews().get(0);
        MarkerImageView map = find(window);
        // The screen draws the window; the map decodes its image off the main thread and gets ready in a draw.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50 && !map.isReady(); i++) {
            window.draw(screen);
            host.run(100);
        }
        // Markers m1 (a tower) and m2 (a phone booth) of res/raw/space_map_markers.txt.
        int[] kinds = {R.string.hethereau_marker_wertheimer_tower, R.string.hethereau_marker_rerorero};
        for (int i = 0; i < kinds.length; i++) {
            PointF at = map.sourceToViewCoord(112 + 160 * i, 112);
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
            host.run(500);
            assertNotNull(Host.find(window, host.app.getString(kinds[i]) + " · Placeholder " + (i + 1)));
        }
    }

    private static MarkerImageView find(View view) {
        if (view instanceof MarkerImageView) return (MarkerImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MarkerImageView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
