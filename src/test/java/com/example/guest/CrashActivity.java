package com.example.guest;

import android.app.Activity;
import android.os.Bundle;

/** A guest activity that throws as it is created (guest.apk's manifest names it). */
public class CrashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new IllegalStateException("guest activity threw");
    }
}
