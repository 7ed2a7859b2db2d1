package provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Calls a provider-defined method of the content provider behind a URI.
 */
public final class ProviderCaller {

    private ProviderCaller() {
    }

    /**
     * Returns the provider's reply, which may be null. Throws IllegalArgumentException when no
     * provider is known for the URI's authority.
     */
    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        return context.getContentResolver().call(uri, method, arg, extras);
    }
}
