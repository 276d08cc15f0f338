package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Data access for the vault document tables VAULTDOCACCESS and VAULTDOCUMENT. It holds a
 * connection pool, a single connection and a cache-server flag. updateDocAccessLog() borrows from
 * the pool, while prepareDELETEDCachedDocs() goes through getDBConnection().
 */
public class VSDataSource implements com.lanvebex.enovaultserver.vdk0vaultserver.IVSDataSource
{
    //
    //--------------------------------------------------------------------------
    //
    // P R O T E C T E D  Variables
    //

    /**
     ***************************************************************************
     * DataBase connection pool.
     ***************************************************************************
     */
    protected IVSDBCnxPool _IVSDBCnxPool = null;

    /**
     ***************************************************************************
     * DB Connection
     ***************************************************************************
     */
    protected Connection _DBConnection = null;

    /**
     ***************************************************************************
     * Store if the server is a cache server
     ***************************************************************************
     */
    protected boolean _isVaultCacheServer = false;                                   

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /**
     ***************************************************************************
     * Update document access log.
     * 
     * @param p_oid       : vault server (VMs) database unique document id.
     * @param p_AccessOp  : access operation type.
     * @param p_AccessDate: access date
     * @exception ENOVIVaultError
     ***************************************************************************
     */    
    public void updateDocAccessLog(byte[] p_oid, int p_AccessOp, VaultTimestamp p_AccessDate) throws ENOVIVaultError
    {
        // endMethod in the finally block pairs with this call on every exit, including thrown
        // errors.
        VaultTrace.beginMethod("VSDataSource::updateDocAccessLog(byte[], int, VaultTimestamp)");
        Connection _Connection = null;
        PreparedStatement _preparedStatement = null;
        String SQLQuery = null;
        int _dbAffectedRows = -1;     
        
        // These copy references only; _bvOId is the caller's array itself, bound twice below.
        byte[] _bvOId = p_oid;
        int _iAccessOp = p_AccessOp;
        VaultTimestamp _AccessDate = p_AccessDate;
        
        try
        {
            // The connection is borrowed from the pool for this call alone, and each path below
            // hands it back with releaseConnection() before returning or throwing. This pooled
            // connection is not _DBConnection.
            _Connection = this._IVSDBCnxPool.getConnection();
            VaultTrace.println("  DBSchema: <" + this._IVSDBCnxPool.getDBSchema() + ">");

            //-----------------------------------------------------------------
            // SQL Query: Update document access log.
            //-----------------------------------------------------------------              
            SQLQuery = "UPDATE " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCACCESS SET OID=?, ACCESSOPER=?, ACCESSDATE=? WHERE OID=?";
            VaultTrace.println("  INSERT statement: <" + SQLQuery + ">");
            try 
            {
                _preparedStatement = _Connection.prepareStatement(SQLQuery);
                VaultTrace.println("  After prepareStatement");
            } 
            catch (SQLException sqlEx) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Nothing has been bound or run yet, so handing the connection back is the only
                // cleanup needed.
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _Connection = null;
                // Only the text of the SQLException travels in the ENOVIVaultError; SQLState and
                // vendor code reach only the trace above. Prepare, bind and execute failures share
                // VAULT_E_TRANSPREPAREFAILED, a close failure gives VAULT_E_DBERROR and a commit
                // failure VAULT_E_TRANSCOMMITFAILED.
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
            
            try 
            {
                //-------------------------------------------------------------
                // Bind values to prepared statement.
                //-------------------------------------------------------------              
                _preparedStatement.setBytes(1,_bvOId);
                _preparedStatement.setInt(2, _iAccessOp);
                // p_AccessDate must not be null, since calling toTimestamp() on null throws
                // NullPointerException rather than ENOVIVaultError.
                _preparedStatement.setTimestamp(3, _AccessDate.toTimestamp());
                _preparedStatement.setBytes(4,_bvOId);
            } 
            catch (SQLException sqlEx) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                	// A second failure while closing is swallowed so the bind error is the one
                	// reported.
                	_preparedStatement.close();
                }
                catch (SQLException _sqlEx)
                {
                	// Ignore close failure. 
                } 
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            try
            {
                //-------------------------------------------------------------
                // Execute update on database.
                //-------------------------------------------------------------
                _dbAffectedRows = _preparedStatement.executeUpdate();
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    _preparedStatement.close();
                }
                catch (SQLException _sqlEx)
                {
                	// Ignore close failure. 
                } 
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // A close failure throws before the commit below, so this method leaves the executed
            // update uncommitted on the released connection.
            try
            {
                //-------------------------------------------------------------
                // Close the statement.
                //-------------------------------------------------------------
                _preparedStatement.close();
                _preparedStatement = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);

            }

            try
            {
                //-------------------------------------------------------------
                // Commit changes
                //-------------------------------------------------------------                
                _Connection.commit();
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database commit failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
            }

            //-----------------------------------------------------------------
            // Release the connection
            //-----------------------------------------------------------------
            this._IVSDBCnxPool.releaseConnection(_Connection);
            _Connection = null;
            return;

        }
        finally
        {
           VaultTrace.endMethod("VSDataSource::updateDocAccessLog(byte[], int, VaultTimestamp)");
        }   
    } // updateDocAccessLog()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //
   
    /**
     ***************************************************************************
     * isVaultCacheServer
     *
     *@return  boolean  True if the vault server is a cache server.
     *
     * @exception ENOVIVaultError
     ***************************************************************************
     */
    public boolean isVaultCacheServer()throws ENOVIVaultError  
    {
        // Returns the flag as stored; it starts false.
        VaultTrace.beginMethod("VSDataSource::isVaultCacheServer()");
        try {
                //-------------------------------------------------------------
                // Retrieve server type
                //-------------------------------------------------------------
                return _isVaultCacheServer;
        }finally
        {
           VaultTrace.endMethod("VSDataSource::isVaultCacheServer()");
        }
    } // isVaultCacheServer()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /**
     ***************************************************************************
     * Verify if the DataSource connexion is set.
     * 
     * @return true: if the connexion to the DataSource is set, else false. 
     * @exception ENOVIVaultError
     ***************************************************************************
     */

    public boolean isDataSourceDBConnected()throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::isDataSourceDBConnected()");
        try {
            // Only the reference is tested, so a closed or broken connection still counts as
            // connected. updateDocAccessLog() neither uses nor sets this field.
            if (null != this._DBConnection) return true;
            else return false;
        }finally
        {
           VaultTrace.endMethod("VSDataSource::isDataSourceDBConnected()");
        }
    } // isDataSourceDBConnected()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /** 
     * Delete cached doc data from the VAULTDOCUMENT table and the
     * VAULTDOCACCESS table, without committing.
     *
     * @param p_VectorCachedDocs : Vector of VSCacheDocData
     * @exception ENOVIVaultError
     ***************************************************************************
     */
    
    public synchronized void prepareDELETEDCachedDocs(Vector p_VectorCachedDocs) throws ENOVIVaultError
    {
        // Nothing here commits. On success the deletes stay pending on the connection from
        // getDBConnection(), and that connection is kept rather than released, so the caller can
        // commit them together. Only the error paths call releaseDBConnection(). The method is
        // synchronized on this instance, so two calls never interleave their deletes.
        VaultTrace.beginMethod("VSDataSource::prepareDELETEDCachedDocs(Vector)");
        VSCacheDocData _VSCacheDocData = null;
        Enumeration _CachedDocs = null;
        PreparedStatement _pstmtDelete_VAULTDOCUMENT = null;
        PreparedStatement _pstmtDelete_VAULTDOCACCESS = null;
        String SQLQuery = null;
        Connection _Connection = null;
        int _dbAffectedRows = -1;

        byte[] _bvOId = null;

        try{

            // size() is never negative, so this is an empty check. An empty vector returns before
            // any connection is taken or statement prepared, and a null vector throws
            // NullPointerException here.
            if(0>= p_VectorCachedDocs.size()){
                VaultTrace.println("  INFO: Vector empty.");
                return;
            };

            // Elements must be VSCacheDocData; anything else throws ClassCastException in the loop
            // below.
            _CachedDocs = p_VectorCachedDocs.elements();

            // From here the connection comes from getDBConnection(), and failure paths give it
            // back through releaseDBConnection() rather than to the pool directly.
            _Connection = this.getDBConnection();


            //-----------------------------------------------------------------
            // SQL Query: Delete Document
            //-----------------------------------------------------------------
            SQLQuery = "DELETE FROM " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";

            try
            {
                // Both DELETE statements are prepared once and rebound for each element. Three
                // documents cost two prepares and six executions.
                _pstmtDelete_VAULTDOCUMENT = _Connection.prepareStatement(SQLQuery);
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this.releaseDBConnection();
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // The VAULTDOCACCESS delete uses the same schema prefix, so both tables must live in
            // that one schema.
            SQLQuery = "DELETE FROM " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCACCESS WHERE OID=?";

            try
            {
                _pstmtDelete_VAULTDOCACCESS = _Connection.prepareStatement(SQLQuery);
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this.releaseDBConnection();
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }      

            while(_CachedDocs.hasMoreElements())
            {
                //-------------------------------------------------------------
                // Retrieve data for current element.
                //-------------------------------------------------------------
                _VSCacheDocData = (VSCacheDocData) _CachedDocs.nextElement();
                //-------------------------------------------------------------
                // bind values to prepared statement.
                //-------------------------------------------------------------
                _bvOId = _VSCacheDocData._bvOId;

                try 
                {
                    // Both statements are bound before either runs, so a bind failure stops the
                    // current element before any of its rows is deleted.
                    _pstmtDelete_VAULTDOCUMENT.setBytes(1,_bvOId); 
                }
                catch (SQLException sqlEx) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCUMENT.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try 
                {
                    _pstmtDelete_VAULTDOCACCESS.setBytes(1,_bvOId); 
                }
                catch (SQLException sqlEx) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCACCESS.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try
                {
                    // Rows of earlier elements stay deleted but uncommitted if a later step
                    // throws. Row counts are ignored, so an OID with no row, or one listed twice,
                    // deletes nothing and raises no error.
                    _pstmtDelete_VAULTDOCUMENT.executeUpdate();
                }
                catch (SQLException sqlEx)
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCUMENT.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try
                {
                    _pstmtDelete_VAULTDOCACCESS.executeUpdate();
                }
                catch (SQLException sqlEx)
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCACCESS.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

            };

            // After the loop both statements are closed but the connection is kept, with the
            // deletes still pending.
            try
            {
                //-------------------------------------------------------------
                // Close _pstmtDelete_VAULTDOCUMENT.
                //-------------------------------------------------------------
                _pstmtDelete_VAULTDOCUMENT.close();
                _pstmtDelete_VAULTDOCUMENT = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                
                // A close failure comes after every delete has run. The connection is released
                // without this method committing them.
                this.releaseDBConnection();
                _pstmtDelete_VAULTDOCUMENT = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                //-------------------------------------------------------------
                // Close _pstmtDelete_VAULTDOCACCESS.
                //-------------------------------------------------------------
                _pstmtDelete_VAULTDOCACCESS.close();
                _pstmtDelete_VAULTDOCACCESS = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                this.releaseDBConnection();
                _pstmtDelete_VAULTDOCACCESS = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }    
        }finally
        {
           VaultTrace.endMethod("VSDataSource::prepareDELETEDCachedDocs(Vector)");
        }
    } // prepareDELETEDCachedDocs()
    
}
