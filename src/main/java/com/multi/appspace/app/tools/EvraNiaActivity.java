/*
 * Shows the tools panel inside an ordinary activity instead of a floating overlay. The base
 * context is wrapped for the chosen locale, and the bars and content background take the theme's
 * sheet color. The panel view is then built from the launching intent. As the panel's host, the
 * activity reports a non-compact layout and finishes when the panel asks to close. A map request
 * is handed to the overlay service only when overlay permission is already granted. Later intents
 * go to the same panel controller, so the view is not rebuilt.
 */
package com.multi.appspace.app.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import com.multi.appspace.app.product.LocaleSettings;
import app.theme.ThemeColors;

public class EvraNiaActivity extends Activity implements EvraNiaPanel.PanelHost {
    public static final String ACTION_TOOLS_UI = "com.multi.appspace.TOOLS_UI";

    private EvraNiaPanel panelController;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleSettings.wrapBaseContext(base));
    }

    @Override
    public boolean compactOverlay() {
        return false;
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void onMapRequested() {
        // If permission is missing, ensureOverlayPermission has already opened the settings screen
        // and shown a toast, so the activity stays open and no map is started.
        if (SpaceOverlayService.ensureOverlayPermission(this)) {
            SpaceOverlayService.startMap(this);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below; requesting them after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyWindowColors();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        panelController = new EvraNiaPanel(this, this);
        setContentView(panelController.createView(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent, which the panel then reads
        // through handleNewIntent.
        setIntent(intent);
        if (panelController != null) {
            panelController.handleNewIntent(intent);
        }
    }

    @Override
    public void prepareDialog(AlertDialog dialog) {}

    private void applyWindowColors() {
        ThemeColors colors = ThemeColors.getInstance();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setStatusBarColor(colors.getSheetColor());
        window.setNavigationBarColor(colors.getSheetColor());
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(colors.getSheetColor());
        }
    }
}
