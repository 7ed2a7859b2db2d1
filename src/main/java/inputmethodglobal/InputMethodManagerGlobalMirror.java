package inputmethodglobal;

import android.os.IInterface;

import mirror.Reflector;
import mirror.ServiceFetcher;

/**
 * {@code android.view.inputmethod.IInputMethodManagerGlobalInvoker} 反射封装: its cached
 * {@code IInputMethodManager} (present since Android 14).
 */
public class InputMethodManagerGlobalMirror {
    public static Class<?> TYPE = Reflector.load(InputMethodManagerGlobalMirror.class, "android.view.inputmethod.IInputMethodManagerGlobalInvoker");

    public static ServiceFetcher<IInterface> sServiceCache;
}
