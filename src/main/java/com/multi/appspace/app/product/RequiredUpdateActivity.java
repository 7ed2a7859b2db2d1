/*
 * Shows a full-screen notice that the running host build must be updated, built in code from theme
 * colors. onCreate builds the views and fills them from HostUpdateManager's current policy.
 * onResume fills them again, and while started the activity also listens for policy changes. Every
 * refresh path closes the screen once the policy stops reporting REQUIRED for the current version
 * code. The update button opens the policy's download link, and recheck runs a fresh check whose
 * callback either updates the status line or closes the screen.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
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
 * Listens for updates only between onStart and onStop; changes made while stopped are picked up by
 * the refresh in onResume instead.
 */
public final class RequiredUpdateActivity extends BaseActivity implements HostUpdateManager.UpdateListener {
    
    /**
     * Disabled while a check is in flight, and enabled again by onCheckResult or refreshUi.
     */
    private Button recheckButton;
    
    /**
     * Starts with the required hint, then reports the progress and outcome of a manual recheck.
     */
    private TextView statusText;
    
    private Button updateButton;
    
    /**
     * Assigned in buildLayout; refreshUi treats a null value here as meaning the views are not
     * built yet.
     */
    private TextView versionText;
    
    private TextView messageText;

    
    /**
     * Filled buttons use overlay-colored text on a rounded fill, and outlined ones use the primary
     * icon color on a border, both with a 7-unit corner radius. Text is 15sp bold (unit 2 is SP,
     * style 1 is bold) and keeps its case.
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

    
    /**
     * Size is in scaled pixels, so it follows the user's font scale. Only bold sets a typeface;
     * otherwise the default style is kept.
     */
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
     * Converts density-independent pixels to whole pixels, rounding to nearest; for example,
     * dp(44) at density 2.625 is 115.5, which rounds to 116.
     */
    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(1, dp, getResources().getDisplayMetrics()));
    }

    
    /**
     * Disabling recheck first stops repeated taps from queuing several checks; only onCheckResult
     * turns it back on.
     */
    private void startCheck() {
        this.recheckButton.setEnabled(false);
        this.statusText.setText(R.string.host_update_checking);
        HostUpdateManager.checkNow(result -> onCheckResult(result));
    }

    
    /**
     * Shows a long toast when the link for the current policy could not be opened.
     */
    private void onUpdateClicked(View view) {
        if (!HostUpdateManager.openUpdateUrlForCurrent(this)) {
            Toast.makeText(this, R.string.host_update_open_failed, 1).show();
        }
    }

    
    private void onRecheckClicked(View view) {
        startCheck();
    }

    /**
     * Any status other than REQUIRED closes the screen; a still-required policy only redraws the
     * texts.
     */
    @Override
    public void onUpdateChanged(AppUpdateInfo policy, AppUpdateInfo.UpdateStatus status) {
        if (status != AppUpdateInfo.UpdateStatus.REQUIRED) {
            finish();
        } else {
            refreshUi();
        }
    }

    
    /**
     * The callback may arrive after the user has left, so a finishing or destroyed activity is not
     * touched. FAILED and UNAVAILABLE only change the status line and keep the screen. A REQUIRED
     * result redraws from the policy, and any other requirement shows a short toast and closes.
     */
    private void onCheckResult(HostUpdateManager.UpdateResult result) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        this.recheckButton.setEnabled(true);
        if (result.code == HostUpdateManager.ResultCode.FAILED) {
            this.statusText.setText(R.string.host_update_check_failed);
        } else if (result.code == HostUpdateManager.ResultCode.UNAVAILABLE) {
            this.statusText.setText(R.string.host_update_service_unavailable);
        } else if (result.requirement == AppUpdateInfo.UpdateStatus.REQUIRED) {
            this.statusText.setText(R.string.host_update_still_required);
            refreshUi();
        } else {
            Toast.makeText(this, R.string.host_update_restriction_cleared, 0).show();
            finish();
        }
    }

    
    /**
     * Builds a centered vertical column inside a scroll view that fills the window, so long
     * release notes can scroll. The version and message texts start empty and are filled by
     * refreshUi.
     */
    private void buildLayout() {
        ThemeColors theme = ThemeColors.getInstance();
        // The system bars take the sheet color so they match the scroll view background.
        getWindow().setStatusBarColor(theme.getSheetColor());
        getWindow().setNavigationBarColor(theme.getSheetColor());

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(theme.getSheetColor());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(44), dp(24), dp(28));
        // Here -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the column spans the width and grows
        // with its content.
        scrollView.addView(root, new FrameLayout.LayoutParams(-1, -2));

        TextView badge = createTextView(getString(R.string.host_update_required_badge), 13, theme.getHeaderColor(), true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(12), dp(6), dp(12), dp(6));
        // The badge gets a rounded row-colored background outlined in the header color, matching
        // its text.
        badge.setBackground(DrawableFactory.createRoundedDrawable(
                getResources(),
                theme.getRowColor(false),
                16.0f,
                theme.getHeaderColor()));
        root.addView(badge, wrapParams());

        TextView title = createTextView(getString(R.string.host_update_required_title), 27, theme.getWarningColor(), true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = matchWrapParams();
        titleParams.topMargin = dp(24);
        root.addView(title, titleParams);

        // Assigned before refreshUi can run, because refreshUi uses this field's null state as its
        // guard.
        versionText = createTextView("", 14, theme.getSliderColor(), true);
        versionText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams versionParams = matchWrapParams();
        versionParams.topMargin = dp(14);
        root.addView(versionText, versionParams);

        messageText = createTextView("", 15, theme.getScrimColor(), false);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams messageParams = matchWrapParams();
        messageParams.topMargin = dp(18);
        root.addView(messageText, messageParams);

        updateButton = createButton(getString(R.string.host_update_now), true);
        updateButton.setOnClickListener(this::onUpdateClicked);
        // Both action buttons span the full width at a fixed height: 52dp for the primary action
        // and 48dp for recheck.
        LinearLayout.LayoutParams updateParams = buttonParams(dp(52));
        updateParams.topMargin = dp(30);
        root.addView(updateButton, updateParams);

        recheckButton = createButton(getString(R.string.host_update_recheck), false);
        recheckButton.setOnClickListener(this::onRecheckClicked);
        LinearLayout.LayoutParams recheckParams = buttonParams(dp(48));
        recheckParams.topMargin = dp(12);
        root.addView(recheckButton, recheckParams);

        statusText = createTextView(getString(R.string.host_update_required_hint), 12, theme.getFooterColor(), false);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = matchWrapParams();
        statusParams.topMargin = dp(18);
        root.addView(statusText, statusParams);

        setContentView(scrollView);
    }

    
    private LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    
    private LinearLayout.LayoutParams matchWrapParams() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    
    private LinearLayout.LayoutParams buttonParams(int height) {
        return new LinearLayout.LayoutParams(-1, height);
    }

    
    /**
     * Checks the current policy against the running version code itself and closes the screen if
     * the requirement no longer applies. The target shows the policy name, or optionalBelow when
     * the name is empty; an empty name with optionalBelow 120 shows "120". The message is the
     * policy title or a default string, with release notes appended under a heading when present.
     * The update button is enabled only when the policy has a download URL.
     */
    private void refreshUi() {
        // Returns without doing anything until buildLayout has assigned the views.
        if (this.versionText == null) {
            return;
        }
        AppUpdateInfo policy = HostUpdateManager.getCurrentPolicy(this);
        if (policy.statusFor(HostUpdateManager.getVersionCode()) != AppUpdateInfo.UpdateStatus.REQUIRED) {
            finish();
            return;
        }
        String targetName = !TextUtils.isEmpty(policy.name) ? policy.name : String.valueOf(policy.optionalBelow);
        this.versionText.setText(getString(R.string.host_update_version_line, HostUpdateManager.getVersionName(), targetName));
        String message = !TextUtils.isEmpty(policy.title) ? policy.title : getString(R.string.host_update_required_message);
        StringBuilder body = new StringBuilder(message);
        if (!TextUtils.isEmpty(policy.notes)) {
            body.append("\n\n").append(getString(R.string.host_update_release_notes_title)).append("\n").append(policy.notes);
        }
        this.messageText.setText(body);
        this.updateButton.setEnabled(policy.hasDownloadUrl());
        this.recheckButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout();
        refreshUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so callbacks only arrive while the screen is
        // started.
        HostUpdateManager.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up policy changes made while the activity was stopped and not listening.
        refreshUi();
    }

    @Override
    protected void onStop() {
        HostUpdateManager.removeListener(this);
        super.onStop();
    }

    /**
     * Back is ignored, so the notice closes only when the requirement clears.
     */
    @Override
    public void onBackPressed() {
    }

    
    /**
     * Does nothing for a null context, or when the caller is already this screen.
     */
    public static void start(Context context) {
        if (context == null || (context instanceof RequiredUpdateActivity)) {
            return;
        }
        Intent intent = new Intent(context, RequiredUpdateActivity.class);
        // The flags combine CLEAR_TOP and SINGLE_TOP. An existing instance is brought forward and
        // the activities above it are cleared, rather than stacking a second copy.
        intent.addFlags(603979776);
        if (!(context instanceof Activity)) {
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            intent.addFlags(268435456);
        }
        // Any exception from the launch is caught and dropped; the caller gets no result either
        // way.
        try {
            context.startActivity(intent);
        } catch (Throwable th) {
        }
    }
}
