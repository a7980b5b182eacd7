/*
 * Tests the Kinetic Core identity store against a local HTTP server that SpaceServer starts once
 * for the whole class from a users JSON file. The tests check three things: that login uses the
 * caller's own credentials, that lookup uses the proxy (admin) credentials, and that an
 * unreachable server raises an AuthenticatorException. The server is stopped after all tests have
 * run.
 */
package com.norlelio.authentication.kineticcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import space.SpaceServer;

public class KineticCoreIdentityStoreTest {

    private static HttpServer space;
    private static String spaceUrl;

    @BeforeClass
    public static void startSpace() throws Exception {
        // Port 0 makes the system pick a free port, so the URL must be built from the port the
        // server actually bound. The users file path is resolved against the working directory.
        space = SpaceServer.start(0, "stubs/space/users.json");
        spaceUrl = "http://localhost:" + space.getAddress().getPort() + "/kinetic/space/";
    }

    @AfterClass
    public static void stopSpace() {
        space.stop(0);
    }

    /**
     * Each call builds and initializes a new store. Null proxy values go into the map unchanged.
     */
    private static IdentityStore store(String url, String proxyUsername, String proxyPassword) {
        Map<String,String> properties = new HashMap<String,String>();
        properties.put(KineticCoreIdentityStore.PROPERTY_SERVER, url);
        properties.put(KineticCoreIdentityStore.PROPERTY_PROXY_USERNAME, proxyUsername);
        properties.put(KineticCoreIdentityStore.PROPERTY_PROXY_PASSWORD, proxyPassword);
        IdentityStore store = new KineticCoreIdentityStore();
        store.initialize(properties);
        return store;
    }

    @Test
    public void loginChecksTheUsersOwnPassword() throws Exception {
        IdentityStore store = store(spaceUrl, null, null);
        // This is an exact string comparison, so it depends on the key order and the sorted group
        // list that toJsonString produces.
        assertEquals("{\"uniqueId\":\"jane\",\"name\":\"Jane Doe\",\"groupNames\":[\"Engineering\",\"Support\"],"
            + "\"properties\":{\"Local\":\"No\",\"spaceAdmin\":\"false\"}}",
            store.login("jane", "jane-secret").toJsonString());
        // A wrong password gives null rather than an exception.
        assertNull(store.login("jane", "wrong"));
    }

    @Test
    public void lookupUsesTheAdminCredentials() throws Exception {
        IdentityStore store = store(spaceUrl, "admin", "admin-secret");
        assertEquals("{\"uniqueId\":\"john smith\",\"name\":\"John Smith\",\"groupNames\":[\"Support\"],"
            + "\"properties\":{\"Local\":\"No\",\"spaceAdmin\":\"false\"}}",
            store.lookup("john smith").toJsonString());
        // An unknown login gives null, while wrong proxy credentials throw with the message
        // checked below.
        assertNull(store.lookup("nobody"));
        try {
            store(spaceUrl, "admin", "wrong").lookup("john smith");
            fail("a wrong proxy password must throw");
        } catch (AuthenticatorException expected) {
            assertEquals("The proxy username and password are not a valid combination", expected.getMessage());
        }
    }

    @Test(expected = AuthenticatorException.class)
    public void unreachableSpaceThrows() throws Exception {
        int port;
        // The socket is closed when the try block ends, which frees the port. The store should
        // then meet no listener there, and the resulting connection failure must surface as an
        // AuthenticatorException.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        store("http://localhost:" + port + "/kinetic/space", null, null).login("jane", "jane-secret");
    }
}
