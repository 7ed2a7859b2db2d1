package android.accounts;

import android.os.Bundle;

/**
 * The framework's hidden account-operation callback, declared again so the runtime's own binder
 * interfaces can take it as a parameter. Matches the API 35 framework interface.
 */
oneway interface IAccountManagerResponse {
    void onResult(in Bundle value);

    void onError(int errorCode, String errorMessage);
}
