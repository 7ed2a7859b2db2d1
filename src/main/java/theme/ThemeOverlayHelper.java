package theme;

import a.f_2;
import a.h0_2;
import a.i0_2;
import a.t0_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.d_2;

/**
 * 根据属性中的主题样式包裹 {@link Context}
 */
public class ThemeOverlayHelper {
    private static final int[] themeAttrs = {android.R.attr.theme, f1.a_2.c_2.ta};
    private static final int[] styleAttrs = new int[]{f1.a_2.c_2.Y6};

    private ThemeOverlayHelper() {
    }

    @t0_2
    private static int readThemeId(@h0_2 Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int nightId = a.getResourceId(1, 0);
        a.recycle();
        return themeId == 0 ? nightId : themeId;
    }

    @t0_2
    private static int readStyleId(@h0_2 Context ctx, @i0_2 AttributeSet attrs, @f_2 int defStyleAttr, @t0_2 int defStyleRes) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();
        return styleId;
    }

    @h0_2
    public static Context createThemedContext(@h0_2 Context context, @i0_2 AttributeSet attrs, @f_2 int defStyleAttr, @t0_2 int defStyleRes) {
        int themedCtxStyle = readStyleId(context, attrs, defStyleAttr, defStyleRes);
        boolean ctxIsAppCompat = context instanceof d_2;
        boolean useExistingContext = ctxIsAppCompat && ((d_2) context).c() == themedCtxStyle;
        // Only inflate it in the themed context if the style is valid and it was not already
        // used to style the theme
        if (themedCtxStyle != 0 && !useExistingContext) {
            Context baseCtx = new d_2(context, themedCtxStyle);
            int themeId = readThemeId(context, attrs);
            if (themeId != 0) baseCtx.getTheme().applyStyle(themeId, true);
            return baseCtx;
        } else {
            return context;
        }
    }
}
