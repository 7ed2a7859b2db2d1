package com.multi.appspace.runtime.client.core;

/** Handles an exception that no code of the process caught. */
public interface CrashHandler extends Thread.UncaughtExceptionHandler {
}
