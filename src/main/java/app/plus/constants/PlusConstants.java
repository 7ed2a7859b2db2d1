/*
 * Shared constants: a scope level, an intent action string and an extra key. @Keep stops shrinking
 * tools from removing or renaming them.
 */
package app.plus.constants;

import androidx.annotation.NonNull;
import androidx.annotation.Keep;

@Keep
@SuppressWarnings("unused")
public interface PlusConstants {
    @Keep
    int SCOPE_LEVEL = 2;
    @Keep
    @NonNull
    String ACTION_MANAGE_APPS = "com.google.android.gms.plus.action.MANAGE_APPS";
    @Keep
    @NonNull
    String EXTRA_PRESELECTED_FILTER = "com.google.android.gms.extras.PRESELECTED_FILTER";
}
