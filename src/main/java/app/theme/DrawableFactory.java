package app.theme;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/**
 * Builds the plain shape backgrounds (rounded fills, borders, dividers) in the colours of
 * {@link ThemeColors}. Radii are given in dp.
 */
public final class DrawableFactory {

    private DrawableFactory() {
    }

    /** A rounded rectangle filled with {@code fillColor} and framed 1 dp in {@code strokeColor}. */
    public static Drawable createRoundedDrawable(Resources resources, int fillColor, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(resources, radiusDp));
        drawable.setColor(fillColor);
        drawable.setStroke(Math.max(1, Math.round(dp(resources, 1f))), strokeColor);
        return drawable;
    }

    /** A rounded rectangle filled with the accent colour: the filled button. */
    public static Drawable createDefaultRoundedDrawable(Resources resources, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(resources, radiusDp));
        drawable.setColor(ThemeColors.getInstance().getAccentColor());
        return drawable;
    }

    /**
     * A rounded accent frame: the unfilled button. Inside it is transparent, or the selected-row
     * colour when {@code selected}.
     */
    public static Drawable createBorderDrawable(Resources resources, boolean selected, float radiusDp) {
        ThemeColors colors = ThemeColors.getInstance();
        return createRoundedDrawable(resources,
                selected ? colors.getRowColor(true) : Color.TRANSPARENT,
                radiusDp,
                colors.getPrimaryIconColor());
    }

    /** A solid divider-coloured rectangle, 1 dp high when used as a line. */
    public static Drawable createDividerDrawable(Resources resources) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ThemeColors.getInstance().getDividerColor());
        drawable.setSize(-1, Math.max(1, Math.round(dp(resources, 1f))));
        return drawable;
    }

    private static float dp(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
