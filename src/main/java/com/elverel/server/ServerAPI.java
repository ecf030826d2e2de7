package com.elverel.server;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.elverel.TableauException;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * Handle for Tableau Server API library. Contains methods necessary to initializing and cleaning up 
 * the library.
 */
public class ServerAPI {
    private Pointer handle;
    private Object parent;

    // load the dll in the static initializer block
    static {
        // go for System property 1st, default to UTF8
        if (System.getProperty("jna.encoding") == null) {
            // JNA reads jna.encoding when converting strings, so it is set before registering. A
            // value already given on the command line is kept.
            System.setProperty("jna.encoding", "UTF8");
        }
    
        try {
            Native.register("TableauServer");
        } catch (UnsatisfiedLinkError ule) {
            // Only Mac OS X gets a second attempt, using the framework's absolute path. Elsewhere
            // the link error is rethrown and the class fails to initialize.
            if (System.getProperty("os.name").equals("Mac OS X")) 
                Native.register("/Library/Frameworks/TableauServer.framework/TableauServer");
            else {
                throw ule;
            }
            
        }
        // Reached only after one of the library loads has succeeded.
        ShutdownHook.register();
    }

    /**
     * Initializes the Tableau Server API for use.
     * @throws TableauException - if the library reports a non-zero result code.
     */
    public static void initialize() throws TableauException 
    {
        int rc = TabServerAPIInitialize();
        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }
    
    /**
     * Cleans up the Tableau Server API.
     * @throws TableauException - if the library reports a non-zero result code.
     */
    public static void cleanup() throws TableauException {
        int rc = TabServerAPICleanup();
        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }

    // JNA calls to interact with the DLL
    private static native int TabServerAPIInitialize();
    private static native int TabServerAPICleanup();

    public Pointer getHandle() { return handle; }

    protected ServerAPI(Pointer handle, Object parent) {
      this.handle = handle;
      this.parent = parent;
    }
}
