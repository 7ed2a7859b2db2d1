/*
 * Injects synthetic input into activities of the configured target package and reports each
 * outcome as a one-line string that is also logged. Public entry points first resolve a target
 * activity: the FakeActivityRuntime top, then the top base-application window, then the cached
 * weak reference, then a live record from ActivityThread. Work then runs on the main thread,
 * either at once or posted through mainHandler. Taps, swipes and back presses are routed through
 * window roots read by reflection from WindowManagerGlobal, with several fallback routes. Text
 * edits call named methods on the activity and otherwise edit the focused input view directly. A
 * 250 ms poller also replays tap and back requests signalled through system properties.
 */
package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sysprop.SystemPropertyReader;

public final class InputProbe {

	/**
	 * Tag for every log line written here; each injection message is logged under it before being
	 * returned.
	 */
	private static final String LOG_TAG = "VAInputProbe";

	/**
	 * A tap request is signalled by writing a new value to this property; the poller compares it
	 * with lastTapSeq and, on change, reads the coordinates from the two properties below.
	 */
	private static final String PROP_TAP_SEQ = "debug.hyper.inject_tap_seq";
	private static final String PROP_TAP_X = "debug.hyper.inject_tap_x";
	private static final String PROP_TAP_Y = "debug.hyper.inject_tap_y";

	/**
	 * Back request counterpart of PROP_TAP_SEQ; it has no extra parameters, so a changed value
	 * alone triggers one injected back press.
	 */
	private static final String PROP_BACK_SEQ = "debug.hyper.inject_back_seq";

	/**
	 * Bound to the main looper so posted work and the poller run on the UI thread that owns the
	 * views being touched.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the last selected target activity weakly, so a finished activity can still be
	 * collected; it starts empty and is replaced by selectTarget and resolveTargetActivity.
	 */
	private static WeakReference<Activity> targetActivityRef = new WeakReference<>(null);

	/**
	 * Set once by schedulePoll and never cleared, so at most one poller loop is ever started
	 * however often a target is selected.
	 */
	private static boolean pollScheduled = false;

	/**
	 * Last sequence values acted on; a property value equal to these is treated as already
	 * handled. Both start empty, so any non-empty value other than "0" seen before a resume sync
	 * counts as new.
	 */
	private static String lastTapSeq = "";
	private static String lastBackSeq = "";

	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private InputProbe() {
	}

	/**
	 * Resume selection also syncs the sequence values, so requests written before this activity
	 * resumed are not replayed against it.
	 */
	static void onActivityResumed(Activity activity) {
		selectTarget(activity, "resumed", true);
	}

	/**
	 * Selects the activity without syncing sequence values, so a pending property request still
	 * fires on the next poll.
	 */
	public static void onActivityTargeted(Activity activity, String reason) {
		selectTarget(activity, reason, false);
	}

	/**
	 * When called on the main thread the returned string describes the actual tap; from any other
	 * thread the tap is posted and the returned string only says it was posted, so the caller
	 * never sees whether it was handled. The target is resolved on the calling thread before
	 * posting.
	 */
	static String injectTap(final String source, final int x, final int y) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "inject tap skipped no target source=" + source + " x=" + x + " y=" + y;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		// Comparing loopers decides whether views may be touched directly; view dispatch must
		// happen on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return injectTapNow(target, source, x, y);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					injectTapNow(target, source, x, y);
				}
			});
			String msg = "inject tap posted source=" + source + " x=" + x + " y=" + y
					+ " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
	}

	/**
	 * Same resolve-then-dispatch shape as injectTap; coordinates are in screen space and are made
	 * window-local later in swipeWithFallback.
	 */
	static String injectSwipe(final String source, final int fromX, final int fromY,
			final int toX, final int toY, final int durationMs) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "inject swipe skipped no target source=" + source
					+ " from=" + fromX + "," + fromY + " to=" + toX + "," + toY
					+ " durationMs=" + durationMs;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return injectSwipeNow(target, source, fromX, fromY, toX, toY, durationMs);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					injectSwipeNow(target, source, fromX, fromY, toX, toY, durationMs);
				}
			});
			String msg = "inject swipe posted source=" + source
					+ " from=" + fromX + "," + fromY + " to=" + toX + "," + toY
					+ " durationMs=" + durationMs + " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
	}

	/**
	 * Mode "key" sends the text as key events, and any other mode, including null, commits it; see
	 * injectTextNow.
	 */
	static String injectText(final String source, final String text, final String mode) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "inject text skipped no target source=" + source
					+ " mode=" + mode + " text=" + quote(text);
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return injectTextNow(target, source, text, mode);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					injectTextNow(target, source, text, mode);
				}
			});
			String msg = "inject text posted source=" + source
					+ " mode=" + mode + " text=" + quote(text)
					+ " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
	}

	/**
	 * Each web-prefixed edit names a method on the activity; if the activity lacks it, editView
	 * maps the web action onto its plain counterpart on the focused view. A null text is passed as
	 * an empty string, while the log detail keeps the null as <null>.
	 */
	static String commitWebText(String source, String text) {
		return dispatchTextEdit(source, "web_text", "commitProbeWebText", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	static String sendWebKeyEvents(String source, String text) {
		return dispatchTextEdit(source, "web_key_text", "sendProbeWebKeyEvents", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	static String setWebComposing(String source, String text) {
		return dispatchTextEdit(source, "web_composing", "setProbeWebComposingText", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	static String finishWebComposing(String source) {
		return dispatchTextEdit(source, "web_finish_composing", "finishProbeWebComposingText", new Class<?>[0],
				new Object[0], "");
	}

	/**
	 * Start and end are boxed as Integer so that intArg can read them back in the generic
	 * fallback.
	 */
	static String selectWebText(String source, int start, int end) {
		return dispatchTextEdit(source, "web_select", "selectProbeWebText",
				new Class<?>[]{int.class, int.class}, new Object[]{start, end},
				"start=" + start + " end=" + end);
	}

	static String deleteWebSurrounding(String source, int beforeLength, int afterLength) {
		return dispatchTextEdit(source, "web_delete", "deleteProbeWebSurroundingText",
				new Class<?>[]{int.class, int.class}, new Object[]{beforeLength, afterLength},
				"before=" + beforeLength + " after=" + afterLength);
	}

	static String pasteWebText(String source, String text) {
		return dispatchTextEdit(source, "web_paste", "pasteProbeWebText", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	/**
	 * A state query: through the generic fallback it edits nothing and reports handled=true once a
	 * focus target is found.
	 */
	static String webState(String source) {
		return dispatchTextEdit(source, "web_state", "probeWebState", new Class<?>[0],
				new Object[0], "");
	}

	/**
	 * Unlike the text variants, the detail here uses the raw text without quote, so a null appears
	 * as "null" in the log.
	 */
	static String focusWebTarget(String source, String text) {
		return dispatchTextEdit(source, "web_focus", "focusProbeWebTarget", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "target=" + text);
	}

	/**
	 * Back press counterpart of injectTap: resolved on the caller's thread and run or posted on
	 * the main thread.
	 */
	static String injectBack(String source) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "inject back skipped no target source=" + source;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return injectBackNow(target, source);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					injectBackNow(target, source);
				}
			});
			String msg = "inject back posted source=" + source
					+ " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
	}

	/**
	 * Commands are mapped to no-argument activity methods by commandToMethodName; unknown commands
	 * are reported without calling anything.
	 */
	static String runGuestCommand(String source, final String command) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "guest command skipped no target source=" + source + " command=" + command;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return runGuestCommandNow(target, source, command);
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					runGuestCommandNow(target, source, command);
				}
			});
			String msg = "guest command posted source=" + source + " command=" + command
					+ " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
	}

	/**
	 * The log receives the full dump in 3500-character chunks, while the returned string is cut to
	 * MAX_PROP_LENGTH characters. Any failure while walking views is caught and returned as a
	 * failure message.
	 */
	static String dumpViewTree() {
		Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "view dump no activity " + TargetConfig.describeTarget(null);
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		try {
			String dump = dumpViews(target);
			logChunked("view dump", dump);
			return truncateDump(dump);
		} catch (Throwable t) {
			String msg = "view dump failed activity=" + target.getClass().getName()
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * Reports a single status line; window size and focus come from the decor view, which is left
	 * null if reading it throws.
	 */
	static String targetStatus() {
		Activity target = resolveTargetActivity();
		String msg;
		if (target == null) {
			msg = "target status no activity " + TargetConfig.describeTarget(null);
		} else {
			View decorView = null;
			try {
				decorView = target.getWindow().getDecorView();
			} catch (Throwable ignored) {
			}
			msg = "target status activity=" + target.getClass().getName()
					+ " package=" + target.getPackageName()
					+ " target=" + TargetConfig.getTargetPackage()
					+ " " + FakeActivityRuntime.getInstance().describeTop()
					+ " finishing=" + target.isFinishing()
					+ " destroyed=" + target.isDestroyed()
					+ " decor=" + (decorView != null
							? decorView.getWidth() + "x" + decorView.getHeight() : "null")
					+ " focus=" + (decorView != null && decorView.hasWindowFocus())
					+ " windows=" + describeTargets(collectWindows(target));
		}
		android.util.Log.i(LOG_TAG, msg);
		return msg;
	}

	/**
	 * The plain (non-web) text edit family below follows the same path as the web family: activity
	 * method first, then editView on the focused view.
	 */
	static String textState(String source) {
		return dispatchTextEdit(source, "text_state", "probeTextState", new Class<?>[0],
				new Object[0], "");
	}

	static String focusTextTarget(String source, String text) {
		return dispatchTextEdit(source, "focus", "focusProbeTextTarget", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "target=" + text);
	}

	static String setComposingText(String source, String text) {
		return dispatchTextEdit(source, "composing", "setProbeComposingText", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	static String finishComposing(String source) {
		return dispatchTextEdit(source, "finish_composing", "finishProbeComposingText", new Class<?>[0],
				new Object[0], "");
	}

	static String selectText(String source, int start, int end) {
		return dispatchTextEdit(source, "select", "selectProbeText",
				new Class<?>[]{int.class, int.class}, new Object[]{start, end},
				"start=" + start + " end=" + end);
	}

	static String deleteSurrounding(String source, int beforeLength, int afterLength) {
		return dispatchTextEdit(source, "delete", "deleteProbeSurroundingText",
				new Class<?>[]{int.class, int.class}, new Object[]{beforeLength, afterLength},
				"before=" + beforeLength + " after=" + afterLength);
	}

	/**
	 * The action id is passed straight through; the generic fallback sends KEYCODE_ENTER when the
	 * input connection does not perform it.
	 */
	static String performEditorAction(String source, int imeOptions) {
		return dispatchTextEdit(source, "editor_action", "performProbeEditorAction", new Class<?>[]{int.class},
				new Object[]{imeOptions}, "action=" + imeOptions);
	}

	/**
	 * In the generic fallback a key code of zero or less is rejected by sendKeyCode and reported
	 * as not handled.
	 */
	static String sendKeyAction(String source, int keyCode) {
		return dispatchTextEdit(source, "key_action", "sendProbeKeyAction", new Class<?>[]{int.class},
				new Object[]{keyCode}, "keyCode=" + keyCode);
	}

	static String pasteText(String source, String text) {
		return dispatchTextEdit(source, "paste", "pasteProbeText", new Class<?>[]{String.class},
				new Object[]{text != null ? text : ""}, "text=" + quote(text));
	}

	/**
	 * Only the activity method can act on a popup update; editView has no branch for
	 * "popup_update", so the generic fallback returns false.
	 */
	static String popupUpdate(String source, int x, int y, int width, int height) {
		return dispatchTextEdit(source, "popup_update", "updateProbePopup",
				new Class<?>[]{int.class, int.class, int.class, int.class},
				new Object[]{x, y, width, height},
				"x=" + x + " y=" + y + " width=" + width + " height=" + height);
	}

	/**
	 * Activities outside the target package are ignored, leaving the current target unchanged.
	 */
	private static void selectTarget(Activity activity, String reason, boolean syncSeq) {
		if (!isProbeTarget(activity)) {
			return;
		}
		targetActivityRef = new WeakReference<>(activity);
		// Remember the current sequence values so already-seen requests are not replayed.
		if (syncSeq) {
			lastTapSeq = getSystemProperty(PROP_TAP_SEQ, "");
			lastBackSeq = getSystemProperty(PROP_BACK_SEQ, "");
		}
		android.util.Log.i(LOG_TAG, "target selected reason=" + reason
				+ " activity=" + activity.getClass().getName()
				+ " package=" + activity.getPackageName()
				+ " tapSeq=" + lastTapSeq + " backSeq=" + lastBackSeq);
		schedulePoll();
	}

	/**
	 * Finds the window under the point and the topmost window; if the hit window carries an
	 * activity, that activity replaces the one passed in for root dispatch.
	 */
	private static String injectTapNow(Activity activity, String source, int x, int y) {
		List<WindowTarget> windows = collectWindows(activity);
		WindowTarget target = windowAt(windows, x, y);
		WindowTarget top = topmostWindow(windows);
		if (target != null && target.activity != null) {
			activity = target.activity;
		}
		try {
			boolean outsideHandled = false;
			// When a higher-layer window exists that does not contain the point, it first receives
			// an ACTION_OUTSIDE event, as a real touch outside it would produce; for example a
			// popup at layer 50 above an activity window at layer 10.
			if (top != null && target != null && top != target && top.layer > target.layer) {
				outsideHandled = injectOutsideTap(top, source, x, y);
			}
			TapResult result = dispatchTapRoute(target, activity, source, x, y);
			String msg = "inject tap source=" + source + " x=" + x + " y=" + y
					+ " activity=" + activity.getClass().getName()
					+ " target=" + describeTarget(target)
					+ " top=" + describeTarget(top)
					+ " outsideHandled=" + outsideHandled
					+ " downHandled=" + result.downHandled
					+ " upHandled=" + result.upHandled
					+ " route=" + result.route;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			String msg = "inject tap failed source=" + source + " error=" + t.getClass().getSimpleName()
					+ ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * The window containing the start point decides the dispatch target; the end point may fall
	 * outside it.
	 */
	private static String injectSwipeNow(Activity activity, String source,
			int fromX, int fromY, int toX, int toY, int durationMs) {
		List<WindowTarget> windows = collectWindows(activity);
		WindowTarget target = windowAt(windows, fromX, fromY);
		Activity dispatchActivity = (target != null && target.activity != null)
				? target.activity : activity;
		try {
			SwipeResult result = swipeWithFallback(target, dispatchActivity,
					fromX, fromY, toX, toY, durationMs);
			String msg = "inject swipe source=" + source
					+ " from=" + fromX + "," + fromY + " to=" + toX + "," + toY
					+ " durationMs=" + durationMs
					+ " activity=" + dispatchActivity.getClass().getName()
					+ " target=" + describeTarget(target)
					+ " downHandled=" + result.downHandled
					+ " moveHandled=" + result.moveHandled
					+ " upHandled=" + result.upHandled
					+ " route=" + result.route;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			String msg = "inject swipe failed source=" + source
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * The activity may provide its own text handler; the key or commit method is chosen by mode
	 * before the reflective lookup.
	 */
	private static String injectTextNow(Activity activity, String source, String text, String mode) {
		String methodName = "key".equals(mode) ? "sendProbeTextKeyEvents" : "commitProbeText";
		try {
			Method m = activity.getClass().getMethod(methodName, String.class);
			Object result = m.invoke(activity, text != null ? text : "");
			String msg = "inject text source=" + source + " mode=" + mode + " text=" + quote(text)
					+ " method=" + methodName + " result=" + result
					+ " activity=" + activity.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			// Only a missing method falls back to direct view editing; an exception thrown by an
			// existing method is reported as a failure instead.
			if (isNoSuchMethod(t)) {
				return injectTextGeneric(activity, source, text, mode, methodName + " missing");
			}
			String msg = "inject text failed source=" + source + " mode=" + mode + " text=" + quote(text)
					+ " method=" + methodName
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * Shared path for all text edits. The detail string is only appended to logs when non-empty,
	 * and it must not be null because its length is read.
	 */
	private static String dispatchTextEdit(String source, String action, final String methodName,
			final Class<?>[] parameterTypes, final Object[] args, final String detail) {
		final Activity target = resolveTargetActivity();
		if (target == null) {
			String msg = "inject text edit skipped no target source=" + source
					+ " action=" + action + (detail.length() > 0 ? " " + detail : "");
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatchTextEditNow(target, source, action, methodName,
							parameterTypes, args, detail);
				}
			});
			String msg = "inject text edit posted source=" + source + " action=" + action
					+ (detail.length() > 0 ? " " + detail : "")
					+ " activity=" + target.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		return dispatchTextEditNow(target, source, action, methodName, parameterTypes, args, detail);
	}

	/**
	 * Looks up a public method with the exact parameter types; int parameters match only methods
	 * declared with primitive int.
	 */
	private static String dispatchTextEditNow(Activity activity, String source, String action,
			String methodName, Class<?>[] parameterTypes, Object[] args, String detail) {
		try {
			Method m = activity.getClass().getMethod(methodName, parameterTypes);
			Object result = m.invoke(activity, args);
			String msg = "inject text edit source=" + source + " action=" + action
					+ (detail.length() > 0 ? " " + detail : "")
					+ " method=" + methodName + " result=" + result
					+ " activity=" + activity.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			if (isNoSuchMethod(t)) {
				return injectTextEditGeneric(activity, source, action, args, detail, methodName + " missing");
			}
			String msg = "inject text edit failed source=" + source + " action=" + action
					+ (detail.length() > 0 ? " " + detail : "")
					+ " method=" + methodName
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * Back goes to the top base-application window when there is one, otherwise to the topmost
	 * window of any type, and falls back to the activity itself when no window was found.
	 */
	private static String injectBackNow(Activity activity, String source) {
		List<WindowTarget> windows = collectWindows(activity);
		WindowTarget target = topAppWindow(windows);
		if (target == null) {
			target = topmostWindow(windows);
		}
		if (target != null && target.activity != null) {
			activity = target.activity;
		}
		try {
			// Down and up share a start time, and the up is stamped 50 ms later, as a quick key
			// press.
			long now = SystemClock.uptimeMillis();
			KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
			KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
			boolean downHandled;
			boolean upHandled;
			if (target != null && target.view != null) {
				downHandled = target.view.dispatchKeyEvent(down);
				upHandled = target.view.dispatchKeyEvent(up);
			} else {
				downHandled = activity.dispatchKeyEvent(down);
				upHandled = activity.dispatchKeyEvent(up);
			}
			boolean fallback = false;
			// onBackPressed runs only when neither event was consumed by the view or activity.
			if (!downHandled && !upHandled) {
				activity.onBackPressed();
				fallback = true;
			}
			String msg = "inject back source=" + source
					+ " activity=" + activity.getClass().getName()
					+ " target=" + describeTarget(target)
					+ " downHandled=" + downHandled
					+ " upHandled=" + upHandled
					+ " fallbackOnBackPressed=" + fallback;
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			String msg = "inject back failed source=" + source
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * The mapped method takes no arguments; its return value is ignored, and only completion or an
	 * exception is reported.
	 */
	private static String runGuestCommandNow(Activity activity, String source, String command) {
		String methodName = commandToMethodName(command);
		if (methodName == null) {
			String msg = "guest command unknown source=" + source + " command=" + command
					+ " activity=" + activity.getClass().getName();
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		}
		try {
			Method m = activity.getClass().getMethod(methodName);
			m.invoke(activity);
			// Runs after the method so the four finish commands can close the activity through
			// FakeActivityRuntime; other commands yield null and add nothing to the message.
			FakeActivityRuntime.BackResult finishResult = finishForCommand(command, activity);
			String msg = "guest command invoked source=" + source
					+ " command=" + command
					+ " method=" + methodName
					+ " activity=" + activity.getClass().getName()
					+ describeFinish(finishResult);
			android.util.Log.i(LOG_TAG, msg);
			return msg;
		} catch (Throwable t) {
			String msg = "guest command failed source=" + source
					+ " command=" + command
					+ " method=" + methodName
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage();
			android.util.Log.e(LOG_TAG, msg, t);
			return msg;
		}
	}

	/**
	 * Maps fixed command strings to activity method names; several commands share one method, and
	 * any other string, including null, yields null.
	 */
	private static String commandToMethodName(String command) {
		if ("dialog_show".equals(command)) {
			return "showProbeDialog";
		}
		if ("dialog_dismiss".equals(command)) {
			return "dismissProbeDialog";
		}
		if ("popup_show".equals(command)) {
			return "showProbePopup";
		}
		if ("popup_dismiss".equals(command)) {
			return "dismissProbePopup";
		}
		if ("ime_show".equals(command)) {
			return "showProbeIme";
		}
		if ("ime_hide".equals(command)) {
			return "hideProbeIme";
		}
		if ("toast_show".equals(command)) {
			return "showProbeToast";
		}
		if ("activity_launch_second".equals(command)) {
			return "launchProbeSecondActivity";
		}
		if ("activity_launch_surface".equals(command)) {
			return "launchProbeSurfaceActivity";
		}
		if ("activity_launch_texture".equals(command)) {
			return "launchProbeTextureActivity";
		}
		if ("activity_launch_gl".equals(command)) {
			return "launchProbeGlActivity";
		}
		if ("activity_launch_video".equals(command)) {
			return "launchProbeVideoActivity";
		}
		if ("activity_launch_web".equals(command)) {
			return "launchProbeWebViewActivity";
		}
		if ("activity_launch_standard".equals(command)) {
			return "launchProbeStandardActivity";
		}
		if ("activity_launch_standard_clear_top".equals(command)) {
			return "launchProbeStandardClearTopActivity";
		}
		if ("activity_launch_standard_new_task".equals(command)) {
			return "launchProbeStandardNewTaskActivity";
		}
		if ("activity_launch_standard_reorder_front".equals(command)) {
			return "launchProbeStandardReorderToFrontActivity";
		}
		if ("activity_launch_single_top_clear_top".equals(command)) {
			return "launchProbeSingleTopClearTopActivity";
		}
		if ("activity_launch_flow_b".equals(command)) {
			return "launchProbeFlowBActivity";
		}
		if ("activity_launch_flow_c".equals(command)) {
			return "launchProbeFlowCActivity";
		}
		if ("activity_launch_single_top".equals(command)) {
			return "launchProbeSingleTopActivity";
		}
		if ("activity_launch_single_task".equals(command)) {
			return "launchProbeSingleTaskActivity";
		}
		if ("activity_finish_result".equals(command)) {
			return "finishProbeWithResult";
		}
		if ("flow_finish_result".equals(command)) {
			return "finishProbeWithResult";
		}
		if ("activity_status".equals(command)) {
			return "logProbeActivityStatus";
		}
		if ("flow_status".equals(command)) {
			return "logProbeActivityStatus";
		}
		if ("v3_launch_b".equals(command)) {
			return "launchV3FakeBActivity";
		}
		if ("v3_launch_b_result".equals(command)) {
			return "launchV3FakeBForResult";
		}
		if ("v3_launch_c".equals(command)) {
			return "launchV3FakeCActivity";
		}
		if ("v3_launch_c_result".equals(command)) {
			return "launchV3FakeCForResult";
		}
		if ("v3_finish_result".equals(command)) {
			return "finishV3FakeResult";
		}
		if ("v3_finish_only".equals(command)) {
			return "finishV3FakeOnly";
		}
		if ("v3_consume_next_back".equals(command)) {
			return "consumeNextBack";
		}
		if ("v3_status".equals(command)) {
			return "logV3FakeStatus";
		}
		return null;
	}

	/**
	 * Finishes only when the activity that ran the command is still the runtime's top activity;
	 * otherwise an unhandled result records that the top changed.
	 */
	private static FakeActivityRuntime.BackResult finishForCommand(String command, Activity activity) {
		if ("activity_finish_result".equals(command)
				|| "flow_finish_result".equals(command)
				|| "v3_finish_result".equals(command)
				|| "v3_finish_only".equals(command)) {
			if (!FakeActivityRuntime.getInstance().isTopActivity(activity)) {
				return FakeActivityRuntime.BackResult.unhandled(
						"fake_ams_finish skipped top changed source=" + command);
			}
			return FakeActivityRuntime.getInstance().finishFromCommand(command);
		}
		return null;
	}

	/**
	 * Returns an empty suffix for commands that do not finish, so their message ends after the
	 * activity name.
	 */
	private static String describeFinish(FakeActivityRuntime.BackResult result) {
		if (result == null) {
			return "";
		}
		return " finishAfterCommand=" + result.handled + ":" + result.message;
	}

	/**
	 * A null view fails, while empty text succeeds with nothing sent. The result is true if any
	 * generated event was consumed.
	 */
	private static boolean sendTextAsKeys(View view, String text) {
		if (view == null) {
			return false;
		}
		if (text == null || text.length() == 0) {
			return true;
		}
		try {
			// The virtual keyboard map turns characters into key event pairs; an empty or null
			// event array is treated as a failure.
			KeyCharacterMap kcm = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
			KeyEvent[] events = kcm.getEvents(text.toCharArray());
			if (events == null || events.length == 0) {
				return false;
			}
			boolean handled = false;
			for (KeyEvent event : events) {
				handled |= view.dispatchKeyEvent(event);
			}
			return handled;
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "sendTextAsKeyEvents failed view=" + view.getClass().getName()
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
			return false;
		}
	}

	/**
	 * Used when the activity lacks the named method: finds a text target across the collected
	 * windows and applies the action directly, reporting the window list when none is found.
	 */
	private static String injectTextEditGeneric(Activity activity, String source, String action,
			Object[] args, String detail, String reason) {
		List<WindowTarget> windows = collectWindows(activity);
		FocusTarget focusTarget = findFocusTarget(activity, windows);
		String msg;
		if (focusTarget != null && focusTarget.view != null) {
			boolean handled = editView(focusTarget.view, action, args);
			msg = "inject text edit generic source=" + source + " action=" + action
					+ (detail.length() > 0 ? " " + detail : "")
					+ " reason=" + reason
					+ " target=" + describeFocus(focusTarget)
					+ " handled=" + handled;
		} else {
			msg = "inject text edit generic failed source=" + source + " action=" + action
					+ (detail.length() > 0 ? " " + detail : "")
					+ " reason=" + reason
					+ " error=no-focused-text-target activity=" + activity.getClass().getName()
					+ " windows=" + describeTargets(windows);
		}
		android.util.Log.i(LOG_TAG, msg);
		return msg;
	}

	/**
	 * Generic counterpart of injectTextNow; key mode dispatches key events and every other mode
	 * commits through the input-connection, editable and key-event tiers.
	 */
	private static String injectTextGeneric(Activity activity, String source, String text,
			String mode, String reason) {
		List<WindowTarget> windows = collectWindows(activity);
		FocusTarget focusTarget = findFocusTarget(activity, windows);
		String msg;
		if (focusTarget != null && focusTarget.view != null) {
			boolean handled;
			if ("key".equals(mode)) {
				handled = sendTextAsKeys(focusTarget.view, text != null ? text : "");
			} else {
				handled = commitTextToView(focusTarget.view, text != null ? text : "");
			}
			msg = "inject text generic source=" + source + " mode=" + mode
					+ " text=" + quote(text) + " reason=" + reason
					+ " target=" + describeFocus(focusTarget)
					+ " handled=" + handled;
		} else {
			msg = "inject text generic failed source=" + source + " mode=" + mode
					+ " text=" + quote(text) + " reason=" + reason
					+ " error=no-focused-text-target activity=" + activity.getClass().getName()
					+ " windows=" + describeTargets(windows);
		}
		android.util.Log.i(LOG_TAG, msg);
		return msg;
	}

	/**
	 * Each action tries the view's input connection first and then a view-level fallback.
	 * Arguments are read with type checks and defaults, so missing or mistyped values never throw
	 * here.
	 */
	private static boolean editView(View view, String action, Object[] args) {
		InputConnection ic = createInputConnection(view);
		boolean handled = false;
		// A missing end defaults to start, giving a caret; for example args {5} select 5..5.
		if ("select".equals(action)) {
			int start = intArg(args, 0, 0);
			int end = intArg(args, 1, start);
			if (ic != null) {
				try {
					handled = ic.setSelection(start, end);
					if (handled) {
						return true;
					}
				} catch (Throwable ignored) {
				}
			}
			if (view instanceof TextView) {
				Editable text = ((TextView) view).getEditableText();
				if (text != null) {
					int len = text.length();
					// The editable fallback clamps both ends into the text; on a 4-character text,
					// select 2..10 becomes 2..4.
					Selection.setSelection(text, clamp(start, 0, len), clamp(end, 0, len));
					return true;
				}
			}
			return false;
		}
		// Defaults delete one character before the cursor; if the connection refuses, a single DEL
		// key press is sent, which ignores the requested lengths.
		if ("delete".equals(action)) {
			int before = intArg(args, 0, 1);
			int after = intArg(args, 1, 0);
			if (ic != null) {
				try {
					if (ic.deleteSurroundingText(before, after)) {
						return true;
					}
				} catch (Throwable ignored) {
				}
			}
			return sendKeyCode(view, KeyEvent.KEYCODE_DEL);
		}
		// If composing cannot be set, the text is committed instead, so it still lands in the
		// field.
		if ("composing".equals(action)) {
			String text = stringArg(args, 0, "");
			if (ic != null) {
				try {
					handled = ic.setComposingText(text, 1);
					if (handled) {
						return true;
					}
				} catch (Throwable ignored) {
				}
			}
			return commitTextToView(view, text);
		}
		// There is no view-level fallback: without a connection, or if it throws, the action
		// reports false.
		if ("finish_composing".equals(action)) {
			if (ic != null) {
				try {
					return ic.finishComposingText();
				} catch (Throwable ignored) {
				}
			}
			return false;
		}
		// Defaults to the Done action and falls back to an Enter key press when the connection
		// does not perform it.
		if ("editor_action".equals(action)) {
			int actionId = intArg(args, 0, EditorInfo.IME_ACTION_DONE);
			if (ic != null) {
				try {
					if (ic.performEditorAction(actionId)) {
						return true;
					}
				} catch (Throwable ignored) {
				}
			}
			return sendKeyCode(view, KeyEvent.KEYCODE_ENTER);
		}
		if ("key_action".equals(action)) {
			return sendKeyCode(view, intArg(args, 0, KeyEvent.KEYCODE_DEL));
		}
		// All these actions insert their first argument through commitTextToView; web key text is
		// committed here rather than typed key by key.
		if ("paste".equals(action)
				|| "web_text".equals(action)
				|| "web_key_text".equals(action)
				|| "web_paste".equals(action)
				|| "web_composing".equals(action)) {
			return commitTextToView(view, stringArg(args, 0, ""));
		}
		// Web variants reuse the plain branches by recursing with the mapped action name and the
		// same arguments.
		if ("web_finish_composing".equals(action)) {
			return editView(view, "finish_composing", args);
		}
		if ("web_select".equals(action)) {
			return editView(view, "select", args);
		}
		if ("web_delete".equals(action)) {
			return editView(view, "delete", args);
		}
		// Query and focus actions need no edit, so they report success once a focus target exists;
		// any other unknown action reports false.
		return "text_state".equals(action) || "web_state".equals(action)
				|| "focus".equals(action) || "web_focus".equals(action);
	}

	/**
	 * Three tiers are tried in order: commitText on a fresh input connection, appending to the
	 * TextView's Editable, and finally key events. Note that the append tier adds at the end, not
	 * at the cursor.
	 */
	private static boolean commitTextToView(View view, String text) {
		InputConnection ic = createInputConnection(view);
		if (ic != null) {
			try {
				if (ic.commitText(text, 1)) {
					return true;
				}
			} catch (Throwable t) {
				android.util.Log.i(LOG_TAG, "commitText failed view=" + view.getClass().getName()
						+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
			}
		}
		if (view instanceof TextView) {
			Editable text2 = ((TextView) view).getEditableText();
			if (text2 != null) {
				text2.append(text);
				return true;
			}
		}
		return sendTextAsKeys(view, text);
	}

	/**
	 * Rejects null views and key codes of zero or less; a press counts as handled if either the
	 * down or the up was consumed.
	 */
	private static boolean sendKeyCode(View view, int keyCode) {
		if (view == null || keyCode <= 0) {
			return false;
		}
		long now = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
		KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0);
		boolean handled = view.dispatchKeyEvent(down);
		handled |= view.dispatchKeyEvent(up);
		return handled;
	}

	/**
	 * Each call builds a new connection from a fresh EditorInfo, so the connections used in
	 * editView and commitTextToView are separate objects.
	 */
	private static InputConnection createInputConnection(View view) {
		if (view == null) {
			return null;
		}
		try {
			EditorInfo info = new EditorInfo();
			return view.onCreateInputConnection(info);
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "createInputConnection failed view=" + view.getClass().getName()
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
			return null;
		}
	}

	/**
	 * Returns the fallback for a null array, an out-of-range index or a non-String element.
	 */
	private static String stringArg(Object[] args, int index, String fallback) {
		if (args != null && index >= 0 && index < args.length && args[index] instanceof String) {
			return (String) args[index];
		}
		return fallback;
	}

	/**
	 * Only boxed Integer elements are accepted; any other number type yields the fallback.
	 */
	private static int intArg(Object[] args, int index, int fallback) {
		if (args != null && index >= 0 && index < args.length && args[index] instanceof Integer) {
			return ((Integer) args[index]).intValue();
		}
		return fallback;
	}

	/**
	 * Assumes low is not greater than high; the low bound is checked first.
	 */
	private static int clamp(int value, int low, int high) {
		if (value < low) {
			return low;
		}
		if (value > high) {
			return high;
		}
		return value;
	}

	/**
	 * Walks up the class hierarchy so fields declared in superclasses are found; any failure other
	 * than a missing field ends the search with null.
	 */
	private static Object readField(Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			Class<?> type = target.getClass();
			while (type != null) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return field.get(target);
				} catch (NoSuchFieldException ignored) {
					type = type.getSuperclass();
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Tries routes in a fixed order and returns the first where any event was consumed: hit-tested
	 * child chain, best clickable view, window root with local coordinates, then, only for offset
	 * windows, the root with raw coordinates and the root's input queue. If all fail, the plain
	 * root result is returned.
	 */
	private static TapResult dispatchTapRoute(WindowTarget target, Activity activity, String source, int x, int y) {
		long now = SystemClock.uptimeMillis();
		int localX = x;
		int localY = y;
		View targetView = null;
		if (target != null) {
			// Converts screen coordinates to window-local ones; with bounds at 100,200 a tap at
			// 150,260 becomes 50,60.
			localX -= target.bounds.left;
			localY -= target.bounds.top;
			targetView = target.view;
		}
		if (targetView != null) {
			TapResult childResult = tapChildren(targetView, now, localX, localY);
			if (childResult.anyHandled()) {
				return childResult;
			}
			TapResult clickResult = clickBest(targetView, localX, localY);
			if (clickResult.anyHandled()) {
				return clickResult;
			}
		}
		TapResult rootResult = dispatchTap(targetView, activity, now, localX, localY, "root");
		if (rootResult.anyHandled()) {
			return rootResult;
		}
		// The global and queue routes only differ from the root route when the window is offset
		// from the origin, so they are skipped for windows at 0,0.
		if (target != null && targetView != null && (target.bounds.left != 0 || target.bounds.top != 0)) {
			TapResult globalResult = dispatchTap(targetView, activity, now, x, y, "root-global");
			if (globalResult.anyHandled()) {
				return globalResult;
			}
			TapResult queueResult = tapRootQueue(target.rootQueue, now, localX, localY);
			if (queueResult.anyHandled()) {
				return queueResult;
			}
		}
		return rootResult;
	}

	/**
	 * Swipe counterpart of dispatchTapRoute without the child and click routes: root with local
	 * coordinates, then for offset windows the root with raw coordinates and the input queue.
	 */
	private static SwipeResult swipeWithFallback(WindowTarget target, Activity activity,
			int fromX, int fromY, int toX, int toY, int durationMs) {
		long now = SystemClock.uptimeMillis();
		int localFromX = fromX;
		int localFromY = fromY;
		int localToX = toX;
		int localToY = toY;
		View targetView = null;
		if (target != null) {
			localFromX -= target.bounds.left;
			localFromY -= target.bounds.top;
			localToX -= target.bounds.left;
			localToY -= target.bounds.top;
			targetView = target.view;
		}
		SwipeResult result = dispatchSwipe(targetView, activity, now,
				localFromX, localFromY, localToX, localToY, durationMs, "root");
		if (result.anyHandled()) {
			return result;
		}
		if (target != null && targetView != null && (target.bounds.left != 0 || target.bounds.top != 0)) {
			SwipeResult globalResult = dispatchSwipe(targetView, activity, now, fromX, fromY, toX, toY,
					durationMs, "root-global");
			if (globalResult.anyHandled()) {
				return globalResult;
			}
			SwipeResult queueResult = swipeRootQueue(target.rootQueue, now,
					localFromX, localFromY, localToX, localToY, durationMs);
			if (queueResult.anyHandled()) {
				return queueResult;
			}
		}
		return result;
	}

	/**
	 * Builds one gesture with a shared down time: a down, a series of evenly spaced moves, and an
	 * up at the end of the duration. The result tracks which phases were consumed.
	 */
	private static SwipeResult dispatchSwipe(View view, Activity activity, long downTime,
			int fromX, int fromY, int toX, int toY, int durationMs, String route) {
		// Duration is kept in 80..2000 ms and step count in 3..12 moves; for example 300 ms gives
		// 7 moves, 50 ms becomes 80 ms with 3 moves, and 5000 ms becomes 2000 ms with 12 moves.
		int duration = clamp(durationMs, 80, 2000);
		int steps = Math.max(3, Math.min(12, duration / 40));
		boolean moveHandled = false;
		MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				fromX, fromY, 0);
		down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// The outer try/finally recycles the down event even if a dispatch throws; each move and
		// the up are recycled in their own finally blocks.
		try {
			boolean downHandled = dispatchTouch(view, activity, down);
			for (int i = 1; i <= steps; i++) {
				// Dividing by steps + 1 keeps the moves strictly between the endpoints; with 7
				// steps over 300 ms the first move is 1/8 of the way along, at about 38 ms.
				float fraction = (float) i / (steps + 1);
				long time = downTime + Math.round(duration * fraction);
				MotionEvent move = MotionEvent.obtain(downTime, time, MotionEvent.ACTION_MOVE,
						fromX + (toX - fromX) * fraction,
						fromY + (toY - fromY) * fraction, 0);
				move.setSource(InputDevice.SOURCE_TOUCHSCREEN);
				try {
					moveHandled |= dispatchTouch(view, activity, move);
				} finally {
					move.recycle();
				}
			}
			MotionEvent up = MotionEvent.obtain(downTime, downTime + duration, MotionEvent.ACTION_UP,
					toX, toY, 0);
			up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			boolean upHandled;
			try {
				upHandled = dispatchTouch(view, activity, up);
			} finally {
				up.recycle();
			}
			return new SwipeResult(downHandled, moveHandled, upHandled, route);
		} finally {
			down.recycle();
		}
	}

	/**
	 * Sends the same gesture shape as dispatchSwipe to the root's input queue. Here "handled"
	 * means only that an enqueue method was invoked.
	 */
	private static SwipeResult swipeRootQueue(Object queue, long downTime,
			int fromX, int fromY, int toX, int toY, int durationMs) {
		if (queue == null) {
			return new SwipeResult(false, false, false, "root-queue-none");
		}
		int duration = clamp(durationMs, 80, 2000);
		int steps = Math.max(3, Math.min(12, duration / 40));
		boolean moveHandled = false;
		MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				fromX, fromY, 0);
		down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// Enqueued events are not recycled here, leaving them to the queue; only events that
		// failed to enqueue are recycled.
		boolean downHandled = enqueueRootEvent(queue, down);
		if (!downHandled) {
			down.recycle();
		}
		for (int i = 1; i <= steps; i++) {
			float fraction = (float) i / (steps + 1);
			long time = downTime + Math.round(duration * fraction);
			MotionEvent move = MotionEvent.obtain(downTime, time, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * fraction,
					fromY + (toY - fromY) * fraction, 0);
			move.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			boolean handled = enqueueRootEvent(queue, move);
			moveHandled |= handled;
			if (!handled) {
				move.recycle();
			}
		}
		MotionEvent up = MotionEvent.obtain(downTime, downTime + duration, MotionEvent.ACTION_UP,
				toX, toY, 0);
		up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		boolean upHandled = enqueueRootEvent(queue, up);
		if (!upHandled) {
			up.recycle();
		}
		return new SwipeResult(downHandled, moveHandled, upHandled, "root-queue");
	}

	/**
	 * Hit-tests from the root and then walks up from the deepest hit view toward the root, trying
	 * a touch tap and then performClick on each ancestor. The root itself is never tried here,
	 * because the root route covers it.
	 */
	private static TapResult tapChildren(View root, long downTime, int x, int y) {
		PointInView hit = hitTestView(root, x, y);
		if (hit == null || hit.view == null || hit.view == root) {
			return new TapResult(false, false, "child-none");
		}
		View child = hit.view;
		// Coordinates are recomputed for each ancestor from window locations rather than reusing
		// the hit-test coordinates.
		while (child != null && child != root) {
			PointInView local = toChildCoords(root, child, x, y);
			TapResult tapResult = dispatchTap(child, null, downTime,
					Math.round(local.x), Math.round(local.y), "child:" + child.getClass().getName());
			if (tapResult.anyHandled()) {
				return tapResult;
			}
			boolean clicked = false;
			try {
				clicked = child.performClick();
			} catch (Throwable t) {
				android.util.Log.i(LOG_TAG, "performClick failed view=" + child.getClass().getName()
						+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
			}
			if (clicked) {
				return new TapResult(true, true, "performClick:" + child.getClass().getName());
			}
			ViewParent parent = child.getParent();
			child = parent instanceof View ? (View) parent : null;
		}
		return new TapResult(false, false, "child-unhandled:" + hit.view.getClass().getName());
	}

	/**
	 * A tap is a down and an up at the same point 50 ms apart. When view is null, activity must be
	 * non-null, since it receives the events instead.
	 */
	private static TapResult dispatchTap(View view, Activity activity, long downTime,
			int x, int y, String route) {
		MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
		down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		boolean downHandled;
		boolean upHandled;
		try {
			if (view != null) {
				downHandled = view.dispatchTouchEvent(down);
				upHandled = view.dispatchTouchEvent(up);
			} else {
				downHandled = activity.dispatchTouchEvent(down);
				upHandled = activity.dispatchTouchEvent(up);
			}
			return new TapResult(downHandled, upHandled, route);
		} finally {
			down.recycle();
			up.recycle();
		}
	}

	/**
	 * Unlike dispatchTap, a null view together with a null activity reports false instead of
	 * throwing.
	 */
	private static boolean dispatchTouch(View view, Activity activity, MotionEvent event) {
		if (view != null) {
			return view.dispatchTouchEvent(event);
		}
		return activity != null && activity.dispatchTouchEvent(event);
	}

	/**
	 * Picks the best-scoring view under the point and invokes its click handling directly, trying
	 * the listener via callOnClick before performClick.
	 */
	private static TapResult clickBest(View root, int x, int y) {
		View best = deepestViewAt(root, x, y);
		if (best == null || best == root) {
			return new TapResult(false, false, "click-hit-none");
		}
		try {
			if (best.callOnClick()) {
				return new TapResult(true, true, "callOnClick:" + describeView(best));
			}
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "callOnClick failed view=" + describeView(best)
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
		}
		try {
			if (best.performClick()) {
				return new TapResult(true, true, "performClickBest:" + describeView(best));
			}
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "performClick best failed view=" + describeView(best)
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
		}
		return new TapResult(false, false, "click-hit-unhandled:" + describeView(best));
	}

	/**
	 * Tap variant of swipeRootQueue; both events are enqueued before either is recycled, and only
	 * events that failed to enqueue are recycled.
	 */
	private static TapResult tapRootQueue(Object queue, long downTime, int x, int y) {
		if (queue == null) {
			return new TapResult(false, false, "root-queue-none");
		}
		MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0);
		down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		boolean downHandled = enqueueRootEvent(queue, down);
		boolean upHandled = enqueueRootEvent(queue, up);
		if (!downHandled) {
			down.recycle();
		}
		if (!upHandled) {
			up.recycle();
		}
		return new TapResult(downHandled, upHandled, "root-queue");
	}

	/**
	 * Matches enqueueInputEvent by name and parameter shape instead of a fixed signature,
	 * accepting a one-argument form or a four-argument form. Success means the method was called,
	 * not that the event was consumed.
	 */
	private static boolean enqueueRootEvent(Object queue, MotionEvent event) {
		try {
			for (Method method : queue.getClass().getDeclaredMethods()) {
				if (!"enqueueInputEvent".equals(method.getName())) {
					continue;
				}
				Class<?>[] params = method.getParameterTypes();
				if (params.length == 1 && params[0].isAssignableFrom(event.getClass())) {
					method.setAccessible(true);
					method.invoke(queue, event);
					return true;
				}
				// The four-argument form receives the event, a null second argument, 0 and TRUE.
				if (params.length == 4 && params[0].isAssignableFrom(event.getClass())) {
					method.setAccessible(true);
					method.invoke(queue, event, null, 0, Boolean.TRUE);
					return true;
				}
			}
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "enqueueInputEvent failed root=" + queue.getClass().getName()
					+ " error=" + t.getClass().getSimpleName() + ":" + t.getMessage());
		}
		return false;
	}

	/**
	 * The highest score wins, and a tie goes to the deeper view. On an exact tie the first
	 * collected view stays, which is the later-drawn child because children are scanned in
	 * reverse.
	 */
	private static View deepestViewAt(View root, int x, int y) {
		ArrayList<ViewCandidate> candidates = new ArrayList<>();
		collectCandidates(root, root, x, y, 0, candidates);
		ViewCandidate best = null;
		for (ViewCandidate candidate : candidates) {
			if (best == null || candidate.score > best.score
					|| (candidate.score == best.score && candidate.depth > best.depth)) {
				best = candidate;
			}
		}
		return best != null ? best.view : null;
	}

	/**
	 * Only visible views with a positive size that contain the point are considered, and their
	 * children are visited only if the parent contains the point.
	 */
	private static void collectCandidates(View root, View view, int x, int y, int depth, List<ViewCandidate> out) {
		if (view == null || view.getVisibility() != View.VISIBLE
				|| view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		PointInView local = toChildCoords(root, view, x, y);
		if (local.x < 0 || local.y < 0 || local.x >= view.getWidth() || local.y >= view.getHeight()) {
			return;
		}
		int score = scoreView(view, depth);
		if (score > 0) {
			out.add(new ViewCandidate(view, score, depth));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				collectCandidates(root, group.getChildAt(i), x, y, depth + 1, out);
			}
		}
	}

	/**
	 * Enabled views score 10 per depth level, plus 1000 for a click listener, 700 if clickable, 40
	 * if focusable and 250 for a TextView with text. For example, a clickable, focusable button
	 * with a listener and a label at depth 3 scores 30+1000+700+40+250 = 2020. Disabled views
	 * score 0 and are never candidates.
	 */
	private static int scoreView(View view, int depth) {
		if (view == null || !view.isEnabled()) {
			return 0;
		}
		int score = depth * 10;
		try {
			if (view.hasOnClickListeners()) {
				score += 1000;
			}
		} catch (Throwable ignored) {
		}
		if (view.isClickable()) {
			score += 700;
		}
		if (view.isFocusable()) {
			score += 40;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				score += 250;
			}
		}
		return score;
	}

	/**
	 * Returns the focused descendant only if it can take text; a focused non-input view yields
	 * null.
	 */
	private static View focusedInput(View root) {
		if (root == null) {
			return null;
		}
		try {
			View focus = root.findFocus();
			if (focus != null && acceptsTextInput(focus)) {
				return focus;
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Depth-first in child order; returns the first visible view that accepts text, and does not
	 * descend into invisible groups.
	 */
	private static View firstInputView(View view) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (acceptsTextInput(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = firstInputView(group.getChildAt(i));
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * A TextView with an Editable qualifies directly; other views qualify if they return an input
	 * connection.
	 */
	private static boolean acceptsTextInput(View view) {
		if (view == null || !view.isEnabled()) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getEditableText() != null) {
			return true;
		}
		try {
			EditorInfo info = new EditorInfo();
			InputConnection connection = view.onCreateInputConnection(info);
			return connection != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Lists every collected window followed by its interesting views, then a totals line; the
	 * emitted view lines across all windows together are capped by MAX_DUMP_VIEWS.
	 */
	private static String dumpViews(Activity activity) {
		StringBuilder sb = new StringBuilder(8192);
		List<WindowTarget> windows = collectWindows(activity);
		sb.append("view dump activity=").append(activity.getClass().getName())
				.append(" package=").append(activity.getPackageName())
				.append(" target=").append(TargetConfig.getTargetPackage())
				.append(' ').append(FakeActivityRuntime.getInstance().describeTop())
				.append(" windows=").append(windows.size())
				.append('\n');
		// visited, emitted, omitted
		int[] counters = new int[3];
		for (int i = 0; i < windows.size(); i++) {
			WindowTarget window = windows.get(i);
			sb.append("window#").append(i)
					.append(" layer=").append(window.layer)
					.append(" order=").append(window.order)
					.append(" type=").append(window.type)
					.append(" frame=").append(window.bounds.toShortString())
					.append(" activity=")
					.append(window.activity != null ? window.activity.getClass().getName() : "null")
					.append(" label=").append(window.label)
					.append('\n');
			View root = window.view;
			dumpTree(sb, root, root, 0, counters);
		}
		return sb.append("view dump totals visited=").append(counters[0])
				.append(" emitted=").append(counters[1])
				.append(" omitted=").append(counters[2])
				.append(" limit=").append(MAX_DUMP_VIEWS).toString();
	}

	/**
	 * Visits every view even after the cap is reached, so the visited and omitted totals stay
	 * complete while the output stays bounded.
	 */
	private static void dumpTree(StringBuilder sb, View root, View view, int depth, int[] counters) {
		if (view == null) {
			return;
		}
		counters[0]++;
		boolean visible = view.getVisibility() == View.VISIBLE
				&& view.getWidth() > 0 && view.getHeight() > 0;
		if (visible && isInterestingView(view, depth)) {
			if (counters[1] < MAX_DUMP_VIEWS) {
				appendViewLine(sb, root, view, depth);
				counters[1]++;
			} else {
				counters[2]++;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dumpTree(sb, root, group.getChildAt(i), depth + 1, counters);
			}
		}
	}

	/**
	 * Depth 0 is always included so each window's root appears; list and scroll containers are
	 * matched by class-name substring.
	 */
	private static boolean isInterestingView(View view, int depth) {
		return depth == 0
				|| view.isClickable()
				|| view.isFocusable()
				|| view.isFocused()
				|| view.isSelected()
				|| hasClickListeners(view)
				|| view.getId() != View.NO_ID
				|| textOf(view).length() > 0
				|| view.getClass().getName().contains("RecyclerView")
				|| view.getClass().getName().contains("ListView")
				|| view.getClass().getName().contains("ScrollView")
				|| view.getClass().getName().contains("ViewPager");
	}

	/**
	 * Indents two spaces per depth level; bounds and center are relative to the window root, so
	 * they can be fed back as tap coordinates after adding the window frame offset.
	 */
	private static void appendViewLine(StringBuilder sb, View root, View view, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		Rect rect = boundsInWindow(root, view);
		sb.append(simpleClassName(view))
				.append(" id=").append(resourceName(view))
				.append(" bounds=").append(rect.toShortString())
				.append(" center=").append(rect.centerX()).append(',').append(rect.centerY())
				.append(" size=").append(view.getWidth()).append('x').append(view.getHeight())
				.append(" visible=").append(visibilityName(view.getVisibility()))
				.append(" enabled=").append(view.isEnabled())
				.append(" clickable=").append(view.isClickable())
				.append(" focusable=").append(view.isFocusable())
				.append(" focused=").append(view.isFocused())
				.append(" hasClick=").append(hasClickListeners(view));
		String text = textOf(view);
		if (text.length() > 0) {
			sb.append(" text=").append(quote(text));
		}
		sb.append('\n');
	}

	/**
	 * The offset between view and root window locations gives root-relative bounds.
	 */
	private static Rect boundsInWindow(View root, View view) {
		try {
			if (root != null && view != null) {
				int[] rootLoc = new int[2];
				int[] viewLoc = new int[2];
				root.getLocationInWindow(rootLoc);
				view.getLocationInWindow(viewLoc);
				int left = viewLoc[0] - rootLoc[0];
				int top = viewLoc[1] - rootLoc[1];
				return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
			}
		} catch (Throwable ignored) {
		}
		// If locations cannot be read, falls back to the view's layout bounds, which are relative
		// to its parent; a null view gives an empty rect.
		return new Rect(view != null ? view.getLeft() : 0,
				view != null ? view.getTop() : 0,
				view != null ? view.getRight() : 0,
				view != null ? view.getBottom() : 0);
	}

	/**
	 * Translates a root-relative point into the view's own coordinates. For example, a view
	 * located at 40,100 inside the root maps root point 50,120 to 10,20. Any failure returns the
	 * point unchanged.
	 */
	private static PointInView toChildCoords(View root, View view, int rootX, int rootY) {
		try {
			int[] rootLoc = new int[2];
			int[] viewLoc = new int[2];
			root.getLocationInWindow(rootLoc);
			view.getLocationInWindow(viewLoc);
			return new PointInView(view, rootX - (viewLoc[0] - rootLoc[0]),
					rootY - (viewLoc[1] - rootLoc[1]));
		} catch (Throwable t) {
			return new PointInView(view, rootX, rootY);
		}
	}

	/**
	 * Returns the deepest visible view containing the point, checking later-drawn children first,
	 * and null when the point is outside the view.
	 */
	private static PointInView hitTestView(View view, float x, float y) {
		if (view == null || view.getVisibility() != View.VISIBLE
				|| x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child == null || child.getVisibility() != View.VISIBLE) {
					continue;
				}
				// Adds the parent's scroll and removes the child's position and translation,
				// giving the point in the child's frame.
				PointInView childHit = hitTestView(child,
						x + group.getScrollX() - child.getLeft() - child.getTranslationX(),
						y + group.getScrollY() - child.getTop() - child.getTranslationY());
				if (childHit != null) {
					return childHit;
				}
			}
		}
		return new PointInView(view, x, y);
	}

	/**
	 * Sends a single ACTION_OUTSIDE event with coordinates relative to the window frame; no up
	 * event follows.
	 */
	private static boolean injectOutsideTap(WindowTarget target, String source, int x, int y) {
		if (target == null || target.view == null) {
			return false;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE,
				x - target.bounds.left, y - target.bounds.top, 0);
		down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		try {
			boolean handled = target.view.dispatchTouchEvent(down);
			android.util.Log.i(LOG_TAG, "inject outside source=" + source
					+ " x=" + x + " y=" + y
					+ " target=" + describeTarget(target)
					+ " handled=" + handled);
			return handled;
		} finally {
			down.recycle();
		}
	}

	/**
	 * Reads the parallel lists of window root views, root implementations and layout params from
	 * WindowManagerGlobal by reflection and pairs them by index. Only visible, non-empty roots
	 * whose context is in the target package are kept.
	 */
	private static List<WindowTarget> collectWindows(Activity fallbackActivity) {
		ArrayList<WindowTarget> out = new ArrayList<>();
		try {
			Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
			Method getInstance = wmgClass.getDeclaredMethod("getInstance");
			getInstance.setAccessible(true);
			Object wmg = getInstance.invoke(null);
			// The three lists are read separately, so roots and params are only used when present
			// at the same index; missing entries become null.
			Object viewsObj = readField(wmg, "mViews");
			Object rootsObj = readField(wmg, "mRoots");
			Object paramsObj = readField(wmg, "mParams");
			if (!(viewsObj instanceof List)) {
				addFallbackWindow(out, fallbackActivity, "no-mViews");
				return out;
			}
			List<?> views = (List<?>) viewsObj;
			List<?> roots = rootsObj instanceof List ? (List<?>) rootsObj : null;
			List<?> params = paramsObj instanceof List ? (List<?>) paramsObj : null;
			for (int i = 0; i < views.size(); i++) {
				Object viewObj = views.get(i);
				if (!(viewObj instanceof View)) {
					continue;
				}
				View root = (View) viewObj;
				// Windows of other packages and windows without size or visibility are skipped, so
				// they can never receive injected events.
				if (!isInProbePackage(root) || root.getWidth() <= 0 || root.getHeight() <= 0
						|| root.getWindowVisibility() != View.VISIBLE) {
					continue;
				}
				Object rootImpl = roots != null && i < roots.size() ? roots.get(i) : null;
				Object rawLayout = params != null && i < params.size() ? params.get(i) : null;
				WindowManager.LayoutParams wp = rawLayout instanceof WindowManager.LayoutParams
						? (WindowManager.LayoutParams) rawLayout : null;
				Rect bounds = windowFrame(rootImpl, root);
				int layer = windowLayer(wp);
				Activity context = activityFromContext(root.getContext());
				// If no activity is found through the view's context chain, the window title is
				// used to match a live activity record.
				if (context == null) {
					context = activityFromThread(wp);
				}
				out.add(new WindowTarget(root, bounds, layer, i,
						wp != null ? wp.type : WindowManager.LayoutParams.TYPE_BASE_APPLICATION,
						context, rootImpl, describeWindow(wp, root)));
			}
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "collect dispatch targets failed "
					+ t.getClass().getSimpleName() + ":" + t.getMessage());
		}
		// Also reached after a reflection failure: an empty result falls back to the activity's
		// decor view, so callers usually get at least one window.
		if (out.isEmpty()) {
			addFallbackWindow(out, fallbackActivity, "fallback-activity");
		}
		return out;
	}

	/**
	 * Labels the fallback window and gives it layer 10 and order -1; if the activity is null or
	 * has no decor, getting the decor fails or returns null and nothing is added.
	 */
	private static void addFallbackWindow(List<WindowTarget> out, Activity activity, String label) {
		View decor = null;
		try {
			decor = activity.getWindow().getDecorView();
		} catch (Throwable ignored) {
		}
		if (decor == null) {
			return;
		}
		// A decor not yet laid out gets the default 720x1080 size so that hit tests have some
		// bounds.
		Rect bounds = new Rect(0, 0, orDefault(decor.getWidth(), DEFAULT_WIDTH),
				orDefault(decor.getHeight(), DEFAULT_HEIGHT));
		out.add(new WindowTarget(decor, bounds, 10, -1,
				WindowManager.LayoutParams.TYPE_BASE_APPLICATION, activity, null, label));
	}

	/**
	 * Prefers the root implementation's window frame, copied so later use cannot change the
	 * source; a missing or empty frame falls back to the root's own size at the origin.
	 */
	private static Rect windowFrame(Object rootImpl, View root) {
		Object frame = readField(rootImpl, "mWinFrame");
		if (frame instanceof Rect) {
			Rect rect = new Rect((Rect) frame);
			if (rect.width() > 0 && rect.height() > 0) {
				return rect;
			}
		}
		return new Rect(0, 0, orDefault(root.getWidth(), DEFAULT_WIDTH),
				orDefault(root.getHeight(), DEFAULT_HEIGHT));
	}

	/**
	 * Ranks windows for the tie-breaking in isHigherWindow: no params or the base application type
	 * gives 10, sub-windows 50 plus their offset from 1000, other application types 30 plus the
	 * type, and everything else 20.
	 */
	private static int windowLayer(WindowManager.LayoutParams wp) {
		if (wp == null) {
			return 10;
		}
		if (wp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
			return 10;
		}
		if (wp.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
				&& wp.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
			// For example, a sub-window of type 1000 ranks 50 and one of type 1002 ranks 52, above
			// any application window except those whose types push them past that value.
			return 50 + Math.max(0, wp.type - 1000);
		}
		if (wp.type >= WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
				&& wp.type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW) {
			return 30 + Math.max(0, wp.type);
		}
		return 20;
	}

	// Picks the last window with the lowest layer.
	private static WindowTarget lowestWindow(List<WindowTarget> windows) {
		WindowTarget best = null;
		for (WindowTarget window : windows) {
			if (best != null && window.layer > best.layer) {
				continue;
			}
			best = window;
		}
		return best;
	}

	/**
	 * Considers only base-application windows, so dialogs and popups never become the back or
	 * top-activity target here.
	 */
	private static WindowTarget topAppWindow(List<WindowTarget> windows) {
		WindowTarget best = null;
		for (WindowTarget window : windows) {
			if (window.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
					&& isHigherWindow(window, best)) {
				best = window;
			}
		}
		return best;
	}

	/**
	 * Returns null for an empty list; ties on layer go to the later window by order.
	 */
	private static WindowTarget topmostWindow(List<WindowTarget> windows) {
		WindowTarget best = null;
		for (WindowTarget window : windows) {
			if (isHigherWindow(window, best)) {
				best = window;
			}
		}
		return best;
	}

	/**
	 * When no window contains the point, it falls back to the lowest-layer window instead of
	 * returning null, so a tap is still routed somewhere whenever windows exist.
	 */
	private static WindowTarget windowAt(List<WindowTarget> windows, int x, int y) {
		WindowTarget best = null;
		for (WindowTarget window : windows) {
			if (window.bounds.contains(x, y) && isHigherWindow(window, best)) {
				best = window;
			}
		}
		return best != null ? best : lowestWindow(windows);
	}

	/**
	 * A null current always loses to a non-null candidate; equal layers prefer the larger or equal
	 * order, so the later of two equal windows wins.
	 */
	private static boolean isHigherWindow(WindowTarget candidate, WindowTarget current) {
		if (candidate == null) {
			return false;
		}
		if (current == null) {
			return true;
		}
		if (candidate.layer != current.layer) {
			return candidate.layer > current.layer;
		}
		// Using >= lets a later window with the same order replace the current one.
		return candidate.order >= current.order;
	}

	/**
	 * Looks for a text target in three steps: focused input in the topmost window, the activity's
	 * current focus if in the target package, then the first input view scanning windows from last
	 * to first.
	 */
	private static FocusTarget findFocusTarget(Activity activity, List<WindowTarget> windows) {
		WindowTarget top = topmostWindow(windows);
		View focus = focusedInput(top != null ? top.view : null);
		if (focus != null) {
			return new FocusTarget(focus, top, "top-focus");
		}
		View activityFocus = null;
		try {
			activityFocus = activity.getCurrentFocus();
		} catch (Throwable ignored) {
		}
		if (activityFocus != null && isInProbePackage(activityFocus)) {
			return new FocusTarget(activityFocus, windowOfView(windows, activityFocus),
					"activity-focus");
		}
		// The found input is asked to take focus before use; a refusal or exception is ignored and
		// the view is still returned.
		for (int i = windows.size() - 1; i >= 0; i--) {
			WindowTarget window = windows.get(i);
			View input = firstInputView(window.view);
			if (input != null) {
				try {
					input.requestFocus();
				} catch (Throwable ignored) {
				}
				return new FocusTarget(input, window, "first-input");
			}
		}
		return null;
	}

	/**
	 * Returns the first window whose root is the view or one of its ancestors, or null if none
	 * matches.
	 */
	private static WindowTarget windowOfView(List<WindowTarget> windows, View view) {
		if (windows == null || view == null) {
			return null;
		}
		for (WindowTarget window : windows) {
			if (window.view == view || isDescendant(view, window.view)) {
				return window;
			}
		}
		return null;
	}

	private static boolean isDescendant(View child, View ancestor) {
		View current = child;
		while (current != null) {
			if (current == ancestor) {
				return true;
			}
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return false;
	}

	/**
	 * Passing null means no decor fallback is added, so only windows read from WindowManagerGlobal
	 * can produce a result.
	 */
	private static Activity findTopActivity() {
		WindowTarget top = topAppWindow(collectWindows(null));
		return top != null && isLiveActivity(top.activity) ? top.activity : null;
	}

	/**
	 * Each step that finds a live target also updates the weak reference; only the runtime-top
	 * step schedules the poller. Changes of target are logged only when the activity differs from
	 * the cached one.
	 */
	private static Activity resolveTargetActivity() {
		Activity runtimeTop = FakeActivityRuntime.getInstance().getTopActivity();
		if (isLiveActivity(runtimeTop)) {
			Activity current = targetActivityRef.get();
			if (current != runtimeTop) {
				targetActivityRef = new WeakReference<>(runtimeTop);
				android.util.Log.i(LOG_TAG, "target selected reason=fake-ams-top activity="
						+ runtimeTop.getClass().getName()
						+ " package=" + runtimeTop.getPackageName()
						+ " " + FakeActivityRuntime.getInstance().describeTop());
			}
			schedulePoll();
			return runtimeTop;
		}
		// Used when FakeActivityRuntime reports no live top activity.
		Activity top = findTopActivity();
		if (top != null) {
			Activity current = targetActivityRef.get();
			if (current != top) {
				targetActivityRef = new WeakReference<>(top);
				android.util.Log.i(LOG_TAG, "target selected reason=top-window activity="
						+ top.getClass().getName() + " package=" + top.getPackageName());
			}
			return top;
		}
		// The cached target is used only if it is still live and in the target package.
		Activity cached = targetActivityRef.get();
		if (isLiveActivity(cached)) {
			return cached;
		}
		Activity fallback = findFallbackActivity();
		if (fallback != null) {
			targetActivityRef = new WeakReference<>(fallback);
		}
		return fallback;
	}

	/**
	 * Scans ActivityThread's activity records by reflection and returns the first live one whose
	 * paused flag reads FALSE; otherwise it returns the first live one seen. Both field names are
	 * tried, because either may be present.
	 */
	private static Activity findFallbackActivity() {
		try {
			Method current = ActivityThread.class.getDeclaredMethod("currentActivityThread");
			current.setAccessible(true);
			Object activityThread = current.invoke(null);
			Object histories = readField(activityThread, "mActivities");
			if (!(histories instanceof Map)) {
				return null;
			}
			Activity onlyLive = null;
			for (Object record : ((Map<?, ?>) histories).values()) {
				Activity activity = activityFromRecord(record);
				if (!isLiveActivity(activity)) {
					continue;
				}
				Object paused = readField(record, "paused");
				if (paused == null) {
					paused = readField(record, "mPaused");
				}
				// A missing paused field reads as null, so that record can only become the
				// fallback, never the immediate answer.
				if (Boolean.FALSE.equals(paused)) {
					return activity;
				}
				if (onlyLive == null) {
					onlyLive = activity;
				}
			}
			return onlyLive;
		} catch (Throwable t) {
			android.util.Log.i(LOG_TAG, "findFallbackTargetActivity failed "
					+ t.getClass().getSimpleName() + ":" + t.getMessage());
			return null;
		}
	}

	/**
	 * Returns null when the record has no activity field or it holds something else.
	 */
	private static Activity activityFromRecord(Object record) {
		Object activity = readField(record, "activity");
		return activity instanceof Activity ? (Activity) activity : null;
	}

	/**
	 * Live means in the target package, not finishing and not destroyed; a null activity is not
	 * live.
	 */
	private static boolean isLiveActivity(Activity activity) {
		return isProbeTarget(activity) && !activity.isFinishing() && !activity.isDestroyed();
	}

	private static boolean isProbeTarget(Activity activity) {
		if (activity == null) {
			return false;
		}
		return TargetConfig.isTargetPackage(activity.getPackageName());
	}

	/**
	 * Any failure while reading the context is treated as not in the target package.
	 */
	private static boolean isInProbePackage(View view) {
		try {
			Context context = view.getContext();
			return context != null && TargetConfig.isTargetPackage(context.getPackageName());
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Unwraps ContextWrapper layers until an Activity is found, stopping after 12 steps; a found
	 * activity that is not live yields null rather than continuing.
	 */
	private static Activity activityFromContext(Context context) {
		int guard = 0;
		while (context != null && guard++ < 12) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				return isLiveActivity(activity) ? activity : null;
			}
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			} else {
				break;
			}
		}
		return null;
	}

	/**
	 * Matches the activity class name derived from the window title against live activity records;
	 * titles without a usable "package/class" form yield null.
	 */
	private static Activity activityFromThread(WindowManager.LayoutParams wp) {
		if (wp == null) {
			return null;
		}
		String title = windowPackageName(wp);
		if (title == null || title.length() == 0) {
			return null;
		}
		try {
			Method current = ActivityThread.class.getDeclaredMethod("currentActivityThread");
			current.setAccessible(true);
			Object activityThread = current.invoke(null);
			Object histories = readField(activityThread, "mActivities");
			if (!(histories instanceof Map)) {
				return null;
			}
			for (Object record : ((Map<?, ?>) histories).values()) {
				Activity activity = activityFromRecord(record);
				if (isLiveActivity(activity) && title.equals(activity.getClass().getName())) {
					return activity;
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * The label is built once when the window is collected; without params it is just the root
	 * view's class name.
	 */
	private static String describeWindow(WindowManager.LayoutParams wp, View view) {
		if (wp == null) {
			return view.getClass().getName();
		}
		String title;
		try {
			title = String.valueOf(wp.getTitle());
		} catch (Throwable t) {
			title = "<title-error>";
		}
		return "type=" + wp.type + " title=" + title + " view=" + view.getClass().getName();
	}

	// Derives the activity class name from a "package/class" window title.
	private static String windowPackageName(WindowManager.LayoutParams wp) {
		String title;
		try {
			title = String.valueOf(wp.getTitle());
		} catch (Throwable t) {
			return null;
		}
		int slash = title.indexOf('/');
		if (slash < 0 || slash >= title.length() - 1) {
			return null;
		}
		String pkg = title.substring(0, slash);
		String simple = title.substring(slash + 1);
		// For example "a.b/.Main" becomes "a.b.Main", "a.b/c.d.Main" stays "c.d.Main", and
		// "a.b/Main" becomes "a.b.Main".
		if (simple.startsWith(".")) {
			return pkg + simple;
		}
		return simple.indexOf('.') >= 0 ? simple : pkg + "." + simple;
	}

	/**
	 * Treats zero and negative sizes as unknown.
	 */
	private static int orDefault(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	/**
	 * A missing, empty or non-numeric property returns the fallback.
	 */
	private static int intProperty(String key, int fallback) {
		try {
			return Integer.parseInt(getSystemProperty(key, String.valueOf(fallback)));
		} catch (Throwable t) {
			return fallback;
		}
	}

	/**
	 * Any failure of the property reader yields the default, so polling never throws.
	 */
	private static String getSystemProperty(String key, String defaultValue) {
		try {
			return SystemPropertyReader.get(key, defaultValue);
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	/**
	 * Walks the cause chain so a NoSuchMethodException is detected whether thrown directly or
	 * wrapped.
	 */
	private static boolean isNoSuchMethod(Throwable t) {
		Throwable current = t;
		while (current != null) {
			if (current instanceof NoSuchMethodException) {
				return true;
			}
			current = current.getCause();
		}
		return false;
	}

	/**
	 * Empty and "0" never count as requests, and a value counts only when it differs from the last
	 * one handled; for example "7" after "7" is ignored, while "8" fires.
	 */
	private static boolean isNewSeq(String seq, String lastSeq) {
		return seq != null && seq.length() > 0 && !"0".equals(seq) && !seq.equals(lastSeq);
	}

	/**
	 * Called whenever a target is selected; only the first call posts the poller.
	 */
	private static void schedulePoll() {
		if (pollScheduled) {
			return;
		}
		pollScheduled = true;
		mainHandler.postDelayed(poller, 250);
	}

	/**
	 * Runs every 250 ms on the main thread for the life of the process and reschedules itself
	 * whether or not a target exists.
	 */
	private static final Runnable poller = new Runnable() {
		@Override
		public void run() {
			Activity activity = targetActivityRef.get();
			if (activity != null) {
				pollTap(activity);
				pollBack(activity);
			}
			mainHandler.postDelayed(this, 250);
		}
	};

	/**
	 * The sequence is recorded before injecting, so a failing tap is not retried. Coordinates
	 * default to 360,480 when their properties are missing or invalid.
	 */
	private static void pollTap(Activity activity) {
		String seq = getSystemProperty(PROP_TAP_SEQ, "");
		if (!isNewSeq(seq, lastTapSeq)) {
			return;
		}
		lastTapSeq = seq;
		int x = intProperty(PROP_TAP_X, 360);
		int y = intProperty(PROP_TAP_Y, 480);
		injectTap("prop:" + seq, x, y);
	}

	/**
	 * The source label carries the sequence value so log lines can be matched to the request.
	 */
	private static void pollBack(Activity activity) {
		String seq = getSystemProperty(PROP_BACK_SEQ, "");
		if (!isNewSeq(seq, lastBackSeq)) {
			return;
		}
		lastBackSeq = seq;
		injectBack("prop:" + seq);
	}

	/**
	 * Falls back to the hint when the text is empty, so empty inputs still show a label in dumps.
	 */
	private static String textOf(View view) {
		if (!(view instanceof TextView)) {
			return "";
		}
		TextView textView = (TextView) view;
		CharSequence text = textView.getText();
		if (text != null && text.length() > 0) {
			return text.toString();
		}
		CharSequence hint = textView.getHint();
		return hint != null ? hint.toString() : "";
	}

	/**
	 * Lists at most six windows; for nine windows, six entries are followed by "; ... count=9".
	 */
	private static String describeTargets(List<WindowTarget> windows) {
		if (windows == null || windows.isEmpty()) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		int limit = Math.min(windows.size(), 6);
		for (int i = 0; i < limit; i++) {
			if (i > 0) {
				sb.append("; ");
			}
			sb.append(describeTarget(windows.get(i)));
		}
		if (windows.size() > limit) {
			sb.append("; ... count=").append(windows.size());
		}
		return sb.append(']').toString();
	}

	/**
	 * Formats the window fields used for routing decisions in one brace-delimited entry.
	 */
	private static String describeTarget(WindowTarget target) {
		if (target == null) {
			return "null";
		}
		return "{layer=" + target.layer + ", order=" + target.order
				+ ", type=" + target.type + ", frame=" + target.bounds.toShortString()
				+ ", activity=" + (target.activity != null ? target.activity.getClass().getName() : "null")
				+ ", " + target.label + "}";
	}

	/**
	 * Includes the reason the target was chosen, which corresponds to a step in findFocusTarget.
	 */
	private static String describeFocus(FocusTarget focus) {
		if (focus == null || focus.view == null) {
			return "null";
		}
		return "{reason=" + focus.reason
				+ ", view=" + focus.view.getClass().getName()
				+ ", focused=" + focus.view.isFocused()
				+ ", window=" + describeTarget(focus.window) + "}";
	}

	/**
	 * Adds hasClick only when the listener query succeeds, so a failure just omits that field.
	 */
	private static String describeView(View view) {
		if (view == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(view.getClass().getName());
		sb.append("{enabled=").append(view.isEnabled())
				.append(", clickable=").append(view.isClickable())
				.append(", focusable=").append(view.isFocusable())
				.append(", size=").append(view.getWidth()).append('x').append(view.getHeight());
		try {
			sb.append(", hasClick=").append(view.hasOnClickListeners());
		} catch (Throwable ignored) {
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null) {
				sb.append(", text=").append(quote(text.toString()));
			}
		}
		return sb.append('}').toString();
	}

	/**
	 * Anonymous classes have an empty simple name, so the full name is used instead.
	 */
	private static String simpleClassName(View view) {
		String simple = view.getClass().getSimpleName();
		if (simple.length() > 0) {
			return simple;
		}
		return view.getClass().getName();
	}

	/**
	 * Ids that are set but cannot be resolved to a resource name are printed as numbers.
	 */
	private static String resourceName(View view) {
		int id = view.getId();
		if (id == View.NO_ID) {
			return "<none>";
		}
		try {
			return view.getResources().getResourceName(id);
		} catch (Throwable t) {
			return String.valueOf(id);
		}
	}

	/**
	 * Values other than the three known constants are printed as numbers.
	 */
	private static String visibilityName(int visibility) {
		if (visibility == View.VISIBLE) {
			return "visible";
		}
		if (visibility == View.INVISIBLE) {
			return "invisible";
		}
		if (visibility == View.GONE) {
			return "gone";
		}
		return String.valueOf(visibility);
	}

	/**
	 * Returns false if the query throws.
	 */
	private static boolean hasClickListeners(View view) {
		try {
			return view.hasOnClickListeners();
		} catch (Throwable ignored) {
			return false;
		}
	}

	// Writes long text as numbered log lines of at most 3500 characters.
	private static void logChunked(String prefix, String value) {
		// A null or empty value logs a single "<empty>" line; for example an 8000-character value
		// gives chunks 0, 1 and 2 of 3500, 3500 and 1000 characters.
		int length = value != null ? value.length() : 0;
		if (length == 0) {
			android.util.Log.i(LOG_TAG, prefix + " <empty>");
			return;
		}
		int chunk = 0;
		for (int start = 0; start < length; start += 3500) {
			android.util.Log.i(LOG_TAG, prefix + " chunk=" + chunk + " "
					+ value.substring(start, Math.min(length, start + 3500)));
			chunk++;
		}
	}

	/**
	 * Values at or under the limit, and null, are returned unchanged; longer ones keep the first
	 * 12000 characters plus a note with the full length.
	 */
	private static String truncateDump(String value) {
		if (value == null || value.length() <= MAX_PROP_LENGTH) {
			return value;
		}
		return value.substring(0, MAX_PROP_LENGTH) + "\n... truncated chars=" + value.length();
	}

	/**
	 * Keeps log lines single-line and short: newlines become spaces, text is cut to 32 characters
	 * plus "...", and the original length follows. For example "hello\nworld" becomes "hello
	 * world" in quotes followed by /11.
	 */
	private static String quote(String value) {
		if (value == null) {
			return "<null>";
		}
		String clean = value.replace('\n', ' ').replace('\r', ' ');
		if (clean.length() > 32) {
			clean = clean.substring(0, 32) + "...";
		}
		return "\"" + clean + "\"/" + value.length();
	}

	/**
	 * Default window size used when a decor or root view has not been laid out yet.
	 */
	private static final int DEFAULT_WIDTH = 720;

	private static final int DEFAULT_HEIGHT = 1080;

	/**
	 * Caps the view lines in one dump; further interesting views are counted as omitted.
	 */
	private static final int MAX_DUMP_VIEWS = 180;

	/**
	 * Limits the returned dump length; the logged copy is not cut.
	 */
	private static final int MAX_PROP_LENGTH = 12000;

	/**
	 * One window root as seen by the dispatch code, with its frame in screen coordinates.
	 */
	private static final class WindowTarget {
		final View view;
		final Rect bounds;
		final int layer;
		/**
		 * Order is the index in WindowManagerGlobal's lists, or -1 for the decor fallback, and
		 * breaks ties between equal layers.
		 */
		final int order;
		final int type;
		final Activity activity;
		/**
		 * The root implementation object read from WindowManagerGlobal; null for the fallback
		 * window, which makes the queue routes report "root-queue-none".
		 */
		final Object rootQueue;
		final String label;

		WindowTarget(View view, Rect bounds, int layer, int order, int type, Activity activity,
				Object rootQueue, String label) {
			this.view = view;
			this.bounds = bounds;
			this.layer = layer;
			this.order = order;
			this.type = type;
			this.activity = activity;
			this.rootQueue = rootQueue;
			this.label = label;
		}
	}

	/**
	 * A chosen text target together with its window and the lookup step that found it.
	 */
	private static final class FocusTarget {
		final View view;
		final WindowTarget window;
		final String reason;

		FocusTarget(View view, WindowTarget window, String reason) {
			this.view = view;
			this.window = window;
			this.reason = reason;
		}
	}

	/**
	 * Outcome of one dispatch route; a route counts as successful when either event was consumed.
	 */
	private static final class TapResult {
		final boolean downHandled;
		final boolean upHandled;
		final String route;

		TapResult(boolean downHandled, boolean upHandled, String route) {
			this.downHandled = downHandled;
			this.upHandled = upHandled;
			this.route = route;
		}

		boolean anyHandled() {
			return downHandled || upHandled;
		}
	}

	/**
	 * Swipe outcome; any consumed phase counts as success for route fallback.
	 */
	private static final class SwipeResult {
		final boolean downHandled;
		final boolean moveHandled;
		final boolean upHandled;
		final String route;

		SwipeResult(boolean downHandled, boolean moveHandled, boolean upHandled, String route) {
			this.downHandled = downHandled;
			this.moveHandled = moveHandled;
			this.upHandled = upHandled;
			this.route = route;
		}

		boolean anyHandled() {
			return downHandled || moveHandled || upHandled;
		}
	}

	/**
	 * A view with a point in its own coordinates, kept as floats so scroll and translation offsets
	 * are not rounded until dispatch.
	 */
	private static final class PointInView {
		final View view;
		final float x;
		final float y;

		PointInView(View view, float x, float y) {
			this.view = view;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * A view under the tap point with the score and depth that deepestViewAt compares.
	 */
	private static final class ViewCandidate {
		final View view;
		final int score;
		final int depth;

		ViewCandidate(View view, int score, int depth) {
			this.view = view;
			this.score = score;
			this.depth = depth;
		}
	}
}
