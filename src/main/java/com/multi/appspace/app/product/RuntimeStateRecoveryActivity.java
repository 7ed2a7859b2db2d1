/*
 * Shows a recovery screen that blocks use while the runtime state from RuntimeStateReader is not
 * ready, and offers retry and a copy of startup diagnostics. Both actions do their slow work on a
 * named background thread and hand the result back through runOnUiThread, where button states and
 * the status line change. refreshStatus closes the screen once the state reports ready; otherwise
 * it shows the failure message, the decision, or a hint. A successful retry shows a toast, then
 * kills its own process after a short delay.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.BaseActivity;
import app.theme.DrawableFactory;
import app.theme.ThemeColors;

/**
 * Registers no listener; the status is read again on create, on resume and after each retry.
 */
public final class RuntimeStateRecoveryActivity extends BaseActivity {
    
    /**
     * Disabled while a diagnostics report is built, and enabled again in copyToClipboard.
     */
    private Button copyButton;
    
    private Button retryButton;
    
    private TextView statusText;
    
    private TextView messageText;
    
    /**
     * True from a retry tap until onRetryResult runs. It blocks overlapping retries and makes
     * onResume skip its refresh so the retrying text stays. It is read and written only on the
     * main thread.
     */
    private boolean retrying;

    
    /**
     * Filled buttons use overlay-colored text on a rounded fill, and outlined ones use the primary
     * icon color on a border. Text is 15sp bold and keeps its case.
     */
    private Button createButton(String text, boolean filled) {
        ThemeColors theme = ThemeColors.getInstance();
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(2, 15.0f);
        button.setTypeface(Typeface.DEFAULT, 1);
        button.setTextColor(filled ? theme.getOverlayColor() : theme.getPrimaryIconColor());
        Resources resources = getResources();
        button.setBackground(filled ? DrawableFactory.createDefaultRoundedDrawable(resources, 7.0f) : DrawableFactory.createBorderDrawable(resources, false, 7.0f));
        return button;
    }

    
    private TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(2, sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, 1);
        }
        return view;
    }

    
    /**
     * Rounds to the nearest pixel; for example, dp(52) at density 3.0 gives 156.
     */
    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(1, dp, getResources().getDisplayMetrics()));
    }

    
    private LinearLayout.LayoutParams buttonParams(int height) {
        return new LinearLayout.LayoutParams(-1, height);
    }

    
    private LinearLayout.LayoutParams matchWrapParams() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    
    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    
    private void onRetryClicked(View view) {
        retry();
    }

    
    private void onCopyClicked(View view) {
        copyDiagnostics();
    }

    
    /**
     * The button stays disabled until the report arrives, so a second tap cannot start another
     * report thread.
     */
    private void copyDiagnostics() {
        this.copyButton.setEnabled(false);
        new Thread(this::loadDiagnostics, "runtime-state-diagnostics").start();
    }

    
    /**
     * The flag and button are reset before the finishing check, so the state is consistent even if
     * the screen is going away. On ready, the toast has 1200 ms to show before the process is
     * killed. Otherwise refreshStatus sets the line from the current state, or closes the screen.
     */
    private void onRetryResult(boolean ready) {
        this.retrying = false;
        this.retryButton.setEnabled(true);
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }
        if (ready) {
            Toast.makeText(this, R.string.runtime_state_recovery_recovered, 0).show();
            // A main-looper handler runs the restart on the UI thread, whatever happens to the
            // activity in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(() -> restartProcess(), 1200L);
        } else {
            this.statusText.setText(R.string.runtime_state_recovery_still_blocked);
            this.refreshStatus();
        }
    }

    
    /**
     * An empty or null report gives a not-ready toast, and a missing clipboard service gives
     * copy-failed. Otherwise the report is copied as plain text labelled with the diagnostics
     * title. The button is enabled again in every case.
     */
    private void copyToClipboard(String report) {
        int messageRes;
        this.copyButton.setEnabled(true);
        if (TextUtils.isEmpty(report)) {
            messageRes = R.string.startup_diagnostics_not_ready;
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
            if (clipboard == null) {
                messageRes = R.string.startup_diagnostics_copy_failed;
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.startup_diagnostics_title), report));
                messageRes = R.string.startup_diagnostics_copied;
            }
        }
        Toast.makeText(this, messageRes, 0).show();
    }

    
    /**
     * Repeated taps while a check is running return here without starting another thread.
     */
    private void retry() {
        if (this.retrying) {
            return;
        }
        this.retrying = true;
        this.retryButton.setEnabled(false);
        this.statusText.setText(R.string.runtime_state_recovery_retrying);
        new Thread(this::checkRecovery, "runtime-state-retry").start();
    }

    
    /**
     * Runs on the retry thread. The result sits in a final local so that the lambda posted to the
     * UI thread can read it.
     */
    private void checkRecovery() {
        final boolean ready = RuntimeStateReader.isRetryReady(this);
        runOnUiThread(() -> onRetryResult(ready));
    }

    
    /**
     * Any throwable while building the report leaves it null, which copyToClipboard reports as not
     * ready.
     */
    private void loadDiagnostics() {
        String report = null;
        try {
            report = StartupDiagnostics.buildReport(this, null, -1, null).text;
        } catch (Throwable th) {
        }
        final String result = report;
        runOnUiThread(() -> copyToClipboard(result));
    }

    
    /**
     * Kills the current process by its own pid; System.exit is reached only if the kill has not
     * already ended it.
     */
    private static void restartProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    
    /**
     * Reads the state on the calling thread. A ready state closes the screen. A failure message
     * takes precedence over the decision, and either is formatted into the same failure string;
     * with neither, the hint is shown.
     */
    private void refreshStatus() {
        RuntimeStateReader.RuntimeState state = RuntimeStateReader.readState(this);
        if (state.ready) {
            finish();
            return;
        }
        if (!TextUtils.isEmpty(state.failureMessage)) {
            this.statusText.setText(getString(R.string.runtime_state_recovery_failure, state.failureMessage));
        } else if (!TextUtils.isEmpty(state.decision)) {
            this.statusText.setText(getString(R.string.runtime_state_recovery_failure, state.decision));
        } else {
            this.statusText.setText(R.string.runtime_state_recovery_hint);
        }
    }

    
    /**
     * Uses the same centered column inside a scroll view as the update screen. Here the message is
     * fixed text and the status line starts with the hint.
     */
    private void buildLayout() {
        ThemeColors theme = ThemeColors.getInstance();
        getWindow().setStatusBarColor(theme.getSheetColor());
        getWindow().setNavigationBarColor(theme.getSheetColor());

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(theme.getSheetColor());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(44), dp(24), dp(28));
        scrollView.addView(root, new FrameLayout.LayoutParams(-1, -2));

        TextView badge = createTextView(getString(R.string.runtime_state_recovery_badge), 13, theme.getHeaderColor(), true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(12), dp(6), dp(12), dp(6));
        badge.setBackground(DrawableFactory.createRoundedDrawable(
                getResources(),
                theme.getRowColor(false),
                16.0f,
                theme.getHeaderColor()));
        root.addView(badge, wrapParams());

        TextView title = createTextView(getString(R.string.runtime_state_recovery_title), 24, theme.getWarningColor(), true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = matchWrapParams();
        titleParams.topMargin = dp(24);
        root.addView(title, titleParams);

        messageText = createTextView(getString(R.string.runtime_state_recovery_message), 15, theme.getScrimColor(), false);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams messageParams = matchWrapParams();
        messageParams.topMargin = dp(18);
        root.addView(messageText, messageParams);

        // Retry is the filled primary action at 52dp tall; copy is the outlined 48dp button below
        // it.
        retryButton = createButton(getString(R.string.runtime_state_recovery_retry), true);
        retryButton.setOnClickListener(this::onRetryClicked);
        LinearLayout.LayoutParams retryParams = buttonParams(dp(52));
        retryParams.topMargin = dp(30);
        root.addView(retryButton, retryParams);

        copyButton = createButton(getString(R.string.runtime_state_recovery_copy), false);
        copyButton.setOnClickListener(this::onCopyClicked);
        LinearLayout.LayoutParams copyParams = buttonParams(dp(48));
        copyParams.topMargin = dp(12);
        root.addView(copyButton, copyParams);

        statusText = createTextView(getString(R.string.runtime_state_recovery_hint), 12, theme.getFooterColor(), false);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = matchWrapParams();
        statusParams.topMargin = dp(18);
        root.addView(statusText, statusParams);

        setContentView(scrollView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before refreshStatus writes to statusText.
        super.onCreate(savedInstanceState);
        buildLayout();
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while a retry is in flight, so the retrying text stays until onRetryResult
        // replaces it.
        if (!this.retrying) {
            refreshStatus();
        }
    }

    /**
     * Back is ignored, so the screen closes only through refreshStatus or the process restart.
     */
    @Override
    public void onBackPressed() {
    }

    
    public static void start(Context context) {
        // Does nothing for a null context, or when the caller is already this screen.
        if (context == null || (context instanceof RuntimeStateRecoveryActivity)) {
            return;
        }
        Intent intent = new Intent(context, RuntimeStateRecoveryActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a
        // second copy.
        intent.addFlags(603979776);
        // NEW_TASK is required when the caller is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(268435456);
        }
        // Any exception from the launch is caught and dropped; callers get no result.
        try {
            context.startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
