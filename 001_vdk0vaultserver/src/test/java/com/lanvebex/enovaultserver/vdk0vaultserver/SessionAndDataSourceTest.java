/*
 * Checks parts of the server away from the request path: a VSSession of its own opened on the
 * settings under src/main/resources, the admin decoder's getProperties and its refusal of unknown
 * methods, the VSDataSource queries for documents updated or deleted since a given time, and a
 * thread blocked at a pool's upper bound. Each test starts the shared VaultTestServer first and
 * uses its session, pool or H2 database.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The main session on the shipped settings, the admin decoder, and the queries of the data source. */
class SessionAndDataSourceTest
{
    @Test
    void sessionOpensOnShippedSettingsAgainstH2AndCloses() throws Exception
    {
        VaultTestServer.start();
        String shared = System.getProperty("vault.properties");
        new File("storage/secured").mkdirs();
        new File("storage/tmp").mkdirs();
        // VSSession takes its settings from the file named by vault.properties, so this session
        // opens on the shipped file; the shared value is put back in finally.
        System.setProperty("vault.properties", new File("src/main/resources/vaultserver.properties").getAbsolutePath());
        try
        {
            VSSession own = new VSSession(null, null);
            own.open();
            Connection c = own.getIVSDBCnxPool().getConnection();
            // Only that the VAULTDOCUMENT table can be queried is checked, not the count.
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM VAULT.VAULTDOCUMENT"))
            {
                assertTrue(rs.next());
            }
            own.getIVSDBCnxPool().releaseConnection(c);
            own.close();
        }
        finally
        {
            System.setProperty("vault.properties", shared);
            // Opening a second VSSession changes the static session, pool and repository
            // collection; they are set back to the shared server's objects for the tests that
            // follow.
            VSSession.m_IVSSession = (VSSession) VaultTestServer.session;
            VSDBCnxPool.m_VSDBCnxPool = (VSDBCnxPool) VaultTestServer.session.getIVSDBCnxPool();
            VSRepo.initVSRepoColl(VaultTestServer.properties);
        }
    }

    @Test
    void adminMasksThePasswordAndRefusesUnknownMethods() throws Exception
    {
        VaultTestServer.start();
        IVSAdmin admin = (IVSAdmin) VaultTestServer.session.getObject("IVSAdmin", null, null);
        // getProperties fills the return node with children alternating key and value, so a key's
        // value is the entry right after it.
        VaultNode out = new DAdmin().decodeExecute(admin, "getProperties", null, null,
                                                   new VaultNode((short) 1, "parameters"), VaultNode.initReturn());
        List<String> pairs = new ArrayList<>();
        for (Enumeration e = out.getChildNodes(); e.hasMoreElements();)
            pairs.add(((VaultNode) e.nextElement()).getStringValue());
        int at = pairs.indexOf("VaultServer_DBPassword");
        // The password comes back as eight asterisks, while other values, such as the schema, come
        // back as set.
        assertEquals("********", pairs.get(at + 1));
        assertEquals("VAULT", pairs.get(pairs.indexOf("VaultServer_DBSchema") + 1));

        // An unknown method name throws VAULT_E_UNKNOWN_METHODE instead of returning a node.
        ENOVIVaultError error = assertThrows(ENOVIVaultError.class, () -> new DAdmin().decodeExecute(admin, "reboot",
                null, null, new VaultNode((short) 1, "parameters"), VaultNode.initReturn()));
        assertEquals(ENOVIVaultError.VAULT_E_UNKNOWN_METHODE, error.getCode());
    }

    private static byte[] oid()
    {
        byte[] oid = new byte[16];
        OID.getOID(oid);
        return oid;
    }

    /**
     * A live document row with the same time as both creation and last update.
     */
    private static void insertDocument(Connection c, byte[] oid, long updated) throws Exception
    {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO VAULT.VAULTDOCUMENT (OID, NAME, CREATIONDATE, LASTUPDATEDATE) VALUES (?, ?, ?, ?)"))
        {
            ps.setBytes(1, oid);
            ps.setString(2, "doc");
            ps.setTimestamp(3, new Timestamp(updated));
            ps.setTimestamp(4, new Timestamp(updated));
            ps.executeUpdate();
        }
    }

    /**
     * A VAULTDELDOCUMENT row by column position: the document oid, a file name, a second freshly
     * drawn oid and the deletion time.
     */
    private static void insertDeleted(Connection c, byte[] oid, long deleted) throws Exception
    {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO VAULT.VAULTDELDOCUMENT VALUES (?, ?, ?, ?)"))
        {
            ps.setBytes(1, oid);
            ps.setString(2, "gone.Vault");
            ps.setBytes(3, oid());
            ps.setTimestamp(4, new Timestamp(deleted));
            ps.executeUpdate();
        }
    }

    @Test
    void updatedAndDeletedDocsFollowTheTimestampAndTheLiveRows() throws Exception
    {
        VaultTestServer.start();
        IVSDBCnxPool pool = VaultTestServer.session.getIVSDBCnxPool();
        long now = System.currentTimeMillis();
        // Rows an hour either side of now: old and recent documents, old and recent deletions, and
        // deletedButBack, deleted an hour ahead yet with a live row.
        byte[] old = oid(), recent = oid(), deletedOld = oid(), deletedRecent = oid(), deletedButBack = oid();
        Connection c = pool.getConnection();
        insertDocument(c, old, now - 3_600_000L);
        insertDocument(c, recent, now + 3_600_000L);
        insertDocument(c, deletedButBack, now + 3_600_000L);
        insertDeleted(c, deletedOld, now - 3_600_000L);
        insertDeleted(c, deletedRecent, now + 3_600_000L);
        insertDeleted(c, deletedButBack, now + 3_600_000L);
        // Committed before the connection goes back, so the data source's own connection sees the
        // rows.
        c.commit();
        pool.releaseConnection(c);

        VSDataSource source = new VSDataSource(pool, VaultTestServer.session, oid());
        // since is now, so only the rows stamped an hour ahead fall after it; the data source
        // holds a pool connection, released by the loop below until it reports none.
        VaultTimestamp since = new VaultTimestamp(now);
        List<byte[]> updated = new ArrayList<>();
        for (Enumeration e = source.getUpdatedDocs(since); e.hasMoreElements();)
            updated.add(((VSDocMandAttHolder) e.nextElement())._bvOId);
        List<byte[]> deleted = new ArrayList<>();
        for (Enumeration e = source.getDeletedDocs(since); e.hasMoreElements();)
            deleted.add(((ENOVIDocMandAttHolder) e.nextElement())._bvOId);
        while (source.isDataSourceDBConnected())
            source.releaseDBConnection();

        assertTrue(updated.stream().anyMatch(o -> Arrays.equals(o, recent)));
        assertFalse(updated.stream().anyMatch(o -> Arrays.equals(o, old)));
        assertTrue(deleted.stream().anyMatch(o -> Arrays.equals(o, deletedRecent)));
        assertFalse(deleted.stream().anyMatch(o -> Arrays.equals(o, deletedOld)));
        // A deletion whose document still has a live row is left out.
        assertFalse(deleted.stream().anyMatch(o -> Arrays.equals(o, deletedButBack)));

        // A null time is refused with VAULT_E_INVALIDMETHODUSE.
        ENOVIVaultError error = assertThrows(ENOVIVaultError.class, () -> source.getUpdatedDocs(null));
        assertEquals(ENOVIVaultError.VAULT_E_INVALIDMETHODUSE, error.getCode());
    }

    @Test
    void aThreadWaitingAtTheMaximumGetsAConnectionWhenAReleaseClosesOne() throws Exception
    {
        VaultTestServer.start();
        VSDBCnxPool shared = (VSDBCnxPool) VaultTestServer.session.getIVSDBCnxPool();
        // A pool of its own with size bounds 1 and 2 on the shared pool's database settings, so
        // the shared pool is left as it is; once two connections are out, a third getConnection
        // waits.
        VSDBCnxPool pool = new VSDBCnxPool(1, 2, shared._DBName, shared._DBVendor, shared._DBUser, shared._DBPassword,
                                           shared._DBSchema, shared._DBServerName, shared._DBServerPort,
                                           shared._DBURL, shared._DBDriver, shared._DBTransIsoLevel);
        pool.openPool();
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();
        Connection[] got = new Connection[1];
        Thread waiter = new Thread(() -> got[0] = pool.getConnection());
        waiter.start();
        // Polls until the waiter is parked in WAITING, so the release comes while it blocks;
        // isAlive ends the loop if it got a connection anyway.
        while (waiter.isAlive() && Thread.State.WAITING != waiter.getState())
            Thread.sleep(10);
        pool.releaseConnection(first);
        // The release must wake the waiter within the 5 seconds join allows.
        waiter.join(5_000);
        assertNotNull(got[0]);
        pool.releaseConnection(second);
        pool.releaseConnection(got[0]);
        pool.closePool();
    }
}
