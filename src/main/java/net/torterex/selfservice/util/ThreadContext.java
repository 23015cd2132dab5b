/*
 * Keeps the current user principal per thread: set it before work, read it anywhere on that
 * thread, and remove it afterwards so reused threads don't keep it.
 */
package net.torterex.selfservice.util;

import is.hugvit.bird.jaas.security.BirdUserPrincipal;

public final class ThreadContext {
    private static ThreadLocal<BirdUserPrincipal> tLocal = new ThreadLocal<>();

    private ThreadContext() {
    }

    public static final void setCurrentUser(BirdUserPrincipal principal) {
        tLocal.set(principal);
    }

    public static final BirdUserPrincipal getCurrentUser() {
        return tLocal.get();
    }

    public static final void remove() {
        tLocal.remove();
    }
}
