/*
 * Sends the document jobs as a client would, over a connection to the shared test server, and
 * checks the results in the VAULT database tables and on disk. Before each test a connection and a
 * user session are opened and stored in fields; after it the connection is closed. Helpers create
 * a document and write its content, then prepare and commit; others read a VAULTDOCUMENT row or a
 * count through the server's connection pool. The tests cover session life, storing, reading by
 * whole content and by block, attribute queries, updates and partial writes, deletion with
 * logging, abort and unPrepare, synchronisation queries, freezing an image, the connection echo
 * and refused requests. VaultServer_LogRemovedFiles is set on the shared properties and reset in a
 * finally block.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The document jobs, each sent as a client sends it, over the ORB stand-in to the dispatchers. */
class DocumentJobsTest
{
    /**
     * JUnit 5 creates a new instance for each test by default, so every test has its own
     * connection and session.
     */
    VaultClientComImpl com;
    byte[] us;

    @BeforeEach
    void openSession() throws Exception
    {
        com = VaultTestServer.connect();
        us = openUserSession(com);
    }

    @AfterEach
    void closeConnection()
    {
        com.close();
    }

    /**
     * Static, so a test can open a second session on another connection, as readADocumentBack
     * does.
     */
    static byte[] openUserSession(VaultClientComImpl com)
    {
        VaultNode reply = new Req(null, null, "IVSUserSessionFactory", "createIVSUserSession").send(com)._Header;
        return Req.one(reply, "oid").getByteValue();
    }

    /** createDocument, then its content through openWrite, writeBlock and close. */
    byte[] createDocument(String name, byte[] content)
    {
        // The document and its content stay in the session's open transaction; the caller must
        // prepare and commit before they show in the database.
        VaultNode reply = new Req(us, null, "IVSUserSession", "createDocument").str("Name", name)
                .str("MimeType", "text/plain").str("OriginalName", name + ".txt").send(com)._Header;
        byte[] doc = Req.one(reply, "oid").getByteValue();
        writeContent(doc, content);
        return doc;
    }

    void writeContent(byte[] doc, byte[] content)
    {
        new Req(us, doc, "IVSDocument", "openWrite").num("Size", content.length).send(com);
        // The whole content goes as one block at offset 0.
        new Req(us, doc, "IVSDocument", "writeBlock").num("offset", 0).send(com, "sendBuffer", content);
        new Req(us, doc, "IVSDocument", "close").send(com);
    }

    /**
     * prepare must precede commit; a commit after unPrepare is refused with
     * VAULT_E_TRANSNOTPREPARED, as abortAndUnPrepareRollBack shows.
     */
    void prepareAndCommit()
    {
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null);
    }

    /**
     * Returns NAME, DOCLOCATION and DOCSIZE as strings, or null when no row matches; the
     * connection goes back to the pool in finally even when the query fails.
     */
    static String[] row(byte[] doc) throws Exception
    {
        IVSDBCnxPool pool = VaultTestServer.session.getIVSDBCnxPool();
        Connection c = pool.getConnection();
        try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DOCLOCATION, DOCSIZE FROM VAULT.VAULTDOCUMENT WHERE OID=?"))
        {
            ps.setBytes(1, doc);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) } : null;
        }
        finally
        {
            pool.releaseConnection(c);
        }
    }

    /**
     * The query must have one parameter, bound to the oid, and return one numeric column; next()
     * is not checked, because COUNT(*) always yields a row.
     */
    static int count(String sql, byte[] oid) throws Exception
    {
        IVSDBCnxPool pool = VaultTestServer.session.getIVSDBCnxPool();
        Connection c = pool.getConnection();
        try (PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setBytes(1, oid);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            pool.releaseConnection(c);
        }
    }

    /**
     * Returns the thrown error so the caller can check its code.
     */
    static ENOVIVaultError fails(Runnable call)
    {
        return assertThrows(ENOVIVaultError.class, call::run);
    }

    @Test
    void openAndEndUserSession() throws Exception
    {
        // The session opened over the wire is visible in the server's own factory.
        assertNotNull(((IVSUserSessionFactory) VaultTestServer.session).getIVSUserSession(us));
        VaultNode asked = new Req(us, null, "IVSUserSessionFactory", "isUserSession").send(com)._Header;
        assertTrue(Req.one(asked, "IsUserSession").getBooleanValue());
        new Req(us, null, "IVSUserSession", "getCurrentTimestamp").send(com);
        new Req(us, null, "IVSUserSessionFactory", "removeIVSUserSession").send(com);
        // Once the session is removed, the same context is refused with
        // VAULT_E_NOUSERSESSION_FOUND.
        assertEquals(ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND,
                     fails(() -> new Req(us, null, "IVSUserSession", "getCurrentTimestamp").send(com)).getCode());
    }

    @Test
    void storeANewDocument() throws Exception
    {
        byte[] content = "first content".getBytes(StandardCharsets.UTF_8);
        byte[] doc = createDocument("stored", content);
        prepareAndCommit();
        String[] row = row(doc);
        assertEquals("stored", row[0]);
        // DOCSIZE is compared as text: "first content" is 13 bytes, so "13".
        assertEquals(Integer.toString(content.length), row[2]);
        // The committed file lies under the server folder's "secured" directory.
        assertTrue(row[1].startsWith(VaultTestServer.folder.resolve("secured").toString()));
        assertArrayEquals(content, Files.readAllBytes(new File(row[1]).toPath()));
    }

    @Test
    void readADocumentBack() throws Exception
    {
        byte[] content = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] doc = createDocument("read", content);
        prepareAndCommit();
        VaultClientComImpl other = VaultTestServer.connect();
        byte[] reader = openUserSession(other);

        // The 16-byte document is read by a second session in two calls: offset 0 and length 10
        // give "0123456789" with DataRemaining true; offset 10 and length 10 give only the 6 bytes
        // "abcdef" with DataRemaining false.
        VaultNode open = new Req(reader, doc, "IVSUserSession", "getDocOpenRead").send(other)._Header;
        assertEquals(content.length, Req.one(open, "Size").getIntValue());
        assertEquals("read", Req.one(open, "Name").getStringValue());
        VaultClientComImpl.Reply first = new Req(reader, doc, "IVSUserSession", "getDocContent")
                .num("offset", 0).num("length", 10).send(other);
        assertTrue(Req.one(first._Header, "DataRemaining").getBooleanValue());
        VaultClientComImpl.Reply last = new Req(reader, doc, "IVSUserSession", "getDocContent")
                .num("offset", 10).num("length", 10).num("Size", content.length).send(other);
        assertFalse(Req.one(last._Header, "DataRemaining").getBooleanValue());
        assertEquals("0123456789", new String(first._Blob, StandardCharsets.UTF_8));
        assertEquals("abcdef", new String(last._Blob, StandardCharsets.UTF_8));

        // The IVSDocument path needs openRead before readBlock and close after it; offset 4 and
        // length 4 give "4567".
        new Req(reader, doc, "IVSDocument", "openRead").send(other);
        byte[] block = new Req(reader, doc, "IVSDocument", "readBlock").num("offset", 4).num("length", 4).send(other)._Blob;
        new Req(reader, doc, "IVSDocument", "close").send(other);
        assertEquals("4567", new String(block, StandardCharsets.UTF_8));
        other.close();
    }

    @Test
    void getDocumentAndItsMandatoryAttributes() throws Exception
    {
        byte[] doc = createDocument("attributes", new byte[] { 1, 2, 3 });
        prepareAndCommit();
        // getDocument takes the oid as a parameter, while getMandAttrs takes a SequenceOfOId list.
        VaultNode header = new Req(us, null, "IVSUserSession", "getDocument").bytes("oid", doc).send(com)._Header;
        assertNotNull(Req.one(header, "CreationTimestamp").getStringValue());
        VaultNode attributes = new Req(us, null, "IVSUserSession", "getMandAttrs").oids(doc).send(com)._Header;
        assertEquals("attributes", Req.one(attributes, "Name").getStringValue());
        assertEquals("text/plain", Req.one(attributes, "MimeType").getStringValue());
        assertEquals(3, Req.one(attributes, "Size").getIntValue());
        assertEquals(4, Req.one(attributes, "Status").getIntValue());
    }

    @Test
    void updateContentAndAttributes() throws Exception
    {
        byte[] doc = createDocument("before", "old".getBytes(StandardCharsets.UTF_8));
        prepareAndCommit();
        // The old path is kept before the update, because after the second commit that file must
        // be gone.
        String oldFile = row(doc)[1];
        writeContent(doc, "new content".getBytes(StandardCharsets.UTF_8));
        new Req(us, doc, "IVSDocument", "setMandAtt").str("Name", "after").send(com);
        prepareAndCommit();
        String[] row = row(doc);
        assertEquals("after", row[0]);
        assertEquals("new content", new String(Files.readAllBytes(new File(row[1]).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(oldFile).exists());
    }

    @Test
    void writingWithoutOverWriteKeepsTheRestOfTheContent() throws Exception
    {
        byte[] doc = createDocument("patched", "0123456789".getBytes(StandardCharsets.UTF_8));
        prepareAndCommit();
        // With OverWrite false the existing bytes stay: writing "ab" at offset 2 of "0123456789"
        // replaces bytes 2 and 3, giving "01ab456789".
        new Req(us, doc, "IVSDocument", "openWrite").num("Size", 10).bool("OverWrite", false).send(com);
        new Req(us, doc, "IVSDocument", "writeBlock").num("offset", 2).send(com, "sendBuffer", "ab".getBytes(StandardCharsets.UTF_8));
        new Req(us, doc, "IVSDocument", "close").send(com);
        prepareAndCommit();
        assertEquals("01ab456789", new String(Files.readAllBytes(new File(row(doc)[1]).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void deleteADocumentAndLogItsFile() throws Exception
    {
        byte[] doc = createDocument("deleted", new byte[] { 9 });
        prepareAndCommit();
        String file = row(doc)[1];
        // Set on the properties shared by the whole server, so it is reset in finally for the
        // other tests.
        VaultTestServer.properties.setProperty("VaultServer_LogRemovedFiles", "true");
        try
        {
            new Req(us, null, "IVSUserSession", "removeDocument").bytes("oid", doc).send(com);
            // Before the commit, the removed document already answers
            // VAULT_E_NOVAULTDOCUMENT_DELETED.
            assertEquals(ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED,
                         fails(() -> new Req(us, doc, "IVSUserSession", "getDocContent").num("length", 1).send(com)).getCode());
            prepareAndCommit();
        }
        finally
        {
            VaultTestServer.properties.setProperty("VaultServer_LogRemovedFiles", "false");
        }
        // After the commit the row and the file are gone and one VAULTDELDOCUMENT row records the
        // removal.
        assertNull(row(doc));
        assertFalse(new File(file).exists());
        assertEquals(1, count("SELECT COUNT(*) FROM VAULT.VAULTDELDOCUMENT WHERE OID=?", doc));
    }

    @Test
    void abortAndUnPrepareRollBack() throws Exception
    {
        byte[] aborted = createDocument("aborted", new byte[] { 1 });
        // abort discards the first document; the second is prepared, then unPrepare leaves the
        // transaction unprepared, so commit is refused and abort discards it as well.
        new Req(us, null, "IVSUserSession", "abort").send(com);
        byte[] unprepared = createDocument("unprepared", new byte[] { 2 });
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        new Req(us, null, "IVSUserSession", "unPrepare").send(com);
        assertEquals(ENOVIVaultError.VAULT_E_TRANSNOTPREPARED,
                     fails(() -> new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null)).getCode());
        new Req(us, null, "IVSUserSession", "abort").send(com);
        assertNull(row(aborted));
        assertNull(row(unprepared));
        // Neither rolled-back document may leave a file in the server's tmp folder.
        try (var files = Files.list(VaultTestServer.folder.resolve("tmp")))
        {
            assertEquals(0, files.count());
        }
    }

    @Test
    void synchronisationQueries() throws Exception
    {
        // The timestamp is taken before the document is created, so getUpdatedDocs and
        // getDeletedDocs since then must include it.
        String since = Req.one(new Req(us, null, "IVSUserSession", "getCurrentTimestamp").send(com)._Header,
                               "CurrentTimestamp").getStringValue();
        byte[] doc = createDocument("sync", new byte[] { 5 });
        prepareAndCommit();
        List<VaultNode> oids = Req.all(new Req(us, null, "IVSUserSession", "getDocumentOIds").send(com)._Header, "OId");
        assertTrue(oids.stream().anyMatch(n -> Arrays.equals(doc, n.getByteValue())));
        VaultNode updated = new Req(us, null, "IVSUserSession", "getUpdatedDocs").str("Timestamp", since).send(com)._Header;
        assertTrue(Req.all(updated, "OId").stream().anyMatch(n -> Arrays.equals(doc, n.getByteValue())));
        VaultNode documents = new Req(us, null, "IVSUserSession", "getDocuments").num("FetchSize", 100000)
                .bytes("OId", doc).send(com)._Header;
        assertTrue(Req.all(documents, "OId").stream().anyMatch(n -> Arrays.equals(doc, n.getByteValue())));

        // Logging is on during the removal, so it leaves a VAULTDELDOCUMENT row, as
        // deleteADocumentAndLogItsFile checks.
        VaultTestServer.properties.setProperty("VaultServer_LogRemovedFiles", "true");
        try
        {
            new Req(us, null, "IVSUserSession", "removeDocument").bytes("oid", doc).send(com);
            prepareAndCommit();
        }
        finally
        {
            VaultTestServer.properties.setProperty("VaultServer_LogRemovedFiles", "false");
        }
        VaultNode deleted = new Req(us, null, "IVSUserSession", "getDeletedDocs").str("Timestamp", since).send(com)._Header;
        assertTrue(Req.all(deleted, "OId").stream().anyMatch(n -> Arrays.equals(doc, n.getByteValue())));
    }

    @Test
    void freezeAndUnfreezeADocumentImage() throws Exception
    {
        byte[] doc = createDocument("frozen", new byte[] { 7 });
        prepareAndCommit();
        byte[] image = createDocument("image", new byte[] { 8 });
        new Req(us, null, "IVSUserSession", "prepare").send(com);
        // frozeDocImg is sent between prepare and commit, with the image as the request oid and
        // the frozen document in the list; the commit adds a VAULTFROZENDOC row whose FROZEOID is
        // the image.
        new Req(us, image, "IVSUserSession", "frozeDocImg").oids(doc).send(com);
        new Req(us, null, "IVSUserSession", "commit").send(com, "sendCommitBuffer", null);
        assertEquals(1, count("SELECT COUNT(*) FROM VAULT.VAULTFROZENDOC WHERE FROZEOID=?", image));

        // Unfreezing calls the session object inside the server directly, still in prepare,
        // change, commit order.
        IVSUserSession session = ((IVSUserSessionFactory) VaultTestServer.session).getIVSUserSession(us);
        session.prepare();
        session.unfrozeDocImg(image, null);
        session.commit();
        assertEquals(0, count("SELECT COUNT(*) FROM VAULT.VAULTFROZENDOC WHERE FROZEOID=?", image));
    }

    @Test
    void connectionTestEchoesTheBlob() throws Exception
    {
        // A raw client call with no session: the reply must carry the fixed message and the same
        // bytes that were sent.
        IE.Iona.OrbixWeb.CORBA.Client client = new IE.Iona.OrbixWeb.CORBA.Client("127.0.0.1", VaultTestServer.port);
        Object reply = client.invoke("sendBuffer", "OJHinHeaderAndOJHinParam", new byte[] { 4, 2 });
        client.close();
        assertEquals("SERVER SIDE ANSWER.", ((com.lanvebex.enovaultserver.vaultjavacorba_s.VaultOutBuffer) reply).commonMessage);
        assertArrayEquals(new byte[] { 4, 2 }, ((com.lanvebex.enovaultserver.vaultjavacorba_s.VaultOutBuffer) reply).setOfBuffer);
    }

    @Test
    void malformedRequestsAndUnknownMethodsAreRefused()
    {
        // Built by hand with context, interface, method and parameters but no "oid" node; such a
        // request is refused with VAULT_E_ERROR.
        VaultNode noOid = new VaultNode((short) 1, "request");
        noOid.create((short) 2, "context").setByteValue(us);
        noOid.create((short) 2, "interface").setStringValue("IVSUserSession");
        noOid.create((short) 2, "method").setStringValue("getCurrentTimestamp");
        noOid.create((short) 1, "parameters");
        assertEquals(ENOVIVaultError.VAULT_E_ERROR, fails(() -> com.call("sendBuffer", noOid, null)).getCode());
        // Unknown methods give VAULT_E_UNKNOWN_METHODE on both interfaces; getUpdatedDocs without
        // its Timestamp gives VAULT_E_INVALIDMETHODUSE.
        assertEquals(ENOVIVaultError.VAULT_E_UNKNOWN_METHODE,
                     fails(() -> new Req(us, null, "IVSUserSessionFactory", "dropAll").send(com)).getCode());
        byte[] doc = createDocument("unknown", new byte[] { 1 });
        assertEquals(ENOVIVaultError.VAULT_E_UNKNOWN_METHODE,
                     fails(() -> new Req(us, doc, "IVSDocument", "explode").send(com)).getCode());
        assertEquals(ENOVIVaultError.VAULT_E_INVALIDMETHODUSE,
                     fails(() -> new Req(us, null, "IVSUserSession", "getUpdatedDocs").send(com)).getCode());
    }
}
