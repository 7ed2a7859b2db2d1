/*
 * Exposes TYPE, the class Reflector resolves for the IInputMethodManager name.
 */
package app.mirror.im;

import mirror.Reflector;

public class InputMethodManagerMirror {

    public static Class<?> TYPE = Reflector.resolveTypeByName(InputMethodManagerMirror.class, "com.android.internal.view.IInputMethodManager");

}
