/*
 * Runs a second server process in cache mode in front of the shared test server, which it reaches
 * under the alias MASTER, and drives both through the client library. The process is started once
 * before all tests and killed after them, so every test shares its cache files and state. The
 * helpers build requests with Req and follow the order the server expects: create, write
 * (openWrite, writeBlock, close), prepare, then commit. The tests cover reading through the cache,
 * cleaning of least recently read files, going stand-alone while the master is off line, and a
 * commit refused in stand-alone mode.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A cache server, in a second JVM, in front of the test server as its master vault (alias MASTER),
 * reached through the client library's calls.
 */
class CacheServerJobsTest
{
    /**
     * The cache process and its listen port are static, so every test in the class talks to the
     * same cache.
     */
    static Process cache;
    static int cachePort;

    @BeforeAll
    static void startCache() throws Exception
    {
        // The test server must be up first, because the cache's MASTER alias is built from its
        // port.
        VaultTestServer.start();
        // A one-element array lets spawn hand back the port the child process chose.
        int[] port = new int[1];
        // Cache mode, the MASTER alias and the connection-check and cleaning settings are passed
        // to the child; the cleaning and stand-alone tests poll for results these settings govern.
        cache = VaultTestServer.spawn(port, "VaultServer_Cache=true", "VaultServer_HostName=127.0.0.1",
                                      "VaultClient_Alias_MASTER=127.0.0.1:" + VaultTestServer.port,
                                      "VaultServer_Cache_TimeoutForCnxCheck=200", "VaultServer_Cache_TimeoutForClean=200",
                                      "VaultServer_Cache_MaxSize=100", "VaultServer_Cache_CleanThreshold=80",
                                      "VaultServer_Cache_CleanRate=50");
        cachePort = port[0];
    }

    @AfterAll
    static void stopCache()
    {
        // destroyForcibly does not wait for the process to end.
        cache.destroyForcibly();
    }

    static VaultClientComImpl connect(int port)
    {
        return VaultClientComImpl.getVCComImplInstance("VaultServer", "127.0.0.1", port, true);
    }

    static byte[] session(VaultClientComImpl com, String alias)
    {
        // Without an alias the VaultAliasName parameter is left out; with MASTER the cache also
        // opens the session on the master, as the first test checks.
        Req request = new Req(null, null, "IVSUserSessionFactory", "createIVSUserSession");
        if (null != alias)
            request.str("VaultAliasName", alias);
        // The session id is the first "oid" node found depth first in the reply header; a reply
        // without one makes Req.one return null and this line throw NullPointerException.
        return Req.one(request.send(com)._Header, "oid").getByteValue();
    }

    /** A committed document with that content, stored through the connection given. */
    static byte[] store(VaultClientComImpl com, byte[] us, String name, byte[] content)
    {
        // The new document stays uncommitted until prepare and commit below; commit goes through
        // the sendCommitBuffer operation with no blob.
        byte[] doc = Req.one(new Req(us, null, "IVSUserSession", "createDocument").str("Name", name).send(com)._Header,
                             "oid").getByteValue();
        write(com, us, doc, content);
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null);
        return doc;
    }

    static void write(VaultClientComImpl com, byte[] us, byte[] doc, byte[] content)
    {
        // The declared Size equals the content length, and one writeBlock carries the whole
        // content as the blob.
        new Req(us, doc, "IVSDocument", "openWrite").num("Size", content.length).send(com);
        new Req(us, doc, "IVSDocument", "writeBlock").send(com, "sendBuffer", content);
        new Req(us, doc, "IVSDocument", "close").send(com);
    }

    /** Opens and reads the whole content; returns the file it was read from. */
    static String read(VaultClientComImpl com, byte[] us, byte[] doc, byte[] expected)
    {
        // getDocOpenRead must come before getDocContent; its header gives LocationPath, the file
        // the server read from.
        VaultNode open = new Req(us, doc, "IVSUserSession", "getDocOpenRead").send(com)._Header;
        // One call asks for up to 1 << 20 = 1048576 bytes, more than the largest content here (30
        // * 1024 = 30720 bytes).
        byte[] content = new Req(us, doc, "IVSUserSession", "getDocContent").num("length", 1 << 20).send(com)._Blob;
        assertArrayEquals(expected, content);
        return Req.one(open, "LocationPath").getStringValue();
    }

    static int cacheState(VaultClientComImpl com, byte[] us, byte[] doc)
    {
        // getDocsCacheInfo takes a SequenceOfOId; with one document the first Status in the reply
        // is that document's.
        return Req.one(new Req(us, null, "IVSUserSession", "getDocsCacheInfo").oids(doc).send(com)._Header, "Status")
                  .getIntValue();
    }

    @Test
    void aCacheSessionOpensOneOnTheMasterAndStoresThroughIt() throws Exception
    {
        VaultClientComImpl com = connect(cachePort);
        byte[] us = session(com, "MASTER");
        // The session id opened through the cache is also found in the test server's own factory,
        // so the cache opened it on the master.
        assertNotNull(((IVSUserSessionFactory) VaultTestServer.session).getIVSUserSession(us));
        byte[] doc = store(com, us, "through the cache", new byte[] { 1, 2 });
        // NAME is read from the master's database, so a commit through the cache reached the
        // master.
        assertEquals("through the cache", DocumentJobsTest.row(doc)[0]);
        com.close();
    }

    @Test
    void aDocumentOnlyOnTheMasterIsReadThroughTheCache() throws Exception
    {
        VaultClientComImpl master = VaultTestServer.connect();
        byte[] author = session(master, null);
        byte[] doc = store(master, author, "on the master", "master content".getBytes(StandardCharsets.UTF_8));

        VaultClientComImpl com = connect(cachePort);
        byte[] us = session(com, "MASTER");
        String file = read(com, us, doc, "master content".getBytes(StandardCharsets.UTF_8));
        // The path read through the cache differs from the master's DOCLOCATION, so the cache
        // serves its own copy of the file.
        assertNotEquals(DocumentJobsTest.row(doc)[1], file);
        assertTrue(new File(file).exists());
        assertEquals(4, cacheState(com, us, doc));

        write(master, author, doc, "changed on the master".getBytes(StandardCharsets.UTF_8));
        new Req(author, null, "IVSUserSession", "prepare").send(master);
        new Req(author, null, "IVSUserSession", "commit").send(master, "sendCommitBuffer", null);
        // After the master commits new content, the cache reports status 3 instead of the 4 it
        // gave before.
        assertEquals(3, cacheState(com, us, doc));
        // With NoRefresh the cache keeps serving its old copy: the same path, still holding
        // "master content".
        VaultNode kept = new Req(us, doc, "IVSUserSession", "getDocOpenRead").bool("NoRefresh", true).send(com)._Header;
        assertEquals(file, Req.one(kept, "LocationPath").getStringValue());
        assertEquals("master content", Files.readString(Path.of(file)));
        // A read without NoRefresh fetches the new content and removes the old cached file; status
        // goes back to 4.
        read(com, us, doc, "changed on the master".getBytes(StandardCharsets.UTF_8));
        assertFalse(new File(file).exists());
        assertEquals(4, cacheState(com, us, doc));

        new Req(author, null, "IVSUserSession", "removeDocument").bytes("oid", doc).send(master);
        new Req(author, null, "IVSUserSession", "prepare").send(master);
        new Req(author, null, "IVSUserSession", "commit").send(master, "sendCommitBuffer", null);
        // The master answers "deleted" while a session holds the document, then "not found".
        assertEquals(ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED, assertThrows(ENOVIVaultError.class,
            () -> new Req(us, doc, "IVSUserSession", "getDocOpenRead").send(com)).getCode());
        // Ending the session that held the document and opening another turns the error from
        // "deleted" into "not found".
        new Req(us, null, "IVSUserSessionFactory", "removeIVSUserSession").send(com);
        byte[] other = session(com, "MASTER");
        assertEquals(ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND, assertThrows(ENOVIVaultError.class,
            () -> new Req(other, doc, "IVSUserSession", "getDocOpenRead").send(com)).getCode());
        com.close();
        master.close();
    }

    @Test
    void cacheCleaningRemovesTheLeastRecentlyReadDocuments() throws Exception
    {
        VaultClientComImpl master = VaultTestServer.connect();
        byte[] author = session(master, null);
        // Three documents of 30720 bytes each are committed on the master.
        byte[] content = new byte[30 * 1024];
        byte[][] docs = new byte[3][];
        String[] files = new String[3];
        for (int i = 0; i < 3; i++)
            docs[i] = store(master, author, "cached " + i, content);
        // Each read uses a fresh connection and session, 50 ms apart, so document 0 is the least
        // recently read and document 2 the most recent.
        for (int i = 0; i < 3; i++)
        {
            VaultClientComImpl com = connect(cachePort);
            byte[] us = session(com, "MASTER");
            files[i] = read(com, us, docs[i], content);
            // A document in use by a session is not cleaned.
            new Req(us, null, "IVSUserSessionFactory", "removeIVSUserSession").send(com);
            com.close();
            Thread.sleep(50);
        }
        // Polls up to 15 s for the oldest cached file to go; the newest must still be there.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end && new File(files[0]).exists())
            Thread.sleep(100);
        assertFalse(new File(files[0]).exists());
        assertTrue(new File(files[2]).exists());
        master.close();
    }

    @Test
    void aSessionGoesStandAloneWhileTheMasterIsOffAndRecovers() throws Exception
    {
        VaultClientComImpl master = VaultTestServer.connect();
        byte[] doc = store(master, session(master, null), "while off", new byte[] { 3 });
        VaultClientComImpl com = connect(cachePort);
        byte[] us = session(com, "MASTER");
        // offLine and onLine go to the master through sendHPBuffer, with no session context.
        new Req(null, null, "IVSAdmin", "offLine").send(master, "sendHPBuffer", null);
        try
        {
            // The first request after the master goes off line is answered with VAULT_E_OFFLINE.
            assertEquals(ENOVIVaultError.VAULT_E_OFFLINE, assertThrows(ENOVIVaultError.class,
                () -> new Req(us, null, "IVSUserSession", "getDocument").bytes("oid", doc).send(com)).getCode());
            // The master's refusals leave the session stand-alone, where the cache refuses to create.
            long until = System.currentTimeMillis() + 10_000;
            // code starts at 0, so the loop sends at least once; any other error keeps it trying
            // until VAULT_E_ERROR or 10 s.
            int code = 0;
            while (ENOVIVaultError.VAULT_E_ERROR != code && System.currentTimeMillis() < until)
                code = assertThrows(ENOVIVaultError.class,
                                    () -> new Req(us, null, "IVSUserSession", "createDocument").send(com)).getCode();
            assertEquals(ENOVIVaultError.VAULT_E_ERROR, code);
        }
        finally
        {
            // Runs even when an assertion fails, so the shared master is on line again for the
            // other tests.
            new Req(null, null, "IVSAdmin", "onLine").send(master, "sendHPBuffer", null);
        }
        // After the master is back, createDocument is retried every 100 ms for up to 15 s; the
        // first success shows the session has recovered.
        long end = System.currentTimeMillis() + 15_000;
        VaultNode created = null;
        while (null == created && System.currentTimeMillis() < end)
        {
            try
            {
                created = new Req(us, null, "IVSUserSession", "createDocument").str("Name", "after").send(com)._Header;
            }
            catch (ENOVIVaultError e)
            {
                Thread.sleep(100);
            }
        }
        assertNotNull(created);
        com.close();
        master.close();
    }

    @Test
    void aCommitRefusedInStandAloneModeCommitsNothing() throws Exception
    {
        // A private master and cache pair, so killing this master leaves the shared test server
        // alone.
        int[] masterPort = new int[1];
        int[] port = new int[1];
        Process master = VaultTestServer.spawn(masterPort);
        Process standAlone = VaultTestServer.spawn(port, "VaultServer_Cache=true", "VaultServer_HostName=127.0.0.1",
                                                   "VaultClient_Alias_LOST=127.0.0.1:" + masterPort[0],
                                                   "VaultServer_Cache_TimeoutForCnxCheck=200");
        try
        {
            VaultClientComImpl com = connect(port[0]);
            byte[] us = session(com, "LOST");
            // The document is created, written and prepared through the cache while its master is
            // still alive.
            byte[] doc = Req.one(new Req(us, null, "IVSUserSession", "createDocument").str("Name", "refused").send(com)._Header,
                                 "oid").getByteValue();
            write(com, us, doc, new byte[] { 4 });
            new Req(us, null, "IVSUserSession", "prepare").send(com);
            // waitFor makes sure the master process has ended before the cache is probed.
            master.destroyForcibly().waitFor();
            // The session is stand-alone once a miss is answered without asking the master.
            byte[] absent = VaultTestServer.newOId();
            // A fresh oid is asked for until the answer is VAULT_E_NOVAULTDOC_FOUND, for up to 10
            // s.
            long until = System.currentTimeMillis() + 10_000;
            int code = 0;
            while (ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND != code && System.currentTimeMillis() < until)
                code = assertThrows(ENOVIVaultError.class,
                    () -> new Req(us, null, "IVSUserSession", "getDocument").bytes("oid", absent).send(com)).getCode();
            // The prepared transaction is refused at commit with VAULT_E_ERROR; abort also throws,
            // with no code checked, and the document cannot be found afterwards.
            assertEquals(ENOVIVaultError.VAULT_E_ERROR, assertThrows(ENOVIVaultError.class,
                () -> new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null)).getCode());
            assertThrows(ENOVIVaultError.class, () -> new Req(us, null, "IVSUserSession", "abort").send(com));
            assertEquals(ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND, assertThrows(ENOVIVaultError.class,
                () -> new Req(us, null, "IVSUserSession", "getDocument").bytes("oid", doc).send(com)).getCode());
            com.close();
        }
        finally
        {
            // Both processes are killed even when the test fails.
            master.destroyForcibly();
            standAlone.destroyForcibly();
        }
    }
}
