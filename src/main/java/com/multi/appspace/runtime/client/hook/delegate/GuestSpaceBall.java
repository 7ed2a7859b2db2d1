package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import applanguage.AppLanguageManager;
import com.multi.appspace.runtime.AppResources;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Guest-space tool overlay: a draggable ball that opens a tools panel and a map,
 * both loaded by reflection from the host app and shown in one sub-window.
 */
public final class GuestSpaceBall {

    private static final String LOG_TAG = "GuestSpaceBall";
    private static final String PREFS_NAME = "space_guest_ball";
    private static final String KEY_BALL_X = "ball_x";
    private static final String KEY_BALL_Y = "ball_y";
    private static final String KEY_PANEL_X = "panel_x";
    private static final String KEY_PANEL_Y = "panel_y";
    private static final String KEY_HAS_PANEL_POS = "has_panel_pos";

    private static final String PKG_NTE = "com.hottagames.nte";
    private static final String PKG_LAOHU = "com.hottagames.yh.laohu";

    private static final String TOOLS_PANEL_CLASS = "com.multi.appspace.app.tools.EvraNiaPanel";
    private static final String TOOLS_PANEL_HOST_CLASS = "com.multi.appspace.app.tools.EvraNiaPanel$PanelHost";
    private static final String TOOLS_MAP_CLASS = "com.multi.appspace.app.tools.SpaceMapView";
    private static final String TOOLS_MAP_HOST_CLASS = "com.multi.appspace.app.tools.SpaceMapView$MapCallback";
    private static final String TOOLS_HOST_CLASS = "com.multi.appspace.app.tools.AgentSelector";

    private static final int BALL_SIZE_DP = 56;
    private static final int PANEL_MIN_W_DP = 240;
    private static final int PANEL_MAX_W_DP = 300;
    private static final int PANEL_MIN_H_DP = 208;
    private static final int PANEL_MAX_H_DP = 240;
    private static final float PANEL_WIDTH_RATIO = 0.32F;
    private static final float PANEL_HEIGHT_RATIO = 0.55F;

    /** What the tool window currently shows. */
    private static final int MODE_HIDDEN = 0;
    private static final int MODE_BALL = 1;
    private static final int MODE_PANEL = 2;
    private static final int MODE_MAP = 3;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the static state does not keep a destroyed activity alive.
     */
    private static WeakReference<Activity> activityRef;
    private static WindowManager windowManager;
    private static FrameLayout ballLayer;
    private static FrameLayout panelHost;
    private static FrameLayout ballContainer;
    private static TextView ballView;
    private static FrameLayout panelContainer;
    private static FrameLayout mapContainer;
    private static WindowManager.LayoutParams windowParams;
    private static boolean attached;
    private static boolean imeVisible;
    private static int mode = MODE_HIDDEN;
    private static int ballX = -1;
    private static int ballY = -1;
    private static int panelX = -1;
    private static int panelY = -1;
    private static Object panelController;
    private static Object mapController;
    private static Object toolsHost;

    private GuestSpaceBall() {
    }

    /**
     * Tears down the overlay when the activity it is attached to is destroyed.
     */
    public static void onActivityDestroyed(final Activity activity) {
        if (activity == null) {
            return;
        }
        // Posted and compared by identity. If an older activity is destroyed after a newer one was
        // attached, the newer overlay stays.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                Activity current = activityRef != null ? activityRef.get() : null;
                if (current == activity) {
                    detach();
                }
            }
        });
    }

    public static void onActivityResumed(final Activity activity) {
        if (activity == null || !isSupportedPackage(activity)) {
            return;
        }
        Runnable attachTask = new Runnable() {
            @Override
            public void run() {
                if (!isToolBallEnabled(activity)) {
                    // While disabled, the activity is still remembered without an overlay, so
                    // enabling later can attach to it directly.
                    switchActivity(activity);
                    Log.i(LOG_TAG, "tool ball disabled pkg=" + activity.getPackageName()
                            + " activity=" + activity.getClass().getName());
                    return;
                }
                attachToActivity(activity);
            }
        };
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (decor != null) {
            // Posting to the decor defers the attach until the view is attached, when its window
            // token is normally available. The main handler is the fallback when there is no
            // decor.
            decor.post(attachTask);
        } else {
            MAIN_HANDLER.post(attachTask);
        }
    }

    public static String getDebugInfo(Context context) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        return "tool_ball enabled=" + isToolBallEnabled(context)
                + " mode=" + modeName(mode)
                + " attached=" + attached
                + " activity=" + (activity != null ? activity.getClass().getName() : "none");
    }

    public static String setToolBallEnabled(Context context, final boolean enabled) {
        boolean stored = TargetConfig.setToolBallEnabled(context, enabled);
        // Window and view changes must run on the main thread. Off it, the apply is queued and the
        // returned status says "queued" instead of the result.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    applyEnabled(enabled);
                }
            });
            return "tool_ball enabled=" + enabled + " stored=" + stored + " apply=queued";
        }
        return applyEnabled(enabled) + " stored=" + stored;
    }

    private static void attachToActivity(Activity activity) {
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (!isToolBallEnabled(activity)) {
                switchActivity(activity);
                return;
            }
            View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (!(decor instanceof ViewGroup)) {
                return;
            }
            ViewGroup root = (ViewGroup) decor;
            Activity currentActivity = activityRef != null ? activityRef.get() : null;
            // The same activity is resumed with the layer still in place. Only the ball is re-laid
            // out, so an open panel or map is not collapsed on resume.
            if (currentActivity == activity && ballLayer != null && ballLayer.getParent() == root) {
                if (mode == MODE_BALL || mode == MODE_HIDDEN) {
                    layoutBall(activity);
                }
                return;
            }

            // Removes any windows and views of a previous activity before new ones are built.
            detach();
            activityRef = new WeakReference<Activity>(activity);
            // Loads saved positions before the defaults below, so the defaults apply only when
            // nothing valid was stored.
            loadPositions(activity);

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

            // ballLayer only measures the activity's size; the ball, panel and map
            // are shown inside panelHost, a separate sub-window above the activity.
            ballLayer = new FrameLayout(activity);
            ballLayer.setClickable(false);
            ballLayer.setFocusable(false);

            ballView = createBallView(activity);

            // The default ball spot is 12dp from the left and 160dp from the top. -1 means unset.
            if (ballX < 0 || ballY < 0) {
                ballX = dpToPx(activity, 12);
                ballY = dpToPx(activity, 160);
            }
            ballContainer = new TouchShieldFrame(activity, "ball");
            ballContainer.setClickable(true);
            ballContainer.addView(ballView, new FrameLayout.LayoutParams(-1, -1));
            installBallDrag(activity, ballView);

            panelHost = new FrameLayout(activity);
            panelHost.setClickable(true);
            panelHost.setFocusable(true);
            panelHost.setFocusableInTouchMode(true);
            installInsetsListener();

            panelContainer = new TouchShieldFrame(activity, "panel");
            panelContainer.setClickable(true);
            panelContainer.setFocusable(true);
            panelContainer.setFocusableInTouchMode(true);

            mapContainer = new TouchShieldFrame(activity, "map");
            mapContainer.setClickable(true);
            mapContainer.setFocusable(true);
            mapContainer.setFocusableInTouchMode(true);

            root.addView(ballLayer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Must follow addView. ballLayer only gets a size once it is laid out inside the
            // decor.
            layoutBall(activity);
            Log.i(LOG_TAG, "attached pkg=" + activity.getPackageName() + " activity=" + activity.getClass().getName());
        } catch (Throwable t) {
            Log.w(LOG_TAG, "attach failed", t);
            detach();
        }
    }

    private static TextView createBallView(Context context) {
        TextView view = new TextView(context);
        view.setText("M");
        view.setTextColor(-349694);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0F);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(-16174764);
        background.setStroke(dpToPx(context, 2), -349694);
        view.setBackground(background);
        view.setElevation(dpToPx(context, 6));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleTools();
                    }
                });
            }
        });
        return view;
    }

    private static boolean attachTokenToParams(Activity activity, WindowManager.LayoutParams params) {
        if (activity == null || params == null || activity.getWindow() == null) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor == null || decor.getWindowToken() == null) {
            return false;
        }
        params.token = decor.getWindowToken();
        return true;
    }

    private static void configureLayoutParams(Activity activity, String title, int width, int height, int x, int y,
                                              boolean focusable) {
        // FLAG_NOT_TOUCH_MODAL passes touches outside the sub-window to the activity.
        // FLAG_NOT_FOCUSABLE leaves key and IME focus with the activity, and only the map asks for
        // focus.
        int flags = focusable
                ? (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                : (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // A single LayoutParams instance is reused for every mode. Each call overwrites all
        // geometry and flags, so the last configureLayoutParams before showWindow decides what
        // appears.
        if (windowParams == null) {
            windowParams = new WindowManager.LayoutParams(
                    width,
                    height,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    flags,
                    PixelFormat.TRANSLUCENT);
        }
        windowParams.width = width;
        windowParams.height = height;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.flags = flags;
        windowParams.format = PixelFormat.TRANSLUCENT;
        // START|TOP makes x/y offsets from the top-left corner, which matches the clamping against
        // ballLayer's size.
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.x = x;
        windowParams.y = y;
        // ADJUST_RESIZE lets the tool window shrink when the keyboard opens. STATE_UNCHANGED keeps
        // showing the window from opening or closing the keyboard itself.
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        windowParams.setTitle(title);
        attachTokenToParams(activity, windowParams);
    }

    private static boolean showWindow(Activity activity, int newMode, FrameLayout layer) {
        if (activity == null || windowManager == null || panelHost == null || windowParams == null || layer == null) {
            return false;
        }
        // A TYPE_APPLICATION_PANEL window needs the activity's window token. Before the decor is
        // attached the token is null, so the window is hidden rather than added without one.
        if (!attachTokenToParams(activity, windowParams)) {
            Log.w(LOG_TAG, "tool window token unavailable mode=" + modeName(newMode));
            hideWindow(true);
            return false;
        }
        ViewGroup oldParent = layer.getParent() instanceof ViewGroup ? (ViewGroup) layer.getParent() : null;
        if (oldParent != null && oldParent != panelHost) {
            oldParent.removeView(layer);
        }
        // panelHost holds exactly one layer at a time. The ball, panel and map take turns in the
        // same sub-window.
        panelHost.removeAllViews();
        panelHost.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        try {
            // The window is added once and afterwards only re-laid out. attached and getParent()
            // together track whether addView already ran.
            if (!attached && panelHost.getParent() == null) {
                windowManager.addView(panelHost, windowParams);
            } else {
                windowManager.updateViewLayout(panelHost, windowParams);
            }
            attached = true;
            mode = newMode;
            // Re-requests insets so the IME listener sees the state of the newly shown layer.
            panelHost.requestApplyInsets();
            Log.i(LOG_TAG, "tool window shown mode=" + modeName(newMode)
                    + " x=" + windowParams.x
                    + " y=" + windowParams.y
                    + " width=" + windowParams.width
                    + " height=" + windowParams.height
                    + " focusable=" + isPanelFocusable());
            return true;
        } catch (Throwable t) {
            Log.e(LOG_TAG, "tool window show failed mode=" + modeName(newMode), t);
            hideWindow(true);
            return false;
        }
    }

    private static void hideWindow(boolean immediate) {
        // removeViewImmediate is used whatever the argument is. immediate only appears in the log.
        if (windowManager != null && panelHost != null && (attached || panelHost.getParent() != null)) {
            try {
                windowManager.removeViewImmediate(panelHost);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "tool window remove failed immediate=" + immediate, t);
            } finally {
                // The flags are reset even if removal throws, so a later showWindow goes back to
                // addView.
                attached = false;
                imeVisible = false;
                mode = MODE_HIDDEN;
            }
            return;
        }
        attached = false;
        mode = MODE_HIDDEN;
    }

    private static void resetState(boolean clearActivity) {
        // Order matters. dismissKeyboard needs panelHost's window token, so it runs before
        // hideWindow. releaseMap needs mapController, so it runs before the fields are cleared.
        dismissKeyboard();
        hideWindow(true);
        releaseMap();
        try {
            if (ballLayer != null) {
                ViewGroup parent = (ViewGroup) ballLayer.getParent();
                if (parent != null) {
                    parent.removeView(ballLayer);
                }
            }
        } catch (Throwable ignored) {
        }
        ballLayer = null;
        ballView = null;
        ballContainer = null;
        panelHost = null;
        panelContainer = null;
        mapContainer = null;
        windowManager = null;
        windowParams = null;
        attached = false;
        imeVisible = false;
        mode = MODE_HIDDEN;
        panelController = null;
        mapController = null;
        toolsHost = null;
        // With false the activity is kept, so a later enable can reattach through applyEnabled
        // without waiting for a resume.
        if (clearActivity) {
            activityRef = null;
        }
    }

    private static void detach() {
        resetState(true);
    }

    private static void toggleTools() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || !isToolBallEnabled(activity)) {
            resetState(false);
            return;
        }
        if (mode == MODE_BALL || mode == MODE_HIDDEN) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    private static String applyEnabled(boolean enabled) {
        if (!enabled) {
            resetState(false);
            return "tool_ball enabled=false apply=hidden";
        }
        Activity activity = activityRef != null ? activityRef.get() : null;
        // Enabling needs a live, supported, remembered activity. Otherwise the overlay appears on
        // the next onActivityResumed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !isSupportedPackage(activity)) {
            return "tool_ball enabled=true apply=next_activity";
        }
        attachToActivity(activity);
        return "tool_ball enabled=true apply=requested mode=" + modeName(mode);
    }

    private static void layoutBall(Activity activity) {
        if (activity == null || !isToolBallEnabled(activity) || ballContainer == null || windowManager == null
                || ballLayer == null) {
            return;
        }
        // Before the first layout ballLayer measures 0×0, so layout is retried after a post. The
        // retry does nothing if a detach or another activity replaced the layer meanwhile.
        if (ballLayer.getWidth() <= 0 || ballLayer.getHeight() <= 0) {
            final Activity target = activity;
            final FrameLayout targetLayer = ballLayer;
            ballLayer.post(new Runnable() {
                @Override
                public void run() {
                    Activity currentActivity = activityRef != null ? activityRef.get() : null;
                    FrameLayout currentLayer = ballLayer;
                    if (currentLayer == targetLayer && targetLayer.getParent() != null
                            && currentActivity == target) {
                        layoutBall(target);
                    }
                }
            });
            return;
        }
        int size = dpToPx(activity, BALL_SIZE_DP);
        // Keeps the ball fully on screen. On a 1080-px-wide layer with a 168-px ball (56dp at
        // density 3), x is limited to 0..912.
        int maxX = Math.max(0, ballLayer.getWidth() - size);
        int maxY = Math.max(0, ballLayer.getHeight() - size);
        ballX = clamp(ballX, 0, maxX);
        ballY = clamp(ballY, 0, maxY);
        configureLayoutParams(activity, "SpaceBall", size, size, ballX, ballY, false);
        if (!showWindow(activity, MODE_BALL, ballContainer)) {
            Log.w(LOG_TAG, "ball window unavailable");
        }
    }

    private static void layoutPanel(final Context context) {
        if (panelContainer == null || ballLayer == null) {
            return;
        }
        if (ballLayer.getWidth() <= 0 || ballLayer.getHeight() <= 0) {
            ballLayer.post(new Runnable() {
                @Override
                public void run() {
                    layoutPanel(context);
                }
            });
            return;
        }

        int screenWidth = ballLayer.getWidth();
        int screenHeight = ballLayer.getHeight();
        int targetWidth = computeSize(context, screenWidth, PANEL_WIDTH_RATIO, PANEL_MIN_W_DP, PANEL_MAX_W_DP);
        int targetHeight = computeSize(context, screenHeight, PANEL_HEIGHT_RATIO, PANEL_MIN_H_DP, PANEL_MAX_H_DP);
        int ballSize = dpToPx(context, BALL_SIZE_DP);
        int margin = dpToPx(context, 10);
        int maxX = Math.max(0, screenWidth - targetWidth);
        int maxTop = Math.max(0, screenHeight - targetHeight);

        // A saved or dragged position wins. It is only clamped, so a rotation or a smaller screen
        // cannot push the panel off-screen.
        if (panelX >= 0 && panelY >= 0) {
            panelX = clamp(panelX, 0, maxX);
            panelY = clamp(panelY, 0, maxTop);
            updatePanelPosition(targetWidth, targetHeight);
            return;
        }

        // No saved panel position: place it beside the ball, flipping left or up if it would not fit.
        int ballBaseX = ballX >= 0 ? ballX : dpToPx(context, 12);
        int ballBaseY = ballY >= 0 ? ballY : dpToPx(context, 160);
        int nextPanelX = ballBaseX + ballSize + margin;
        int nextPanelY = ballBaseY;
        // The panel goes right of the ball by default. For example, ballX=36, ball=168, margin=30
        // gives 234. If 234+768 passes the right edge, it tries the left side (36−30−768 < 0), and
        // failing that aligns with the ball, clamped.
        if (nextPanelX + targetWidth > screenWidth) {
            int leftPanelX = ballBaseX - margin - targetWidth;
            nextPanelX = leftPanelX >= 0 ? leftPanelX : clamp(ballBaseX, 0, maxX);
        }
        if (nextPanelY + targetHeight > screenHeight) {
            // Flips up against the bottom edge, one margin above it.
            nextPanelY = Math.max(0, maxTop - margin);
        }
        if (nextPanelY < 0) {
            nextPanelY = 0;
        }

        panelX = clamp(nextPanelX, 0, maxX);
        panelY = clamp(nextPanelY, 0, maxTop);
        updatePanelPosition(targetWidth, targetHeight);
        // Saving the auto placement means later opens take the saved-position branch above.
        savePositions(context);
    }

    private static void layoutMap(final Context context) {
        if (mapContainer == null || ballLayer == null) {
            return;
        }
        if (ballLayer.getWidth() <= 0 || ballLayer.getHeight() <= 0) {
            ballLayer.post(new Runnable() {
                @Override
                public void run() {
                    layoutMap(context);
                }
            });
            return;
        }

        int margin = dpToPx(context, 12);
        int screenWidth = ballLayer.getWidth();
        int screenHeight = ballLayer.getHeight();
        // The map fills about 92%×86% of the screen, kept at least 320×280dp but never larger than
        // the screen. For example, 2400×1080 at density 3 gives 2208×929 at x=96, y=75.
        int targetWidth = Math.min(screenWidth - margin * 2, Math.round(screenWidth * 0.92F));
        int targetHeight = Math.min(screenHeight - margin * 2, Math.round(screenHeight * 0.86F));
        targetWidth = Math.max(dpToPx(context, 320), targetWidth);
        targetHeight = Math.max(dpToPx(context, 280), targetHeight);
        targetWidth = Math.min(targetWidth, screenWidth);
        targetHeight = Math.min(targetHeight, screenHeight);
        int x = Math.max(0, (screenWidth - targetWidth) / 2);
        int y = Math.max(0, (screenHeight - targetHeight) / 2);
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) {
            return;
        }
        // Only prepares the params. showMap's showWindow applies them. The map window is focusable
        // so it can take key and text input.
        configureLayoutParams(activity, "SpaceMap", targetWidth, targetHeight, x, y, true);
    }

    private static void updatePanelPosition(int width, int height) {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (panelContainer == null || activity == null) {
            return;
        }
        // The panel starts non-focusable so the activity keeps input. setPanelFocusable turns
        // focus on only while an EditText needs it.
        configureLayoutParams(activity, "SpacePanel", width, height, panelX, panelY, false);
        // Only moves a panel that is already showing. Otherwise the following showWindow applies
        // these params.
        if (attached && mode == MODE_PANEL && windowManager != null && windowParams != null) {
            try {
                windowManager.updateViewLayout(panelHost, windowParams);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "panel window position update failed", t);
            }
        }
    }

    /**
     * The size is a ratio of the available space, bounded by dp limits that themselves never
     * exceed the space. For example, 2400 px wide at density 3 gives 0.32×2400=768, inside [720,
     * 900], so 768. A height of 1080 gives 0.55×1080=594, raised to the 624-px minimum (208dp).
     */
    private static int computeSize(Context context, int available, float ratio, int minDp, int maxDp) {
        // At least 1, so a zero measurement cannot produce a zero or negative window.
        int safeAvailable = Math.max(1, available);
        int allowedMin = Math.min(safeAvailable, dpToPx(context, minDp));
        int allowedMax = Math.min(safeAvailable, dpToPx(context, maxDp));
        int targetSize = Math.round(safeAvailable * ratio);
        return clamp(targetSize, allowedMin, Math.max(allowedMin, allowedMax));
    }

    private static void showPanel() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || !isToolBallEnabled(activity) || panelContainer == null || windowManager == null) {
            return;
        }
        // Coming from the map, the existing panel view is reused instead of building a new
        // controller.
        if (mode == MODE_MAP) {
            restorePanel();
            return;
        }
        try {
            View view = createPanelView(activity);
            if (view == null) {
                Toast.makeText(activity,
                        resolveString(AppResources.StringIds.toolsPanelUnavailable,
                                "Tools panel is temporarily unavailable"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            panelContainer.removeAllViews();
            panelContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
            // Order matters. layoutPanel must set the panel geometry before showWindow, and
            // installPanelDrag needs panelController from createPanelView for its drag handle.
            bindEditTextFocus(view);
            layoutPanel(activity);
            installPanelDrag(activity, view);
            if (!showWindow(activity, MODE_PANEL, panelContainer)) {
                throw new IllegalStateException("panel window unavailable");
            }
            Log.w(LOG_TAG, "GBALL_DIAG showPanel OK (panel visible)");
        } catch (Throwable t) {
            Log.w(LOG_TAG, "showPanel failed", t);
            Toast.makeText(activity,
                    resolveString(AppResources.StringIds.toolsOpenFailed, "Could not open tools"),
                    Toast.LENGTH_SHORT).show();
            hidePanel();
        }
    }

    private static void restorePanel() {
        clearMap();
        // Reuses the panel view if it is still in its container. Otherwise a fresh panel is built.
        if (panelContainer != null && panelContainer.getChildCount() > 0) {
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                layoutPanel(activity);
                if (showWindow(activity, MODE_PANEL, panelContainer)) {
                    return;
                }
                hideWindow(true);
            }
        }
        showPanel();
    }

    private static void hidePanel() {
        Log.w(LOG_TAG, "GBALL_DIAG hidePanel mode=" + mode, new Throwable("GBALL_DIAG hidePanel stack"));
        // Closing from the map tears down both the map and the panel and returns to the ball.
        if (mode == MODE_MAP) {
            resetOverlay();
            return;
        }
        dismissKeyboard();
        if (panelContainer != null) {
            panelContainer.removeAllViews();
        }
        panelController = null;
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            layoutBall(activity);
        }
    }

    private static void showMap() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || !isToolBallEnabled(activity) || mapContainer == null || ballLayer == null || windowManager == null) {
            return;
        }
        try {
            dismissKeyboard();
            // Only one map controller lives at a time. The previous one is released before another
            // is made.
            releaseMapController();
            View view = createMapView(activity);
            if (view == null) {
                Toast.makeText(activity,
                        resolveString(AppResources.StringIds.mapTeleportUnavailable,
                                "Map teleport is temporarily unavailable"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            mapContainer.removeAllViews();
            mapContainer.addView(view, new FrameLayout.LayoutParams(-1, -1));
            layoutMap(activity);
            if (!showWindow(activity, MODE_MAP, mapContainer)) {
                throw new IllegalStateException("map window unavailable");
            }
            view.requestFocus();
            Log.i(LOG_TAG, "map overlay shown");
        } catch (Throwable t) {
            Log.e(LOG_TAG, "showMap failed", t);
            Toast.makeText(activity,
                    resolveString(AppResources.StringIds.mapOpenFailed, "Could not open map"),
                    Toast.LENGTH_SHORT).show();
            // If the map fails, the user is put back on the panel.
            restorePanel();
        }
    }

    private static View createPanelView(Activity activity) throws Exception {
        Context hostContext = SpaceRuntime.get().getHostContext();
        ClassLoader cl = hostContext.getClassLoader();
        Class<?> panelClass = cl.loadClass(TOOLS_PANEL_CLASS);
        Class<?> hostClass = cl.loadClass(TOOLS_PANEL_HOST_CLASS);
        // Host callbacks of the tools panel, dispatched back to the main thread.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("onMapRequested".equals(name)) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            showMap();
                        }
                    });
                    return null;
                }
                if ("onCloseRequested".equals(name)) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(LOG_TAG, "GBALL_DIAG trigger=onCloseRequested(SpacePanel host callback)");
                            hidePanel();
                        }
                    });
                    return null;
                }
                if ("prepareDialog".equals(name)) {
                    return null;
                }
                if ("compactOverlay".equals(name)) {
                    return Boolean.TRUE;
                }
                // Object methods are answered by identity so the proxy works as a map key and in
                // logs. A callback with a primitive return type needs its own case, because a null
                // from a proxy handler cannot be unboxed.
                if ("equals".equals(name) && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(name)) {
                    return "GuestSpaceBallHost";
                }
                return null;
            }
        };
        Object hostProxy = Proxy.newProxyInstance(cl, new Class<?>[]{hostClass}, handler);
        // One tools host instance is shared by the panel and the map. It is created lazily and
        // cleared in resetState.
        Object sharedToolsHost = getToolsHost(cl);

        Object controller;
        // Prefers the constructor taking the shared tools host and falls back to the two-argument
        // one when it does not exist.
        try {
            Class<?> configClass = cl.loadClass(TOOLS_HOST_CLASS);
            controller = panelClass
                    .getConstructor(Context.class, hostClass, configClass)
                    .newInstance(activity, hostProxy, sharedToolsHost);
        } catch (NoSuchMethodException ignored) {
            controller = panelClass
                    .getConstructor(Context.class, hostClass)
                    .newInstance(activity, hostProxy);
        }
        panelController = controller;
        Object viewObj = panelClass.getMethod("createView", Intent.class)
                .invoke(controller, new Object[]{null});
        return viewObj instanceof View ? (View) viewObj : null;
    }

    private static View createMapView(Activity activity) throws Exception {
        Context hostContext = SpaceRuntime.get().getHostContext();
        Context appContext = hostContext != null ? hostContext : activity;
        ClassLoader cl = appContext.getClassLoader();
        Class<?> mapClass = cl.loadClass(TOOLS_MAP_CLASS);
        Class<?> hostClass = cl.loadClass(TOOLS_MAP_HOST_CLASS);
        Class<?> toolsHostClass = cl.loadClass(TOOLS_HOST_CLASS);
        // Host callbacks of the map, dispatched back to the main thread.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                final String name = method.getName();
                if ("onMapCloseRequested".equals(name)) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            restorePanel();
                        }
                    });
                    return null;
                }
                if ("onMapTeleportSucceeded".equals(name)) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            syncMapUi();
                            restorePanel();
                        }
                    });
                    return null;
                }
                if ("equals".equals(name) && args != null && args.length == 1) {
                    return proxy == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("toString".equals(name)) {
                    return "GuestSpaceMapHost";
                }
                return null;
            }
        };
        Object hostProxy = Proxy.newProxyInstance(cl, new Class<?>[]{hostClass}, handler);
        Object controller = mapClass
                .getConstructor(Context.class, hostClass, toolsHostClass)
                .newInstance(appContext, hostProxy, getToolsHost(cl));
        mapController = controller;
        Object viewObj = mapClass.getMethod("createView").invoke(controller);
        // Without a view the controller is released at once, so no map controller is left behind.
        if (!(viewObj instanceof View)) {
            releaseMapController();
            return null;
        }
        return (View) viewObj;
    }

    private static Object getToolsHost(ClassLoader cl) throws Exception {
        if (toolsHost == null) {
            Class<?> cls = cl.loadClass(TOOLS_HOST_CLASS);
            toolsHost = cls.getConstructor().newInstance();
        }
        return toolsHost;
    }

    private static void syncMapUi() {
        if (panelController == null) {
            return;
        }
        try {
            panelController.getClass().getMethod("syncFlyUi").invoke(panelController);
        } catch (Throwable ignored) {
        }
    }

    private static void bindEditTextFocus(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof EditText) {
            final EditText editText = (EditText) view;
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        setPanelFocusable(true);
                    }
                    return false;
                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setPanelFocusable(true);
                        showSoftInputDelayed(editText);
                    } else {
                        // Focus loss is handled after a post. When focus moves from one EditText
                        // to another, the window does not lose and then regain focusability.
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                View focused = panelHost != null ? panelHost.findFocus() : null;
                                if (!(focused instanceof EditText)) {
                                    setPanelFocusable(false);
                                }
                            }
                        });
                    }
                }
            });
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindEditTextFocus(group.getChildAt(i));
            }
        }
    }

    private static void installInsetsListener() {
        if (panelHost == null) {
            return;
        }
        panelHost.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // The IME visibility comes from insets delivered to this sub-window.
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                boolean wasVisible = imeVisible;
                imeVisible = visible;
                if (wasVisible != visible) {
                    Log.d(LOG_TAG, "tool window imeVisible=" + visible);
                }
                // When the keyboard closes while the panel shows, focus and focusability are
                // dropped so input returns to the activity. The posted check skips this if the
                // keyboard came back meanwhile.
                if (wasVisible && !visible && mode == MODE_PANEL) {
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mode == MODE_PANEL && !imeVisible) {
                                dismissKeyboard();
                            }
                        }
                    });
                }
                return view.onApplyWindowInsets(insets);
            }
        });
    }

    private static void showSoftInputDelayed(final EditText target) {
        // The 180 ms delay gives the focusable-flag update time to take effect. hasWindowFocus is
        // checked because the keyboard can only be shown to a focused window.
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (target == null || mode != MODE_PANEL || !attached) {
                    return;
                }
                if (!target.hasFocus() || !target.hasWindowFocus()) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) target.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                imm.restartInput(target);
                imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 180L);
    }

    private static void dismissKeyboard() {
        if (panelHost == null) {
            return;
        }
        View focused = panelHost.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) panelHost.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && panelHost.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(panelHost.getWindowToken(), 0);
        }
        setPanelFocusable(false);
    }

    private static void setPanelFocusable(boolean focusable) {
        // Only the panel toggles focusability. The ball is never focusable and the map always is.
        if (windowParams == null || mode != MODE_PANEL) {
            return;
        }
        int oldFlags = windowParams.flags;
        if (focusable) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        // Calls updateViewLayout only when the flag actually changed.
        if (oldFlags != windowParams.flags && attached && windowManager != null && panelHost != null) {
            try {
                windowManager.updateViewLayout(panelHost, windowParams);
                Log.d(LOG_TAG, "panel window focusable=" + focusable);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "panel window focus update failed focusable=" + focusable, t);
            }
        }
    }

    private static boolean isPanelFocusable() {
        return windowParams != null && (windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private static void clearMap() {
        releaseMap();
        if (mapContainer != null) {
            mapContainer.removeAllViews();
        }
    }

    private static void resetOverlay() {
        clearMap();
        dismissKeyboard();
        if (panelContainer != null) {
            panelContainer.removeAllViews();
        }
        panelController = null;
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            layoutBall(activity);
        }
    }

    private static void releaseMap() {
        releaseMapController();
    }

    private static void releaseMapController() {
        if (mapController == null) {
            return;
        }
        try {
            mapController.getClass().getMethod("release").invoke(mapController);
        } catch (Throwable ignored) {
        }
        mapController = null;
    }

    private static boolean isSupportedPackage(Activity activity) {
        try {
            String pkg = activity.getPackageName();
            return PKG_NTE.equals(pkg) || PKG_LAOHU.equals(pkg);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isToolBallEnabled(Context context) {
        return TargetConfig.isToolBallEnabled(context);
    }

    private static void switchActivity(Activity activity) {
        Activity currentActivity = activityRef != null ? activityRef.get() : null;
        // A different activity gets a full detach before being remembered. The same activity is
        // reset but kept.
        if (currentActivity != activity) {
            detach();
            activityRef = new WeakReference<Activity>(activity);
        } else {
            resetState(false);
        }
    }

    private static void installBallDrag(final Activity activity, final View target) {
        target.setOnTouchListener(new View.OnTouchListener() {
            private final int touchSlop = dpToPx(activity, 6);
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // windowParams is one object shared by the ball, panel and map. Outside MODE_BALL
                // it holds the panel or map geometry, so dragging must not touch it.
                if (windowParams == null || mode != MODE_BALL) {
                    return false;
                }
                WindowManager.LayoutParams params = windowParams;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the window moves under the
                        // finger. View-relative coordinates would shift with every
                        // updateViewLayout.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                            dragging = true;
                        }
                        if (dragging && ballLayer != null) {
                            // Limits come from the ball view's own size, so the ball stays fully
                            // inside the activity area.
                            int maxX = Math.max(0, ballLayer.getWidth() - view.getWidth());
                            int maxY = Math.max(0, ballLayer.getHeight() - view.getHeight());
                            params.gravity = Gravity.START | Gravity.TOP;
                            params.x = clamp((int) (startX + dx), 0, maxX);
                            params.y = clamp((int) (startY + dy), 0, maxY);
                            ballX = params.x;
                            ballY = params.y;
                            if (attached && windowManager != null) {
                                windowManager.updateViewLayout(panelHost, params);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            savePositions(activity);
                        } else {
                            // onTouch consumes ACTION_DOWN, so the ball's OnClickListener would
                            // never fire on its own. A tap without drag is turned into
                            // performClick here, which is the only way toggleTools is reached from
                            // the ball.
                            view.performClick();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private static void installPanelDrag(final Activity activity, View root) {
        if (panelContainer == null || root == null) {
            return;
        }
        View dragHandle = null;
        try {
            if (panelController != null) {
                // getDragHandle is optional on the controller. Without it, the whole panel view
                // drags.
                Object handle = panelController.getClass().getMethod("getDragHandle").invoke(panelController);
                if (handle instanceof View) {
                    dragHandle = (View) handle;
                }
            }
        } catch (Throwable ignored) {
        }

        View target = dragHandle != null ? dragHandle : root;
        target.setOnTouchListener(new View.OnTouchListener() {
            private final int touchSlop = dpToPx(activity, 6);
            private float downX;
            private float downY;
            private int startX;
            private int startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (panelContainer == null || ballLayer == null || windowParams == null || mode != MODE_PANEL) {
                    return false;
                }
                WindowManager.LayoutParams params = windowParams;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                            dragging = true;
                        }
                        if (dragging) {
                            // The panel limits use params.width/height, the size set by
                            // layoutPanel, not the size of the touched drag handle.
                            int maxX = Math.max(0, ballLayer.getWidth() - params.width);
                            int maxY = Math.max(0, ballLayer.getHeight() - params.height);
                            params.gravity = Gravity.START | Gravity.TOP;
                            params.x = clamp((int) (startX + dx), 0, maxX);
                            params.y = clamp((int) (startY + dy), 0, maxY);
                            panelX = params.x;
                            panelY = params.y;
                            if (attached && windowManager != null) {
                                windowManager.updateViewLayout(panelHost, params);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            savePositions(activity);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    private static SharedPreferences getPrefs(Context context) {
        // Positions go to one preferences file under the application context, whatever activity is
        // passed.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void loadPositions(Context context) {
        try {
            SharedPreferences prefs = getPrefs(context);
            int storedBallX = prefs.getInt(KEY_BALL_X, -1);
            int storedBallY = prefs.getInt(KEY_BALL_Y, -1);
            // -1 means nothing stored. Both coordinates must be valid or neither is used.
            if (storedBallX >= 0 && storedBallY >= 0) {
                ballX = storedBallX;
                ballY = storedBallY;
            }
            // The panel position is read only if one was ever saved. The -1 defaults lead
            // layoutPanel to auto-place.
            if (prefs.getBoolean(KEY_HAS_PANEL_POS, false)) {
                panelX = prefs.getInt(KEY_PANEL_X, -1);
                panelY = prefs.getInt(KEY_PANEL_Y, -1);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "loadPositions failed", t);
        }
    }

    private static void savePositions(Context context) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            // Writes only valid coordinates, so -1 never overwrites a stored position.
            if (ballX >= 0 && ballY >= 0) {
                editor.putInt(KEY_BALL_X, ballX).putInt(KEY_BALL_Y, ballY);
            }
            if (panelX >= 0 && panelY >= 0) {
                editor.putBoolean(KEY_HAS_PANEL_POS, true)
                        .putInt(KEY_PANEL_X, panelX)
                        .putInt(KEY_PANEL_Y, panelY);
            }
            editor.apply();
        } catch (Throwable t) {
            Log.w(LOG_TAG, "savePositions failed", t);
        }
    }

    private static String resolveString(int resId, String fallback) {
        try {
            Context context = SpaceRuntime.get().getHostContext();
            if (context == null) {
                return fallback;
            }
            // Shows fallback text when the host context or the resource is unavailable. Otherwise
            // the string comes in the language saved by the app.
            context = AppLanguageManager.wrapWithSavedLanguage(context);
            return context != null ? context.getString(resId) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String modeName(int value) {
        if (value == MODE_BALL) {
            return "BALL";
        }
        if (value == MODE_PANEL) {
            return "PANEL";
        }
        if (value == MODE_MAP) {
            return "MAP";
        }
        return "HIDDEN";
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static int dpToPx(Context context, int dp) {
        // Rounds half up. For example, 6dp at density 2.625 gives 15.75+0.5, truncated to 16 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /** Consumes every touch so that nothing falls through to the window below. */
    private static final class TouchShieldFrame extends FrameLayout {
        private final String label;

        TouchShieldFrame(Context context, String label) {
            super(context);
            this.label = label;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean handled = super.dispatchTouchEvent(event);
            if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                Log.d(LOG_TAG, "touch shield consumed name=" + label
                        + " childHandled=" + handled
                        + " x=" + event.getX()
                        + " y=" + event.getY());
            }
            // Returns true even when no child handled the event, so a touch inside the window
            // never reaches the activity below. FLAG_NOT_TOUCH_MODAL still lets touches outside
            // the window go to the activity.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Claims every event, including ones that reach this frame after no child took them.
            return true;
        }
    }
}
