/*
 * Manages three floating windows added straight through WindowManager: a draggable round ball, the
 * tools panel and a map, with at most one of them shown at a time. Each show method first removes
 * the other two. Static helpers build start intents whose action and boolean extras onStartCommand
 * turns into stop, collapse-to-ball, show map, show panel or show ball. One AgentSelector, created
 * in onCreate, is passed to every panel and map controller. Saved ball and panel coordinates let a
 * collapsed or reopened window come back near where it was. A failed addView shows a toast and
 * then either stops the service or, for the map, falls back to the panel.
 */
package com.multi.appspace.app.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.multi.appspace.R;
import app.theme.ThemeColors;

public class SpaceOverlayService extends Service implements EvraNiaPanel.PanelHost, SpaceMapView.MapCallback {
    private static final String TAG = "SpaceOverlay";
    public static final String ACTION_TOOLS_OVERLAY = "com.multi.appspace.TOOLS_OVERLAY";
    public static final String ACTION_TOOLS_OVERLAY_HIDE = "com.multi.appspace.TOOLS_OVERLAY_HIDE";
    public static final String ACTION_TOOLS_OVERLAY_STOP = "com.multi.appspace.TOOLS_OVERLAY_STOP";
    public static final String EXTRA_SHOW_PANEL = "show_panel";
    public static final String EXTRA_SHOW_MAP = "show_map";

    /**
     * The ball is a square window of this many dp, drawn as an outlined oval.
     */
    private static final int BALL_SIZE_DP = 58;
    /**
     * The panel starts as this share of screen width and height, then is clamped between the MIN
     * and MAX dp bounds below and the screen minus margins.
     */
    private static final float PANEL_WIDTH_RATIO = 0.36f;
    private static final float PANEL_HEIGHT_RATIO = 0.32f;
    private static final int PANEL_MIN_WIDTH_DP = 360;
    private static final int PANEL_MAX_WIDTH_DP = 460;
    private static final int PANEL_MIN_HEIGHT_DP = 300;
    private static final int PANEL_MAX_HEIGHT_DP = 340;

    private WindowManager windowManager;
    private TextView ballView;
    private View panelRootView;
    private View mapRootView;
    private WindowManager.LayoutParams ballParams;
    private WindowManager.LayoutParams panelParams;
    private WindowManager.LayoutParams mapParams;
    private EvraNiaPanel panelController;
    private SpaceMapView mapController;

    private AgentSelector overlayState;
    /**
     * Tracks whether panelRootView is currently added to the window manager; the view reference
     * itself survives removal so the panel can be re-added.
     */
    private boolean panelAttached;
    private boolean mapAttached;
    /**
     * Ball coordinates in pixels; showBall and panelLayoutParams treat values of 0 or less as
     * unset and use defaults instead.
     */
    private int savedBallX;
    private int savedBallY;
    /**
     * Integer.MIN_VALUE means no panel position has been recorded yet; panelLayoutParams checks
     * both coordinates for it.
     */
    private int savedPanelX = Integer.MIN_VALUE;
    private int savedPanelY = Integer.MIN_VALUE;

    private static int overlayWindowType() {
        return 2038;
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Returns true only if permission is already held; otherwise opens the system
     * overlay-permission screen for this package, shows a toast and returns false, so the caller
     * must try again later.
     */
    public static boolean ensureOverlayPermission(Activity activity) {
        if (hasOverlayPermission(activity)) {
            return true;
        }
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
        Toast.makeText(activity, R.string.overlay_permission_required, Toast.LENGTH_LONG).show();
        return false;
    }

    public static void startPanel(Context context, Intent source) {
        sendStartIntent(context, source, true);
    }

    public static void startMap(Context context) {
        Intent intent = new Intent(context, SpaceOverlayService.class);
        intent.setAction(ACTION_TOOLS_OVERLAY);
        intent.putExtra(EXTRA_SHOW_MAP, true);
        context.startService(intent);
    }

    public static void startBall(Context context, Intent source) {
        sendStartIntent(context, source, false);
    }

    /**
     * Asks for the panel plus fixed pkg/install/launch extras; onStartCommand passes this intent
     * on to the panel through showPanel.
     */
    public static void launchPanel(Context context) {
        Intent intent = new Intent(context, SpaceOverlayService.class);
        intent.setAction(ACTION_TOOLS_OVERLAY);
        intent.putExtra(EXTRA_SHOW_PANEL, true);
        intent.putExtra("pkg", "com.hottagames.nte");
        intent.putExtra("install", true);
        intent.putExtra("launch", true);
        context.startService(intent);
    }

    /**
     * All of the caller's extras are copied, so a source intent that already carries show_map or
     * show_panel set to true still opens the map or panel even when showPanel is false.
     */
    private static void sendStartIntent(Context context, Intent source, boolean showPanel) {
        Intent intent = new Intent(context, SpaceOverlayService.class);
        intent.setAction(ACTION_TOOLS_OVERLAY);
        if (source != null && source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        if (showPanel) {
            intent.putExtra(EXTRA_SHOW_PANEL, true);
        }
        context.startService(intent);
    }

    public static void stopOverlay(Context context) {
        Intent intent = new Intent(context, SpaceOverlayService.class);
        intent.setAction(ACTION_TOOLS_OVERLAY_STOP);
        context.startService(intent);
    }

    public static void hideOverlay(Context context) {
        Intent intent = new Intent(context, SpaceOverlayService.class);
        intent.setAction(ACTION_TOOLS_OVERLAY_HIDE);
        context.startService(intent);
    }

    @Override
    public boolean compactOverlay() {
        return true;
    }

    /**
     * Closing from the panel collapses to the ball instead of stopping the service.
     */
    @Override
    public void onCloseRequested() {
        Log.w(TAG, "OVERLAY_DIAG trigger=onCloseRequested");
        hidePanelToBall();
    }

    @Override
    public void onMapRequested() {
        showMap();
    }

    @Override
    public void onMapCloseRequested() {
        // Returning from the map always reopens the panel.
        removeMap();
        showPanel(null);
    }

    @Override
    public void onMapTeleportSucceeded() {
        removeMap();
        showPanel(null);
        // After a successful teleport the panel is reshown and also asked to schedule a refresh.
        if (panelController != null) {
            panelController.scheduleAutoRefresh();
        }
    }

    /**
     * A dialog built from a service has no activity window token, so its window is given the
     * overlay type so it can show above other apps; failures are only logged.
     */
    @Override
    public void prepareDialog(AlertDialog dialog) {
        try {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setType(overlayWindowType());
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "prepare overlay dialog failed", ignored);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Created once per service lifetime and shared by every panel and map controller built
        // later.
        overlayState = new AgentSelector();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, yields no action and no extras, which ends in
        // showBall.
        String action = intent != null ? intent.getAction() : null;
        // Stop is checked before the permission check, so it works even after permission was
        // revoked.
        if (ACTION_TOOLS_OVERLAY_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!checkWindowReady()) {
            return START_NOT_STICKY;
        }
        if (ACTION_TOOLS_OVERLAY_HIDE.equals(action)) {
            Log.w(TAG, "OVERLAY_DIAG trigger=ACTION_HIDE");
            // Hide collapses any existing window to the ball and keeps the service alive; with
            // nothing on screen there is nothing to collapse, so only this start request is
            // stopped.
            if (panelAttached || mapAttached || panelRootView != null || mapRootView != null || ballView != null) {
                hidePanelToBall();
                return START_STICKY;
            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        boolean showMap = intent != null && intent.getBooleanExtra(EXTRA_SHOW_MAP, false);
        boolean showPanel = intent != null && intent.getBooleanExtra(EXTRA_SHOW_PANEL, false);
        // When both extras are set, map wins over panel; with neither set, the ball is shown.
        if (showMap) {
            showMap();
        } else if (showPanel) {
            showPanel(intent);
        } else {
            showBall();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // removePanel keeps its view and controller, so clearPanelRefs must follow it to drop
        // them.
        removeMap();
        removePanel();
        removeBall();
        clearPanelRefs();
        overlayState = null;
        windowManager = null;
        super.onDestroy();
    }

    /**
     * Either failure shows a toast and stops the service, and the caller then returns
     * START_NOT_STICKY.
     */
    private boolean checkWindowReady() {
        if (!hasOverlayPermission(this)) {
            Toast.makeText(this, R.string.overlay_permission_not_granted, Toast.LENGTH_LONG).show();
            stopSelf();
            return false;
        }
        if (windowManager == null) {
            Toast.makeText(this, R.string.window_manager_unavailable, Toast.LENGTH_SHORT).show();
            stopSelf();
            return false;
        }
        return true;
    }

    private void showBall() {
        removeMap();
        removePanel();
        // Only one ball is ever added; a second call after the others are removed is a no-op.
        if (ballView != null) {
            return;
        }
        final ThemeColors colors = ThemeColors.getInstance();
        ballView = new TextView(this);
        ballView.setText("M");
        ballView.setTextColor(colors.getStatusColor());
        ballView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        ballView.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        ballView.setGravity(Gravity.CENTER);
        ballView.setBackground(createBallBackground(android.graphics.Color.TRANSPARENT, colors.getStatusColor()));
        int size = dpToPx(BALL_SIZE_DP);
        ballParams = new WindowManager.LayoutParams(
                size,
                size,
                overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        ballParams.gravity = Gravity.TOP | Gravity.START;
        // Uses the last dragged or panel-derived position, else a default 14dp from the left and
        // 160dp from the top.
        ballParams.x = savedBallX > 0 ? savedBallX : dpToPx(14);
        ballParams.y = savedBallY > 0 ? savedBallY : dpToPx(160);
        ballParams.setTitle("SpaceBall");
        // A drag moves the ball; a touch that never passes the 3dp threshold counts as a tap and
        // opens the panel.
        ballView.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX;
            private float downRawY;
            private int startX;
            private int startY;
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = ballParams.x;
                    startY = ballParams.y;
                    moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int deltaX = Math.round(event.getRawX() - downRawX);
                    int deltaY = Math.round(event.getRawY() - downRawY);
                    // Example: at density 2.0, dpToPx(3) is 6 px, so a 5 px wobble still counts as
                    // a tap, while 7 px marks the gesture as a drag.
                    if (Math.abs(deltaX) > dpToPx(3) || Math.abs(deltaY) > dpToPx(3)) {
                        moved = true;
                    }
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // The limits keep the whole ball on screen; Math.max(0, …) covers a display
                    // smaller than the ball.
                    int maxX = Math.max(0, dm.widthPixels - ballParams.width);
                    int maxY = Math.max(0, dm.heightPixels - ballParams.height);
                    ballParams.x = clamp(startX + deltaX, 0, maxX);
                    ballParams.y = clamp(startY + deltaY, 0, maxY);
                    // Stored on every move so the next showBall or panelLayoutParams can reuse the
                    // spot.
                    savedBallX = ballParams.x;
                    savedBallY = ballParams.y;
                    try {
                        windowManager.updateViewLayout(ballView, ballParams);
                    } catch (Throwable ignored) {
                        Log.w(TAG, "update ball failed", ignored);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) {
                        // showPanel removes the ball itself, so the tap swaps the ball for the
                        // panel.
                        showPanel(null);
                    }
                    return true;
                }
                return false;
            }
        });
        try {
            windowManager.addView(ballView, ballParams);
        } catch (Throwable error) {
            Log.e(TAG, "show ball failed", error);
            Toast.makeText(this, getString(R.string.show_tool_ball_failed, error.getMessage()),
                    Toast.LENGTH_LONG).show();
            // Without a ball nothing is left to reopen the tools, so the service stops.
            stopSelf();
        }
    }

    private void removeBall() {
        if (windowManager != null && ballView != null) {
            try {
                windowManager.removeView(ballView);
            } catch (Throwable ignored) {
                Log.w(TAG, "remove ball failed", ignored);
            }
        }
        // Cleared even if removal threw, so the next showBall builds a fresh view.
        ballView = null;
    }

    private void hidePanelToBall() {
        // The log passes a new Throwable so the call path that triggered the collapse is recorded.
        Log.w(TAG, "OVERLAY_DIAG hidePanelToBall panelAttached=" + panelAttached + " ball=" + (ballView != null),
                new Throwable("OVERLAY_DIAG collapse stack"));
        // Copies the panel's last coordinates into the ball position, so the ball appears where
        // the panel was.
        saveBallPosition();
        removePanel();
        showBall();
    }

    private void removePanel() {
        if (windowManager != null && panelAttached && panelRootView != null) {
            Log.w(TAG, "OVERLAY_DIAG removePanel (actual removal)", new Throwable("OVERLAY_DIAG removePanel stack"));
            try {
                windowManager.removeView(panelRootView);
            } catch (Throwable ignored) {
                Log.w(TAG, "remove panel failed", ignored);
            }
        }
        panelAttached = false;
        // panelRootView and panelController are kept so the panel can be re-added later.
    }

    private void showPanel(Intent panelIntent) {
        removeMap();
        removeBall();
        // Already on screen: the possibly null intent is forwarded and the existing view is raised
        // and refocused instead of being added twice.
        if (panelAttached) {
            if (panelController != null) {
                panelController.handleNewIntent(panelIntent);
            }
            if (panelRootView != null) {
                panelRootView.bringToFront();
                panelRootView.requestFocus();
            }
            return;
        }
        // The first show builds the controller and view; later shows reuse them and only forward
        // the intent and re-hook the drag listener to the current drag handle.
        if (panelController == null || panelRootView == null) {
            panelController = new EvraNiaPanel(this, this, overlayState);
            panelRootView = panelController.createView(panelIntent);
            // The view must be focusable to receive the back key through onPanelKey; its window
            // omits FLAG_NOT_FOCUSABLE for this reason.
            panelRootView.setFocusable(true);
            panelRootView.setFocusableInTouchMode(true);
            panelRootView.setOnKeyListener((v, keyCode, event) -> onPanelKey(v, keyCode, event));
            setupPanelDrag(panelController.getDragHandle());
        } else if (panelController != null) {
            panelController.handleNewIntent(panelIntent);
            setupPanelDrag(panelController.getDragHandle());
        }
        try {
            // Params are recomputed on every show, so the size follows the current display and the
            // position is restored from the saved coordinates.
            panelParams = panelLayoutParams();
            windowManager.addView(panelRootView, panelParams);
            // Set only after addView succeeds, so removePanel never tries to remove a view that
            // was never added.
            panelAttached = true;
            panelRootView.requestFocus();
        } catch (Throwable error) {
            Log.e(TAG, "show panel failed", error);
            Toast.makeText(this, getString(R.string.show_tools_panel_failed, error.getMessage()),
                    Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    private boolean onPanelKey(View view, int keyCode, KeyEvent event) {
        // Only the key release collapses the panel; the key press returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.w(TAG, "OVERLAY_DIAG trigger=BACK_KEY action=" + event.getAction()
                    + " source=0x" + Integer.toHexString(event.getSource())
                    + " deviceId=" + event.getDeviceId()
                    + " flags=0x" + Integer.toHexString(event.getFlags())
                    + " repeat=" + event.getRepeatCount()
                    + " downTime=" + event.getDownTime()
                    + " eventTime=" + event.getEventTime());
            hidePanelToBall();
            return true;
        }
        return false;
    }

    private void showMap() {
        // An attached map is just raised and refocused; it is not rebuilt.
        if (mapAttached && mapRootView != null) {
            mapRootView.bringToFront();
            mapRootView.requestFocus();
            return;
        }
        // The panel position is saved before the panel is removed, so the panel and ball later
        // reopen where the panel was.
        saveBallPosition();
        removePanel();
        removeBall();
        try {
            mapController = new SpaceMapView(this, this, overlayState);
            mapRootView = mapController.createView();
            mapParams = mapLayoutParams();
            windowManager.addView(mapRootView, mapParams);
            mapAttached = true;
            mapRootView.requestFocus();
        } catch (Throwable error) {
            Log.e(TAG, "show map failed", error);
            Toast.makeText(this, getString(R.string.show_tools_map_failed, error.getMessage()),
                    Toast.LENGTH_LONG).show();
            // Cleans up the partly built map and falls back to the panel instead of stopping the
            // service.
            removeMap();
            showPanel(null);
        }
    }

    private void removeMap() {
        if (windowManager != null && mapAttached && mapRootView != null) {
            try {
                windowManager.removeView(mapRootView);
            } catch (Throwable ignored) {
                Log.w(TAG, "remove map failed", ignored);
            }
        }
        mapAttached = false;
        // The map controller is released and dropped on every removal, so each showMap builds a
        // new one, unlike the panel.
        if (mapController != null) {
            mapController.release();
        }
        mapController = null;
        mapRootView = null;
        mapParams = null;
    }

    private void clearPanelRefs() {
        panelRootView = null;
        panelController = null;
    }

    private void saveBallPosition() {
        // Nothing is recorded until the panel has been shown once and panelParams exists.
        if (panelParams == null) {
            return;
        }
        savedPanelX = panelParams.x;
        savedPanelY = panelParams.y;
        // The ball takes the panel's top-left corner, which is why a later ball sits where the
        // panel's corner was.
        savedBallX = savedPanelX;
        savedBallY = savedPanelY;
    }

    private void setupPanelDrag(View dragHandle) {
        if (dragHandle == null) {
            return;
        }
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX;
            private float downRawY;
            private int startX;
            private int startY;
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The listener can outlive the panel's window state, so it does nothing once any
                // of these is gone.
                if (panelParams == null || panelRootView == null || windowManager == null) {
                    return false;
                }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = panelParams.x;
                    startY = panelParams.y;
                    moved = false;
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    int deltaX = Math.round(event.getRawX() - downRawX);
                    int deltaY = Math.round(event.getRawY() - downRawY);
                    if (Math.abs(deltaX) > dpToPx(3) || Math.abs(deltaY) > dpToPx(3)) {
                        moved = true;
                    }
                    // The panel starts following the finger only after the 3dp threshold, so small
                    // taps on the handle do not shift it.
                    if (moved) {
                        movePanel(startX + deltaX, startY + deltaY);
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (moved) {
                        // Records the final position only after a real drag, for the next panel or
                        // ball placement.
                        saveBallPosition();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void movePanel(int x, int y) {
        if (panelParams == null || panelRootView == null || windowManager == null) {
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Like the ball, the panel is kept fully on screen, with the limit floored at 0.
        int maxX = Math.max(0, dm.widthPixels - panelParams.width);
        int maxY = Math.max(0, dm.heightPixels - panelParams.height);
        panelParams.x = clamp(x, 0, maxX);
        panelParams.y = clamp(y, 0, maxY);
        try {
            windowManager.updateViewLayout(panelRootView, panelParams);
        } catch (Throwable ignored) {
            Log.w(TAG, "update panel failed", ignored);
        }
    }

    private WindowManager.LayoutParams mapLayoutParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int marginTotal = dpToPx(12) * 2;
        // Example on a 1080x2400 px screen at density 2.625: the margin total is 62, width =
        // min(1018, 994) = 994 and height = min(2338, 2064) = 2064.
        int width = Math.min(dm.widthPixels - marginTotal, Math.round(dm.widthPixels * 0.92f));
        int height = Math.min(dm.heightPixels - marginTotal, Math.round(dm.heightPixels * 0.86f));
        // The lower bound is 320dp, or the screen width if that is smaller; in the example 840 ≤
        // 994, so the width stays 994 and x is centred at (1080-994)/2 = 43.
        width = clamp(width, Math.min(dpToPx(320), dm.widthPixels), dm.widthPixels);
        height = clamp(height, Math.min(dpToPx(280), dm.heightPixels), dm.heightPixels);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = Math.max(0, (dm.widthPixels - width) / 2);
        params.y = Math.max(0, (dm.heightPixels - height) / 2);
        params.setTitle("SpaceMapOverlay");
        return params;
    }

    private WindowManager.LayoutParams panelLayoutParams() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin = dpToPx(14);
        // Same example: 1080×0.36 = 389, min 945, and the upper bound is min(1207, 1080-72) =
        // 1008, so the width is clamped up to 945. The height is 768, raised to the 787 minimum.
        int panelWidth = Math.round(dm.widthPixels * PANEL_WIDTH_RATIO);
        int panelMinWidth = dpToPx(PANEL_MIN_WIDTH_DP);
        int panelMaxWidth = dpToPx(PANEL_MAX_WIDTH_DP);
        panelWidth = clamp(panelWidth, panelMinWidth, Math.min(panelMaxWidth, dm.widthPixels - margin * 2));
        int panelHeight = Math.round(dm.heightPixels * PANEL_HEIGHT_RATIO);
        int panelMinHeight = dpToPx(PANEL_MIN_HEIGHT_DP);
        int panelMaxHeight = dpToPx(PANEL_MAX_HEIGHT_DP);
        panelHeight = clamp(panelHeight, panelMinHeight, Math.min(panelMaxHeight, dm.heightPixels - margin * 2));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                panelWidth,
                panelHeight,
                overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // The default x places the panel's right edge one margin in from the screen's right edge.
        int maxX = Math.max(0, dm.widthPixels - panelWidth - margin);
        int defaultY = dpToPx(42);
        // Placement priority: the saved panel position, then the ball position, then the top-right
        // default; each restored value is clamped to keep the panel on screen.
        if (savedPanelX != Integer.MIN_VALUE && savedPanelY != Integer.MIN_VALUE) {
            params.x = clamp(savedPanelX, 0, Math.max(0, dm.widthPixels - panelWidth));
            params.y = clamp(savedPanelY, 0, Math.max(0, dm.heightPixels - panelHeight));
        } else if (savedBallX > 0 || savedBallY > 0) {
            params.x = clamp(savedBallX, 0, Math.max(0, dm.widthPixels - panelWidth));
            params.y = clamp(savedBallY, 0, Math.max(0, dm.heightPixels - panelHeight));
        } else {
            params.x = maxX;
            params.y = defaultY;
        }
        // Lets the panel window shrink instead of being covered when the soft keyboard appears.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.setTitle("SpaceOverlay");
        return params;
    }

    private int clamp(int value, int min, int max) {
        // When the screen is smaller than the minimum, max wins instead of min; for example
        // clamp(389, 945, 900) returns 900, and a negative max becomes 0.
        if (max < min) {
            return Math.max(0, max);
        }
        return Math.max(min, Math.min(max, value));
    }

    private GradientDrawable createBallBackground(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(dpToPx(2), stroke);
        return drawable;
    }

    private int dpToPx(int dp) {
        // The cast truncates, so 14dp at density 2.625 (36.75) becomes 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
