/*
 * Decides whether a cached ComponentKey matches an IntentKey, comparing owner and target by
 * reference and action by value. Shared guards reject first. A key with an owner must then match
 * the owner and action, with its priority compared to the cached userId and its mode to the cached
 * flags. An ownerless key matches only when priority and mode are both -1 and it has no action.
 */
package com.multi.appspace.runtime.server.am;

final class IntentMatcher {

    private IntentMatcher() {
    }

    static boolean matches(ComponentKey cachedKey, IntentKey key, boolean r) {
        if (!r || cachedKey.owner == null) {
            return false;
        }
        if (cachedKey.action == null || cachedKey.action.isEmpty()) {
            return false;
        }
        if (key.target == null) {
            return false;
        }
        if (key.userId != cachedKey.userId) {
            return false;
        }
        if (cachedKey.target != null && cachedKey.target != key.target) {
            return false;
        }

        // Example: the same owner object, both actions "VIEW", key.priority 0 with
        // cachedKey.userId 0, and key.mode 2 with cachedKey.flags 2 gives true.
        if (key.owner != null) {
            return key.owner == cachedKey.owner
                    && cachedKey.action.equals(key.action)
                    && key.priority == cachedKey.userId
                    && key.mode == cachedKey.flags;
        }

        if (key.priority != -1 || key.mode != -1) {
            return false;
        }
        boolean actionIsEmpty = key.action == null || key.action.isEmpty();
        // An exact cached key also needs the very same target object, so an exact key with a null
        // target never matches here, because key.target is non-null by this point.
        return actionIsEmpty && (!cachedKey.exact || cachedKey.target == key.target);
    }

    static final class ComponentKey {
        final Object owner;
        final Object target;
        final String action;
        final int userId;
        final int flags;
        final boolean exact;

        ComponentKey(Object owner, Object target, String action, int userId, int flags, boolean exact) {
            this.owner = owner;
            this.target = target;
            this.action = action;
            this.userId = userId;
            this.flags = flags;
            this.exact = exact;
        }
    }

    static final class IntentKey {
        final Object owner;
        final Object target;
        final String action;
        final int userId;
        final int priority;
        final int mode;

        IntentKey(Object owner, Object target, String action, int userId, int priority, int mode) {
            this.owner = owner;
            this.target = target;
            this.action = action;
            this.userId = userId;
            this.priority = priority;
            this.mode = mode;
        }
    }
}
