package com.multi.appspace.runtime.client.stub;

import android.app.Activity;
import android.os.Bundle;

/**
 * The manifest's stand-in for a guest activity: the server starts the stub of the guest process's
 * slot, and LaunchMessageCallback swaps the launch for the guest activity, so the stub itself only
 * runs when there is no guest activity to show; then it closes.
 */
public abstract class StubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
