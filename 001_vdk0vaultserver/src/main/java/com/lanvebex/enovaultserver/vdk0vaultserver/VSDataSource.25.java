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
 * Reads document reservation rows from the VAULTDOCRESA table, using connections taken from
 * _IVSDBCnxPool.
 */
public class VSDataSource implements IVSDataSource
{

  /**
   * Must be set before getResaByOId is called, since that method uses it without a null check.
   */
  protected IVSDBCnxPool _IVSDBCnxPool = null;

  /**
   * Returns the reservation for a 16-byte document OID, or null when no row matches. Database
   * failures are rethrown as VAULT_E_DBERROR.
   */
  public VSDocResa getResaByOId(final byte[] oidDoc)
      throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getResaByOId");

    VSDocResa docResa = null;

    String aliasName = null;
    String serviceName = null;
    String hostName = null;
    int listenPort = 0;

    int locked = 0;
    VaultTimestamp lockDate = null;
    byte[] lockSession = null;
    byte[] commandOId = null;
    String docLocation = null;

    try
    {
      // Runs only once: every path either breaks or throws. The breaks act as early exits, and
      // docResa holds the result.
      while (true)
      {

        // The OID must be exactly 16 bytes. A null or other-length array is refused before a
        // connection is taken.
        if ((null == oidDoc) || (16 != oidDoc.length))
        {
          VaultTrace.println("  ERROR: VSDataSource::getResa: <VAULT_E_INVALIDMETHODUSE>");
          throw new ENOVIVaultError("ERROR: VSDataSource::getResa: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
        }

        Connection connection = null;

        connection = _IVSDBCnxPool.getConnection();

        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("SELECT ");
        sbSelect.append("ALIASNAME, ");
        sbSelect.append("SERVICENAME, ");
        sbSelect.append("HOSTNAME, ");
        sbSelect.append("LISTENPORT, ");
        sbSelect.append("LOCKSTATUS, ");
        sbSelect.append("LOCKDATE, ");
        sbSelect.append("LOCKSESSION, ");
        sbSelect.append("CMDOID, ");
        sbSelect.append("DOCLOCATION ");
        sbSelect.append("FROM ");
        // The schema name is upper-cased and joined into the SQL text. Only the OID is bound as a
        // parameter.
        sbSelect.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
        sbSelect.append(".VAULTDOCRESA ");
        sbSelect.append("WHERE ");
        sbSelect.append("OID=?");

        String strSelect = sbSelect.toString();

        VaultTrace.println("  SELECT statement: <" + strSelect + ">");

        PreparedStatement preparedStatement = null;

        try
        {
          preparedStatement = connection.prepareStatement(strSelect);
        }
        catch (SQLException sqlexcPrepare)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcPrepare.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcPrepare.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcPrepare.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcPrepare.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            // Uncommitted work is rolled back before the connection goes back to the pool. A
            // rollback failure is only logged, so the original error is still thrown.
            connection.rollback();
          }
          catch (SQLException sqlexcRollback)
          {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: Database rollback failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            sqlexcRollback.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
          }
          try
          {
            // Error paths hand the connection back with fireConnection, and normal exits use
            // releaseConnection. Every exit uses exactly one of the two.
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evError)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          // Cleared once handed back so this method never touches it again.
          connection = null;
          // The SQLException text is kept as the message of the vault error.
          throw new ENOVIVaultError(sqlexcPrepare.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }
        int parameterIndex = 1;
        try
        {
          // Index 1 binds the only placeholder, OID=?.
          preparedStatement.setBytes(parameterIndex++, oidDoc);
        }
        catch (SQLException sqlexcSetParameter)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcSetParameter.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcSetParameter.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcSetParameter.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcSetParameter.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            // A close failure is ignored so that rollback and hand-back still run.
            try {
            preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            try {
              connection.rollback();
            }
            catch (SQLException sqlexcRollback)
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: Database rollback failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqlexcRollback.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
            }
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evNested)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          connection = null;
          preparedStatement = null;
          throw new ENOVIVaultError(sqlexcSetParameter.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        ResultSet resultSet = null;

        try
        {
          resultSet = preparedStatement.executeQuery();
        }
        catch (SQLException sqlexcExecuteQuery)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: executeQuery failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcExecuteQuery.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcExecuteQuery.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcExecuteQuery.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcExecuteQuery.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            try {
            preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            try {
              connection.rollback();
            }
            catch (SQLException sqlexcRollback)
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: Database rollback failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqlexcRollback.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
            }
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evNested)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          connection = null;
          preparedStatement = null;
          throw new ENOVIVaultError(sqlexcExecuteQuery.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        try
        {
          // Only the first row is read; further rows with the same OID are ignored.
          if (true == resultSet.next())
          {
            // Columns are read by position, so this order must match the SELECT list exactly.
            int columnIndex = 1;
            VaultTrace.println("  INFO: Resa found in database.");
            aliasName = resultSet.getString(columnIndex++);
            serviceName = resultSet.getString(columnIndex++);
            hostName = resultSet.getString(columnIndex++);
            listenPort = resultSet.getInt(columnIndex++);
            // getInt returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL. NULL becomes
            // -1, so 0 here always means a real zero.
            if (0 == listenPort)
            {
              if (true == resultSet.wasNull())
              {
                listenPort = -1;
              }
            }
            locked = resultSet.getInt(columnIndex++);
            // Same NULL rule as the port: a NULL lock status becomes -1, and a stored 0 stays 0.
            if (0 == locked)
            {
              if (true == resultSet.wasNull())
              {
                locked = -1;
              }
            }
            // getTimestamp returns null for a NULL column, and that null is passed as is to
            // VaultTimestamp.
            lockDate = new VaultTimestamp(resultSet.getTimestamp(columnIndex++));
            lockSession = resultSet.getBytes(columnIndex++);
            commandOId = resultSet.getBytes(columnIndex++);
            docLocation = resultSet.getString(columnIndex++);
          } else {
            // A missing row is not an error. The connection is released normally and the method
            // returns null.
            VaultTrace.println("  WARNING: Resa not found!");
            resultSet.close();
            try {
              preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            _IVSDBCnxPool.releaseConnection(connection);
            connection = null;
            preparedStatement = null;
            resultSet = null;
            docResa = null;
            break;
          }
          // A SQLException from this close is caught by the outer handler, which fires the
          // connection.
          resultSet.close();
          try
          {
          preparedStatement.close();
          } catch (SQLException sqlcNested) {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqlcNested.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqlcNested.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqlcNested.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            sqlcNested.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
            // A failed close makes the connection suspect, so it is fired rather than released.
            _IVSDBCnxPool.fireConnection(connection);
            connection = null;
            preparedStatement = null;
            resultSet = null;
            throw new ENOVIVaultError(sqlcNested.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          _IVSDBCnxPool.releaseConnection(connection);
          connection = null;
          preparedStatement = null;
          resultSet = null;
        }
        catch (SQLException sqlexcResultSet)
        {
          // These lines go to standard output, while the stack trace goes to the trace stream.
          // Connection is still non-null here because every clear inside the try comes after its
          // last SQL call.
          System.out.println(Thread.currentThread().getName() + "  ===========================================================");
          System.out.println(Thread.currentThread().getName() + "  ERROR: retrieve data from result set failed!!!");
          System.out.println(Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          System.out.println(Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + connection.toString() + ">");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
          System.out.println(Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqlexcResultSet.getSQLState() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Message    : <" + sqlexcResultSet.getMessage() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqlexcResultSet.getErrorCode() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Stack trace: ");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          sqlexcResultSet.printStackTrace(VaultTrace._ps);
          System.out.println(Thread.currentThread().getName() + "  ===========================================================");
          try {
          preparedStatement.close();
          } catch (SQLException sqlcNested) {
            // nothing
          }
          _IVSDBCnxPool.fireConnection(connection);
          connection = null;
          preparedStatement = null;
          resultSet = null;
          throw new ENOVIVaultError(sqlexcResultSet.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        VaultTrace.println("  Data retrieve from database dump: ");
        VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(oidDoc) + ">");
        VaultTrace.println("    AliasName            : <" + aliasName + ">");
        VaultTrace.println("    ServiceName          : <" + serviceName + ">");
        VaultTrace.println("    HostName             : <" + hostName + ">");
        VaultTrace.println("    ListenPort           : <" + listenPort + ">");
        VaultTrace.println("    LockStatus           : <" + locked + ">");
        VaultTrace.println("    LockDate             : <" + lockDate + ">");
        if (null != lockSession)
          VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(lockSession) + ">");
        else VaultTrace.println("    LockSession is null.");
        if (null != commandOId)
          VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(commandOId) + ">");
        else VaultTrace.println("    CommandOId is null.");
        VaultTrace.println("    Doc Location         : <" + docLocation + ">");

        // These three are already null on this path; the connection was released inside the try.
        preparedStatement = null;
        resultSet = null;
        connection = null;

        // A port or lock status of -1 here means the column was NULL.
        VSServerRef serverRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
        docResa = new VSDocResa(oidDoc, serverRef, locked, lockDate, lockSession, commandOId, docLocation);
        break;
      }
    }
    finally
    {
      // In the finally so the trace end is written on throws as well.
      VaultTrace.endMethod("VSDataSource::getResaByOId");
    }

    return docResa;
  }

}
