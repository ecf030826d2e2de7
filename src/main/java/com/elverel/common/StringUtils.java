/*
 * Binds the native error-text function when the class loads and copies Java strings into
 * NUL-terminated native buffers.
 */
package com.elverel.common;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Strings passed to and from the native library.
 */
public class StringUtils {
    // load the dll in the static initializer block, as ServerConnection does for its own natives
    static {
        // A jna.encoding set beforehand is kept; this default governs both the encoding here and
        // the decoding of returned strings.
        if (System.getProperty("jna.encoding") == null) {
            System.setProperty("jna.encoding", "UTF8");
        }

        try {
            Native.register("TableauServer");
        } catch (UnsatisfiedLinkError ule) {
            // On Mac OS X it retries with the framework path; elsewhere the link error escapes and
            // class initialization fails.
            if (System.getProperty("os.name").equals("Mac OS X"))
                Native.register("/Library/Frameworks/TableauServer.framework/TableauServer");
            else {
                throw ule;
            }
        }
        ShutdownHook.register();
    }

    /** @return the string, NUL-terminated in the jna.encoding charset, in memory that JNA owns. */
    public static Pointer ToTableauString(String value) {
        // The array includes a trailing zero byte, so "ab" yields a three-byte buffer.
        byte[] bytes = Native.toByteArray(value);
        Memory memory = new Memory(bytes.length);
        memory.write(0, bytes, 0, bytes.length);
        return memory;
    }

    /** @return the text of the library's last error. */
    public static native String TabGetLastErrorMessage();
}
