package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Data source that logs document files to remove and cancels the current transaction.
 * _IVSDBCnxPool and _AllDocLocationForUnprepare both start null. They must be set before
 * logRemoveFile or rollback is called, since neither method checks them.
 */
public class VSDataSource implements IVSDataSource {

    
    /**
     * Connection pool.
     */
    protected IVSDBCnxPool _IVSDBCnxPool = null;
    
    /**
     * If TRUE, the DataSource is actually performing unprepare.
     */
    protected boolean _InUnprepare = false;
    
    /**
     * Hashtable of all doc locations kept for unprepare.
     */
    protected VSHTable _AllDocLocationForUnprepare = null;

    /**
     * Log the document file locations to be removed.
     * 
     * @param DocOId   document OId
     * @param location document location, may be null
     * @param USOId    US OId
     * @param Document document
     */
    public void logRemoveFile(byte[]      DocOId, 
                              String      location,
                              byte[]      USOId, 
                              IVSDocument Document) {

        // No failure leaves this method. Every pool or SQL error is traced, the connection is
        // handed back and the method returns normally. The caller therefore cannot tell whether
        // the row was written.
        VaultTrace.beginMethod("VSDataSource::logRemoveFile(byte[], String, byte[], IVSDocument)");

        try {
            byte[]               docOId    = DocOId;
            String               locationStr = location;
            byte[]               usOId     = USOId;
            // The timestamp is taken on entry, before a connection is obtained. It records when
            // the call was made, not when the row was inserted.
            VaultTimestamp       timestamp = new VaultTimestamp(System.currentTimeMillis());
            Connection           connection  = null;
            PreparedStatement    statement = null;
            String               sqlStatement = null;
        
            try {
                // The insert uses a connection taken from the pool for this call only and
                // committed below. It is not the connection that rollback works on through
                // getDBConnection.
                connection = _IVSDBCnxPool.getConnection();
            } catch (ENOVIVaultError eve) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.getConnection failed!");
                connection  = null;
                // Nothing has been acquired yet, so there is nothing to release or roll back.
                return;
            }
    
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
    
            // The VALUES list names no columns, so the four parameters bind by the table's column
            // order: doc OId, location, US OId, timestamp. Adding or reordering a column in
            // VAULTDELDOCUMENT breaks this insert. The schema is upper-cased only here; the trace
            // above prints it as configured.
            sqlStatement = new StringBuffer().append("INSERT INTO ")
                                             .append(_IVSDBCnxPool.getDBSchema().toUpperCase())
                                             .append(".VAULTDELDOCUMENT VALUES (?, ?, ?, ?)")
                                             .toString();
    
            VaultTrace.println("  INSERT statement: <" + sqlStatement + ">");
    
            try {
                statement = connection.prepareStatement(sqlStatement);
                VaultTrace.println("  After prepareStatement");
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Roll back before releasing so no uncommitted work on this connection goes back
                // to the pool.
                try {
                    connection.rollback();
                } catch (SQLException er2) {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database rollback failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                    VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    er2.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                try {
                    _IVSDBCnxPool.releaseConnection(connection);
                } catch (ENOVIVaultError eve) {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                    ;
                }
                connection  = null;
                return;
            }
    
            try {
                VaultTrace.println("  Data to Insert dump: ");
                VaultTrace.println("    Doc OId                   : <" + VaultServices.seqToString(docOId) + ">");
                VaultTrace.println("    US  OId                   : <" + VaultServices.seqToString(usOId) + ">");
                VaultTrace.println("    Doc Location              : <" + locationStr + ">");
                VaultTrace.println("    Doc remove file Timestamp : <" + timestamp + ">");
    
                statement.setBytes(1, docOId);
                // A null location is bound with setNull as VARCHAR, so the column receives SQL
                // NULL.
                if (null != locationStr) {
                    statement.setString(2, locationStr);
                }
                else {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                }
                statement.setBytes(3, usOId);
                statement.setTimestamp(4, timestamp.toTimestamp());
            }
            catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // The release sits in finally so the connection returns to the pool even if close
                // or rollback throws an unchecked exception.
                try {
                    try {
                        // A failure to close is ignored here; the rollback and release that follow
                        // matter more.
                        statement.close();
                    } catch (SQLException er2) {
                        ;
                    }
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return; 
            }
    
            try {
                statement.executeUpdate();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Same cleanup order as for a parameter failure: close the statement, roll back
                // the insert, then always release the connection.
                try {
                    try {
                        statement.close();
                    } catch (SQLException er2) {
                        ;
                    }
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return;
            }
    
            // The statement is closed before the commit. If closing fails, the insert is rolled
            // back and no row is kept.
            try {
                statement.close();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try {
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return;
            }
    
            // A commit failure is only traced. The connection is still released below and the
            // method returns as if it had succeeded.
            try {
                connection.commit();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database rollback failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
            }

            try {
                _IVSDBCnxPool.releaseConnection(connection);
            } catch (ENOVIVaultError eve) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
            }
            connection  = null;
            statement   = null;
        }
        finally {
            VaultTrace.endMethod("VSDataSource::logRemoveFile(byte[], String, byte[], IVSDocument)");
        }
    }
    
    /**
     * Cancel the current transaction.
     * @throws ENOVIVaultError if the database rollback fails
     */
    public synchronized void rollback() throws ENOVIVaultError {
    
        // Synchronized, so the clear, rollback and release loop of one thread do not interleave
        // with other synchronized calls on this instance.
        VaultTrace.beginMethod("VSDataSource::rollback");
    
        try {
            // Clear hashtable if not in unprepare.
            if (false == _InUnprepare) {
                // Locations gathered for unprepare survive a rollback made while unprepare is
                // running; any other rollback drops them. The table starts null, so it must be set
                // before the first rollback.
                _AllDocLocationForUnprepare.clear();
            }

            // Only a connected data source has work to undo. Otherwise the rollback is skipped,
            // but the release loop in finally still runs.
            if (true == isDataSourceDBConnected()) {
                VaultTrace.println("  DataSource already connected to database.");
                Connection connection = getDBConnection();
                try {
                    connection.rollback();
                } catch (SQLException er) {
                    // Rollback errors here go to standard output, each line prefixed with the
                    // thread name. Only the stack trace goes to VaultTrace._ps, unlike the rest of
                    // the class, which writes everything through VaultTrace.
                    System.out.println(Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Database rollback failed!!!");
                    System.out.println(Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + connection.toString() + ">");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Message    : <" + er.getMessage()   + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    er.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName() + "  ===========================================================");
                    // After fireDBConnection the error is raised as VAULT_E_TRANSROLLBACKFAILED.
                    // The finally block below still runs the release loop before the error reaches
                    // the caller.
                    fireDBConnection();
                    connection = null;
                    throw new 
                        ENOVIVaultError(er.toString(),
                                ENOVIVaultError.VAULT_E_TRANSROLLBACKFAILED);
                }
            } else {
                VaultTrace.println("  DataSource not connected to database.");
                VaultTrace.println("  Database rollback not needed.");
            }
        }
        finally {
            // Release every remaining hold on the database connection.
            while (true == isDataSourceDBConnected()) {
                // This loop also runs when the rollback failed and threw, so the data source holds
                // no connection afterwards either way. Each release must eventually make
                // isDataSourceDBConnected false, or this loop never ends.
                releaseDBConnection();
            };
            VaultTrace.endMethod("VSDataSource::rollback");
        }
    }
}
