/*
 * Reflective handle on InputMethodManager. TYPE is loaded from the framework class object itself,
 * and mService is declared as an instance field that yields an IInterface.
 */
package inputmethod;

import android.os.IInterface;
import android.view.inputmethod.InputMethodManager;

import mirror.Reflector;
import mirror.ReflectedInstanceField;

/**
 * {@link InputMethodManager} 反射封装
 */
public class InputMethodManagerMirror {
    public static Class<?> TYPE = Reflector.load(InputMethodManagerMirror.class, InputMethodManager.class);
    public static ReflectedInstanceField<IInterface> mService;
}
