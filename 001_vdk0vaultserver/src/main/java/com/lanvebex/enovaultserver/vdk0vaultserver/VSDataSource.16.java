package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes document access records in the VAULTDOCACCESS table of the schema that the
 * connection pool reports. Each method takes a connection from _IVSDBCnxPool and hands it back
 * with releaseConnection on its normal return and on every SQL failure it catches.
 */
public class VSDataSource implements IVSDataSource
{
  //---------------------------------------------------------------------------
  //  Database connection pool
  //---------------------------------------------------------------------------
  protected IVSDBCnxPool _IVSDBCnxPool = null;
  
  
  //===========================================================================
  //  isDocAccessLog
  //===========================================================================
  /**
   * Tells whether an access to a document is already logged in VAULTDOCACCESS.
   *
   * @param p_DocOId
   *     The document eonid.
   * @return true if an access record exists for the document.
   * @exception ENOVIVaultError It raises an ENOVIVaultError exception if
   *     something fails while reading the database repository.
   */
  public boolean isDocAccessLog(byte[] p_DocOId)
  throws ENOVIVaultError
  {
   // Any throwable raised in the body, including the ENOVIVaultError values built below, passes
   // through the outer catch and rethrow$ before it reaches the caller.
   try
   {
    // Paired with endMethod in the inner finally, so the trace closes on both return and throw.
    VaultTrace.beginMethod("VSDataSource::isDocAccessLog(byte[])");

    // Stays false when the query returns no row.
    boolean docAccessLogged = false;
    
    //-------------------------------------------------------------------------
    //  Local variables
    //-------------------------------------------------------------------------
    Connection      cnx        = null;       // Database connection
    String          oidHexa    = null;
    String          strSELECT  = null;
    ResultSet       resultSet  = null;
    PreparedStatement prepStt  = null;
    VaultTimestamp  docAccessTs = null;
    
    try
    {
      //-------------------------------------------------------------------------
      //  First establish a new connection.
      //-------------------------------------------------------------------------
      cnx = _IVSDBCnxPool.getConnection();
      
      // The schema is traced as returned but upper-cased when the SQL is built, so the traced name
      // and the name in the statement may differ in case.
      VaultTrace.println("  DBSchema: <" + 
                         _IVSDBCnxPool.getDBSchema() +
                         ">");
      
      //-------------------------------------------------------------------------
      //  Forge the prepared statement for the SELECT command.
      //-------------------------------------------------------------------------
      strSELECT = "SELECT ACCESSDATE FROM " +
                  _IVSDBCnxPool.getDBSchema().toUpperCase() +
                  ".VAULTDOCACCESS WHERE OID=?";
      
      // Only the document id is a bound parameter; the schema name becomes part of the statement
      // text.
      VaultTrace.println("  SELECT statement: <" + strSELECT + ">");
      
      //-------------------------------------------------------------------------
      // Create a prepared statement
      //-------------------------------------------------------------------------
      try
      {
        // If this fails there is no statement to close, so only the connection is released. This
        // step reports VAULT_E_TRANSPREPAREFAILED, while the later steps of this method report
        // VAULT_E_DBERROR.
        prepStt = cnx.prepareStatement(strSELECT);
        VaultTrace.println("  After prepareStatement");
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement creation failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      
      //-------------------------------------------------------------------------
      //  Bind params:
      //-------------------------------------------------------------------------
      try
      {
        // The id is compared to OID as raw bytes, with no conversion.
        prepStt.setBytes(1, p_DocOId);
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement set parameters failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          // A close failure here is ignored so that the caller gets the SQLException that caused
          // the failure, not the close error.
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      //  Run the prepared statement:
      //-------------------------------------------------------------------------
      try
      {
        // The statement is closed before the connection is released, here and in every later
        // failure path.
        resultSet = prepStt.executeQuery();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: executeQuery failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      // Retrieve data from ResultSet object.
      //-------------------------------------------------------------------------
      try
      {
        // Only the first row is read. If several records share the OID, the result is still true
        // and the trace shows the first row's date.
        if (true == resultSet.next())
        {
          //-----------------------------------------------------------------------
          //  Document access has be logged: output trace:
          //-----------------------------------------------------------------------
          VaultTrace.println("  INFO: Document access already logged.");
          docAccessLogged = true;

          // The access date is read only for the trace; the method returns just the boolean.
          docAccessTs = new VaultTimestamp(resultSet.getTimestamp(1));
          
          resultSet.close();
          
          VaultTrace.println("  Document access info   : ");
          // A text form of the id, used only in the trace.
          oidHexa = VaultServices.seqToString(p_DocOId);
          VaultTrace.println("    Doc OId                 : <" + oidHexa     + ">");
          VaultTrace.println("    Doc LastAccessTimestamp : <" + docAccessTs + ">");
          
        } else
        {
          //-----------------------------------------------------------------------
          //  Document access has not be logged: output trace.
          //-----------------------------------------------------------------------
          VaultTrace.println("  INFO: Document access not already logged.");
          docAccessLogged = false;
        }
        
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: retrieve data from result set failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
        
      //-------------------------------------------------------------------------
      // Close the prepared statement.
      //-------------------------------------------------------------------------
      try
      {
        // A failure to close makes the whole check fail with VAULT_E_DBERROR, even though the
        // query has already succeeded.
        prepStt.close();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: close prepared statement failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      // Normal path: the connection goes back to the pool before the result is returned.
      _IVSDBCnxPool.releaseConnection(cnx);
      cnx    = null;
      prepStt = null;

      return docAccessLogged;
      
    }
    finally
    {
      // Runs on return and on throw, so every beginMethod gets its endMethod.
      VaultTrace.endMethod("VSDataSource::isDocAccessLog(byte[])");
    } // tryandfinally
   }
   catch (Throwable undeclared$)
   {
     // Same funnel as in isDocAccessLog: every throwable leaves through rethrow$.
     throw rethrow$(undeclared$);
   }
  }
  
  //===========================================================================
  //  synchronized insertDocAccessLog
  //===========================================================================
  /**
   * Insert the access to a document in VAULTDOCACCESS.
   *
   * @param p_DocOId  
   *     The document eonid.
   * @param p_accessCode      
   *     The access code.       
   * @param p_Timestamp       
   *     The timestamp.       
   * @exception ENOVIVaultError It raises an ENOVIVaultError exception if 
   *     something fails while inserting the document access in the database 
   *     repository.
   */
  public synchronized void insertDocAccessLog(byte[]         p_DocOId,
                                              int            p_accessCode,
                                              VaultTimestamp p_Timestamp)
  throws ENOVIVaultError
  {
   // The synchronized modifier serializes inserts made through the same VSDataSource instance.
   // isDocAccessLog is not synchronized, so a check followed by an insert is two separate steps to
   // other threads.
   try
   {
    // Paired with endMethod in the inner finally below.
    VaultTrace.beginMethod("VSDataSource::insertDocAccessLog(byte[], int, VaultTimestamp)");
    //-------------------------------------------------------------------------
    //  Local variables
    //-------------------------------------------------------------------------
    Connection      cnx        = null;       // Database connection
    String          strINSERT  = null;
    PreparedStatement prepStt  = null;
    
    try
    {
      //-------------------------------------------------------------------------
      //  First establish a new connection.
      //-------------------------------------------------------------------------
      cnx = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" + 
                         _IVSDBCnxPool.getDBSchema() +
                         ">");
      
      //-------------------------------------------------------------------------
      //  Forge the prepared statement for the INSERT command.
      //-------------------------------------------------------------------------
      strINSERT = "INSERT INTO "               +
                  _IVSDBCnxPool.getDBSchema().toUpperCase() +
                  ".VAULTDOCACCESS VALUES (?, ?, ?)";
      
      // The INSERT names no columns, so the three values bind by table column position. If the
      // table's column order changes, the binds below must change with it.
      VaultTrace.println("  INSERT statement: <" + 
                         strINSERT + ">");
      
      //-------------------------------------------------------------------------
      // Create a prepared statement
      //-------------------------------------------------------------------------
      try
      {
        prepStt = cnx.prepareStatement(strINSERT);
        VaultTrace.println("  After prepareStatement");
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement creation failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      //-------------------------------------------------------------------------
      //  Bind params
      //-------------------------------------------------------------------------
      try
      {
        // Bind order is OID, access code, access date. p_Timestamp must be non-null because
        // toTimestamp is called on it directly.
        prepStt.setBytes     (1, p_DocOId);
        prepStt.setInt       (2, p_accessCode);
        prepStt.setTimestamp (3, p_Timestamp.toTimestamp());
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement set parameters failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );

        // Close prepared statement.
        try { prepStt.close(); } catch (SQLException e2) { }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        // In this method, bind and execute failures report VAULT_E_TRANSPREPAREFAILED, not
        // VAULT_E_DBERROR as in isDocAccessLog.
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      //-------------------------------------------------------------------------
      //  Run the prepared statement:
      //-------------------------------------------------------------------------
      try
      {
        // The returned row count is not checked. A rejected row, such as a duplicate key, surfaces
        // as the SQLException caught below.
        prepStt.executeUpdate();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement executeUpdate failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );

        // Close prepared statement.
        try { prepStt.close(); } catch (SQLException e2) { }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
        
      //-------------------------------------------------------------------------
      // Close the prepared statement.
      //-------------------------------------------------------------------------
      try
      {
        prepStt.close();
        // The statement is cleared inside the try, so the catch below only has the connection left
        // to release.
        prepStt = null;        
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: close prepared statement failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // A close failure after a successful executeUpdate gives up before the commit step and
        // reports VAULT_E_DBERROR.
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      //  Now commit in database.
      //-------------------------------------------------------------------------
      try
      {
        // The commit is explicit. Under JDBC, commit on a connection in auto-commit mode throws
        // SQLException, so this step relies on the pool handing out connections with auto-commit
        // off. Other connections see the new row only after this succeeds.
        cnx.commit();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: Database commit failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // A commit failure releases the connection and reports VAULT_E_TRANSCOMMITFAILED.
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
      }
      
      // Normal path: the connection goes back to the pool only after a successful commit.
      _IVSDBCnxPool.releaseConnection(cnx);
      cnx = null;
      
    }
    finally
    {
      // Runs on return and on throw, so the insert trace is always closed.
      VaultTrace.endMethod("VSDataSource::insertDocAccessLog(byte[], int, VaultTimestamp)");
    } // tryandfinally
   }
   catch (Throwable undeclared$)
   {
     // Every throwable from the body, including the ENOVIVaultError values built above, leaves
     // through rethrow$.
     throw rethrow$(undeclared$);
   }
  }
}
