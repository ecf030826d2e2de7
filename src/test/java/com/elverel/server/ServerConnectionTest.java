/*
 * Tests ServerConnection against a Python stub server started fresh for each test, which accepts
 * the account and proxy credentials given on its command line and writes published extracts under
 * a temporary folder. Each test runs between setUp, which initializes the API and creates a
 * connection with valid proxy credentials, and tearDown, which stops the stub, closes the
 * connection and cleans up the API in that order. The tests check refusals by matching text inside
 * the TableauException message.
 */
package com.elverel.server;

import static org.junit.Assert.*;

import com.elverel.TableauException;
import java.io.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class ServerConnectionTest {
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private Process server;
    private String url;
    private ServerConnection connection;
    private Path extract;

    /**
     * Passes only if the call throws TableauException and its message contains the reason; the
     * full message becomes the failure text.
     */
    private static void assertRefused(String reason, ThrowingRunnable call) {
        TableauException e = assertThrows(TableauException.class, call);
        assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }

    private void signIn(String server, String password) throws TableauException {
        connection.connect(server, "alice", password, "marketing");
    }

    private String publish(boolean overwrite) throws Exception {
        connection.publishExtract(extract.toString(), "sales", "Orders", overwrite);
        // Reads back the copy the stub wrote under the site and project path in the temporary
        // root, so tests compare stored contents and not merely the absence of errors.
        return new String(Files.readAllBytes(root.getRoot().toPath().resolve("marketing/sales/Orders.tde")));
    }

    @Before
    public void setUp() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server.py", "0", root.getRoot().getPath(), "alice:secret", "bob:proxy").start();
        // The stub's first stdout line is taken as its port, and readLine blocks until the stub
        // prints it.
        url = "http://localhost:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        extract = Files.write(root.newFile().toPath(), "first".getBytes());
        ServerAPI.initialize();
        connection = new ServerConnection();
        // Valid proxy credentials are the default, so tests that sign in only have to supply the
        // account password.
        connection.setProxyCredentials("bob", "proxy");
    }

    @After
    public void tearDown() throws Exception {
        server.destroy();
        // This also runs after tests that already closed the connection, so it relies on close
        // accepting a second call.
        connection.close();
        ServerAPI.cleanup();
    }

    @Test
    public void connectionsNeedTheApiInitializedUntilItIsCleanedUp() throws Exception {
        // Once the API is cleaned up, neither a new connection nor another cleanup is accepted.
        ServerAPI.cleanup();
        assertRefused("not initialized", ServerConnection::new);
        assertRefused("not initialized", ServerAPI::cleanup);
        // Re-initializing lets the cleanup in tearDown succeed.
        ServerAPI.initialize();
    }

    @Test
    public void signsInOnlyWithTheAccountAndProxyCredentials() throws Exception {
        assertRefused("wrong user name or password", () -> signIn(url, "wrong"));
        assertRefused("cannot reach", () -> signIn("http://localhost:1", "secret"));
        // The account password is right and the proxy password is wrong, so the refusal must name
        // the proxy, which shows the proxy credentials are used at sign-in.
        connection.setProxyCredentials("bob", "wrong");
        assertRefused("proxy authentication required", () -> signIn(url, "secret"));
        connection.setProxyCredentials("bob", "proxy");
        signIn(url, "secret");
    }

    @Test
    public void publishOverwritesOnlyWhenAsked() throws Exception {
        signIn(url, "secret");
        assertEquals("first", publish(false));
        // Changing the local file makes a later overwrite visible in the stored copy.
        Files.write(extract, "second".getBytes());
        // Without overwrite, republishing the same name is refused.
        assertRefused("extract Orders already exists in sales", () -> publish(false));
        assertEquals("second", publish(true));
    }

    @Test
    public void publishNeedsASignInAndAReadableFile() throws Exception {
        assertRefused("not signed in", () -> publish(false));
        signIn(url, "secret");
        // Points at a sibling file that was never created, so only the read fails after a valid
        // sign-in.
        extract = extract.resolveSibling("missing.tde");
        assertRefused("cannot read", () -> publish(false));
    }

    @Test
    public void signOutEndsTheSignIn() throws Exception {
        signIn(url, "secret");
        connection.disconnect();
        // A second disconnect fails with the same not-signed-in reason that publishing before
        // sign-in gives.
        assertRefused("not signed in", connection::disconnect);
    }

    @Test
    public void closeReleasesTheHandleOnce() {
        // Closing twice must not throw, and afterwards getHandle returns null.
        connection.close();
        connection.close();
        assertNull(connection.getHandle());
    }
}
