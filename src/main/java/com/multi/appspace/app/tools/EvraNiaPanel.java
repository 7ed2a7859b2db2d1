package com.multi.appspace.app.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.theme.DrawableFactory;
import app.theme.ThemeColors;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.runtime.client.ipc.EvraNiaClient;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The tools panel, built in code: the game agents that the runtime's memory service lists, and the
 * tool actions. Each action runs off the main thread against the agent AgentSelector picks, through
 * EvraNiaClient, and the panel shows its answer; a tap on the answer opens it in full.
 */
public final class EvraNiaPanel {
    private static final String LIBRARY_NAME = "libUnreal.so";
    /** A teleport from the map needs a moment before the agents report again. */
    private static final long AUTO_REFRESH_DELAY_MS = 1500L;

    /** The window that shows the panel: the tools activity or the overlay service. */
    public interface PanelHost {
        /** True in the small overlay window, where the panel uses smaller text. */
        boolean compactOverlay();

        void onCloseRequested();

        void onMapRequested();

        /** Called before each dialog of the panel is shown. */
        void prepareDialog(AlertDialog dialog);
    }

    /** One command on an open session; returns the agent's reply. */
    private interface SessionCommand {
        String run(EvraNiaClient client, long sessionId);
    }

    private final Context context;
    private final PanelHost host;
    private final AgentSelector agentSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = this::refreshAgents;
    private TextView titleView;
    private TextView agentView;
    private TextView resultView;
    private String resultDetail;

    public EvraNiaPanel(Context context, PanelHost host) {
        this(context, host, new AgentSelector());
    }

    public EvraNiaPanel(Context context, PanelHost host, AgentSelector agentSelector) {
        this.context = context;
        this.host = host;
        this.agentSelector = agentSelector;
    }

    public View createView(Intent intent) {
        ThemeColors colors = ThemeColors.getInstance();
        int textSp = host.compactOverlay() ? 12 : 14;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        root.setBackground(DrawableFactory.createRoundedDrawable(context.getResources(),
                colors.getSheetColor(), 10f, colors.getSurfaceColor()));

        LinearLayout header = new LinearLayout(context);
        titleView = createText(context, context.getString(R.string.tools_panel_title), textSp + 4,
                colors.getWarningColor());
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(createButton(context, R.string.tools_map, v -> host.onMapRequested()));
        header.addView(createButton(context, R.string.tools_close, v -> host.onCloseRequested()));
        root.addView(header);

        agentView = createText(context, "", textSp, colors.getSliderColor());
        agentView.setPadding(0, dp(context, 8), 0, dp(context, 8));
        root.addView(agentView);

        LinearLayout actions = new LinearLayout(context);
        actions.addView(createButton(context, R.string.tools_refresh, v -> refreshAgents()));
        actions.addView(createButton(context, R.string.tools_position, v -> runAction(this::readPosition)));
        actions.addView(createButton(context, R.string.tools_quest_teleport, v -> runAction(this::teleportToQuest)));
        actions.addView(createButton(context, R.string.tools_quest_fly_v2, v -> runAction(() -> report(
                QuestFlyV2Report.buildReport(onSession((client, id) ->
                        client.teleportQuestTargetFlyV2(id, LIBRARY_NAME, false, 0d)))))));
        actions.addView(createButton(context, R.string.tools_quest_fly_v3, v -> runAction(() -> report(
                QuestFlyV3Report.buildReport(onSession((client, id) ->
                        client.teleportQuestTargetFlyV3(id, LIBRARY_NAME, false, 0d)))))));
        HorizontalScrollView actionRow = new HorizontalScrollView(context);
        actionRow.addView(actions);
        root.addView(actionRow);

        resultView = createText(context, "", textSp, colors.getScrimColor());
        resultView.setOnClickListener(v -> showDetail());
        ScrollView resultScroll = new ScrollView(context);
        resultScroll.addView(resultView);
        root.addView(resultScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        handleNewIntent(intent);
        return root;
    }

    /** A new request to show the panel (its intent may be null): the agents are read again. */
    public void handleNewIntent(Intent intent) {
        refreshAgents();
    }

    /** The title row, by which the overlay window is dragged. */
    public View getDragHandle() {
        return titleView;
    }

    /** Reads the agents again a little later, after a teleport from the map. */
    public void scheduleAutoRefresh() {
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, AUTO_REFRESH_DELAY_MS);
    }

    /** Called by the guest's tool window after a teleport from its map. */
    public void syncFlyUi() {
        refreshAgents();
    }

    private void refreshAgents() {
        AsyncTaskRunner.create()
                .submit(() -> EvraNiaClient.getInstance().listAgents())
                .onSuccess(this::showAgents);
    }

    private void showAgents(List<MemoryLimit> agents) {
        StringBuilder text = new StringBuilder();
        for (MemoryLimit agent : agents) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(R.string.tools_agent_line, agent.reason, agent.note, agent.killLevel));
        }
        agentView.setText(agents.isEmpty() ? context.getString(R.string.tools_no_agent) : text);
    }

    /** Runs an action off the main thread; it returns the compact text and the full one. */
    private void runAction(Callable<String[]> action) {
        resultView.setText(R.string.tools_working);
        resultDetail = null;
        AsyncTaskRunner.create().submit(action)
                .onSuccess(texts -> {
                    resultView.setText(texts[0]);
                    resultDetail = texts[1];
                })
                .onError(error -> {
                    resultView.setText(AgentSelector.sanitizeMessage(error.toString()));
                    resultDetail = String.valueOf(error);
                });
    }

    private String[] readPosition() {
        AgentSelector.SnapshotResult result = agentSelector.snapshot(null);
        String message = result.ok
                ? context.getString(R.string.map_position, result.snapshotX, result.snapshotY, result.snapshotZ)
                : result.message;
        return texts(R.string.tools_position, message, null, !result.ok);
    }

    private String[] teleportToQuest() {
        String reply = onSession((client, id) -> client.teleportQuestTarget(id, LIBRARY_NAME, false, 0d));
        // Field 1 of a reply is its ok flag.
        String[] fields = reply.split("\\|", 3);
        return texts(R.string.tools_quest_teleport, reply, reply, fields.length < 2 || !"1".equals(fields[1]));
    }

    private String[] texts(int titleRes, String message, String rawMessage, boolean error) {
        String title = context.getString(titleRes);
        return new String[] {
                ResultText.buildCompactText("Tools", title, message, rawMessage, error),
                ResultText.buildDetailText("Tools", title, message, rawMessage, error)
        };
    }

    private static String[] report(String report) {
        return new String[] {report, report};
    }

    /** Opens a session on the agent AgentSelector picks, runs the command and closes the session. */
    private String onSession(SessionCommand command) {
        MemoryLimit agent = agentSelector.selectAgent(null);
        if (agent == null) {
            return context.getString(R.string.tools_no_agent);
        }
        agentSelector.rememberAgent(agent);
        EvraNiaClient client = EvraNiaClient.getInstance();
        ProcessEntry session = client.openSession(agent.warnLevel, agent.reason, agent.note, agent.killLevel);
        if (session == null || session.state != 1 || session.id <= 0L) {
            return "SESSION|0|openSession failed: " + (session != null ? session.reason : "null session");
        }
        try {
            return command.run(client, session.id);
        } finally {
            client.closeSession(session.id);
        }
    }

    private void showDetail() {
        if (resultDetail == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(resultDetail)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        host.prepareDialog(dialog);
        dialog.show();
    }

    static TextView createText(Context context, String text, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    static Button createButton(Context context, int textRes, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(textRes);
        button.setTextColor(ThemeColors.getInstance().getPrimaryIconColor());
        button.setBackground(DrawableFactory.createBorderDrawable(context.getResources(), false, 7f));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(context, 6);
        button.setLayoutParams(params);
        return button;
    }

    static int dp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
