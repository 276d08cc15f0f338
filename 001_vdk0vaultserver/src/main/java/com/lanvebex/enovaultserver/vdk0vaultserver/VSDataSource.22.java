package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <B>DataSource</B> utility class.
 * Is used to access Vault database.
 * Connection management is delegated to IVSDBCnxPool implementation.
 * @see     IVSDataSource
 */
public class    VSDataSource  implements IVSDataSource
{
    /**
     * Connection pool used by insertResa. It must be set before that method is called, because the
     * method dereferences it without a null check.
     */
    protected IVSDBCnxPool _IVSDBCnxPool = null;

    //-----------------------------Public methods from ivsdatasource---------------

    /**
     * <B>DataSource</B> utility method.
     * Inserts a row into VaultDocResa with corresponding properties.
     * WARNING: if a DBERROR occurs, connection used for access is destroyed.
     */

    public void insertResa(byte[] DocOid, String AliasServer, String Service, String HostName,
                           int ListenPort, int LockStatus, VaultTimestamp LockDate, byte[] LockSession, byte[] CmdOid,
                           String DocLocation)
    throws ENOVIVaultError
    {
        // Paired with endMethod in the finally block, so the trace scope closes on every exit,
        // including a thrown ENOVIVaultError.
        VaultTrace.beginMethod("VSDataSource::insertResa");
        Connection cnx = null;
        PreparedStatement pstmt = null;
        String SQLreq = null;
        int rc = -1;

        try
        {
            // The connection is obtained outside the inner try blocks. If getConnection fails, its
            // error propagates unchanged and no rollback or fireConnection is attempted.
            cnx = _IVSDBCnxPool.getConnection();
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

            // The schema name is uppercased and concatenated into the table name; for example
            // "vault" gives "VAULT.VAULTDOCRESA". Only the row values go through the ten
            // placeholders.
            SQLreq = "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA " + 
                "(OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, CMDOID, DOCLOCATION) " + 
                " VALUES       (  ?,         ?,           ?,        ?,          ?,          ?,        ?,           ?,      ?,           ?)";

            VaultTrace.println("  INSERT statement: <" + SQLreq + ">");

            try
            {
                // From here on, each failing step rolls back, discards the connection and throws
                // VAULT_E_DBERROR carrying the original SQLException text.
                pstmt = cnx.prepareStatement(SQLreq);
                VaultTrace.println("  After prepareStatement");
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    // The rollback runs before fireConnection so that any pending work on this
                    // connection is discarded before the pool drops it. A rollback failure is only
                    // traced.
                    cnx.rollback();
                }
                catch (SQLException sqler) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database rollback failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqler.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqler.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqler.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------"); 
                    sqler.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                // Discard this bad connection
                try
                {
                    // fireConnection destroys the connection instead of returning it with
                    // releaseConnection, as the class documentation warns for DBERROR.
                    _IVSDBCnxPool.fireConnection(cnx);
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                }       
                // The reference is dropped whether or not fireConnection succeeded, so the caller
                // still gets the SQLException and not the pool error.
                cnx = null;
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            // The values are dumped before binding, so a failure while setting parameters still
            // leaves the input in the trace.
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(DocOid) + ">");
            VaultTrace.println("    AliasName            : <" + AliasServer + ">");
            VaultTrace.println("    ServiceName          : <" + Service + ">");
            VaultTrace.println("    HostName             : <" + HostName + ">");
            VaultTrace.println("    ListenPort           : <" + ListenPort + ">");
            VaultTrace.println("    LockStatus           : <" + LockStatus + ">");
            VaultTrace.println("    LockDate             : <" + LockDate + ">");
            // LockSession and CmdOid may be null and are only formatted when present. DocOid is
            // passed to seqToString and setBytes unchecked.
            if (null != LockSession)
            {
                VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(LockSession) + ">");
            }
            else
            {
                VaultTrace.println("    LockSession is null.");
            }
            if (null != CmdOid)
            {
                VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(CmdOid) + ">");
            }
            else
            {
                VaultTrace.println("    CommandOId is null.");
            }
            VaultTrace.println("    Doc Location         : <" + DocLocation + ">");

            try
            {
                /*
                 * Bind each value to its column number.
                 */
                pstmt.setBytes(1,DocOid);
                // Parameter indices follow the column list in SQLreq: 1 OID, 2 ALIASNAME, and so
                // on up to 10 DOCLOCATION. Reordering the columns requires renumbering every bind.
                // A null string is stored as SQL NULL through a VARCHAR-typed setNull.
                if (null != AliasServer)
                {
                    pstmt.setString(2,AliasServer);
                }
                else
                {
                    pstmt.setNull(2, Types.VARCHAR);
                }
                if (null != Service)
                {
                    pstmt.setString(3,Service);
                }
                else
                {
                    pstmt.setNull(3, Types.VARCHAR);
                }
                if (null != HostName)
                {
                    pstmt.setString(4,HostName);
                }
                else
                {
                    pstmt.setNull(4, Types.VARCHAR);
                }
                // ListenPort and LockStatus are primitive ints. They are always bound as values
                // and can never be NULL.
                pstmt.setInt(5,ListenPort);
                pstmt.setInt(6,LockStatus);
                // A null LockDate becomes a NULL TIMESTAMP. Otherwise it is converted with
                // toTimestamp.
                if (null != LockDate)
                {
                    pstmt.setTimestamp(7, LockDate.toTimestamp());
                }
                else
                {
                    pstmt.setNull(7, Types.TIMESTAMP);
                }
                // Null byte arrays are bound as Types.BINARY NULL to match the binary columns.
                if (null != LockSession)
                {
                    pstmt.setBytes(8,LockSession);
                }
                else
                {
                    pstmt.setNull(8, Types.BINARY);
                }
                if (null != CmdOid)
                {
                    pstmt.setBytes(9,CmdOid);
                }
                else
                {
                    pstmt.setNull(9, Types.BINARY);
                }
                if (null != DocLocation)
                {
                    pstmt.setString(10,DocLocation);
                }
                else
                {
                    pstmt.setNull(10, Types.VARCHAR);
                }
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // The statement is closed before the rollback. A close failure here is
                        // ignored so that the rollback and fireConnection still run.
                        pstmt.close();
                        pstmt = null;
                    }
                    catch (SQLException sqler0) 
                    {
                        // Ignored: a rollback follows.
                    }
                    try
                    {
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    // fireConnection sits inside the outer try, and its catch also clears cnx.
                    // Either way, the SQLException from binding is what reaches the caller.
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Any rejection of the row by the database surfaces here as an SQLException. The
                // row is then rolled back and the connection discarded.
                rc = pstmt.executeUpdate();
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // Same cleanup order as the binding failure: close the statement, roll
                        // back, then fire the connection.
                        pstmt.close();
                        pstmt = null;
                    }
                    catch (SQLException sqler0) 
                    {
                        // Ignored: a rollback follows.
                    }
                    try
                    {
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // The statement is closed before the commit. A close failure is treated as a DB
                // error, so the inserted row is rolled back instead of committed.
                pstmt.close();
                pstmt = null;
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // The rollback undoes the executed insert before the connection is
                        // discarded.
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Reached only after executeUpdate and close have both succeeded.
                cnx.commit();
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database commit failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
            }

            try
            {
                // On this path the connection goes back to the pool with releaseConnection rather
                // than being destroyed. A release failure is only traced, and cnx is cleared
                // either way.
                _IVSDBCnxPool.releaseConnection(cnx);
                cnx = null;
            }  
            catch (ENOVIVaultError vce) 
            {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                cnx = null;
            }
        }
        finally
        {
            // Runs on normal return and on every thrown ENOVIVaultError, which keeps the begin and
            // end trace markers balanced.
            VaultTrace.endMethod("VSDataSource::insertResa");
        }
    }


}
