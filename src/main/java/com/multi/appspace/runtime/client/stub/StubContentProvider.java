package com.multi.appspace.runtime.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.hook.delegate.FakeAmsRouter;

import java.util.HashMap;
import java.util.Map;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The stub provider of a guest process slot, in the slot's process ":pN" under the authority
 * {@link StubAuthorityResolver#getAuthority(int)}; a call to it starts the process on Android.
 * {@link #METHOD_ACQUIRE_PROVIDER} (the provider's info under EXTRA_INFO) binds the guest app in
 * the process, installs the guest's provider once, and answers its binder under EXTRA_BINDER;
 * null when the process runs another package or the provider's class can't be made.
 * {@link FakeAmsRouter#COMMAND_ACTION} runs a fake activity runtime command in the process.
 */
public abstract class StubContentProvider extends ContentProvider {
    public static final String METHOD_ACQUIRE_PROVIDER =
            RuntimeProtocol.PACKAGE_NAME + ".method.ACQUIRE_PROVIDER";

    private final Map<String, ContentProvider> providers = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (FakeAmsRouter.COMMAND_ACTION.equals(method)) {
            return FakeAmsRouter.handleRemoteCommand(getContext(), extras);
        }
        if (!METHOD_ACQUIRE_PROVIDER.equals(method)) {
            return null;
        }
        ProviderInfo info = extras.getParcelable(RuntimeProtocol.EXTRA_INFO);
        HClientImpl client = HClientImpl.get();
        client.bindApplication(info.packageName, info.processName);
        if (!info.packageName.equals(client.getCurrentPackage())) {
            return null;
        }
        ContentProvider provider = providers.get(info.name);
        if (provider == null) {
            try {
                provider = (ContentProvider) client.getClassLoader(client.getCurrentApplicationInfo())
                        .loadClass(info.name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            provider.attachInfo(client.getCurrentApplication(), info);
            providers.put(info.name, provider);
        }
        Bundle reply = new Bundle();
        reply.putBinder(RuntimeProtocol.EXTRA_BINDER, provider.getIContentProvider().asBinder());
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static class C0 extends StubContentProvider {
    }

    public static class C1 extends StubContentProvider {
    }

    public static class C2 extends StubContentProvider {
    }

    public static class C3 extends StubContentProvider {
    }

    public static class C4 extends StubContentProvider {
    }

    public static class C5 extends StubContentProvider {
    }

    public static class C6 extends StubContentProvider {
    }

    public static class C7 extends StubContentProvider {
    }

    public static class C8 extends StubContentProvider {
    }

    public static class C9 extends StubContentProvider {
    }

    public static class C10 extends StubContentProvider {
    }

    public static class C11 extends StubContentProvider {
    }

    public static class C12 extends StubContentProvider {
    }

    public static class C13 extends StubContentProvider {
    }

    public static class C14 extends StubContentProvider {
    }

    public static class C15 extends StubContentProvider {
    }

    public static class C16 extends StubContentProvider {
    }

    public static class C17 extends StubContentProvider {
    }

    public static class C18 extends StubContentProvider {
    }

    public static class C19 extends StubContentProvider {
    }

    public static class C20 extends StubContentProvider {
    }

    public static class C21 extends StubContentProvider {
    }

    public static class C22 extends StubContentProvider {
    }

    public static class C23 extends StubContentProvider {
    }

    public static class C24 extends StubContentProvider {
    }

    public static class C25 extends StubContentProvider {
    }

    public static class C26 extends StubContentProvider {
    }

    public static class C27 extends StubContentProvider {
    }

    public static class C28 extends StubContentProvider {
    }

    public static class C29 extends StubContentProvider {
    }

    public static class C30 extends StubContentProvider {
    }

    public static class C31 extends StubContentProvider {
    }

    public static class C32 extends StubContentProvider {
    }

    public static class C33 extends StubContentProvider {
    }

    public static class C34 extends StubContentProvider {
    }

    public static class C35 extends StubContentProvider {
    }

    public static class C36 extends StubContentProvider {
    }

    public static class C37 extends StubContentProvider {
    }

    public static class C38 extends StubContentProvider {
    }

    public static class C39 extends StubContentProvider {
    }

    public static class C40 extends StubContentProvider {
    }

    public static class C41 extends StubContentProvider {
    }

    public static class C42 extends StubContentProvider {
    }

    public static class C43 extends StubContentProvider {
    }

    public static class C44 extends StubContentProvider {
    }

    public static class C45 extends StubContentProvider {
    }

    public static class C46 extends StubContentProvider {
    }

    public static class C47 extends StubContentProvider {
    }

    public static class C48 extends StubContentProvider {
    }

    public static class C49 extends StubContentProvider {
    }
}
