package com.elverel.common;

/**
 * Releases, before the JVM exits, the native handles of objects that their callers never closed.
 */
public class ShutdownHook {
    private static boolean registered;

    /**
     * Adds the JVM shutdown hook once, however many classes call this. The hook runs the garbage
     * collector and the pending finalizers, so that each ServerConnection's finalize closes it.
     */
    public static synchronized void register() {
        if (registered)
            return;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.gc();
            System.runFinalization();
        }));
        registered = true;
    }
}
