package com.multi.appspace.runtime.server.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import com.multi.appspace.runtime.helper.utils.ReflectHelper;

/**
 * Makes the icons of a guest's notification drawable by the system once the host posts it: a
 * resource icon names the guest package, which the device does not know, so it becomes a bitmap
 * drawn from the guest's APK.
 */
public class NotificationResourceFixer {

    /** Fixes the icons of the notification's actions with the guest's context (null: not installed). */
    public void fixResources(Context context, Notification notification) {
        if (notification.actions == null) {
            return;
        }
        for (Notification.Action action : notification.actions) {
            fixIcon(action.getIcon(), context, context != null);
        }
    }

    /**
     * Turns a resource icon into a bitmap icon drawn from the guest's resources, in place. Does
     * nothing to other icons, or when the guest is not installed in the space.
     */
    public void fixIcon(Icon icon, Context context, boolean installed) {
        if (icon == null || !installed || icon.getType() != Icon.TYPE_RESOURCE) {
            return;
        }
        Drawable drawable = context.getResources().getDrawable(icon.getResId(), null);
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        ReflectHelper iconFields = ReflectHelper.of(icon);
        iconFields.setField("mType", Icon.TYPE_BITMAP);
        iconFields.setField("mObj1", bitmap);
        iconFields.setField("mString1", null);
    }
}
