/*
 * Builds the Context a view should inflate with by layering theme overlays taken from its
 * attributes. readStyleId finds a materialThemeOverlay style. createThemedContext wraps the
 * context in a ContextThemeWrapper with that style, then uses readThemeId to apply any theme
 * attribute from the XML on top. The original context is returned when there is no overlay or when
 * it already uses that style.
 */
package theme;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * 根据属性中的主题样式包裹 {@link Context}
 */
public class ThemeOverlayHelper {
    /**
     * The indices read in readThemeId follow this order: 0 is the platform theme attribute and 1
     * is the app's own theme attribute.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, com.multi.appspace.R.attr.theme};
    private static final int[] styleAttrs = new int[]{com.multi.appspace.R.attr.materialThemeOverlay};

    private ThemeOverlayHelper() {
    }

    @StyleRes
    private static int readThemeId(@NonNull Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int nightId = a.getResourceId(1, 0);
        a.recycle();
        // The platform attribute wins when both are set; 0 means neither was set.
        return themeId == 0 ? nightId : themeId;
    }

    @StyleRes
    private static int readStyleId(@NonNull Context ctx, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // Resolves in order from the XML attributes, then the theme attribute defStyleAttr, then
        // the style defStyleRes, returning 0 if none define the overlay.
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    @NonNull
    public static Context createThemedContext(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        int themedCtxStyle = readStyleId(context, attrs, defStyleAttr, defStyleRes);
        boolean ctxIsAppCompat = context instanceof ContextThemeWrapper;
        // Compares the wrapper's current theme resource with the overlay, so the same overlay is
        // not stacked twice.
        boolean useExistingContext = ctxIsAppCompat && ((ContextThemeWrapper) context).getThemeResId() == themedCtxStyle;
        // Only inflate it in the themed context if the style is valid and it was not already
        // used to style the theme
        if (themedCtxStyle != 0 && !useExistingContext) {
            Context baseCtx = new ContextThemeWrapper(context, themedCtxStyle);
            // Read from the original context and attributes, not from the wrapper.
            int themeId = readThemeId(context, attrs);
            // Applying with force true lets the view's explicit theme override values the overlay
            // set.
            if (themeId != 0) baseCtx.getTheme().applyStyle(themeId, true);
            return baseCtx;
        } else {
            return context;
        }
    }
}
