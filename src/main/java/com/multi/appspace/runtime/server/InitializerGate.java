/*
 * Runs a single initializer once, and only after both start() and setInitializer() have been
 * called, in either order. Whichever call completes the pair runs it synchronously while holding
 * the lock, then sets done and drops the reference.
 */
package com.multi.appspace.runtime.server;

public final class InitializerGate {
    private Runnable initializer;
    private boolean started;
    private boolean done;

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized void start() {
        started = true;
        runInitializerIfReady();
    }

    public synchronized void setInitializer(Runnable initializer) {
        if (initializer == null) throw new IllegalArgumentException("initializer == null");
        if ((this.initializer != null || done)) throw new IllegalStateException("Server initializer already supplied");

        this.initializer = initializer;
        runInitializerIfReady();
    }

    private void runInitializerIfReady() {
        if ((!started || this.initializer == null || done)) return;
        initializer.run();
        done = true;
        initializer = null;
    }
}
