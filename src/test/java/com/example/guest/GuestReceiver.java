package com.example.guest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.multi.appspace.runtime.helper.utils.ActivityUtils;

/**
 * The guest app's receiver (guest.apk's manifest names it for PING): it records what it got and
 * answers an ordered broadcast with "pong" and the note.
 */
public class GuestReceiver extends BroadcastReceiver {
    public static String got;
    public static String answer;

    @Override
    public void onReceive(Context context, Intent intent) {
        got = intent.getAction() + " note=" + intent.getStringExtra("note") + " package=" + context.getPackageName();
        Log.i("GuestReceiver", "Guest receiver got " + got);
        if (isOrderedBroadcast()) setResult(Activity.RESULT_OK, "pong " + intent.getStringExtra("note"), null);
    }

    /**
     * Sends this app an ordered PING and logs the answer, as the host's broadcast, as the broadcast
     * hook sends a guest's.
     */
    static void ping(Context context) {
        Intent ping = new Intent("com.example.guest.PING").putExtra("note", "from the guest");
        context.sendOrderedBroadcast(ActivityUtils.toBroadcastIntent(ping, 0), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer = getResultCode() + " " + getResultData();
                Log.i("GuestReceiver", "Guest broadcast answered: " + answer);
            }
        }, null, 0, null, null);
    }
}
