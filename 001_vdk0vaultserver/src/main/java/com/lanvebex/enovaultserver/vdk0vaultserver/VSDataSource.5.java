package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Database-backed vault data source. It holds a connection pool, the _USOId passed to each
 * document's getMandAtt, and the vault properties that select the UPDATE layout.
 */
public class VSDataSource implements IVSDataSource {

    protected IVSDBCnxPool           _IVSDBCnxPool = null;
    protected byte[]                 _USOId = null;
    protected ENOVIVaultProperties   _ENOVIVaultProperties = null;


    /**
     * Writes every document in ht to VAULTDOCUMENT with one UPDATE per document, matched by OID.
     * VaultAliasName is bound only when VaultServer_V5R11DBMigration is "true"; in every mode it
     * is written to the trace. On any SQL failure the connection is handed to fireDBConnection and
     * ENOVIVaultError is thrown.
     */
    public void prepareUPDATEDDocsFile(String VaultAliasName, VSHTable ht) throws ENOVIVaultError {
        try {
            VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocsFile(VSHTable)");

            Connection      con         = null;
            Enumeration     enumr       = null;
            byte[]          oid         = null;
            String          szNull      = null;
            int             iNull       = -1;
            byte[]          docOId      = null;
            byte[]          docEOId     = null;
            int             docSize     = iNull;
            String          docName     = szNull;
            String          docDesc     = szNull;
            String          docMimeType = szNull;
            String          docLocation = szNull;
            String          docOrigName = szNull;
            String          docOrigPath = szNull;
            String          docOrigHost = szNull;
            VaultTimestamp  docCreaTS   = null;
            VaultTimestamp  docLMTS     = null;
            long            docLastContentModif = 0x00;
            VaultTimestamp  docContMTS = null ;
            String      statement   = null;

            // An empty table returns at once, before prepareAssociatedFile runs and before a
            // connection is taken.
            if (ht.size() <= 0) {
                // HashTable is empty, nothing to do.
                VaultTrace.println("  INFO: HashTable empty.");
                return;
            }

            // This runs before any connection is obtained, so it has already happened if a later
            // database step fails.
            prepareAssociatedFile(ht);

            enumr = ht.elements();
            oid = _USOId;

            boolean fV5R11DBMigration = false;

            // Only the exact string "true" turns migration mode on. A missing property, "TRUE" or
            // any other value leaves it off.
            String temp = _ENOVIVaultProperties.getProperty( "VaultServer_V5R11DBMigration" );
            if ( null != temp && temp.equals("true") ){
                fV5R11DBMigration = true;
            }
            
            con = getDBConnection();
            
            VaultTrace.println("  Vault Alias Name: <"+ VaultAliasName +">");

            if ( fV5R11DBMigration ){
                
                // The schema name is upper-cased before it is put into the statement text.
                statement = new StringBuffer("UPDATE ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT SET ").
                    append("LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, ").
                    append("NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, ").
                    append("ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, ").
                    append("CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? , CONTENTLMD=?, ALIASNAME=?").
                    append("WHERE OID=?").toString();
            }
            else {
                statement = new StringBuffer("UPDATE ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT SET ").
                    append("LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, ").
                    append("NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, ").
                    append("ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, ").
                    append("CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? ").
                    append("WHERE OID=?").toString();
            }
            

            VaultTrace.println("  UPDATE statement: <"+ statement +">" );
        
            PreparedStatement UpdateUPDATEDDocs = null;
        
            try {
                // One prepared statement is reused for all documents. Only its parameters change
                // between rows.
                UpdateUPDATEDDocs = con.prepareStatement(statement);
            }
            catch (SQLException sqle2) {
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement creation failed!!!");
                System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                sqle2.printStackTrace(VaultTrace._ps);
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                // Each failure path hands the connection to fireDBConnection and clears the local
                // reference before throwing, so this method never touches that connection again.
                fireDBConnection();
                con = null;
                throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
            
            /*
             *  Loop on the HashTable and update the rows using the prepared statement
             */
            while (enumr.hasMoreElements()) {
                // Each element of ht must be an IVSDocument. Its mandatory attributes are read
                // with this data source's _USOId.
                VSDocMandAttHolder madh = ((IVSDocument)enumr.nextElement()).getMandAtt(oid);
                docOId = madh._bvOId;
                docEOId = madh._bvEXTOId;
                docSize = madh._nvSize;
                docName = madh._svName;
                docDesc = madh._svDescription;
                docMimeType = madh._svMimeType;
                docLocation = madh._svLocation;
                docOrigName = madh._svOriginalName;
                docOrigPath = madh._svOriginalPath;
                docOrigHost = madh._svOriginalHost;
                docCreaTS = madh._dvCreationTimestamp;
                docLMTS = madh._dvLastModTimestamp;
 

                  docLastContentModif = madh._nvLastContentModif;
                  // The stored value is multiplied by 1000 before it becomes a timestamp, so 1500
                  // becomes 1500000. This is computed for every document but bound only in
                  // migration mode.
                  docContMTS = new VaultTimestamp(docLastContentModif*1000);

                VaultTrace.println("  Data to Update dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOId) + ">");
                if ( null != docEOId ) {
                    VaultTrace.println("    Doc External OId length: <" + docEOId.length + ">");
                    VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(docEOId) + ">");
                }
                else
                    VaultTrace.println("    Doc External OId is null." );
                VaultTrace.println("    Doc Size             : <" + docSize + ">");
                VaultTrace.println("    Doc Name             : <" + docName + ">");
                VaultTrace.println("    Doc Description      : <" + docDesc + ">");
                VaultTrace.println("    Doc MimeType         : <" + docMimeType + ">");
                VaultTrace.println("    Doc Location         : <" + docLocation + ">");
                VaultTrace.println("    Doc OriginalName     : <" + docOrigName + ">");
                VaultTrace.println("    Doc OriginalPath     : <" + docOrigPath + ">");
                VaultTrace.println("    Doc OriginalHost     : <" + docOrigHost + ">");
                VaultTrace.println("    Doc CreationTimestamp: <" + docCreaTS + ">");
                VaultTrace.println("    Doc LastModTimestamp : <" + docLMTS + ">");
                VaultTrace.println("    Doc LastContentModif : <" + docContMTS + ">");
                
                try {
                    // The lock columns LOCKSESSION, LOCKDATE and LOCKSTATUS are set to NULL for
                    // every document this statement updates.
                    UpdateUPDATEDDocs.setNull(  1, java.sql.Types.BINARY);
                    UpdateUPDATEDDocs.setNull(  2, java.sql.Types.TIMESTAMP);
                    UpdateUPDATEDDocs.setNull(  3, java.sql.Types.INTEGER);

                    // The size is bound as it comes from the attribute holder.
                    UpdateUPDATEDDocs.setInt(   4,  docSize);
                    // Null strings are bound as typed VARCHAR nulls rather than passed to
                    // setString.
                    if ( null != docName )
                        UpdateUPDATEDDocs.setString(5,  docName);
                    else
                        UpdateUPDATEDDocs.setNull(5, java.sql.Types.VARCHAR);

                    if ( null != docDesc )
                        UpdateUPDATEDDocs.setString(6,  docDesc);
                    else
                        UpdateUPDATEDDocs.setNull(6, java.sql.Types.VARCHAR);

                    if ( null != docMimeType )
                        UpdateUPDATEDDocs.setString(7,  docMimeType);
                    else
                        UpdateUPDATEDDocs.setNull(7, java.sql.Types.VARCHAR);

                    if ( null != docLocation )
                        UpdateUPDATEDDocs.setString(8,  docLocation);
                    else
                        UpdateUPDATEDDocs.setNull(8, java.sql.Types.VARCHAR);

                    if ( null != docOrigName )
                        UpdateUPDATEDDocs.setString(9,  docOrigName);
                    else
                        UpdateUPDATEDDocs.setNull(9, java.sql.Types.VARCHAR);

                    if ( null != docOrigPath )
                        UpdateUPDATEDDocs.setString(10, docOrigPath);
                    else
                        UpdateUPDATEDDocs.setNull(10, java.sql.Types.VARCHAR);

                    if ( null != docOrigHost )
                        UpdateUPDATEDDocs.setString(11, docOrigHost);
                    else
                        UpdateUPDATEDDocs.setNull(11, java.sql.Types.VARCHAR);

                    UpdateUPDATEDDocs.setTimestamp(12, docCreaTS.toTimestamp());
                    UpdateUPDATEDDocs.setTimestamp(13, docLMTS.toTimestamp());
                    // A missing external OID is stored as a BINARY null.
                    if ( null != docEOId )
                        UpdateUPDATEDDocs.setBytes(14, docEOId);
                    else
                        UpdateUPDATEDDocs.setNull(14, java.sql.Types.BINARY);

                    // This repeats the test that chose the statement text, so parameter positions
                    // stay in step with it. In migration mode OID is parameter 17, after
                    // CONTENTLMD (15) and ALIASNAME (16); otherwise OID is parameter 15. A column
                    // added to either statement must shift these indexes too.
                    if (  null != temp && temp.equals("true") ) {
                        UpdateUPDATEDDocs.setTimestamp(15, docContMTS.toTimestamp());
                        if ( null != VaultAliasName )
                           UpdateUPDATEDDocs.setString(16, VaultAliasName);
                        else
                           UpdateUPDATEDDocs.setNull(16, java.sql.Types.VARCHAR);

                        UpdateUPDATEDDocs.setBytes(17, docOId);
                    }
                    else {
                       UpdateUPDATEDDocs.setBytes(15, docOId);
                    }

                }
                catch (SQLException sqle2) {
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement set parameters failed!!!");
                    System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                    System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    sqle2.printStackTrace(VaultTrace._ps);
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    // A failure while closing is ignored, so the SQLException from setting
                    // parameters is the one reported.
                    try {
                        UpdateUPDATEDDocs.close();
                        UpdateUPDATEDDocs = null;
                    }
                    catch (SQLException sqle2x) { }
                    fireDBConnection();
                    con = null;
                    throw new ENOVIVaultError( sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED );
                }

                // Rows are executed one at a time. When a later row fails, the updates for the
                // earlier rows have already been executed on this connection.
                try {
                    VaultTrace.println("  BEFORE UpdateUPDATEDDocs.executeUpdate");
                    UpdateUPDATEDDocs.executeUpdate();
                    VaultTrace.println("  AFTER UpdateUPDATEDDocs.executeUpdate");
                }
                catch ( SQLException sqle2 ) {
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement executeUpdate failed!!!");
                    System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                    System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    sqle2.printStackTrace(VaultTrace._ps);
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    // A failure while closing is ignored, so the SQLException from executeUpdate
                    // is the one reported.
                    try {
                        UpdateUPDATEDDocs.close();
                        UpdateUPDATEDDocs = null;
                    }
                    catch ( SQLException sqle2x ) { }
                    fireDBConnection();
                    con = null;
                    throw new ENOVIVaultError( sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED );
                }

            } // end while

            /*
             *  Close the prepared statement
             */
            try {
                UpdateUPDATEDDocs.close();
                UpdateUPDATEDDocs = null;
            }
            catch (SQLException sqle2) {
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                System.out.println( Thread.currentThread().getName() + "  ERROR: close prepared statement failed!!!");
                System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                sqle2.printStackTrace(VaultTrace._ps);
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                fireDBConnection();
                con = null;
                // A failure to close after all rows were updated is reported as VAULT_E_DBERROR.
                // Failures while preparing, binding or executing use VAULT_E_TRANSPREPAREFAILED.
                throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

        }
        finally {
            // This runs on the early return, on normal completion and on every thrown error, so
            // each beginMethod trace is matched by an endMethod.
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocsFile(VSHTable)");
        }
    }

}
