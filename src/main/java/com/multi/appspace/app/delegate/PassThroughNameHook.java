/*
 * A string resolver that changes nothing: all three methods return the given name unchanged and
 * ignore the uid.
 */
package com.multi.appspace.app.delegate;

import com.multi.appspace.runtime.client.hook.delegate.StringResolver;

public class PassThroughNameHook implements StringResolver {

    @Override
    public String resolveName(String name, int uid) {
        return name;
    }

    @Override
    public String resolveAlias(String name, int uid) {
        return name;
    }

    @Override
    public String resolveSuffix(String name, int uid) {
        return name;
    }
}
