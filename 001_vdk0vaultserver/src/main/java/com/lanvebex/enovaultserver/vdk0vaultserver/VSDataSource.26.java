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
 * Class providing interface to the JDBC DataSource.
 */
public class VSDataSource implements IVSDataSource 
{
   //
   //  Attributes
   //
   protected IVSDBCnxPool _IVSDBCnxPool = null;


   /**
    * This method is used to retrieve a resa whose CMDOID is null.
    *
    * @return a VSDocResa, or null if no such resa is found
    * @throws ENOVIVaultError if interface call failure
    */
   public VSDocResa getResa ( ) throws ENOVIVaultError
   {
       // Reads the resa rows whose CMDOID is null and uses only the first row the query returns;
       // any further matching rows are ignored. If no row matches, the connection goes back to the
       // pool and null is returned. Any SQLException makes the method call fireDBConnection and
       // throw ENOVIVaultError with VAULT_E_DBERROR.
       VaultTrace.beginMethod("VSDataSource::getResa");
       VSDocResa docResa = null ;
       Connection obj_con = null;
       String S_sqlStmt = null ;

       // Vault document resa fields (-1 marks an unset value)
       byte by_docOid[] = null ;
       String str_aliasName = null ;
       String str_serviceName = null ;
       String str_hostName = null ;
       int i_listenPort = -1 ;
       int i_lockStatus = -1 ;
       VaultTimestamp obj_lockDate = null ;
       byte[] by_lockSessionId = null ;
       String str_fileLocation = null ;
       PreparedStatement prepStmt = null;
       VSServerRef primaryServer = null ;

       try
       {
          obj_con = getDBConnection() ;

          // The schema name is concatenated into the SQL text because JDBC cannot bind a table
          // qualifier as a "?" parameter. It is upper-cased first, so for a schema "vault" the
          // statement reads from VAULT.VAULTDOCRESA.
          S_sqlStmt  = new StringBuffer()
          .append ("SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, ")
          .append ("LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION ")
          .append("FROM ")
          .append (_IVSDBCnxPool.getDBSchema().toUpperCase())
          .append (".VAULTDOCRESA ")
          .append ( "WHERE CMDOID IS NULL")
          .toString() ;

          // The statement is traced before it is prepared, so the failure dumps below can be
          // matched to the exact SQL text.
          VaultTrace.println("  SELECT statement: <" + S_sqlStmt + ">");

          try
          {
             prepStmt = obj_con.prepareStatement(S_sqlStmt);
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");

             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }

          // execute prepared statement
          ResultSet rs = null;
          try
          {
             rs = prepStmt.executeQuery();
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: executeQuery failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // A failure to close is swallowed here, so the caller receives the executeQuery error
             // and not a secondary close error.
             try
             {
                prepStmt.close() ;
             }
             catch (SQLException sqe1) {}
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }

          // browse results and fill document resa structure
          try
          {
             // retrieve document resa data from result set
             if (true == rs.next())
             {
                VaultTrace.println("  INFO: Resa found in database.");

                //
                // Get field data
                //

                // VaultDocument OID type BYTE[]
                by_docOid = rs.getBytes(1) ;

                // Primary Server Name
                str_aliasName = rs.getString(2) ;

                // Primary Server Service Name
                str_serviceName = rs.getString(3) ;

                // Primary Server Host Name
                str_hostName = rs.getString (4) ;

                // Primary Server Listen Port
                i_listenPort = rs.getInt(5) ;
                // getInt returns 0 when the column is SQL NULL, so 0 is treated as "no value" and
                // turned into the -1 unset marker. A stored 0 is therefore also reported as -1.
                // For example, a LISTENPORT of NULL or 0 both give -1.
                if (0 == i_listenPort) // NULL returned
                {
                   rs.wasNull() ; // pass NULL value 
                   i_listenPort = -1 ;
                }

                // Lock Status
                i_lockStatus = rs.getInt(6) ;
                if (0 == i_lockStatus) // NULL returned
                {
                   rs.wasNull() ; // pass NULL value 
                   i_lockStatus = -1 ;
                 }

                // Lock Date
                obj_lockDate = new VaultTimestamp (rs.getTimestamp(7));

                // Lock SessionId type BYTE[]
                by_lockSessionId = rs.getBytes(8) ;

                // File Location
                str_fileLocation = rs.getString(9) ;

                // The result set and statement are closed before the connection is handed back, so
                // nothing handed back still has an open statement.
                rs.close();
                rs = null;
                try
                {
                   prepStmt.close() ;
                }
                catch (SQLException sqex)
                {
                   VaultTrace.println("  ===========================================================");
                   VaultTrace.println("  ERROR: close prepared statement failed!!!");
                   VaultTrace.println("  -----------------------------------------------------------");
                   VaultTrace.println("  ERROR: Error type : <SQLException>");
                   VaultTrace.println("  ERROR: SQLState   : <" + sqex.getSQLState() + ">");
                   VaultTrace.println("  ERROR: Message    : <" + sqex.getMessage() + ">");
                   VaultTrace.println("  ERROR: Vendor code: <" + sqex.getErrorCode() + ">");
                   VaultTrace.println("  ERROR: Stack trace: ");
                   VaultTrace.println("  -----------------------------------------------------------");
                   sqex.printStackTrace(VaultTrace._ps);
                   VaultTrace.println("  ===========================================================");
                   // Fire old connection
                   fireDBConnection() ;
                   obj_con = null;
                   // A close failure here throws even though the row was already read
                   // successfully, so the data read above is discarded and the caller gets no
                   // resa.
                   throw new ENOVIVaultError(sqex.toString(),
                                             ENOVIVaultError.VAULT_E_DBERROR);
                }

                // Release connection to the DB pool
                releaseDBConnection() ;
                obj_con = null ;

                // The connection is already back in the pool at this point. The trace dump and the
                // building of VSServerRef and VSDocResa use only the local copies of the column
                // values.
                VaultTrace.println("  Data retrieve from database dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString (by_docOid) + ">");
                VaultTrace.println("    AliasName            : <" + str_aliasName + ">");
                VaultTrace.println("    ServiceName          : <" + str_serviceName + ">");
                VaultTrace.println("    HostName             : <" + str_hostName + ">");
                VaultTrace.println("    ListenPort           : <" + i_listenPort + ">");
                VaultTrace.println("    LockStatus           : <" + i_lockStatus + ">");
                VaultTrace.println("    LockDate             : <" + obj_lockDate + ">");
                // The lock session column may be null, so seqToString is called on it only when a
                // value is present.
                if (null != by_lockSessionId)
                {
                   VaultTrace.println("    LockSession          : <" + VaultServices.seqToString (by_lockSessionId) + ">");
                }
                else
                {
                   VaultTrace.println("    LockSession is null.");
                }
                VaultTrace.println("    Doc Location        : <" + str_fileLocation + ">");

                
                //
                // Fill resa document object structure
                //

                // Retrieve primary server
                primaryServer = new VSServerRef (str_aliasName, str_serviceName, str_hostName, i_listenPort) ;

                // Build resa document object
                docResa = new VSDocResa (by_docOid, primaryServer, i_lockStatus, obj_lockDate, by_lockSessionId, null, str_fileLocation);

             }
             else
             {
                VaultTrace.println("  WARNING: Resa not found!");
                rs.close();
                rs = null;
                try
                {
                   prepStmt.close() ;
                }
                catch (SQLException sqe) {}

                // Release connection to the DB pool
                releaseDBConnection() ;
                obj_con = null ;

                // The finally block still runs, so endMethod is traced on this early return as
                // well.
                return null; // no row found
             }
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // The close error is ignored so that the result-set SQLException is the one reported.
             try
             {
                prepStmt.close() ;
             }
             catch (SQLException sqe1) {}
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }
       }
       finally
       {
          // This runs on every exit, including thrown ENOVIVaultError, so every beginMethod is
          // matched by an endMethod in the trace.
          VaultTrace.endMethod("VSDataSource::getResa");
       }

       return docResa;
   }

   /**
    * This method is used set resa to the initial state.
    *
    * @throws ENOVIVaultError if interface call failure
    */
   public void resetResa ( ) throws ENOVIVaultError
   {
       // Sets CMDOID to null on every VAULTDOCRESA row that has one, so each of these rows matches
       // the "CMDOID IS NULL" selection used by getResa. Having no such row is not an error.
       VaultTrace.beginMethod("VSDataSource::resetResa");
       PreparedStatement prepStmt = null;
       Connection obj_con = null;
       String S_sqlStmt = null ;
       int obj_nbUpdates = -1;

       try
       {
          obj_con = getDBConnection() ;

          // The schema is traced as configured, but the statement below uses its upper-cased form.
          VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
          S_sqlStmt  = new StringBuffer()
             .append ( "UPDATE " )
             .append (_IVSDBCnxPool.getDBSchema().toUpperCase())
             .append ( ".VAULTDOCRESA " )
             .append ( "SET CMDOID=NULL " )
             .append ( "WHERE CMDOID IS NOT NULL")
             .toString() ;

          VaultTrace.println("  UPDATE statement: <" + S_sqlStmt + ">");

          // Get prepared statement from the connection
          try
          {
             prepStmt = obj_con.prepareStatement(S_sqlStmt);
             VaultTrace.println("  After prepareStatement");
          }
          catch (SQLException sqe)
          {
             // Unlike the other failure paths in this class, a prepare failure here calls
             // releaseDBConnection instead of fireDBConnection. It reports
             // VAULT_E_TRANSPREPAREFAILED instead of VAULT_E_DBERROR.
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // Release connection to the DB pool
             releaseDBConnection() ;
             obj_con = null ;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
          }

          // execute prepared statement
          try
           {
              // Any update count is accepted, including 0 when no row had a CMDOID.
              obj_nbUpdates = prepStmt.executeUpdate();
           }
           catch (SQLException sqe)
           {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqe.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
              // The close error is ignored so that the executeUpdate SQLException is the one
              // reported.
              try
              {
                 prepStmt.close() ;
              }
              catch (SQLException sqe1) {}
              // Fire old connection
              fireDBConnection() ;
              obj_con = null;
              // An execute failure also reports VAULT_E_TRANSPREPAREFAILED. In this method only a
              // close failure reports VAULT_E_DBERROR.
              throw new ENOVIVaultError(sqe.toString(),
                                        ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
           }

          try
          {
             // prepStmt is cleared only after a successful close. On a close failure it still
             // holds the statement when the connection is fired.
             prepStmt.close() ;
             prepStmt = null ;
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: close prepared statement failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }
       }
       finally
       {
          VaultTrace.endMethod("VSDataSource::resetResa");
       }

       return;
   }
}
