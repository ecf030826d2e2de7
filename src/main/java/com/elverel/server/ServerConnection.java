/*
 * Wraps a native Tableau Server connection handle through JNA direct mapping, so Java code can set
 * proxy credentials, connect, publish an extract file and disconnect. The public constructor asks
 * the library to create a handle, and each instance method passes that handle along with strings
 * converted by StringUtils.ToTableauString. Every call except close turns a failing return code
 * into a TableauException that carries the library's last error message. close releases the handle
 * and clears it, and finalize calls close, so an unclosed connection is still released when
 * garbage-collected.
 */
package com.elverel.server;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.elverel.TableauException;
import com.elverel.common.Result;
import com.elverel.common.ShutdownHook;
import com.elverel.common.StringUtils;

/**
 * Helper class for communicating with Tableau Server instances.
 * Use this connection to programmatically publish extracts.
 */
public class ServerConnection {
    private Pointer handle;
    private Object parent;

    // load the dll in the static initializer block
    static {
        // go for System property 1st, default to UTF8
        if (System.getProperty("jna.encoding") == null) {
            // The encoding is set only when absent, so a value the caller supplied wins; JNA uses
            // it to convert Java strings for native calls.
            System.setProperty("jna.encoding", "UTF8");
        }
    
        try {
            // Binds this class's native methods to the library on the default search path; on Mac
            // OS X a failed lookup retries the framework path, while elsewhere the link error is
            // rethrown and class loading fails.
            Native.register("TableauServer");
        } catch (UnsatisfiedLinkError ule) {
            if (System.getProperty("os.name").equals("Mac OS X")) 
                Native.register("/Library/Frameworks/TableauServer.framework/TableauServer");
            else {
                throw ule;
            }
            
        }
        ShutdownHook.register();
    }

    public ServerConnection() throws TableauException 
    {
        // set the handle here
        PointerByReference handleRef = new PointerByReference();
        // The native call writes the new handle into handleRef, which is read only after the
        // result is checked, so a failed create leaves no handle stored.
        int rc = TabServerConnectionCreate(handleRef);
        if (Result.enumForValue(rc) != Result.SUCCESS)
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        handle = handleRef.getValue();
    }
    
    public void close() 
    {
        // The null check makes close repeatable: a second close, or finalize after an explicit
        // close, does nothing, and the native return code is ignored.
        if (handle != null) {
            TabServerConnectionClose(handle);
            handle = null;
        }
    }

    @Override 
    protected void finalize() throws Throwable { 
        close();
        super.finalize(); 
    }

    public void setProxyCredentials(String username, String password) throws TableauException {
        int rc = TabServerConnectionSetProxyCredentials(handle, StringUtils.ToTableauString(username), StringUtils.ToTableauString(password));
        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }
       
    public void connect(String server, String username, String password, String site) throws TableauException {
        int rc = TabServerConnectionConnect(handle, StringUtils.ToTableauString(server), 
                                            StringUtils.ToTableauString(username), 
                                            StringUtils.ToTableauString(password), 
                                            StringUtils.ToTableauString(site));

        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }
       
    public void publishExtract(String filePath, String serverPath, String extractName, boolean overwrite) throws TableauException {
        int rc = TabServerConnectionPublishExtract(handle, StringUtils.ToTableauString(filePath), 
                                                   StringUtils.ToTableauString(serverPath), 
                                                   StringUtils.ToTableauString(extractName), overwrite);
        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }

    public void disconnect() throws TableauException {
        int rc = TabServerConnectionDisconnect(handle);
        if (rc != 0) {
            throw new TableauException(rc, StringUtils.TabGetLastErrorMessage().toString());
        }
    }

    // JNA calls to interact with the DLL
    private static native int TabServerConnectionCreate(PointerByReference handle);
    private static native int TabServerConnectionClose(Pointer handle);
    private static native int TabServerConnectionSetProxyCredentials(Pointer handle, Pointer username, Pointer password);
    private static native int TabServerConnectionConnect(Pointer handle, Pointer server, Pointer username, Pointer password, Pointer site);
    private static native int TabServerConnectionPublishExtract(Pointer handle, Pointer filePath, Pointer serverPath, Pointer extractName, boolean overwrite);
    private static native int TabServerConnectionDisconnect(Pointer handle);

    public Pointer getHandle() { return handle; }

    /**
     * Adopts an existing native handle without calling create; close will still release it.
     */
    protected ServerConnection(Pointer handle, Object parent) {
      this.handle = handle;
      this.parent = parent;
    }
}
