package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

public class VSDataSource implements IVSDataSource
{
  /**
   * Connection pool that supplies the connection and the DB schema name used in the INSERT text.
   */
  protected IVSDBCnxPool  _IVSDBCnxPool = null;
  /**
   * Id passed to getMandAtt for each document.
   */
  protected byte[] _USOId = null;
  /**
   * Source of the VaultServer_V5R11DBMigration flag that selects the column set.
   */
  protected ENOVIVaultProperties _ENOVIVaultProperties = null;

  /**
   * Inserts one VAULTDOCUMENT row per document in aCREATEDDBDocs into the schema of the pooled
   * connection, with lock columns set to NULL. Every SQLException is turned into an
   * ENOVIVaultError after the connection is released.
   */
  public void prepareCREATEDDocsDB2DL(String aliasName, VSHTable aCREATEDDBDocs)
                                      throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocsDB2DL(VSHTable)");
  
    Connection                  conn = null;
    PreparedStatement           ps = null;
    Enumeration                 attEnum = null;

    byte[]                      prevTxnId = null;

    // Doc attributes
    byte[]                      bvOId = null;
    byte[]                      bvEXTOId = null;
    int                         nvSize = -1;
    String                      svName = null;
    String                      svDescription = null;
    String                      svMimeType = null;
    String                      svLocation = null;
    String                      svOriginalName = null;
    String                      svOriginalPath = null;
    String                      svOriginalHost = null;
    VaultTimestamp              dvCreationTimestamp = null;
    VaultTimestamp              dvLastModTimestamp = null;
    long                        nvLastContentModif = 0;
    VaultTimestamp              dvLastContentModif = null;
    String                      svDLFMHostServerName = null;

    try
    {
        prevTxnId = _USOId;

        // An empty table does nothing except log. No associated-file preparation, connection or
        // host lookup happens.
        if (aCREATEDDBDocs.size() > 0)
        {
          // Prepare Associated Files
          prepareAssociatedFile(aCREATEDDBDocs);
          // Associated files are prepared before any row is inserted and before a connection is
          // obtained.
          VaultTrace.println("  Associated file prepared.");

          String                      svInsert = null;
          // The property is read once per call and applies to every document in the table.
          String                      svV5R11DBMigration = _ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");

          // Enumerate the documents to insert
          attEnum = aCREATEDDBDocs.elements();


          // The DLFM host is required even if no document has a location. The check runs before a
          // connection is taken, so this error path has no connection to release.
          svDLFMHostServerName = getDLFMHostServerName();
          if (! (null != svDLFMHostServerName) )
          {
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use", 
                                      ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
          }

          // Get a DB Connection
          conn = getDBConnection();

          VaultTrace.println("  Vault Alias Name: <" + aliasName + ">");
          VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

          // Each document gets its own prepared statement, because the SQL text can differ per
          // document (location literal present or not). Only the statement from the last iteration
          // is still referenced after the loop.
          while(attEnum.hasMoreElements())
          {
            // Every document's mandatory attributes are read with the same transaction id,
            // captured from _USOId once before the loop.
            VSDocMandAttHolder dmah = ((IVSDocument)attEnum.nextElement()).getMandAtt(prevTxnId);

            // Get Doc attributes
            bvOId = dmah._bvOId; 
            bvEXTOId = dmah._bvEXTOId;
            nvSize = dmah._nvSize;
            svName = dmah._svName;
            svDescription = dmah._svDescription;
            svMimeType = dmah._svMimeType;
            svLocation = dmah._svLocation;
            svOriginalName = dmah._svOriginalName;
            svOriginalPath = dmah._svOriginalPath;
            svOriginalHost = dmah._svOriginalHost;
            dvCreationTimestamp = dmah._dvCreationTimestamp;
            dvLastModTimestamp = dmah._dvLastModTimestamp;
            nvLastContentModif = dmah._nvLastContentModif;
            // The stored content-modification value is scaled by 1000 before being wrapped, so 5
            // becomes 5000. The product is a long, so ordinary values do not overflow.
            dvLastContentModif = new VaultTimestamp(nvLastContentModif * 1000);

            svInsert = null;
            // Create insert string
            if ( (null != svV5R11DBMigration) && (svV5R11DBMigration.equals("true")) )
            {
              // set the datalink field
              if (null != svLocation)
              {
                VaultTrace.println("  Document location: <" + svLocation + ">");
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, CONTENTLMD, ALIASNAME, DB2DATALINK) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,          ?,         ?," 
                  + " dlvalue('http://" + svDLFMHostServerName + svLocation.replace("'", "''") + "', 'URL'))"
                  ;
              }
              else
              { 
                VaultTrace.println("  NO Document location.");
                // Migration mode without a location keeps the same 17 placeholders but omits the
                // DB2DATALINK column.
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, CONTENTLMD, ALIASNAME) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,          ?,         ?)"
                  ;
              }
            }
            else
            {
              // set the datalink field
              if (null != svLocation)
              {
                VaultTrace.println("  Document location: <" + svLocation + ">");
                // Without migration mode, CONTENTLMD and ALIASNAME are absent, leaving 15
                // placeholders. The datalink is again an inline literal rather than a placeholder.
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, DB2DATALINK) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,"
                  + " dlvalue('http://" + svDLFMHostServerName + svLocation.replace("'", "''") + "', 'URL'))"
                  ;
              }
              else
              { 
                VaultTrace.println("  NO Document location.");
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?)"
                  ;
              }
            }
            VaultTrace.println("  INSERT statement: <" + svInsert + ">");

            // Insert record
            try
            {
              // If prepare fails there is no statement to close, so only the connection is
              // released before rethrowing.
              ps = conn.prepareStatement(svInsert);
              VaultTrace.println("  After prepareStatement");
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // release the connection
              releaseDBConnection();
              // The field reference is cleared after release so the released connection is not
              // used again in this call.
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Display data
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvOId) + ">");
            if (null != bvEXTOId)
            {
              VaultTrace.println("    Doc External OId length: <" + bvEXTOId.length + ">");
              VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(bvEXTOId) + ">");
            }
            else
            {
              VaultTrace.println("    Doc External OId is null.");
            }
            VaultTrace.println("    Doc Size             : <" + nvSize + ">");
            VaultTrace.println("    Doc Name             : <" + svName + ">");
            VaultTrace.println("    Doc Description      : <" + svDescription + ">");
            VaultTrace.println("    Doc MimeType         : <" + svMimeType + ">");
            VaultTrace.println("    Doc Location         : <" + svLocation + ">");
            VaultTrace.println("    Doc OriginalName     : <" + svOriginalName  + ">");
            VaultTrace.println("    Doc OriginalPath     : <" + svOriginalPath + ">");
            VaultTrace.println("    Doc OriginalHost     : <" + svOriginalHost + ">");
            VaultTrace.println("    Doc CreationTimestamp: <" + dvCreationTimestamp + ">");
            VaultTrace.println("    Doc LastModTimestamp : <" + dvLastModTimestamp + ">");
            VaultTrace.println("    Doc LastContentModif : <" + dvLastContentModif + ">");

            // Set DB Data
            try
            {
              // bind parameters
              // OId
              ps.setBytes(1, bvOId);

              // LOCKSESSION = null
              ps.setNull(2, Types.BINARY);

              // LOCKDATE = null
              ps.setNull(3, Types.TIMESTAMP);

              // LOCKSTATUS = null
              ps.setNull(4, Types.INTEGER);

              // DOCSIZE
              ps.setInt(5, nvSize);

              // Name
              if (null != svName)
                ps.setString(6, svName);
              else
                ps.setNull(6, Types.VARCHAR);

              // Description
              if (null != svDescription)
                ps.setString(7, svDescription);
              else
                ps.setNull(7, Types.VARCHAR);

              // MimeType
              if (null != svMimeType)
                ps.setString(8, svMimeType);
              else
                ps.setNull(8, Types.VARCHAR);

              // DOCLOCATION
              if (null != svLocation)
                ps.setString(9, svLocation);
              else
                ps.setNull(9, Types.VARCHAR);

              // Original name
              if (null != svOriginalName)
                ps.setString(10, svOriginalName);
              else
                ps.setNull(10, Types.VARCHAR);

              // Original path
              if (null != svOriginalPath)
                ps.setString(11, svOriginalPath);
              else
                ps.setNull(11, Types.VARCHAR);

              // Original host
              if (null != svOriginalHost)
                ps.setString(12, svOriginalHost);
              else
                ps.setNull(12, Types.VARCHAR);

              // CREATIONDATE
              ps.setTimestamp(13, dvCreationTimestamp.toTimestamp());

              // LASTUPDATEDATE
              ps.setTimestamp(14, dvLastModTimestamp.toTimestamp());

              // EXTOID
              if (null != bvEXTOId)
                ps.setBytes(15, bvEXTOId);
              else
                ps.setNull(15, Types.BINARY);

              // Indexes 16 and 17 exist only in the migration-mode SQL. This test must stay
              // identical to the one that chose the INSERT text, or binding fails or leaves
              // placeholders unset.
              if ( (null != svV5R11DBMigration) && (svV5R11DBMigration.equals("true")) )
              {
                // CONTENTLMD
                ps.setTimestamp(16, dvLastContentModif.toTimestamp());

                // ALIASNAME
                if (null != aliasName)
                  ps.setString(17, aliasName);
                else
                  ps.setNull(17, Types.VARCHAR);
              }
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // Close prepareStatement
              try
              {
                // Errors on close are ignored so that the SQLException that caused the failure is
                // the one reported.
                ps.close();
                ps = null;
              }
              catch ( SQLException ignore )
              {
              }
              // release the connection
              releaseDBConnection();
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Insert data in database
            try
            {
              // Do the INSERT statement
              ps.executeUpdate();
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // Close prepareStatement
              try
              {
                ps.close();
                ps = null;
              }
              catch ( SQLException ignore )
              {
              }
              // release the connection
              releaseDBConnection();
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
          }

          // Close prepareStatement
          try
          {
            // The table was non-empty, so the loop ran at least once and ps is non-null here. A
            // close failure is reported as VAULT_E_DBERROR, while bind and execute failures use
            // VAULT_E_TRANSPREPAREFAILED.
            ps.close();
            ps = null;
          }
          catch ( SQLException e )
          {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            e.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
            // release the connection
            releaseDBConnection();
            conn = null;

            throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
        }
        else
        {
          VaultTrace.println("  INFO: HashTable empty.");
        }
    }
    finally
    {
      // This pairs with beginMethod on every exit, including when an ENOVIVaultError is thrown.
      VaultTrace.endMethod("VSDataSource::prepareCREATEDDocsDB2DL(VSHTable)");
    }
    return;
  }


}
