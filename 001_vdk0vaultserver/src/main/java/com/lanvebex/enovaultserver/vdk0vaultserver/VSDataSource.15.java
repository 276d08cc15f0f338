package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class VSDataSource implements IVSDataSource {
  
  /**
   * Both must be set before any method runs; nothing here checks them for null.
   */
  protected IVSDBCnxPool _IVSDBCnxPool = null;
  protected IVSSession _IVSSession = null;

  /**
   * Returns the total vault size in kilobytes, with each document rounded up, or 0 when the table
   * is empty.
   */
  public long getVaultSize() throws ENOVIVaultError {
       
    VaultTrace.beginMethod("VSDataSource::getVaultSize()");

    long vaultSize;
    Connection conn;
    
    try {

      conn               = null;
     
      vaultSize          = 0;
      PreparedStatement ps            = null;
      ResultSet         resultSet     = null;
      String dataBaseVendor ;  
        dataBaseVendor  = _IVSDBCnxPool.getDBVendor ();
    
      conn = _IVSDBCnxPool.getConnection();
     
      VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
         
      String query ;
      
      
      // Only these three spellings of the vendor take the BIGINT branch; any other value uses the
      // plain query.
      if (dataBaseVendor.equals ("db2") || dataBaseVendor.equals ("Db2") || dataBaseVendor.equals ("DB2") )
      {
        // Each document is rounded up to whole kilobytes before summing, so sizes 1, 1024 and 1025
        // give 1 + 1 + 2 = 4. On DB2 each term is cast to BIGINT, so the sum is computed in 64
        // bits.
        query = new String("SELECT SUM(BIGINT((DOCSIZE + 1023)/1024)) FROM " + 
                            _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT");
      }
      else // other databases: no BIGINT conversion
      {    
        query = new String("SELECT SUM((DOCSIZE + 1023)/1024) FROM " + 
                        _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT");
      }
      
      VaultTrace.println("  SELECT statement: <" + query + ">");
      
      try{
        ps = conn.prepareStatement(query);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // No finally block releases the connection, so every exit path releases it itself before
        // throwing or returning. Any new path must do the same.
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        // Prepare failures are reported as VAULT_E_TRANSPREPAREFAILED; all later database failures
        // are reported as VAULT_E_DBERROR.
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      
      try{
        resultSet = ps.executeQuery();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // The statement is closed before the connection goes back to the pool. A close failure
        // here is ignored, so the query error is the one reported.
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      try{      
        // An aggregate query returns one row, so this branch is only a guard. It returns 0, and
        // the finally block still traces the method end.
        if (true != resultSet.next())
        {
          vaultSize = 0;
          VaultTrace.println("  WARNING: Vault size not found!");
          try {
            ps.close();
          } catch(SQLException ignore) {
            // Nothing to do
          }
          _IVSDBCnxPool.releaseConnection(conn);
          conn = null;
          return vaultSize;
        }
        else
        {
          VaultTrace.println("  INFO: Vault size in database.");      
          vaultSize = resultSet.getLong (1);
          // SUM over an empty table yields one row holding NULL, which getLong reads as 0. wasNull
          // must be checked right after getLong to tell that case apart from a real 0.
          if ((0 == vaultSize) && (true == resultSet.wasNull()))
          {
            VaultTrace.println("  INFO: Vault size was NULL.");      
            vaultSize = 0;
          }
          resultSet.close ();
          resultSet = null;
        }
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try{
        // If closing the statement fails after a successful read, the method still throws, and the
        // computed size is not returned.
        ps.close();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      _IVSDBCnxPool.releaseConnection(conn);
      conn = null;
    }
    
    finally {
      VaultTrace.endMethod("VSDataSource::getVaultSize()");
    }

    return vaultSize;
  }

  /**
   * Returns the documents to remove from the cache, oldest access first, until their rounded
   * kilobyte total reaches sizeToClean. Never returns null unless an exception is thrown.
   */
  public Vector getDocToRemoveColl(long sizeToClean) throws ENOVIVaultError {
    
    VaultTrace.beginMethod("VSDataSource::getDocToRemoveColl(long)");

    Vector          return_DocToRemove           = null;
    Connection      conn                         = null;
    String            query;
    PreparedStatement ps                         = null;
    ResultSet         resultSet                     ;

    byte            vaultDocOid         []        = null;
    String            vaultDocOidString           = null;
    int               vaultDocSize                = 0;
    String            vaultDocLocation            = null;
    VaultTimestamp    vaultLastAccessDateTimestamp= null;

    long              sizeToKeep                  =   0;
    
    try{

      conn = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
      
      // The inner join drops documents that have no VAULTDOCACCESS row, so they are never
      // proposed. Ascending ACCESSDATE puts the least recently accessed documents first, which
      // makes the loop pick the oldest ones.
      query = new String("SELECT " + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT.OID, " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT.DOCSIZE, " +
                         
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT.DOCLOCATION, "  +
                         
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS.ACCESSDATE " +
                         
                         "FROM " + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT, " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS " +
                         "WHERE " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + 
                         ".VAULTDOCUMENT.OID=" + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS.OID " +
                         
                         "ORDER BY " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + 
                         ".VAULTDOCACCESS.ACCESSDATE"); // Order from older timestamp to later
      
      VaultTrace.println("  SELECT statement: <" + query + ">");
      try{
        ps = conn.prepareStatement(query);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      try{
        resultSet = ps.executeQuery();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }

      try{
        return_DocToRemove = new Vector ();

        // The cast needs the session to be a VSSession, otherwise it throws ClassCastException.
        // Documents whose OID string is a key in this collection are skipped and do not count
        // toward sizeToClean.
        Hashtable in_session_collection = ((VSSession)_IVSSession).getIVSDocInSessionColl(); 

        // The size test comes before next(), so no row is consumed once enough has been collected.
        // The loop ends when the kilobytes gathered reach sizeToClean and may overshoot it: with
        // sizeToClean 3 and two 2048-byte documents it collects 4. A sizeToClean of zero or less
        // returns an empty vector.
        while ( (sizeToClean > sizeToKeep) && (true == resultSet.next ())  )
        {
	  vaultDocOid   = resultSet.getBytes(1);
	  vaultDocSize  = resultSet.getInt  (2);
	  vaultDocLocation  = resultSet.getString(3);
	  // The access timestamp is only traced; it is not stored in VSCacheDocData.
	  vaultLastAccessDateTimestamp  =
          new VaultTimestamp(resultSet.getTimestamp(4));

          // Only keys stored in this same string form of the OID will match the session lookup.
          vaultDocOidString     = VaultServices.seqToString (vaultDocOid);

          // if (doc not in session)
          if (null == in_session_collection.get (vaultDocOidString))
          {
            // Sizes are rounded up to whole kilobytes per document, the same way as in
            // getVaultSize, so sizeToClean is in that unit. For example, 1 byte counts as 1, 1024
            // bytes as 1, 1025 bytes as 2, and 0 bytes as 0.
            sizeToKeep += (vaultDocSize + 1023) / 1024;
            return_DocToRemove.addElement (new VSCacheDocData 
                           (vaultDocOid,
                            vaultDocSize,
                            vaultDocLocation));
            VaultTrace.println ("  Document to remove info   : ");
            VaultTrace.println ("    Doc OId                 : <" + vaultDocOidString + ">");
            VaultTrace.println ("    Doc Size                : <" + vaultDocSize + ">");
            VaultTrace.println ("    Doc Location            : <" + vaultDocLocation + ">");
            VaultTrace.println ("    Doc LastAccessTimestamp : <" + vaultLastAccessDateTimestamp + ">");
          }
          else
          {
            VaultTrace.println ("  Document <" + vaultDocOidString + "> will not be removed");
          }
        }
        resultSet.close ();
        resultSet = null;
        VaultTrace.println ("  Documents to remove collection size (kb): <" + sizeToKeep + ">");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try{
        ps.close();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      _IVSDBCnxPool.releaseConnection(conn);
      conn = null;
    }

    finally {
      VaultTrace.endMethod("VSDataSource::getDocToRemoveColl(long)");
    }
    
    return return_DocToRemove;
  }

}
