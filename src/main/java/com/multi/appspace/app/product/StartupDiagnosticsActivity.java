package com.multi.appspace.app.product;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.BaseActivity;

/**
 * Shows the local startup diagnostic report (StartupDiagnostics.buildReport), copies its
 * redacted shared text to the clipboard and exports its incident as a ZIP (DiagnosticExporter,
 * standard anonymized mode). The report and the export are built off the main thread.
 */
public final class StartupDiagnosticsActivity extends BaseActivity {

    private TextView reportText;

    private Button copyButton;

    private Button exportButton;

    /** Null until the report has been built. */
    private StartupDiagnostics.DiagnosticReport report;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, StartupDiagnosticsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.startup_diagnostics_title);
        buildLayout();
        copyButton.setEnabled(false);
        exportButton.setEnabled(false);
        reportText.setText(R.string.startup_diagnostics_not_ready);
        new Thread(this::loadReport, "startup-diagnostics-report").start();
    }

    private void buildLayout() {
        int padding = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        copyButton = new Button(this);
        copyButton.setAllCaps(false);
        copyButton.setText(android.R.string.copy);
        copyButton.setOnClickListener(view -> copyReport());
        exportButton = new Button(this);
        exportButton.setAllCaps(false);
        exportButton.setText(R.string.startup_diagnostics_export);
        exportButton.setOnClickListener(view -> exportReport());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(copyButton, new LinearLayout.LayoutParams(0, -2, 1f));
        buttons.addView(exportButton, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scrollView = new ScrollView(this);
        reportText = new TextView(this);
        reportText.setTypeface(Typeface.MONOSPACE);
        reportText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reportText.setTextIsSelectable(true);
        scrollView.addView(reportText, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollParams.topMargin = padding;
        root.addView(scrollView, scrollParams);

        setContentView(root);
    }

    private void loadReport() {
        StartupDiagnostics.DiagnosticReport built = null;
        Throwable error = null;
        try {
            built = StartupDiagnostics.buildReport(this, null, -1, null);
        } catch (Throwable t) {
            // The screen shows the error and the copy and export buttons stay disabled.
            error = t;
            Log.e("StartupDiagnostics", "Building the diagnostic report failed", t);
        }
        final StartupDiagnostics.DiagnosticReport result = built;
        final Throwable failure = error;
        runOnUiThread(() -> {
            if (failure != null && !isFinishing() && !isDestroyed()) {
                reportText.setText(String.valueOf(failure));
            }
            onReportLoaded(result);
        });
    }

    private void onReportLoaded(StartupDiagnostics.DiagnosticReport result) {
        if (isFinishing() || isDestroyed() || result == null) {
            return;
        }
        report = result;
        reportText.setText(result.text);
        copyButton.setEnabled(true);
        exportButton.setEnabled(true);
    }

    private void copyReport() {
        int messageRes;
        if (report == null || report.sharedText.isEmpty()) {
            messageRes = R.string.startup_diagnostics_not_ready;
        } else {
            ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                messageRes = R.string.startup_diagnostics_copy_failed;
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        getString(R.string.startup_diagnostics_title), report.sharedText));
                messageRes = R.string.startup_diagnostics_copied;
            }
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /** The button is enabled only once the report is built. */
    private void exportReport() {
        final StartupDiagnostics.DiagnosticReport exported = report;
        exportButton.setEnabled(false);
        new Thread(() -> {
            DiagnosticExporter.ExportResult result = new DiagnosticExporter(this)
                    .exportIncident(exported.incident, exported.text, exported.sharedText, false);
            runOnUiThread(() -> onExported(result));
        }, "startup-diagnostics-export").start();
    }

    private void onExported(DiagnosticExporter.ExportResult result) {
        exportButton.setEnabled(true);
        Toast.makeText(this, result.success
                ? getString(R.string.startup_diagnostics_exported, result.zipFile.getName())
                : getString(R.string.startup_diagnostics_export_failed, result.reason),
                Toast.LENGTH_LONG).show();
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
