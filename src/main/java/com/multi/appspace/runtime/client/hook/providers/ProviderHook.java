package com.multi.appspace.runtime.client.hook.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.multi.appspace.runtime.client.hook.base.MethodCall;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stands between a guest and a content provider (IContentProvider): call, query, getType and
 * insert go to the methods a subclass overrides, everything else to the provider. With no
 * provider behind (one the runtime answers alone) what the subclass doesn't answer is null.
 */
public class ProviderHook implements InvocationHandler {

    private final Object base;

    public ProviderHook(Object base) {
        this.base = base;
    }

    /** The provider in the hook its authority names, or the provider itself when none does. */
    public static IContentProvider createProxy(String authority, IContentProvider provider) {
        ProviderHook hook = forAuthority(authority == null ? "" : authority, provider);
        return hook == null ? provider : (IContentProvider) Proxy.newProxyInstance(
                IContentProvider.class.getClassLoader(), new Class<?>[]{IContentProvider.class}, hook);
    }

    private static ProviderHook forAuthority(String authority, Object provider) {
        switch (authority) {
            case "com.google.android.gsf.gservices":
                return new GservicesProvider(provider);
            case "com.google.settings":
                return new GoogleSettingsProvider(provider);
            case "com.google.android.gms.phenotype":
                return new PhenotypeProvider(provider);
            case "com.google.android.gms.chimera":
                return new GmsChimeraProvider(provider);
            case MediaStore.AUTHORITY:
                return new MediaStoreProvider(provider);
            default:
                return authority.endsWith(".microg.settings") ? new VendingProvider(provider) : null;
        }
    }

    public Bundle call(MethodCall who, String method, String arg, Bundle extras) throws InvocationTargetException {
        return forward(who);
    }

    public String getType(MethodCall who, Uri uri) throws InvocationTargetException {
        return forward(who);
    }

    public Cursor query(MethodCall who, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Bundle extra) throws InvocationTargetException {
        return forward(who);
    }

    public Uri insert(MethodCall who, Uri uri, ContentValues values) throws InvocationTargetException {
        return forward(who);
    }

    /** Lets a subclass change the arguments before any call goes on. */
    protected void prepareArgs(Method method, Object... args) {
    }

    private <T> T forward(MethodCall who) throws InvocationTargetException {
        return base == null ? null : who.invoke();
    }

    /** API 35 shapes: call(source, authority, method, arg, extras), getType(source, uri), insert(source, uri, values, extras), query(source, uri, projection, queryArgs, cancellation). */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        prepareArgs(method, args);
        MethodCall who = new MethodCall(method, base, args);
        int count = args == null ? 0 : args.length;
        try {
            switch (method.getName() + count) {
                case "call5":
                    return call(who, (String) args[2], (String) args[3], (Bundle) args[4]);
                case "getType2":
                    return getType(who, (Uri) args[1]);
                case "insert4":
                    return insert(who, (Uri) args[1], (ContentValues) args[2]);
                case "query5":
                    Bundle queryArgs = args[3] == null ? Bundle.EMPTY : (Bundle) args[3];
                    return query(who, (Uri) args[1], (String[]) args[2],
                            queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                            queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                            queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), (Bundle) args[3]);
                default:
                    return forward(who);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
