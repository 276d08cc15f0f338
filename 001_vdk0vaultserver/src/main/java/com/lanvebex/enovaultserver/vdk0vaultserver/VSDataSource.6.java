package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Data source that deletes document rows through a pooled database connection and commits the
 * work. _USOId is the value every document OID is derived from, and commit() empties
 * _AllDocLocationForUnprepare.
 */
public class VSDataSource implements IVSDataSource {

    protected IVSDBCnxPool _IVSDBCnxPool = null;
    protected byte[] _USOId = null;
    protected VSHTable _AllDocLocationForUnprepare = null;

    /**
     * @param HashDelDocObj table of deleted Documents
     * @exception ENOVIVaultError
     * 
     * This method deletes the VAULTDOCUMENT rows of the given Documents.
     * 
     * The Return code is VAULT_E_TRANSPREPAREFAILED if preparing,
     * binding or executing the delete statement fails, and
     * VAULT_E_DBERROR if closing the statement fails.
     */
    public synchronized void prepareDELETEDDocs(VSHTable HashDelDocObj)
        throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareDELETEDDocs(VSHTable)");
        PreparedStatement pstmt = null;
        Connection conn = null;
        byte[] dbOID = null;
        String sqlString = null;

        try {
            if (HashDelDocObj.size() > 0) {
                Enumeration cEnum = HashDelDocObj.elements();
                IVSDocument objIVSDocument = null;
                // Every document gets the same _USOId, so all OIDs in one call are derived from
                // one value.
                byte[] tmpNPUOID = _USOId;
                // A connection is taken only when there is at least one document. On success it is
                // neither committed nor released here. It stays held until commit() commits it and
                // releases it.
                conn = getDBConnection();

                // The schema name is uppercased and concatenated into the SQL text, so it must be
                // usable as written in an identifier. Only the OID is a bound parameter.
                sqlString =
                    "DELETE FROM "
                        + (_IVSDBCnxPool.getDBSchema()).toUpperCase()
                        + ".VAULTDOCUMENT WHERE "
                        + "OID=?";

                try {
                    // The statement is prepared once and reused for every document, and each
                    // document runs its own executeUpdate. If one fails midway, the earlier
                    // deletes have already run on this connection.
                    pstmt = conn.prepareStatement(sqlString);

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: prepareStatement creation failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    // The log lines above call conn.toString(), so they must run before conn is
                    // set to null. The connection goes to fireDBConnection instead of being kept,
                    // and then the error is thrown.
                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                while (cEnum.hasMoreElements()) {

                    objIVSDocument = (IVSDocument) cEnum.nextElement();

                    // A document whose OID matches no row deletes nothing. The update count is not
                    // checked, so this is not an error.
                    dbOID = objIVSDocument.getOId(tmpNPUOID);

                    // bind the document OID to the delete statement
                    try {
                        pstmt.setBytes(1, dbOID);
                    } catch (SQLException e) {
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: prepareStatement set parameters failed!!!");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  Time : <"
                                + VSDBCnxPool.getStringTimestamp()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  DEBUG INFO: connection object reference: <"
                                + conn.toString()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Error type : <SQLException>");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: SQLState   : <"
                                + e.getSQLState()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Message    : <"
                                + e.getMessage()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Vendor code: <"
                                + e.getErrorCode()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Stack trace: ");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        e.printStackTrace(VaultTrace._ps);
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");

                        // try to close the pstm
                        try {
                            // Close errors are ignored so the bind error is the one thrown to the
                            // caller.
                            pstmt.close();
                        } catch (SQLException eClose) {
                        }
                        fireDBConnection();
                        conn = null;
                        String SQLErrorMsg = e.toString();
                        throw new ENOVIVaultError(
                            SQLErrorMsg,
                            ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    try {
                        pstmt.executeUpdate();

                    } catch (SQLException e) {
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: prepareStatement executeUpdate failed!!!");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  Time : <"
                                + VSDBCnxPool.getStringTimestamp()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  DEBUG INFO: connection object reference: <"
                                + conn.toString()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Error type : <SQLException>");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: SQLState   : <"
                                + e.getSQLState()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Message    : <"
                                + e.getMessage()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Vendor code: <"
                                + e.getErrorCode()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Stack trace: ");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        e.printStackTrace(VaultTrace._ps);
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");

                        try {
                            // Close errors are ignored so the executeUpdate error is the one
                            // reported as VAULT_E_TRANSPREPAREFAILED.
                            pstmt.close();
                        } catch (SQLException eClose) {
                        }

                        fireDBConnection();
                        conn = null;
                        String SQLErrorMsg = e.toString();
                        throw new ENOVIVaultError(
                            SQLErrorMsg,
                            ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }
                }

                try {
                    // By this point every delete has already run. A failure to close is the only
                    // step reported as VAULT_E_DBERROR.
                    pstmt.close();
                    pstmt = null;

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: close prepared statement failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_DBERROR);
                }

            } // end if

            else {
                // With an empty table nothing is deleted, no connection is taken and no error is
                // raised.
                VaultTrace.println("  INFO: HashTable empty.");

            }

            return;

        } finally {
            // This runs on return and on throw, so every beginMethod trace is paired with an
            // endMethod trace.
            VaultTrace.endMethod("VSDataSource::prepareDELETEDDocs(VSHTable)");
        }

    }

    /**
     * Commits the current database transaction, if the data source is
     * connected, and then releases its database connection.
     *
     * @exception ENOVIVaultError
     */
    public synchronized void commit() throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::commit");
        Connection conn = null;

        try {
            // This table is cleared before the connection check. So it ends up empty even when the
            // data source is not connected or the commit below fails.
            _AllDocLocationForUnprepare.clear();

            if (true == isDataSourceDBConnected()) {

                VaultTrace.println("  DataSource already connected to database.");
                // This is reached only when isDataSourceDBConnected() is already true, so commit()
                // never opens a connection of its own.
                conn = getDBConnection();

                // commit the transaction within the DB Connection
                try {
                    conn.commit();

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Database commit failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    // On commit failure the connection goes to fireDBConnection and the release
                    // loop below is skipped. The caller gets VAULT_E_TRANSCOMMITFAILED.
                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
                }

                // release the db Connection until the data source is disconnected
                while (true == isDataSourceDBConnected())
                    releaseDBConnection();

                // The loop above may call releaseDBConnection more than once. It stops only when
                // isDataSourceDBConnected() returns false, so the data source is always
                // disconnected after a successful commit.
                conn = null;

            } // end (( true == isDataSourceDBConnected() )

            else {
                // When not connected there is nothing to commit and no exception is raised.
                // _AllDocLocationForUnprepare has still been cleared.
                VaultTrace.println("  DataSource not connected to database.");
                VaultTrace.println("  Database commit not needed.");
            }

            return;

        } finally {
            // This runs on every exit, including the commit failure above, so the trace stays
            // balanced.
            VaultTrace.endMethod("VSDataSource::commit");
        }

    }

}
