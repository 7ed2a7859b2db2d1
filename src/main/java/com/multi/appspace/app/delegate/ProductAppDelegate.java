/*
 * An app delegate that adds one product step to startup: it initializes Firebase policy control
 * with the application after the base initialization has run.
 */
package com.multi.appspace.app.delegate;

import android.app.Application;

import com.multi.appspace.app.product.FirebasePolicyControl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

public class ProductAppDelegate extends AppDelegate {

    public ProductAppDelegate(Application application, SpaceRuntime runtime) {
        super(application, runtime);
    }

    @Override
    public void init() {
        super.init();
        FirebasePolicyControl.initialize(application);
    }
}
