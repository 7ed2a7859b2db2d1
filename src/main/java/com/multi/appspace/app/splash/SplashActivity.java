/*
 * Shows a full-screen themed splash, prepares the space runtime, then opens either the
 * required-update screen or the home screen and closes itself. onCreate sets the window flags and
 * theme, inflates the layout, recolors it, and then hands runStartupTasks to AsyncTaskRunner. The
 * success callback, openNextScreen, picks the destination. The startup task pads itself so the
 * splash lasts at least about 100 ms.
 */
package com.multi.appspace.app.splash;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.app.abs.ui.BaseActivity;
import com.multi.appspace.app.home.NewHomeActivity;
import com.multi.appspace.app.product.HostUpdateManager;
import com.multi.appspace.app.product.RequiredUpdateActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.stub.DaemonService;

import jonathanfinerty.once.Once;

import app.theme.ThemeColors;

/**
 * 启动页面
 */
public class SplashActivity extends BaseActivity {

    // ==============================
    //           Cycle Life
    // ==============================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the "First launch new Version" tag as to-do in the Once library every time the
        // splash is created.
        Once.toDo(0, "First launch new Version");
        // The full-screen flags go on before the layout is set, so the splash is drawn without the
        // status bar from its first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        DaemonService.startDaemonWithReason(this, "splash-create");
        // Runs before setContentView because it needs only the window and the content frame, which
        // already exist.
        applyWindowTheme();
        setContentView(R.layout.activity_splash);
        // Must follow setContentView, since it walks the inflated children to recolor them.
        applyContentTheme();
        // openNextScreen runs only once runStartupTasks has completed, and it receives no value.
        AsyncTaskRunner.create()
                .execute(this::runStartupTasks)
                .onSuccess(this::openNextScreen);
    }

    private void applyWindowTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        Window window = getWindow();
        if (window == null){
            return;
        }
        window.setStatusBarColor(colors.getSheetColor());
        window.setNavigationBarColor(colors.getSheetColor());
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(colors.getSheetColor());
        }
    }

    private void applyContentTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(colors.getSheetColor());
            if (content instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) content;
                if (group.getChildCount() > 0) {
                    group.getChildAt(0).setBackgroundColor(colors.getSheetColor());
                }
            }
        }
        // 递归设置所有 TextView 的颜色
        if (content instanceof ViewGroup) {
            setTextColorRecursive((ViewGroup) content, colors.getWarningColor());
        }
    }

    private void runStartupTasks() {
        long start = System.currentTimeMillis();
        ensureRuntimeReady();
        long elapsed = System.currentTimeMillis() - start;
        // Pads the task to a 100 ms minimum. If preparing takes 30 ms it sleeps 70 ms; at 150 ms
        // the wait is -50 and no sleep happens.
        long wait = 100 - elapsed;
        if (wait > 0){
            com.multi.appspace.app.abs.ui.AsyncTaskRunner.sleep(wait);
        }
    }

    private void openNextScreen(Void unused) {
        if (HostUpdateManager.isUpdateRequired(this)) {
            RequiredUpdateActivity.start(this);
        } else {
            NewHomeActivity.start(this);
        }
        // Finishing removes the splash, so back from the next screen does not return here.
        finish();
    }

    private void ensureRuntimeReady() {
        // prepare is skipped when the runtime already reports ready, so a relaunch costs only the
        // padding.
        if (!SpaceRuntime.get().isReady()) {
            SpaceRuntime.get().prepare();
        }
    }
    
    /**
     * 递归设置所有 TextView 的颜色
     * @param viewGroup 父视图组
     * @param color 要设置的颜色
     */
    private void setTextColorRecursive(ViewGroup viewGroup, int color) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Any TextView subclass, buttons included, gets the color. TextViews are leaves, so
            // only ViewGroups are descended into.
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setTextColorRecursive((ViewGroup) child, color);
            }
        }
    }

}
