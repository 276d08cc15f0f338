package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VSDataSource implements IVSDataSource
{
  protected   IVSDBCnxPool _IVSDBCnxPool = null;
  protected   byte[] _USOId = null;
  /**
   * Counts the VAULTFROZENDOC rows whose OID and DOCLOCATION both equal the arguments. The OId
   * must be exactly 16 bytes and the location non-null, or VAULT_E_INVALIDMETHODUSE is thrown
   * before any connection is taken. Every SQL failure is rethrown as VAULT_E_DBERROR.
   */
  public int getFrozeCount(byte[] uFrozeOId, String uDocLocation) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getFrozeCount");
    Connection cnx = null;
    ResultSet vQueryResultSet = null;
    PreparedStatement vPrepStatement = null;
    byte[] seqFrozeOId = uFrozeOId;
    int vCount = 0;
    String vQueryStatement = new String("");
    try
    {
      // A 15- or 17-byte OId is rejected here just like a null one; an empty location string
      // passes.
      if((null == seqFrozeOId) || ((null != seqFrozeOId) && (seqFrozeOId.length != 16))
         || (null == uDocLocation))
      {
        VaultTrace.println("  ERROR: VSDataSource::getFrozeCount: <VAULT_E_INVALIDMETHODUSE>");
        throw new ENOVIVaultError("ERROR: VSDataSource::getFrozeCount: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
      }
      cnx = _IVSDBCnxPool.getConnection();
      // Schema and table names cannot be bound as parameters, so the schema is upper-cased and
      // concatenated while OID and DOCLOCATION are bound through "?". For example, a schema
      // "vault" yields "VAULT.VAULTFROZENDOC".
      vQueryStatement = "SELECT COUNT(*) FROM "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTFROZENDOC WHERE OID=? AND DOCLOCATION=?";
      VaultTrace.println("  SELECT statement: <"+vQueryStatement+">");
      try
      {
        vPrepStatement = cnx.prepareStatement(vQueryStatement);
      }
      catch(SQLException SQLValidateStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: prepareStatement creation failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLValidateStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLValidateStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLValidateStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        // The banner lines go to System.out, but the stack trace goes to VaultTrace._ps.
        SQLValidateStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        // prepareStatement failed, so there is no statement to close; the connection goes to
        // fireConnection instead of releaseConnection, and cnx is nulled so the finally block does
        // not release it again.
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLValidateStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        vPrepStatement.setBytes(1, seqFrozeOId);
        vPrepStatement.setString(2, uDocLocation);
      }
      catch(SQLException SQLParmStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: prepareStatement set parameters failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLParmStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLParmStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLParmStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLParmStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          // A failure while closing is ignored, so the SQLException reported is the one that
          // caused this path.
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLParmStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        vQueryResultSet = vPrepStatement.executeQuery(); 
      }
      catch(SQLException SQLExecuteStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: executeQuery failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLExecuteStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLExecuteStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLExecuteStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLExecuteStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLExecuteStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        // COUNT(*) normally yields exactly one row, even when nothing matches; if no row comes
        // back, the method returns 0, the same value as an empty match.
        if(true != vQueryResultSet.next())
        {
          VaultTrace.println("  WARNING: No result set!");
          vQueryResultSet.close();
          try
          {
            vPrepStatement.close();
          }
          catch(SQLException ignore)
          {
          }
          // The connection is handed back through releaseDBConnection and cnx is nulled, so the
          // finally block does not also call releaseConnection on it.
          releaseDBConnection();
          cnx = null;
          return (vCount);
        }
        // Column 1 is the COUNT(*) value.
        vCount = vQueryResultSet.getInt(1);
        vQueryResultSet.close();
      }
      catch(SQLException SQLRecordset)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: retrieve data from result set failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLRecordset.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLRecordset.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLRecordset.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLRecordset.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLRecordset.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        // The statement is closed before the connection goes back to the pool in the finally
        // block. A close failure is still treated as an error, even though the count has already
        // been read.
        vPrepStatement.close();
      }
      catch(SQLException SQLCloseStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: close prepared statement failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLCloseStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLCloseStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLCloseStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLCloseStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLCloseStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
    }
    catch(ENOVIVaultError e)
    {
      // ENOVIVaultError is rethrown unchanged; the finally block still runs, as it does for any
      // unchecked exception.
      throw e;
    }
    finally
    {
      // Every error path sets cnx to null after handing it to fireConnection or
      // releaseDBConnection, so only a connection that reached the end of the try is returned to
      // the pool here, and never twice.
      if(null != cnx) { _IVSDBCnxPool.releaseConnection(cnx); }
      cnx = null;
      VaultTrace.endMethod("VSDataSource::getFrozeCount");
    }
    return (vCount);
  }
  /**
   * Deletes every VAULTFROZENDOC row whose FROZEOID equals uFrozeOId. Unlike getFrozeCount, no
   * length or null check is made on the OId. Deleting zero rows is not an error, since the update
   * count is never compared. Prepare, bind and execute failures map to VAULT_E_TRANSPREPAREFAILED,
   * while a close failure maps to VAULT_E_DBERROR.
   */
  public void deleteFrozeOIdRaws(byte[] uFrozeOId) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::deleteFrozeOIdRaws");
    Connection cnx = null;
    PreparedStatement vPrepStatement = null;
    int nbUpdated = -1;
    String queryStatement = null;
    try
    {
      // Taken through getDBConnection, so each error path below returns it with
      // releaseDBConnection rather than through the pool directly.
      cnx = getDBConnection();
      VaultTrace.println("  DBSchema: <"+_IVSDBCnxPool.getDBSchema()+">");
      // Same schema upper-casing as getFrozeCount, but the filter column here is FROZEOID, not
      // OID.
      queryStatement = new String("DELETE FROM "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTFROZENDOC WHERE FROZEOID=?");
      VaultTrace.println("  DELETE statement: <"+queryStatement+">");
      try
      {
        vPrepStatement = cnx.prepareStatement(queryStatement);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException SQLPreparedStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLPreparedStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLPreparedStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLPreparedStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLPreparedStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLPreparedStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      VaultTrace.println("  Data to Insert dump: ");
      VaultTrace.println("    Froze OId              : <"+VaultServices.seqToString(uFrozeOId)+">");
      try
      {
        // uFrozeOId is bound as raw bytes, and the trace above prints it through seqToString.
        vPrepStatement.setBytes(1, uFrozeOId);
      }
      catch(SQLException SQLParmStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLParmStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLParmStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLParmStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLParmStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try
        {
          // Close errors are swallowed so that the bind failure is what gets reported.
          vPrepStatement.close();
        }
        catch(SQLException ex)
        {
        }
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLParmStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      try
      {
        // The returned row count is kept in nbUpdated but does not affect the outcome.
        nbUpdated = vPrepStatement.executeUpdate(); 
      }
      catch(SQLException SQLExecuteStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLExecuteStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLExecuteStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLExecuteStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLExecuteStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ex)
        {
        }
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLExecuteStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      try
      {
        vPrepStatement.close();
        // Cleared after a successful close, so the reference is not used again.
        vPrepStatement = null;
      }
      catch(SQLException SQLCloseStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLCloseStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLCloseStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLCloseStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLCloseStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // The statement close failed, so it is not retried; only the connection is handed back.
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLCloseStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::deleteFrozeOIdRaws");
    }
    return;
  }
}
