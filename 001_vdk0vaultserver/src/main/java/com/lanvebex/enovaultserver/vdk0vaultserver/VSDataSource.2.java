package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Serves document metadata from the VAULTDOCUMENT table of the pool's schema. getDocument
 * dereferences _ENOVIVaultProperties and _IVSDBCnxPool without checking them, so both must be set
 * before it is called.
 */
public class VSDataSource implements IVSDataSource {
  protected IVSDBCnxPool        _IVSDBCnxPool        = null;
  protected IVSSession          _IVSSession          = null;
  protected IVSUserSession      _IVSUserSession      = null;
  protected byte[]              _USOId               = null;
  protected ENOVIVaultProperties _ENOVIVaultProperties = null;

  /**
   * Returns the document whose OID matches vDocOId, or null when no row matches. A malformed id
   * raises VAULT_E_INVALIDMETHODUSE. Any JDBC failure raises VAULT_E_DBERROR after the connection
   * has been fired.
   */
  public IVSDocument getDocument(byte[] vDocOId) throws ENOVIVaultError {
    // Any throwable, checked or not, is passed on unchanged by rethrow$.
    try {
      Connection con = null;
      boolean bCountNull = false;
      IVSDocument vIVSDocument = null;
      VSDocument vVSDocument = null;
      // Default for when CONTENTLMD is not read or is NULL. It ends up as 0 in
      // _nvLastContentModif.
      VaultTimestamp vLastContentModif = new VaultTimestamp(0L);

      VaultTrace.beginMethod("VSDataSource::getDocument");

      String vLocation = null;
      String vName = null;
      String vDescription = null;
      String vMimeType = null;
      String vOriginalHost = null;
      String vOriginalPath = null;
      String vOriginalName = null;
      byte[] vEXTOId = null;

      // Replaced by DOCSIZE once a row is found. It stays -1 only on paths that return or throw
      // before that.
      int vCount = -1;
      try {
        // The OID must be exactly 16 bytes. This check runs before any connection is taken, so
        // there is nothing to release on this path.
        if ((null == vDocOId) || (16 != vDocOId.length)) {
          VaultTrace.println("  ERROR: VSDataSource::getDocument: <VAULT_E_INVALIDMETHODUSE>");
          throw new ENOVIVaultError("ERROR: VSDataSource::getDocument: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
        }
        else {
          VaultTimestamp vCreationTimestamp = null;
          VaultTimestamp vLastModTimestamp = null;
          PreparedStatement prepStat = null;
          String vDBMigrate = null; 
         
          // Read on every call, so a change to this property applies to the next lookup without a
          // restart.
          vDBMigrate =  _ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");
          con = _IVSDBCnxPool.getConnection();
                         
          String vSQLRequest = null;
          // Only the exact, case-sensitive string "true" selects the 12-column query with
          // CONTENTLMD. A missing property or any other value gives the 11-column query, and
          // vLastContentModif stays at 0.
          if ((null != vDBMigrate) && (vDBMigrate.equals("true")))
            vSQLRequest = new StringBuffer().append("SELECT DOCSIZE, NAME, DESCRIPTION, MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, CREATIONDATE, LASTUPDATEDATE, EXTOID , CONTENTLMD FROM ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?").toString();
          else
            vSQLRequest = new StringBuffer().append("SELECT DOCSIZE, NAME, DESCRIPTION, MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, CREATIONDATE, LASTUPDATEDATE, EXTOID FROM ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?").toString();
            
          VaultTrace.println(new StringBuffer().append("  SELECT statement: <").append(vSQLRequest).append(">").toString());
          ResultSet rs = null;
          try {
            // Each JDBC step has its own catch so the log names the step that failed. Every
            // failure path ends the same way: close what is open, fire the connection, null it,
            // and throw VAULT_E_DBERROR.
            prepStat = con.prepareStatement(vSQLRequest);        
          }
          catch (SQLException e1) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: prepareStatement creation failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e1.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e1.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e1.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e1.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            // A connection that failed is handed to fireConnection rather than releaseConnection.
            // Setting con to null afterwards stops the finally block from also releasing it, so
            // the pool gets it back only once.
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e1.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            prepStat.setBytes(1, vDocOId);
          } catch (SQLException ees) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: prepareStatement set parameters failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(ees.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(ees.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(ees.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            ees.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            // A failure while closing is dropped so that the original SQLException is the one
            // reported.
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(ees.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            rs = prepStat.executeQuery();
          } catch (SQLException ees) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: executeQuery failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(ees.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(ees.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(ees.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            ees.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(ees.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            // A missing row is not a database failure. The connection goes back through
            // releaseConnection, and the caller gets null rather than an exception. Only the first
            // matching row is ever read.
            if (true != rs.next()) {
              VaultTrace.println("  WARNING: Document not found!");
              
              rs.close();
              rs = null; 

              try { prepStat.close(); } catch (SQLException e) { e = null; }

              if (null != con)
                _IVSDBCnxPool.releaseConnection(con);
              con = null;
              
              vIVSDocument = null;
              return vIVSDocument;
            }
            else
              VaultTrace.println("  INFO: Document found in database.");
            
            vCount = rs.getInt(1);
            // a zero size may stand for a NULL column
            if (0 == vCount)
              bCountNull = rs.wasNull();
            vName = rs.getString(2);
            vDescription = rs.getString(3);
            vMimeType = rs.getString(4);
            vLocation = rs.getString(5);
            vOriginalName = rs.getString(6);
            vOriginalPath = rs.getString(7);
            vOriginalHost = rs.getString(8);
            vCreationTimestamp = new VaultTimestamp(rs.getTimestamp(9));
            vLastModTimestamp = new VaultTimestamp(rs.getTimestamp(10));
            vEXTOId = rs.getBytes(11);
            // Column 12 exists only in the query built when the flag is exactly "true". This read
            // must stay behind the same test, or it asks for a column the other query never
            // selects.
            if ((null != vDBMigrate) && (vDBMigrate.equals("true"))) {
              Timestamp timeSt = null;
              timeSt = rs.getTimestamp(12);
              // A NULL CONTENTLMD is stored as timestamp 0, the same value used when the column is
              // not queried.
              if( timeSt != null)
                 vLastContentModif = new VaultTimestamp( timeSt );
              else
                 vLastContentModif = new VaultTimestamp((long)0);

              timeSt = null;
            }

            // The result set is closed here, before the file-size lookup and tracing, so it is not
            // held open while the file system is queried.
            rs.close();
            rs = null; 
            
            // EXTOID may be NULL in the table. That null is passed unchanged to the VSDocument
            // constructor.
            if (null != vEXTOId) {
              VaultTrace.println(new StringBuffer().append("  INFO: Document EXTOId length: <").append(vEXTOId.length).append(">").toString());
              VaultTrace.println(new StringBuffer().append("  INFO: Document EXTOId value : <").append(VaultServices.seqToString(vEXTOId)).append(">").toString());
            } else {
              VaultTrace.println("  INFO: Document EXTOId is NULL.");
            }
            
            // A NULL size is replaced by the length of the file at DOCLOCATION. File.length()
            // returns 0 when the file does not exist, so a missing file gives size 0, not an
            // error. With no location, the size stays 0.
            if (bCountNull) {
              File docFile;
              VaultTrace.println("  INFO: Document size was NULL.");
              VaultTrace.println("        Vault Server computes it from real file.");
              if (null != vLocation) {
                VaultTrace.println(new StringBuffer().append("  INFO: Document location: <").append(vLocation).append(">").toString());
                docFile = new File(vLocation);
                if (null != docFile) {
                  vCount = (int)docFile.length();
                  VaultTrace.println(new StringBuffer().append("  INFO: Document size: <").append(vCount).append(">").toString());
                }
              } else {
                VaultTrace.println("  WARNING: No document location!");
              }
            }
          }
          catch (SQLException e2) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: retrieve data from result set failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e2.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e2.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e2.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e2.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }

          // Closing can itself fail. That case is treated like any other JDBC failure, and the
          // connection is fired rather than released.
          try {
            prepStat.close();
            prepStat = null;
          }
          catch (SQLException e3) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: close prepared statement failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e3.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e3.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e3.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e3.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e3.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          // Normal path: the connection returns to the pool before the trace dump and object
          // creation, which need no database access.
          if (null != con)
            _IVSDBCnxPool.releaseConnection(con);
          con = null;

          VaultTrace.println("  Data retrieve from database dump: ");
          VaultTrace.println(new StringBuffer().append("    Doc OId              : <").append(VaultServices.seqToString(vDocOId)).append(">").toString());
          if (null != vEXTOId)
            VaultTrace.println(new StringBuffer().append("    Doc Externel OId     : <").append(VaultServices.seqToString(vEXTOId)).append(">").toString());
          else
            VaultTrace.println("    Doc Externel OId     : <null>");
          VaultTrace.println(new StringBuffer().append("    Doc Size             : <").append(vCount).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Name             : <").append(vName).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Description      : <").append(vDescription).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc MimeType         : <").append(vMimeType).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Location         : <").append(vLocation).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalName     : <").append(vOriginalName).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalPath     : <").append(vOriginalPath).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalHost     : <").append(vOriginalHost).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc CreationTimestamp: <").append(vCreationTimestamp).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc LastModTimestamp : <").append(vLastModTimestamp).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc LastContentModif : <").append(vLastContentModif).append(">").toString());
          vVSDocument = null;
          vVSDocument  = new VSDocument(vDocOId, vEXTOId, vCount, vName, vDescription, vMimeType,
                                        vLocation, vOriginalName, vOriginalPath, vOriginalHost,
                                        vCreationTimestamp, vLastModTimestamp, _IVSSession,
                                        _IVSUserSession, true, false, 4, -1);
          // Integer division by 1000 truncates, so 1999 becomes 1. A missing CONTENTLMD, or the
          // 11-column query, leaves 0 here.
          vVSDocument._nvLastContentModif  =  vLastContentModif.getTime() /1000;

          vIVSDocument = vVSDocument;
          return vIVSDocument;
        }
      } finally {
          // This covers exits that skipped the explicit handoffs, such as an unchecked exception
          // thrown after getConnection. Every path that already returned or fired the connection
          // has set con to null first.
          if (null != con) {
            _IVSDBCnxPool.releaseConnection(con);
          }
          con = null;
          // Pairs with beginMethod on every exit after it, including the invalid-id throw, the
          // not-found return and every database error.
          VaultTrace.endMethod("VSDataSource::getDocument");
      }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
}
