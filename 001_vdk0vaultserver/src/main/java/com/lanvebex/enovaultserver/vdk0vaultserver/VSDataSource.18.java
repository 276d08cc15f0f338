package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Data access for VAULTDOCUMENT rows in the schema named by _IVSDBCnxPool. Each query method takes
 * a connection with getDBConnection and calls releaseDBConnection on every exit after that,
 * whether it returns or throws.
 */
public class VSDataSource implements IVSDataSource {

   //
   // ----- PRIVATE/PROTECTED MEMBERS
   //
   protected IVSDBCnxPool _IVSDBCnxPool = null;
   protected byte[] _USOId = null;

   //
   // ----- PUBLIC METHODS
   //

   //
   // isDocInDB
   // Check whether a document is in database.
   //
   public boolean isDocInDB(byte[] docOId) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::isDocInDB");

      boolean retVal = false;

      try {
         Connection connection = null;
         PreparedStatement stmt = null;
         ResultSet result = null;
         String selectStatement = null;

         // first checks input parameter
         if (null == docOId || 16 != docOId.length) {
            // A document OID must be exactly 16 bytes. Null or any other length is rejected before
            // a connection is taken, so there is nothing to release here.
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>");

            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>",
                  ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         connection = getDBConnection();

         // Only the OID is bound as a parameter. The schema name is upper-cased and pasted into
         // the SQL text, so it must already be a valid identifier.
         selectStatement = "SELECT OID FROM "
               + this._IVSDBCnxPool.getDBSchema().toUpperCase()
               + ".VAULTDOCUMENT WHERE OID=?";
         VaultTrace.println("  SELECT statement: <" + selectStatement + ">");

         try {
            // If preparing fails, no statement exists yet, so only the connection is released
            // before throwing.
            stmt = connection.prepareStatement(selectStatement);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            stmt.setBytes(1, docOId);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // Errors from this close are ignored so that the SQLException that caused the failure
            // is the one reported as VAULT_E_DBERROR.
            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            result = stmt.executeQuery();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: executeQuery failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // Only whether a row exists matters; the selected OID column is never read.
            if (true == result.next()) {
               VaultTrace.println("  INFO: Document found in database.");

               retVal = true;
            } else {
               // On the not-found path the result set is not closed on its own. Under JDBC,
               // closing the statement also closes its current ResultSet.
               VaultTrace.println("  WARNING: Document not found!");

               // not found: close statement quietly and leave
               try {
                  stmt.close();
               } catch (SQLException ex) {
               }
               stmt = null;

               releaseDBConnection();

               connection = null;

               // This return leaves through the finally block, so endMethod is still traced.
               return false;
            }

            result.close();
            result = null;
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         // The lookup has already set retVal, but a failing close here still turns the call into
         // VAULT_E_DBERROR instead of returning true.
         try {
            stmt.close();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // The statement is not closed a second time because its close just failed; it is only
            // dropped.
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }
         stmt = null;

         releaseDBConnection();

         connection = null;
      } finally {
         // Pairs every beginMethod with an endMethod on all exits, including thrown errors and the
         // early return.
         VaultTrace.endMethod("VSDataSource::isDocInDB");
      }

      // True only when a matching row was fetched; every failure throws rather than returning
      // false.
      return retVal;
   }

   //
   // getUpdatedDocs
   // Retrieve the list of updated documents since a given timestamp in
   // database.
   //
   public synchronized Enumeration getUpdatedDocs(VaultTimestamp timeStamp)
         throws ENOVIVaultError {
      // The method is synchronized, so calls on one instance run one at a time. isDocInDB is not
      // synchronized and can run alongside it.
      VaultTrace.beginMethod("VSDataSource::getUpdatedDocs(VaultTimestamp)");

      Enumeration retEnum = null;
      int transacStatus = -1;

      try {
         Connection connection = null;
         PreparedStatement stmt = null;
         ResultSet result = null;
         String selectStatement = null;
         int rowNum = 0;

         // checks input parameter
         if (null == timeStamp) {
            VaultTrace
                  .println("  ERROR: VSDataSource::getUpdatedDocs: <VAULT_E_INVALIDMETHODUSE>");

            throw new ENOVIVaultError(
                  "ERROR: VSDataSource::getUpdatedDocs: <VAULT_E_INVALIDMETHODUSE>",
                  ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         // retrieve database CONNection
         connection = getDBConnection();

         // build select statement
         selectStatement = "SELECT OID, CREATIONDATE FROM "
               + this._IVSDBCnxPool.getDBSchema().toUpperCase()
               + ".VAULTDOCUMENT WHERE LASTUPDATEDATE>=?";
         VaultTrace.println("  SELECT statement: <" + selectStatement + ">");

         try {
            // Create new statement object
            stmt = connection.prepareStatement(selectStatement);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         // The bound value comes from timeStamp.toTimestamp(). Because the query uses >=,
         // documents whose LASTUPDATEDATE equals that instant are included.
         try {
            // build prepared statement: set query parameters
            stmt.setTimestamp(1, timeStamp.toTimestamp());
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // execute query
            result = stmt.executeQuery();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: executeQuery failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // Rows are copied into a local Vector before the result set, statement and connection
            // are closed. The returned Enumeration therefore does not depend on any open JDBC
            // object. No rows gives an empty Enumeration, not null.
            Vector<VSDocMandAttHolder> vec = new Vector<VSDocMandAttHolder>();

            // Retrieve data in result set
            while (true == result.next()) {
               VaultTrace.println("  INFO: fetch data from resultset.");

               // Under JDBC, getBytes returns null for an SQL NULL. Such rows are still added,
               // with a null OID.
               byte[] oId = result.getBytes(1);
               VaultTimestamp creationDate = new VaultTimestamp(result
                     .getTimestamp(2));

               // trace retrieved data
               if (null != oId) {
                  VaultTrace.println("  INFO: Document OId value : <"
                        + VaultServices.seqToString(oId) + ">");
               } else {
                  VaultTrace.println("  INFO: Document OId is NULL.");
               }
               if (null != creationDate) {
                  VaultTrace
                        .println("  INFO: Document Creation Timestamp: <"
                              + creationDate.toString() + ">");
               } else {
                  VaultTrace.println("  INFO: Document Creation Timestamp is null.");
               }

               // Only the OID and the creation date are filled in. Every other reference argument
               // is null and both int arguments are -1.
               vec.addElement(new VSDocMandAttHolder(oId,// fields with byte[]
                     null, null, null, null, -1, // fields with int
                     null, null, null, creationDate,// field with VaultTimestamp
                     null, null, null, -1));
            }
            VaultTrace.println("  INFO: end of fetch from resultset.");
            // Close result set
            result.close();
            result = null;

            // elements() walks vec itself, but vec is local and never changed after this point.
            retEnum = vec.elements();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // Close result and statement handler
            try {
               // result is checked for null because it is set to null once closed after the fetch
               // loop.
               if (null != result) {
                  result.close();
               }
            } catch (SQLException ex) {
            }
            result = null;

            // Close errors are swallowed here so the original SQLException is the one reported.
            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // close statement
            stmt.close();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // The statement is only dropped, not closed again, because its close just failed.
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }
         stmt = null;

         // release connection from pool
         releaseDBConnection();
         connection = null;
      } finally {
         VaultTrace.endMethod("VSDataSource::getUpdatedDocs(VaultTimestamp)");
      }

      // The value is non-null whenever the method returns normally; every failure path throws
      // instead.
      return retEnum;
   }

}// end of VSDataSource class
