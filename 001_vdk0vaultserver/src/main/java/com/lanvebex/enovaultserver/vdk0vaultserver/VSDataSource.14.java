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
import java.util.Vector;

/**
 * Vault data source: database updates and indexation of vault documents.
 */
public class VSDataSource implements IVSDataSource
{
  /**
   * Database connection pool.
   */
  protected IVSDBCnxPool _IVSDBCnxPool                = null;


  /**
   * Identifier passed to the document accessors.
   */
  protected byte []  _USOId                     = null;


  /**
   * ENOVIVaultProperties pointer.
   */
  protected ENOVIVaultProperties _ENOVIVaultProperties = null;

  
  /**
   * ENOVIDocIndexation pointer.
   */
  protected ENOVIDocIndexation _ENOVIDocIndexation    = null;


    /**
     * Updates the documents of the table in the VAULTDOCUMENT table.
     *
     * @param aVaultAliasName   vault name on which modifications are done.
     * @param aUpdateUPDATEDDocsTable      Hashtable of documents.
     * @exception ENOVIVaultError
     */
    public void prepareUPDATEDDocsDB2DL(
                        final String          aVaultAliasName
                      , final VSHTable          aUpdateUPDATEDDocsTable)
                      throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocsDB2DL(VSHTable)");

        // Variables.
        Connection        cnx                = null;
        ENOVIVaultProperties ENOVIVaultProperties            = null;
        PreparedStatement prepareStatementUPDATEDDocs      = null;

        try
        {

            // An empty table does nothing. No associated files are prepared and no connection is
            // taken.
            if(aUpdateUPDATEDDocsTable.size() > 0)
            {
                // Prepare statements for process store of associated files
                // and updated document list.
                prepareAssociatedFile(aUpdateUPDATEDDocsTable);

                Enumeration   ensDocs        = aUpdateUPDATEDDocsTable.elements();
                IVSDocument          svDoc               = null;
                String        svMigrationFlag     = null;
                String        svDLFMHostServer = null;

                // The vault properties must already be set when the table is not empty, because
                // they are dereferenced here.
                ENOVIVaultProperties = _ENOVIVaultProperties;
                svMigrationFlag = ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");

                svDLFMHostServer = getDLFMHostServerName();
                // The host name is checked before getDBConnection, so this failure leaves no
                // connection to release.
                if(null == svDLFMHostServer)
                {
                    VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
                    throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
                }

                // Every error path below releases this connection and clears cnx before throwing.
                // The error paths keep that order: close the statement, then release, then throw.
                cnx = getDBConnection();


                byte [] cvOId              = null;
                byte [] cvEXTOId           = null;
                int     nvSize             = -1;
                String  svName             = null;
                String  svDescription      = null;
                String  svMimeType         = null;
                String  svLocation         = null;
                String  svOriginalName     = null;
                String  svOriginalPath     = null;
                String  svOriginalHost     = null;
                VaultTimestamp lvCreationTimestamp        = null;
                VaultTimestamp lvLastModTimestamp         = null;
                long           lvLastContentModif         = 0;
                VaultTimestamp lvLastContentModifTimestamp= null;

                VaultTrace.println("  Vault Alias Name: <"+aVaultAliasName+">");

                String  svSQLInsert = null;
                String  svSQLInsertDB2Datalink         = null;

                while(ensDocs.hasMoreElements())
                {
                    svDoc = (IVSDocument)ensDocs.nextElement();

                    // All attributes for one document are read in a single call, keyed by _USOId.
                    VSDocMandAttHolder _VSDocMandAttHolder = svDoc.getMandAtt(_USOId);

                    cvOId              = _VSDocMandAttHolder._bvOId;
                    cvEXTOId           = _VSDocMandAttHolder._bvEXTOId;
                    nvSize             = _VSDocMandAttHolder._nvSize;
                    svName             = _VSDocMandAttHolder._svName;
                    svDescription      = _VSDocMandAttHolder._svDescription;
                    svMimeType         = _VSDocMandAttHolder._svMimeType;
                    svLocation         = _VSDocMandAttHolder._svLocation;
                    svOriginalName     = _VSDocMandAttHolder._svOriginalName;
                    svOriginalPath     = _VSDocMandAttHolder._svOriginalPath;
                    svOriginalHost     = _VSDocMandAttHolder._svOriginalHost;
                    lvCreationTimestamp= _VSDocMandAttHolder._dvCreationTimestamp;
                    lvLastModTimestamp = _VSDocMandAttHolder._dvLastModTimestamp;
                    lvLastContentModif = _VSDocMandAttHolder._nvLastContentModif;
                    // Content modification time is held in seconds and VaultTimestamp takes
                    // milliseconds, so 1200 becomes 1,200,000. The 1000L factor keeps the product
                    // in long arithmetic.
                    lvLastContentModifTimestamp = new VaultTimestamp(lvLastContentModif*1000L);

                    // creation of SET of the SQL query
                    if(null != svMigrationFlag && svMigrationFlag.equals("true"))
                    {
                        if(null != svLocation)
                        {
                            VaultTrace.println("  Document location: <"+svLocation+">");

                            // The schema name is upper-cased before it is joined to the table
                            // name.
                            svSQLInsert = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?, CONTENTLMD=?, ALIASNAME=?";

                            // quotes in the location are doubled for the SQL literal
                            svSQLInsertDB2Datalink = svSQLInsert + ", DB2DATALINK=dlvalue('http://"+svDLFMHostServer+svLocation.replace("'", "''")+"', 'URL')"+" WHERE OID=?";
                        }
                        else
                        {
                            VaultTrace.println("  NO Document location.");

                            svSQLInsertDB2Datalink = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?, CONTENTLMD=?, ALIASNAME=? WHERE OID=?";
                        }
                    }
                    else
                    {
                        if(null != svLocation)
                        {
                            VaultTrace.println("  Document location: <"+svLocation+">");

                            svSQLInsert = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?";

                          // quotes in the location are doubled for the SQL literal
                          svSQLInsertDB2Datalink = svSQLInsert + ", DB2DATALINK=dlvalue('http://"+svDLFMHostServer+svLocation.replace("'", "''")+"', 'URL')"+" WHERE OID=?";
                        }
                        else
                        {
                            VaultTrace.println("  NO Document location.");

                            svSQLInsertDB2Datalink = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? WHERE OID=?";
                        }
                    }

                    // The traced statement contains the location literal when there is one.
                    VaultTrace.println("  UPDATE statement: <"+svSQLInsertDB2Datalink+">");

                    try
                    {
                       // A statement is prepared for each document, because the SQL differs with
                       // the document's location.
                       prepareStatementUPDATEDDocs = cnx.prepareStatement(svSQLInsertDB2Datalink);
                    }
                    catch(SQLException sqlexc)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      releaseDBConnection();
                      cnx = null;

                      // A failed prepare has no statement to close, so only the connection is
                      // released.
                      throw new ENOVIVaultError(sqlexc.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    // some traces
                    VaultTrace.println("  Data to Update dump: ");
                    VaultTrace.println("    Doc OId              : <"+VaultServices.seqToString(cvOId)+">");
                    if(null != cvEXTOId)
                    {
                        VaultTrace.println("    Doc External OId length: <"+cvEXTOId.length+">");
                       VaultTrace.println("    Doc External OId       : <"+VaultServices.seqToString(cvEXTOId)+">");
                    }
                    else
                    {
                        VaultTrace.println("    Doc External OId is null.");
                    }
                    VaultTrace.println("    Doc Size             : <"+nvSize+">");
                    VaultTrace.println("    Doc Name             : <"+svName+">");
                    VaultTrace.println("    Doc Description      : <"+svDescription+">");
                    VaultTrace.println("    Doc MimeType         : <"+svMimeType+">");
                    VaultTrace.println("    Doc Location         : <"+svLocation+">");
                    VaultTrace.println("    Doc OriginalName     : <"+svOriginalName+">");
                    VaultTrace.println("    Doc OriginalPath     : <"+svOriginalPath+">");
                    VaultTrace.println("    Doc OriginalHost     : <"+svOriginalHost+">");
                    VaultTrace.println("    Doc CreationTimestamp: <"+lvCreationTimestamp+">");
                    VaultTrace.println("    Doc LastModTimestamp : <"+lvLastModTimestamp+">");
                    VaultTrace.println("    Doc LastContentModif : <"+lvLastContentModifTimestamp+">");

                    try
                    {
                       // clearing of the lock columns
                       prepareStatementUPDATEDDocs.setNull(1, Types.BINARY);
                       prepareStatementUPDATEDDocs.setNull(2, Types.TIMESTAMP);
                       prepareStatementUPDATEDDocs.setNull(3, Types.INTEGER);

                       prepareStatementUPDATEDDocs.setInt(4, nvSize);

                       // Each optional string is bound as a VARCHAR null when absent. Calling
                       // setString with null is avoided.
                       if(null != svName)
                       {
                          prepareStatementUPDATEDDocs.setString(5, svName);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(5, Types.VARCHAR);
                       }

                       if(null != svDescription)
                       {
                          prepareStatementUPDATEDDocs.setString(6, svDescription);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(6, Types.VARCHAR);
                       }

                       if(null != svMimeType)
                       {
                          prepareStatementUPDATEDDocs.setString(7, svMimeType);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(7, Types.VARCHAR);
                       }

                       if(null != svLocation)
                       {
                          prepareStatementUPDATEDDocs.setString(8, svLocation);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(8, Types.VARCHAR);
                       }

                       if(null != svOriginalName)
                       {
                          prepareStatementUPDATEDDocs.setString(9, svOriginalName);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(9, Types.VARCHAR);
                       }

                       if(null != svOriginalPath)
                       {
                          prepareStatementUPDATEDDocs.setString(10, svOriginalPath);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(10, Types.VARCHAR);
                       }

                       if(null != svOriginalHost)
                       {
                          prepareStatementUPDATEDDocs.setString(11, svOriginalHost);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(11, Types.VARCHAR);
                       }

                       // Creation and last-modification timestamps are dereferenced here, so
                       // getMandAtt must supply both as non-null.
                       prepareStatementUPDATEDDocs.setTimestamp(12, lvCreationTimestamp.toTimestamp());
                       prepareStatementUPDATEDDocs.setTimestamp(13, lvLastModTimestamp.toTimestamp());

                       // filling of External OId
                       if(null != cvEXTOId)
                       {
                          prepareStatementUPDATEDDocs.setBytes(14, cvEXTOId);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(14, Types.BINARY);
                       }

                       if(null != svMigrationFlag && svMigrationFlag.equals("true"))
                       {
                          // Parameter positions must match the SQL text built above. With the
                          // migration flag the statement has 17 markers: CONTENTLMD at 15,
                          // ALIASNAME at 16 and OID at 17. Without it there are 15, with OID at
                          // 15. The DB2DATALINK value is written into the SQL as a literal, not as
                          // a marker, so it never shifts these positions. Adding a column means
                          // changing both the SQL strings and these indexes.
                          prepareStatementUPDATEDDocs.setTimestamp(15, lvLastContentModifTimestamp.toTimestamp());
                          // A null alias name is stored as SQL NULL, not as an empty string.
                          if(null != aVaultAliasName)
                          {
                             prepareStatementUPDATEDDocs.setString(16, aVaultAliasName);
                          }
                          else
                          {
                             prepareStatementUPDATEDDocs.setNull(16, Types.VARCHAR);
                          }
                          prepareStatementUPDATEDDocs.setBytes(17, cvOId);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setBytes(15, cvOId);
                       }

                    }
                    catch(SQLException sqlexc)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      // Errors while closing are ignored, so the original SQLException is the one
                      // reported.
                      try
                      {
                         prepareStatementUPDATEDDocs.close();
                         prepareStatementUPDATEDDocs = null;
                      }
                      catch(SQLException sqlexc2)
                      {
                      }

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqlexc.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    // Updating the VAULTDOCUMENT table.
                    try
                    {
                       VaultTrace.println("  BEFORE UpdateUPDATEDDocs.executeUpdate");
                       // Each document is updated by its own executeUpdate call. A failure stops
                       // the loop, and rows already updated by earlier iterations stay as they are
                       // in this method.
                       prepareStatementUPDATEDDocs.executeUpdate();
                       VaultTrace.println("  AFTER UpdateUPDATEDDocs.executeUpdate");
                    }
                    catch(SQLException sqle2)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqle2.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqle2.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqle2.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqle2.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      try
                      {
                         prepareStatementUPDATEDDocs.close();
                         prepareStatementUPDATEDDocs = null;
                      }
                      catch(SQLException sqlexc2)
                      {
                      }

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }
                }

                // Only the statement from the final iteration is closed here. A close failure is
                // reported as VAULT_E_DBERROR, not as a prepare failure.
                try
                {
                   prepareStatementUPDATEDDocs.close();
                   prepareStatementUPDATEDDocs = null;
                }
                catch(SQLException sqlexc2)
                {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: close prepared statement failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc2.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc2.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc2.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc2.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqlexc2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
            }//end if(aUpdateUPDATEDDocsTable.size() > 0)
            else
            {
               // Only traced. The caller gets no error for an empty table.
               VaultTrace.println("  INFO: HashTable empty.");
            }
        }
        finally
        {
            // The end trace is written on every exit, including exceptions.
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocsDB2DL(VSHTable)");
        }
    }// end of prepareUPDATEDDocsDB2DL

  /**
   * Indexing created, updated and deleted documents.
   *
   * @param  aCreatedDocsEum    Enumeration of created docs.
   * @param  aUpdatedDocsEum    Enumeration of updated docs.
   * @param  aDeletedDocsEum    Enumeration of deleted docs.
   * @param  aDocsTotalNumber   Total number of docs.
   *
   * @exception ENOVIVaultError
   */
  public void indexDocuments(   Enumeration aCreatedDocsEum
                                  , Enumeration aUpdatedDocsEum
                                  , Enumeration aDeletedDocsEum
                                  , int aDocsTotalNumber)
                                throws ENOVIVaultError
  {
    // Builds one indexation list from created, updated and deleted documents, in that order, and
    // hands it to the indexer in a single call.
    VaultTrace.beginMethod("VSDataSource::indexDocuments(Enumeration, Enumeration, Enumeration)");

    // Initialisations.
    IVSDocument   svDoc         = null;
    String aAction = null;
    String aLocation;
    String aMimeType;

    try
    {
      // With no indexation interface set, nothing is indexed and the three enumerations are left
      // unread.
      if(null != _ENOVIDocIndexation)
      {
        VaultTrace.beginMethod("  Interface ENOVIDocIndexation implemented.");
        
        // The initial capacity is only a hint, since Vector grows as needed. A negative total
        // makes the constructor throw IllegalArgumentException.
        Vector aIndexationvector = new Vector(aDocsTotalNumber*3);
        
        // Indexing the created documents.
        while(aCreatedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aCreatedDocsEum.nextElement();
          byte [] aDocEXTOId = svDoc.getEXTOId(_USOId);
          
          // Documents without an external OId are not indexed at all.
          if(null != aDocEXTOId)
          {
            aAction = "CREATED";
            aLocation = svDoc.getLocation(_USOId);
            aMimeType = svDoc.getMimeType(_USOId);
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            // data types: 1 external OId, 2 action, 3 location, 4 mime type
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        // Indexing the updated documents.
        while(aUpdatedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aUpdatedDocsEum.nextElement();
          byte [] aDocEXTOId = svDoc.getEXTOId(_USOId);
          
          if(null != aDocEXTOId)
          {
            aAction = "UPDATED";
            aLocation = svDoc.getLocation(_USOId);
            aMimeType = svDoc.getMimeType(_USOId);
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        // Indexing the deleted documents.
        while(aDeletedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aDeletedDocsEum.nextElement();

          byte [] aDocEXTOId;

          try
          {
            // A deleted document raises an exception on attribute access unless that is disabled.
            // Disabling comes first so its external OId can still be read for the DELETED index
            // entry, and the finally block restores the behaviour even if a getter throws.
            svDoc.disableDeletedException();
            // The external OId is read before the action is chosen, because documents without one
            // are skipped.
            aDocEXTOId = svDoc.getEXTOId(_USOId);
          }
          finally
          {
            svDoc.enableDeletedException();
          }
          
          if(null != aDocEXTOId)
          {
            aAction = "DELETED";
            
            try
            {
              // Location and MIME type of a deleted document are read under the same guard as its
              // external OId.
              svDoc.disableDeletedException();
              aLocation = svDoc.getLocation(_USOId);
              aMimeType = svDoc.getMimeType(_USOId);
            }
            finally
            {
              svDoc.enableDeletedException();
            }
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        try
        {
          VaultTrace.beginMethod("  Before ENOVIDocIndexation.index(Enum) call.");
          // Any exception from the indexer is traced and swallowed, so a failed indexation never
          // fails this call or the caller's update.
          _ENOVIDocIndexation.index(aIndexationvector.elements());
          VaultTrace.beginMethod("  After ENOVIDocIndexation.index(Enum) call.");
        }
        catch(Exception exc2)
        {
          VaultTrace.println("  ERROR: <VAULT_E_ERROR>!");
          VaultTrace.println("  ERROR: Exception: <"+exc2.getMessage()+">");
        }
        
      }
      else
      {
        VaultTrace.beginMethod("  Interface ENOVIDocIndexation not implemented.");
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::indexDocuments(Enumeration, Enumeration, Enumeration)");
    }

  }// end of indexDocuments

}// end of VSDataSource class
