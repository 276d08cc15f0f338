/*
 * Sends admin requests to the shared test server over client connections and checks their effects:
 * the trace switch and level, the queue counts, a settings reload that rebuilds the dispatchers,
 * and off-line mode. Two tests drop a connection and poll until the server has cleaned up the user
 * sessions it held. Each test gets its own connection, while the server and its properties are
 * shared. Shutdown is tried on a server in a child process, so the shared one keeps running.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Admin requests, trace switches and connection loss, over the ORB stand-in. */
class ServerAdminTest
{
    VaultClientComImpl com;

    @BeforeEach
    void connect() throws Exception
    {
        com = VaultTestServer.connect();
    }

    @AfterEach
    void close()
    {
        com.close();
    }

    /**
     * Sends an IVSAdmin method with no session or object oid and no data, through the named client
     * operation (sendBuffer or sendHPBuffer), and returns the reply header whose children hold the
     * results.
     */
    VaultNode admin(String method, String operation)
    {
        return new Req(null, null, "IVSAdmin", method).send(com, operation, null)._Header;
    }

    @Test
    void traceSwitchesAndTraceLevel()
    {
        // The server runs in this JVM, so VaultTrace.getTraceLevel reads the very level the TRACE
        // switch set.
        new Req(null, null, "TRACE", "ON").send(com);
        assertEquals(1, VaultTrace.getTraceLevel());
        new Req(null, null, "TRACE", "OFF").send(com);
        assertEquals(0, VaultTrace.getTraceLevel());

        // setVSTraceLevel echoes the level and also records it in the shared properties: level 1
        // gives VaultServer_Trace ON, level 0 gives OFF.
        VaultNode set = new Req(null, null, "IVSAdmin", "setVSTraceLevel").num("TraceLevel", 1).send(com)._Header;
        assertEquals(1, Req.one(set, "TraceLevel").getIntValue());
        assertEquals("ON", VaultTestServer.properties.getProperty("VaultServer_Trace"));
        assertEquals(1, Req.one(admin("getVSTraceLevel", "sendBuffer"), "TraceLevel").getIntValue());
        new Req(null, null, "IVSAdmin", "setVSTraceLevel").num("TraceLevel", 0).send(com);
        assertEquals("OFF", VaultTestServer.properties.getProperty("VaultServer_Trace"));
    }

    @Test
    void queueState()
    {
        // Sent on sendHPBuffer; with nothing else waiting, both the commit queue and the standard
        // queue count zero.
        VaultNode state = admin("getQState", "sendHPBuffer");
        assertEquals(0, Req.one(state, "CommitQueue").getIntValue());
        assertEquals(0, Req.one(state, "StdQueue").getIntValue());
    }

    @Test
    void reloadPropertiesAppliesANewThreadNumber() throws Exception
    {
        // vault.properties names the file VaultTestServer wrote; reloadProperties reads it again
        // from disk, so the new value must be stored there first.
        String file = System.getProperty("vault.properties");
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            settings.load(in);
        }
        // The dispatchers are the commit thread and VaultServer_ThreadNumber standard threads.
        int before = VaultTestServer.main.m_VSDispatcherList.size();
        // Example: with two standard threads the list holds 3 dispatchers, so 3 is stored, and the
        // reload should leave 3 standard threads plus the commit thread, 4 in all.
        settings.setProperty("VaultServer_ThreadNumber", Integer.toString(before));
        try (OutputStream out = new FileOutputStream(file))
        {
            settings.store(out, null);
        }
        admin("reloadProperties", "sendHPBuffer");
        assertEquals(before + 1, VaultTestServer.main.m_VSDispatcherList.size());
        assertEquals(Integer.toString(before), VaultTestServer.properties.getProperty("VaultServer_ThreadNumber"));
    }

    @Test
    void offLineRefusesStandardRequestsUntilOnLine()
    {
        // Off line, a request sent by sendBuffer fails with VAULT_E_OFFLINE, while onLine over
        // sendHPBuffer still gets through.
        admin("offLine", "sendHPBuffer");
        try
        {
            ENOVIVaultError error = assertThrows(ENOVIVaultError.class, () -> admin("getVSTraceLevel", "sendBuffer"));
            assertEquals(ENOVIVaultError.VAULT_E_OFFLINE, error.getCode());
        }
        finally
        {
            // In finally, so a failing assertion never leaves the shared server off line for the
            // other tests.
            admin("onLine", "sendHPBuffer");
        }
        assertNotNull(Req.one(admin("getVSTraceLevel", "sendBuffer"), "TraceLevel"));
    }

    @Test
    void droppedConnectionRollsBackItsSession() throws Exception
    {
        // Leaves a prepared but uncommitted document in the session: created, given one byte,
        // closed and prepared.
        byte[] us = DocumentJobsTest.openUserSession(com);
        VaultNode created = new Req(us, null, "IVSUserSession", "createDocument").str("Name", "dropped").send(com)._Header;
        byte[] doc = Req.one(created, "oid").getByteValue();
        new Req(us, doc, "IVSDocument", "openWrite").num("Size", 1).send(com);
        new Req(us, doc, "IVSDocument", "writeBlock").send(com, "sendBuffer", new byte[] { 1 });
        new Req(us, doc, "IVSDocument", "close").send(com);
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        // The server cleans up after the dropped connection on another thread, so the loop polls
        // for up to 10 seconds until the session's string key leaves the table.
        com.close();
        IVSUserSessionFactory factory = (IVSUserSessionFactory) VaultTestServer.session;
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && null != VaultTestServer.session.getIVSUserSessionColl().get(
                   VaultServices.seqToString(us)))
            Thread.sleep(50);
        // The factory then refuses the session and no row is found for the document, so its
        // prepared work was rolled back.
        ENOVIVaultError error = assertThrows(ENOVIVaultError.class, () -> factory.getIVSUserSession(us));
        assertEquals(ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND, error.getCode());
        assertNull(DocumentJobsTest.row(doc));
    }

    @Test
    void droppedConnectionReleasesAMultiUserSession() throws Exception
    {
        // A multi-user session opened on com and joined from second holds two references; dropping
        // com should leave one.
        VaultNode reply = new Req(null, null, "IVSUserSessionFactory", "createIVSUserSession").bool("MultiUser", true)
                          .send(com)._Header;
        byte[] us = Req.one(reply, "oid").getByteValue();
        VaultClientComImpl second = VaultTestServer.connect();
        new Req(us, null, "IVSUserSessionFactory", "getIVSUserSession").send(second);
        com.close();
        IVSUserSessionFactory factory = (IVSUserSessionFactory) VaultTestServer.session;
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until && 1 != factory.getIVSUserSession(us).getRefCount())
            Thread.sleep(50);
        assertEquals(1, factory.getIVSUserSession(us).getRefCount());
        // A session the client has already ended, placed first in the connection's table, is skipped.
        byte[] ended;
        VSHTable order;
        // order.elements returning the very array ended means ended is enumerated first; the order
        // follows the keys, so new oids are drawn until that holds.
        do
        {
            ended = VaultTestServer.newOId();
            order = new VSHTable();
            order.put(VaultServices.seqToString(us), us);
            order.put(VaultServices.seqToString(ended), ended);
        } while (ended != order.elements().nextElement());
        // second creates and then removes ended, so on close the server meets a session that no
        // longer exists before reaching us, and must still go on to release us.
        new Req(ended, null, "IVSUserSessionFactory", "createIVSUserSession").bool("MultiUser", true).send(second);
        new Req(ended, null, "IVSUserSessionFactory", "removeIVSUserSession").send(second);
        second.close();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && null != VaultTestServer.session.getIVSUserSessionColl().get(
                   VaultServices.seqToString(us)))
            Thread.sleep(50);
        assertThrows(ENOVIVaultError.class, () -> factory.getIVSUserSession(us));
    }

    @Test
    void shutdownEndsTheServerProcess() throws Exception
    {
        int[] port = new int[1];
        Process server = VaultTestServer.spawn(port);
        try
        {
            VaultClientComImpl remote = VaultClientComImpl.getVCComImplInstance("VaultServer", "127.0.0.1", port[0], true);
            assertNotNull(Req.one(new Req(null, null, "IVSAdmin", "getVSTraceLevel").send(remote)._Header, "TraceLevel"));
            // The shutdown request is expected to throw on the client; what is checked is that the
            // child then exits with status 0 within 30 seconds.
            assertThrows(ENOVIVaultError.class, () -> new Req(null, null, "IVSAdmin", "shutdown").send(remote, "sendHPBuffer", null));
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        }
        finally
        {
            // Ends the child even after a failed assertion; on a process that has already exited
            // it has no effect.
            server.destroyForcibly();
        }
    }
}
