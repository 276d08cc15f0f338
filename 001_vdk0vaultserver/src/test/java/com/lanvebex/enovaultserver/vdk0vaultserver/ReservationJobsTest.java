/*
 * Runs a second server process in web-client mode and uses the shared test server as the holder of
 * its documents. heldDocument commits the same oid on both servers with different contents of
 * equal length, so a copy from the holder can be seen only as a change of text. namingTheHolder
 * builds a getDocOpenRead that names the holder by alias, server name, host and port. The tests
 * check that such a read makes the web server copy the holder's content, and that an abort or a
 * commit of a change made on the web server also reaches the session with the same id on the
 * holder.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server for web clients, in a second JVM, whose documents are held by the test server: a read
 * that names the holder reserves the document, the docs catcher copies its content from there,
 * and a session that changes it aborts on the holder too.
 */
class ReservationJobsTest
{
    static Process web;
    static int webPort;

    @BeforeAll
    static void startWebServer() throws Exception
    {
        VaultTestServer.start();
        int[] port = new int[1];
        // The docs catcher timeout is short, so the copy test sees the holder's content within its
        // 15 s polling window.
        web = VaultTestServer.spawn(port, "VaultServer_VSForWCV=true", "VaultServer_TimeoutForDocsCatcher=200");
        webPort = port[0];
    }

    @AfterAll
    static void stopWebServer()
    {
        web.destroyForcibly();
    }

    /** The same document on the holder and on the web server, with contents of the same size. */
    static byte[] heldDocument(String held, String local) throws Exception
    {
        VaultClientComImpl holder = VaultTestServer.connect();
        byte[] doc = CacheServerJobsTest.store(holder, CacheServerJobsTest.session(holder, null), "held",
                                               held.getBytes(StandardCharsets.UTF_8));
        holder.close();
        VaultClientComImpl com = CacheServerJobsTest.connect(webPort);
        byte[] us = CacheServerJobsTest.session(com, null);
        // The web server's document is created with the holder's oid in the request, so both
        // servers hold the same id.
        new Req(us, doc, "IVSUserSession", "createDocument").str("Name", "held").send(com);
        CacheServerJobsTest.write(com, us, doc, local.getBytes(StandardCharsets.UTF_8));
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null);
        com.close();
        return doc;
    }

    static Req namingTheHolder(byte[] us, byte[] doc)
    {
        // The holder is named by the test server's name, host and port; its port is read when the
        // request is built.
        return new Req(us, doc, "IVSUserSession", "getDocOpenRead").str("VaultAliasName", "HOLDER")
               .str("VaultServer_Name", "VaultServer").str("VaultServer_HostName", "127.0.0.1")
               .num("VaultServer_DaemonPort", VaultTestServer.port);
    }

    static String content(byte[] doc)
    {
        // Each call opens and removes its own session and reads up to 1 << 16 = 65536 bytes.
        VaultClientComImpl com = CacheServerJobsTest.connect(webPort);
        byte[] us = CacheServerJobsTest.session(com, null);
        new Req(us, doc, "IVSUserSession", "getDocOpenRead").send(com);
        byte[] block = new Req(us, doc, "IVSUserSession", "getDocContent").num("length", 1 << 16).send(com)._Blob;
        new Req(us, null, "IVSUserSessionFactory", "removeIVSUserSession").send(com);
        com.close();
        return new String(block, StandardCharsets.UTF_8);
    }

    @Test
    void aReservedDocumentIsCopiedFromItsHolder() throws Exception
    {
        byte[] doc = heldDocument("held content", "stale copy..");
        VaultClientComImpl com = CacheServerJobsTest.connect(webPort);
        byte[] us = CacheServerJobsTest.session(com, null);
        // The read that names the holder is the only step that starts the copy; the loop then
        // waits up to 15 s for "held content" to replace "stale copy..".
        namingTheHolder(us, doc).send(com);
        new Req(us, null, "IVSUserSessionFactory", "removeIVSUserSession").send(com);
        com.close();
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end && !"held content".equals(content(doc)))
            Thread.sleep(100);
        assertEquals("held content", content(doc));
    }

    @Test
    void abortingAChangeOfAReservedDocumentAbortsOnItsHolder() throws Exception
    {
        byte[] doc = heldDocument("holder data", "local data.");
        // A fresh oid is used as the session id on both servers, so the two sessions share one id.
        byte[] us = VaultTestServer.newOId();
        VaultClientComImpl holder = VaultTestServer.connect();
        // The session is opened on the holder with that context; getIVSUserSession(us) finds it
        // there.
        new Req(us, null, "IVSUserSessionFactory", "createIVSUserSession").send(holder);
        // An uncommitted document on the holder, which only an abort of that session would
        // discard.
        byte[] pending = Req.one(new Req(us, null, "IVSUserSession", "createDocument").str("Name", "pending")
                                 .send(holder)._Header, "oid").getByteValue();
        IVSUserSession onHolder = ((IVSUserSessionFactory) VaultTestServer.session).getIVSUserSession(us);
        assertNotNull(onHolder.getDocumentByOId(pending));

        VaultClientComImpl com = CacheServerJobsTest.connect(webPort);
        new Req(us, null, "IVSUserSessionFactory", "createIVSUserSession").send(com);
        // The web session with the same id reserves the document on the holder, then changes its
        // name.
        namingTheHolder(us, doc).send(com);
        new Req(us, doc, "IVSDocument", "setMandAtt").str("Name", "changed").send(com);
        new Req(us, null, "IVSUserSession", "abort").send(com);
        com.close();

        // After the abort on the web server the pending document is gone from the holder session.
        ENOVIVaultError error = assertThrows(ENOVIVaultError.class, () -> onHolder.getDocumentByOId(pending));
        assertEquals(ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND, error.getCode());
        holder.close();
    }

    @Test
    void committingAChangeOfAReservedDocumentCommitsOnItsHolderAndEndsTheSessionOpenedThere() throws Exception
    {
        byte[] doc = heldDocument("holder text", "local text.");
        byte[] us = VaultTestServer.newOId();
        VaultClientComImpl com = CacheServerJobsTest.connect(webPort);
        new Req(us, null, "IVSUserSessionFactory", "createIVSUserSession").send(com);
        namingTheHolder(us, doc).send(com);
        new Req(us, doc, "IVSDocument", "setMandAtt").str("Name", "changed").send(com);
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null);

        // The commit on the web server ends the holder's session; the loop waits up to 5 s for
        // that.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end && ((IVSUserSessionFactory) VaultTestServer.session).isUserSession(us))
            Thread.sleep(50);
        assertFalse(((IVSUserSessionFactory) VaultTestServer.session).isUserSession(us));
        com.close();
    }
}
