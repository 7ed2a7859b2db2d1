/*
 * Wraps the "content" binder service; its method hooks come from ContentHooks, named by the
 * HookGroup annotation instead of being registered in this class.
 */
package com.multi.appspace.runtime.client.hook.proxies.content;

import com.multi.appspace.runtime.client.hook.base.HookGroup;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import content.ContentServiceMirror.ContentStubMirror;

@HookGroup(ContentHooks.class)
public class ContentProxy extends ServiceHook {

    public ContentProxy() {
        super(ContentStubMirror.asInterface, "content");
    }
}
