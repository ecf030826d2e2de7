/*
 * A synchronized static guard shared by all callers decides whether the exit-time collection
 * thread is added.
 */
package com.elverel.common;

/**
 * Runs the garbage collector and the pending finalizers when the JVM exits, so that each
 * ServerConnection that its caller never closed releases its native handle.
 */
public class ShutdownHook {
    private static boolean registered;

    /** Adds the hook once, however many classes call this. */
    public static synchronized void register() {
        // The flag is read and set only under the class lock, so concurrent callers cannot both
        // add a thread.
        if (!registered) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.gc();
                System.runFinalization();
            }));
            registered = true;
        }
    }
}
