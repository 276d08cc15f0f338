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

/**
 * Writes vault document rows through the connection pool, taking the target schema and the
 * migration setting from its members.
 */
public class VSDataSource implements IVSDataSource{

///////////////////////////////////////////////////////////////////////////////
//  Members
///////////////////////////////////////////////////////////////////////////////
    protected IVSDBCnxPool                  _IVSDBCnxPool           = null;
    /**
     * Passed to getMandAtt for every document being inserted.
     */
    protected byte[]                        _USOId                  = null;
    /**
     * Read for the VaultServer_V5R11DBMigration flag, which selects the INSERT column set.
     */
    protected ENOVIVaultProperties          _ENOVIVaultProperties   = null;

///////////////////////////////////////////////////////////////////////////////
//	PUBLIC METHODS
///////////////////////////////////////////////////////////////////////////////

    public void prepareCREATEDDocsFile( String i_svVaultAliasName, 
                                        VSHTable i_hshTable ) throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocsFile(VSHTable)");
        Connection                  conDBConnection         = null;
        PreparedStatement           psPreparedStatement     = null;
        byte[]                      bvOId                   = null;
        byte[]                      bvEXTOId                = null;
        VaultTimestamp              dvCreationTimestamp     = null;
        VaultTimestamp              dvModificationTimestamp = null;
        VaultTimestamp              dvLastContentDateAtCreationTimestamp = null;
        int                         nvSize                  = -1;
        VSDocMandAttHolder          mahTmp                  = null;
        byte[]                      bvUSOId                 = _USOId;
        String                      svName                  = null;
        String                      svDescription           = null;
        String                      svMimeType              = null;
        String                      svLocation              = null;
        String                      svOriginalName          = null;
        String                      svOriginalPath          = null;
        String                      svOriginalHost          = null;
        long                        lvLastContentModif      = 0;
        String                      svEnableV5R11DBMigration= null;

        try {
            // Loop all over the hash table...
            int iFields = i_hshTable.size();
            // An empty table returns before the associated file is prepared and before a
            // connection is taken. The finally block still closes the trace scope.
            if (0 >= iFields) {
                VaultTrace.println("  INFO: HashTable empty.");
                return;
            }

            // Prepare the files...
            try {
                // The associated file is prepared before any database work, so if it fails, no
                // connection is taken and nothing is inserted.
                prepareAssociatedFile(i_hshTable);
            } catch (ENOVIVaultError enoviErr) {
                // Nothing more to do.
                throw enoviErr;
            }
            VaultTrace.println("  Associated file prepared.");

            // INSERT INTO Docs table...
            Enumeration eEnum                   = null;
            // The flag is read once per call, so every row in this call uses the same column set.
            svEnableV5R11DBMigration    = _ENOVIVaultProperties.
                                        getProperty( "VaultServer_V5R11DBMigration");

            eEnum = i_hshTable.elements();

            // Get DB Connection.
            conDBConnection = getDBConnection();

            // Trace.
            VaultTrace.println("  Vault Alias Name: <" + i_svVaultAliasName + ">");
            // The schema is traced as returned, but the statement uses its upper-cased form.
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

            // INSERT string.
            String svInsertStmt = "";
            // The migration columns are used only when the property is exactly "true", compared
            // case-sensitively. A null or any other value selects the 15-column form. This test
            // must stay identical to the one at the parameter binding, or parameters 16 and 17
            // would be bound against a statement without them, or left unbound.
            if (null != svEnableV5R11DBMigration &&
                        svEnableV5R11DBMigration.equals("true") == true) {
                // INSERT statement with the V5R11 migration fields CONTENTLMD and ALIASNAME.
                svInsertStmt = "INSERT INTO "+
                               _IVSDBCnxPool.getDBSchema().toUpperCase() +
                               ".VAULTDOCUMENT "+
                               "(OID, "+
                               "LOCKSESSION, "+
                               "LOCKDATE, "+
                               "LOCKSTATUS, "+
                               "DOCSIZE, "+
                               "NAME, "+
                               "DESCRIPTION, "+
                               "MIMETYPE, "+
                               "DOCLOCATION, "+
                               "ORIGINALHOST, "+
                               "ORIGINALPATH, "+
                               "ORIGINALNAME, "+
                               "CREATIONDATE, "+
                               "LASTUPDATEDATE, "+
                               "EXTOID, "+
                               "CONTENTLMD, "+
                               "ALIASNAME) "+
                               " VALUES        (  ?,           ?,        ?,          ?,       ?,    ?,           ?,        ?,           ?,            ?,            ?,            ?,            ?,              ?,      ?,          ?,         ?)";
            }
            else {
                // INSERT statement without the V5R11 migration fields.
                svInsertStmt = "INSERT INTO "+
                               _IVSDBCnxPool.getDBSchema().toUpperCase() +
                               ".VAULTDOCUMENT "+
                               "(OID, "+
                               "LOCKSESSION, "+
                               "LOCKDATE, "+
                               "LOCKSTATUS, "+
                               "DOCSIZE, "+
                               "NAME, "+
                               "DESCRIPTION, "+
                               "MIMETYPE, "+
                               "DOCLOCATION, "+
                               "ORIGINALHOST, "+
                               "ORIGINALPATH, "+
                               "ORIGINALNAME, "+
                               "CREATIONDATE, "+
                               "LASTUPDATEDATE, "+
                               "EXTOID) "+
                               " VALUES        (  ?,           ?,        ?,          ?,       ?,    ?,           ?,        ?,           ?,            ?,            ?,            ?,            ?,              ?,      ?)";
            }

            VaultTrace.println("  INSERT statement: <" + svInsertStmt + ">");
            try {
                // The statement is prepared once per call and reused for every document in the
                // table.
                psPreparedStatement = conDBConnection.prepareStatement(svInsertStmt);
                VaultTrace.println("  After prepareStatement");
            } catch (SQLException SQLErr) {
                // Display a standard trace banner as it appears on stdout.
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: prepareStatement creation failed!!!");
                System.out.println(Thread.currentThread().getName()+
                                   "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  DEBUG INFO: connection object reference: <" + 
                                   conDBConnection.toString() + ">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Error type : <SQLException>");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Stack trace: ");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                // The stack trace goes to the trace stream, while the surrounding banner lines go
                // to stdout.
                SQLErr.printStackTrace(VaultTrace._ps);
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");

                // Force physical disconnection of the connection.
                fireDBConnection();
                conDBConnection     = null;
                psPreparedStatement = null;
                throw new ENOVIVaultError(SQLErr.toString(), 
                                          ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Rows are inserted in the table's enumeration order. A failure on one row stops the
            // loop and leaves later rows unwritten.
            for ( ; eEnum.hasMoreElements() == true; ) {
                // Every element of the table must be an IVSDocument. Its mandatory attributes are
                // fetched with this data source's _USOId.
                mahTmp = ((IVSDocument)eEnum.nextElement()).getMandAtt(bvUSOId);

                // Retrieve parameters
                bvOId                   = mahTmp._bvOId;
                bvEXTOId                = mahTmp._bvEXTOId;
                nvSize                  = mahTmp._nvSize;
                svName                  = mahTmp._svName;
                svDescription           = mahTmp._svDescription;
                svMimeType              = mahTmp._svMimeType;
                svLocation              = mahTmp._svLocation;
                svOriginalName          = mahTmp._svOriginalName;
                svOriginalPath          = mahTmp._svOriginalPath;
                svOriginalHost          = mahTmp._svOriginalHost;
                dvCreationTimestamp     = mahTmp._dvCreationTimestamp;
                dvModificationTimestamp = mahTmp._dvLastModTimestamp;
                lvLastContentModif      = mahTmp._nvLastContentModif;

                // Convert in milliseconds...
                dvLastContentDateAtCreationTimestamp = new VaultTimestamp(lvLastContentModif * 1000);

                // Nullify mahTmp reference.
                mahTmp = null;

                // Dump if necessary...
                VaultTrace.println("  Data to Insert dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvOId) + ">");
                // The external OId may be null. The trace and the binding both handle that case.
                if (null != bvEXTOId) {
                    VaultTrace.println("    Doc External OId length: <"+ bvEXTOId.length +">");
                    VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(bvEXTOId) + ">");
                } else {
                    VaultTrace.println("    Doc External OId is null.");
                }
                VaultTrace.println("    Doc Size             : <" + nvSize + ">");
                VaultTrace.println("    Doc Name             : <" + svName + ">");
                VaultTrace.println("    Doc Description      : <" + svDescription + ">");
                VaultTrace.println("    Doc MimeType         : <" + svMimeType + ">");
                VaultTrace.println("    Doc Location         : <" + svLocation + ">");
                VaultTrace.println("    Doc OriginalName     : <" + svOriginalName + ">");
                VaultTrace.println("    Doc OriginalPath     : <" + svOriginalPath + ">");
                VaultTrace.println("    Doc OriginalHost     : <" + svOriginalHost + ">");
                VaultTrace.println("    Doc CreationTimestamp: <" + dvCreationTimestamp + ">");
                VaultTrace.println("    Doc LastModTimestamp : <" + dvModificationTimestamp + ">");
                VaultTrace.println("    Doc LastContentModif : <" + dvLastContentDateAtCreationTimestamp + ">");

                try {
                    // Parameter indexes follow the column list order. Indexes 1 to 15 are common
                    // to both statements; 16 and 17 exist only in the migration form.
                    psPreparedStatement.setBytes(1, bvOId);                         // OID
                    // The lock columns are always written as NULL for a newly created document.
                    psPreparedStatement.setNull(2, Types.BINARY                  ); // LOCKSESSION
                    psPreparedStatement.setNull(3, Types.TIMESTAMP               ); // LOCKDATE
                    psPreparedStatement.setNull(4, Types.INTEGER                 ); // LOCKSTATUS
                    // nvSize starts at -1 but is always overwritten from the attribute holder
                    // before being bound.
                    psPreparedStatement.setInt (5, nvSize                        ); // DOCSIZE

                    // If it is "null string" then set with a null value.
                    // NAME.
                    if (null != svName) {
                        psPreparedStatement.setString(6, svName);
                    } else {
                        psPreparedStatement.setNull(6, Types.VARCHAR);
                    }
                    // DESCRIPTION.
                    if (null != svDescription) {
                        psPreparedStatement.setString(7, svDescription);
                    } else {
                        psPreparedStatement.setNull(7, Types.VARCHAR);
                    }
                    // MIMETYPE.
                    if (null != svMimeType) {
                        psPreparedStatement.setString(8, svMimeType);
                    } else {
                        psPreparedStatement.setNull(8, Types.VARCHAR);
                    }
                    // DOCLOCATION.
                    if (null != svLocation) {
                        psPreparedStatement.setString(9, svLocation);
                    } else {
                        psPreparedStatement.setNull(9, Types.VARCHAR);
                    }
                    // ORIGINALHOST column, bound to the document's original name.
                    if (null != svOriginalName) {
                        psPreparedStatement.setString(10, svOriginalName);
                    } else {
                        psPreparedStatement.setNull(10, Types.VARCHAR);
                    }
                    // ORIGINALPATH.
                    if (null != svOriginalPath) {
                        psPreparedStatement.setString(11, svOriginalPath);
                    } else {
                        psPreparedStatement.setNull(11, Types.VARCHAR);
                    }
                    // ORIGINALNAME column, bound to the document's original host.
                    if (null != svOriginalHost) {
                        psPreparedStatement.setString(12, svOriginalHost);
                    } else {
                        psPreparedStatement.setNull(12, Types.VARCHAR);
                    }

                    // There is no null check on these two timestamps, so each document's creation
                    // and last-modification timestamps must be non-null.
                    psPreparedStatement.setTimestamp(13, dvCreationTimestamp.toTimestamp()); 
                    psPreparedStatement.setTimestamp(14, dvModificationTimestamp.toTimestamp());

                    // Set Ext OId.
                    if (null != bvEXTOId) {
                        psPreparedStatement.setBytes(15, bvEXTOId);
                    } else {
                        psPreparedStatement.setNull(15, Types.BINARY);
                    }

                    // Set additional stuff to deal with V5R11 DB Mig.
                    if ( (null != svEnableV5R11DBMigration) && 
                        (true == svEnableV5R11DBMigration.equals("true")) ) {
                        // This is the value scaled to milliseconds above, bound only in the
                        // migration form.
                        psPreparedStatement.setTimestamp(16, dvLastContentDateAtCreationTimestamp.toTimestamp());
                        // A null alias name is stored as SQL NULL.
                        if (null != i_svVaultAliasName) {
                            psPreparedStatement.setString(17, i_svVaultAliasName);
                        } else {
                            psPreparedStatement.setNull(17, Types.VARCHAR);
                        }
                    }

                } catch (SQLException SQLErr) {
                    // Display a standard trace banner as it appears on stdout.
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: prepareStatement set parameters failed!!!");
                    System.out.println(Thread.currentThread().getName()+
                                       "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  DEBUG INFO: connection object reference: <" + 
                                       conDBConnection.toString() + ">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    SQLErr.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");

                    // Close Prepared Statement.
                    try {
                        // A failure while closing is ignored so that the original SQLException is
                        // the one reported.
                        psPreparedStatement.close();
                    } catch (SQLException SQLCloseErr) {
                        // Swallow error and continue (cleanup based).
                    }
                    psPreparedStatement = null;

                    // Force physical disconnection of the connection.
                    fireDBConnection();
                    conDBConnection = null;
                    // Bind failures use the same error code as prepare failures.
                    throw new ENOVIVaultError(SQLErr.toString(), 
                                              ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try {
                    // Each document is inserted on its own executeUpdate, with no batching. No
                    // commit or rollback is issued in this method, so rows inserted before a
                    // failure are not undone here.
                    psPreparedStatement.executeUpdate();
                } catch (SQLException SQLErr) {
                    // Display a standard trace banner as it appears on stdout.
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: prepareStatement executeUpdate failed!!!");
                    System.out.println(Thread.currentThread().getName()+
                                       "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  DEBUG INFO: connection object reference: <" + 
                                       conDBConnection.toString() + ">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    SQLErr.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");

                    // Close Prepared Statement.
                    try {
                        psPreparedStatement.close();
                    } catch (SQLException SQLCloseErr) {
                        // Swallow error and continue (cleanup based).
                    }
                    psPreparedStatement = null;

                    // Force physical disconnection of the connection.
                    fireDBConnection();
                    conDBConnection = null;
                    // Execute failures also report VAULT_E_TRANSPREPAREFAILED, so the code alone
                    // does not tell which step failed.
                    throw new ENOVIVaultError(SQLErr.toString(), 
                                              ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

            } // End of Hash Table loop.
            // Close Prepared Statement.
            try {
                // This close runs only after every row has been executed. Its failure is reported
                // as VAULT_E_DBERROR, unlike the prepare, bind and execute failures.
                psPreparedStatement.close();
            } catch (SQLException SQLErr) {
                // Display a standard trace banner as it appears on stdout.
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: close prepared statement failed!!!");
                System.out.println(Thread.currentThread().getName()+
                                   "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  DEBUG INFO: connection object reference: <" + 
                                   conDBConnection.toString() + ">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Error type : <SQLException>");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Stack trace: ");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                SQLErr.printStackTrace(VaultTrace._ps);
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");

                // Force physical disconnection of the connection.
                fireDBConnection();
                conDBConnection     = null;
                psPreparedStatement = null;
                throw new ENOVIVaultError(SQLErr.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

        } finally {
            // The locals are only cleared here. The connection is not closed or released by this
            // block.
            psPreparedStatement = null;
            conDBConnection     = null;
            // MUST be the last operation before the return:
            VaultTrace.endMethod("VSDataSource::prepareCREATEDDocsFile(VSHTable)");
        }

    }

    /**
     * Chooses the file path or the DB2 DATALINK path according to isDB2DATALINKUsed. The method is
     * synchronized on this instance, so concurrent update calls run one at a time.
     */
    public synchronized void prepareUPDATEDDocs(String      i_svVaultAliasName, 
                                                VSHTable    i_hshTable) throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocs(VSHTable)");
        try {
            // Check if DB2DATALINK is used.
            if (false == isDB2DATALINKUsed()) {
                try {
                    prepareUPDATEDDocsFile(i_svVaultAliasName, i_hshTable);
                } catch (ENOVIVaultError enoviErr) {
                    // Nothing more to do
                    throw enoviErr;
                }
            } else {
                try {
                    prepareUPDATEDDocsDB2DL(i_svVaultAliasName, i_hshTable);
                } catch (ENOVIVaultError enoviErr) {
                    // Nothing more to do
                    throw enoviErr;
                }                
            }
        } finally {
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocs(VSHTable)");
        }
    }

}
