package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Moves the attached files of documents into secured storage and records their previous locations.
 * The properties and the location table are dereferenced without checks, so they must be set
 * before any method that uses them.
 */
public class VSDataSource
    implements IVSDataSource
{
  protected byte[]                 _USOId                     = null;
  protected ENOVIVaultProperties   _ENOVIVaultProperties      = null;
  protected VSHTable               _AllDocLocationForUnprepare= null;
  
  // Public methods.
  // --------------------------------------------------------------------------
  /**
   * Prepare the attached file of a VSDocument.
   * The attached documents are move to secured storage file system.
   *
   * @param htAllDocs     VSHTable All the documents.
   * @exception           com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
  public void prepareAssociatedFile(VSHTable htAllDocs) throws ENOVIVaultError
  {
    // Documents are handled one at a time. Any thrown error stops the loop, and documents handled
    // before it stay moved and recorded.
    VaultTrace.beginMethod("VSDataSource::prepareAssociatedFile(VSHTable)");
    Enumeration        e                    = null;
    IVSDocument        ivDoc                = null;
    VSDocument         vDocRead             = null;
    String             sDocId               = null;
    byte[]             nOId                 = null;
    String             svDocName            = null;
    String             svDocDescription     = null;
    String             svDocMimeType        = null;
    String             svOriginalPath       = null;
    String             svOriginalName       = null;
    String             svOriginalHost       = null;
    String             svDocLocation        = null;
    byte[]             nvFileId             = null;
    int                nvStatus             = -1;
    String             sSecuredStorageDir   = null;
    int                nDocSize             = 0;
    File               targetFile           = null;
    long               nAvailSize           = 0;
    String             svAccessRights       = null;
    int                nAccessRights        = 0;
    String             svTargetFileDir      = null;
   
    // The same id selects the read view and is passed to setLocation.
    nOId           = _USOId;
    
    try
    {
      e = htAllDocs.elements();

      while(e.hasMoreElements())
      {
        ivDoc = (IVSDocument)e.nextElement();

        // Attributes are read from the read view for _USOId. The new location is written back on
        // the document in the table.
        vDocRead = ((VSDocument)ivDoc).getReadObjectView(nOId);

        // Only documents whose attached file changed are moved; all others are only traced.
        if(true == vDocRead._IsAttDocModified)
        {
          VaultTrace.println("  INFO: the linked file has been modified.");
        
          // The id string is the key under which the old location is recorded.
          sDocId               = VaultServices.seqToString(vDocRead._OId);
          svDocName            = vDocRead._svName;
          svDocDescription     = vDocRead._svDescription;
          svDocMimeType        = vDocRead._svMimeType;
          svDocLocation        = vDocRead._svLocation;
          svOriginalName       = vDocRead._svOriginalName;
          svOriginalPath       = vDocRead._svOriginalPath;
          svOriginalHost       = vDocRead._svOriginalHost;
          nvFileId             = vDocRead._AttDocVersOId;
          nvStatus             = vDocRead._nvStatus;  
          if(null != svDocLocation)
          {
            File f_Doc = new File(svDocLocation);
            if(null != f_Doc)
            {
              // File.length() gives 0 for a missing file. The size passed to
              // getSecuredStorageLocation is then 0, because the existence check comes later.
              nDocSize = (int)f_Doc.length();
          
              // The returned value is used as the full target file path, not a directory. Its
              // parent directory is checked for space, and the source is renamed or copied onto
              // it.
              sSecuredStorageDir = getSecuredStorageLocation(nOId,
                                                             svDocName,
                                                             svDocDescription,
                                                             svDocMimeType,
                                                             nDocSize,
                                                             svDocLocation,
                                                             nvStatus,
                                                             nvFileId);

                
              // Without a secured location the whole call fails with VAULT_E_MOVEFILEFAILED.
              if(null != sSecuredStorageDir)
              {
                // When the file is already at the secured path, nothing is moved, recorded or
                // relocated.
                if(!svDocLocation.equals(sSecuredStorageDir))
                {
                  targetFile = new File(sSecuredStorageDir);
                  // Check if Doc file is readable and writable  -----------------------
                  if(true == f_Doc.exists())
                  {
                    VaultTrace.println("  Source file exists.");
                    if(true == f_Doc.canRead())
                    {
                      VaultTrace.println("  Source file is readable.");
                      if(true == f_Doc.canWrite())
                      {
                        VaultTrace.println("  Source file is writable.");
                        VaultTrace.println("  Document size (b): <" + String.valueOf(nDocSize) + ">");
                        svTargetFileDir = targetFile.getParent();
                        VaultTrace.println("  Target File Directory: <" + svTargetFileDir + ">");
                        // Space is measured on the target's parent directory, since the file has
                        // not been created there yet.
                        nAvailSize = FILEServices.getFreeDiskSpace(svTargetFileDir);
                        VaultTrace.println("  File system available size (kb): <" + String.valueOf(nAvailSize) + ">");
                        // Free space is in kilobytes, so the size is rounded up to whole kilobytes
                        // and must be strictly exceeded. For example, 1500 bytes gives
                        // (1500+1023)/1024 = 2, so at least 3 KB must be free. A 0-byte file still
                        // needs more than 0 KB free.
                        if(nAvailSize > (nDocSize+1023)/1024)
                        {
                          VaultTrace.println("  INFO: Disk space OK.");
                     
                          // renameTo can fail, for example across file systems. The copy branch
                          // then copies, deletes the source and applies the rights itself.
                          if(true == f_Doc.renameTo(targetFile))
                          {
                            VaultTrace.println("  INFO: rename succeeded.");

                            // Change access rights
                            svAccessRights = _ENOVIVaultProperties.getProperty("VaultServer_SecuredFilesAccessRights");
                            if(null != svAccessRights)
                            {
                              VaultTrace.println("  Files access rights: <" + svAccessRights + ">");
                            }
                            else
                            {
                              VaultTrace.println("WARNING: SecuredFilesAccessRights missing");
                              VaultTrace.println("WARNING: Setting Defaults");
                              // The default is written back into the properties, so later reads of
                              // this key return "400" too.
                              _ENOVIVaultProperties.setProperty("VaultServer_SecuredFilesAccessRights", "400");
                              svAccessRights = "400";
                            }
                            try
                            {
                              // The property is read as octal, as chmod expects. The default "400"
                              // parses to 256, which gives the owner read access only.
                              nAccessRights = Integer.parseInt(svAccessRights, 8);
                            }
                            catch(NumberFormatException nbe)
                            {
                              VaultTrace.println("  ERROR: <VAULT_E_ERROR>");
                              VaultTrace.println("  ERROR: Integer.parseInt failed!!!");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
                            }
							  										
                            // A negative result from chmod is failure. Only a successful chmod
                            // records the document for unprepare.
                            if(0 > FILEServices.chmod(sSecuredStorageDir, nAccessRights))
                            {
                              VaultTrace.println("  ERROR: chmod failed.");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>" + "  chmod failed", ENOVIVaultError.VAULT_E_IOERROR);
                            }
                            else
                            {
                              VaultTrace.println("  INFO: chmod succeeded.");
                              // The original location is stored under the document id only after
                              // chmod succeeds. This lets the file be mapped back on unprepare.
                              _AllDocLocationForUnprepare.put(sDocId,svDocLocation);
                            }
                          }
                          else
                          {
                            VaultTrace.println("  WARNING: file rename failed. Try a file copy.");
                            // If file rename failed, try a file copy.
                            try
                            {
                              this.copyFile(svDocLocation, sSecuredStorageDir);
                            }
                            catch(IOException e1)
                            {
                              VaultTrace.println("  ERROR: copyFile failed: <VAULT_E_IOERROR>!");
                              VaultTrace.println("  ERROR: IOException: <" + e1.getMessage() + ">");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + e1.getMessage() + ">!!!"
                                                        , ENOVIVaultError.VAULT_E_IOERROR);
                            }
                            // Keep the source file times on the copy; failures are ignored.
                            try{
                              long lastAccessTime = FILEServices.getLastAccessTime(svDocLocation);
                              long lastModifTime  = FILEServices.getLastModifTime(svDocLocation);
                              // utime runs only for a positive modification time. Otherwise the
                              // copy keeps the times the copy gave it.
                              if(0 < lastModifTime)
                              {
                                FILEServices.utime(sSecuredStorageDir, lastAccessTime, lastModifTime);
                              }
                            }
                            catch(Exception e1)
                            {
                            }
                            VaultTrace.println("  INFO: copyFile succeeded.");
                            // Delete the source file ----------------------------------------
                            if(true == f_Doc.delete())
                            {
                              VaultTrace.println("  Source file is deleted.");

                              // Change access rights
                              svAccessRights = _ENOVIVaultProperties.getProperty("VaultServer_SecuredFilesAccessRights");
                              nAccessRights  = Integer.parseInt(svAccessRights,8);
                              VaultTrace.println("  Files access rights: <" + svAccessRights + ">");
                              if(0 > FILEServices.chmod(sSecuredStorageDir, nAccessRights))
                              {
                                VaultTrace.println("  ERROR: chmod failed.");
                                ENOVIVaultError e2 = new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>"
                                                          + "  chmod failed", ENOVIVaultError.VAULT_E_IOERROR);
                                targetFile.delete();
                                throw e2;
                              }
                              else
                              {
                                VaultTrace.println("  INFO: chmod succeeded.");
                                // On the copy path, the original location is recorded only after
                                // the source is deleted and chmod succeeds.
                                _AllDocLocationForUnprepare.put(sDocId,svDocLocation);
                              }
                            }
                            else
                            {
                              String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not deleted>";
                              VaultTrace.println("  ===========================================================");
                              VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                              VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not deleted>");
                              VaultTrace.println("  ===========================================================");
                              ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                              f_Doc    = null;
                              // The source could not be deleted, so the copy is removed. This
                              // leaves the source as the only file.
                              targetFile.delete();
                              throw e2;
                            }
                          }
                       
                          // An unmodified document with status 4 (traced as COMMITTED) gets its
                          // location field written directly, under the document's own lock. Every
                          // other document goes through setLocation with the same id used for the
                          // read view.
                          if((false == ((VSDocument)ivDoc)._IsModified) && (4 == ((VSDocument)ivDoc)._nvStatus))
                          {
                            VaultTrace.println("  INFO: VSDataSource.prepareAssociatedFile: Doc status COMMITTED.");
                            synchronized((VSDocument)ivDoc)
                            {
                              ((VSDocument)ivDoc)._svLocation = sSecuredStorageDir;
                            }    
                          }
                          else
                          {
                            ivDoc.setLocation(nOId, sSecuredStorageDir);
                          }
                        }
                        else
                        {
                          String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <VAULT_E_MEDIUMFULL>";
                          VaultTrace.println("  ===========================================================");
                          VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                          VaultTrace.println("  ERROR: ENOVIVaultError: <VAULT_E_MEDIUMFULL>");
                          VaultTrace.println("  ===========================================================");
                          ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_MEDIUMFULL);
                          f_Doc    = null;
                          targetFile.delete();
                          throw e2;
                        }
                      }
                      else
                      {
                        String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not writable>";
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                        VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not writable>");
                        VaultTrace.println("  ===========================================================");
                        ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                        f_Doc    = null;
                        throw e2;
                      }
                    }
                    else
                    {
                      String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not readable>";
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                      VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not readable>");
                      VaultTrace.println("  ===========================================================");
                      ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                      f_Doc    = null;
                      throw e2;
                    }
                  }
                  else
                  {
                    String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file does not exist>";
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                    VaultTrace.println("  ERROR: ENOVIVaultError: <Source file does not exist>");
                    VaultTrace.println("  ===========================================================");
                    ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                    f_Doc    = null;
                    throw e2;
                  }
                }
                else
                {
                  VaultTrace.println("  INFO: Identical source and target file --> no rename.");
                }
              }
              else
              {
                VaultTrace.println("  ERROR: <VAULT_E_MOVEFILEFAILED> No SecuredStorageLocation!!!");
                throw new ENOVIVaultError("ERROR: <VAULT_E_MOVEFILEFAILED> No SecuredStorageLocation", ENOVIVaultError.VAULT_E_MOVEFILEFAILED);
              }
            }
            else
            {
              VaultTrace.println("  WARNING: No file associated with document.");
            }
          }
          else
          {
            VaultTrace.println("  WARNING: No file associated with document.");
          }
        }
        else
        {
          VaultTrace.println("  WARNING: No file associated with document or file associated not modified.");
        }
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::prepareAssociatedFile(VSHTable)");
    }
  }

  
  // --------------------------------------------------------------------------
  /**
   * Get the attached doc file size.
   *
   * @param strDocLocation  String Doc location.
   * @param ivDoc           IVSDocument Document.
   * @return                int
   *                         size of the file, or -1 if it is not available.
   * @exception             com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
  public int getAttDocSize(String strDocLocation, IVSDocument ivDoc) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getAttDocSize(String, IVSDocument)");
    // -1 means no size is available, either because the path is null or the file does not exist.
    // An existing empty file returns 0.
    int       nDocSize = -1;
    try
    {
	  if(null != strDocLocation) 
      {
        File f_Doc = new File(strDocLocation);
        if(null != f_Doc)
        {
            if(f_Doc.exists())
                nDocSize = (int)f_Doc.length();
            else
              VaultTrace.println("  VSDataSource::getAttDocSize: The file <" +
                                 strDocLocation + "> does not exist");
        }
        else
        {
          VaultTrace.println("  VSDataSource::getAttDocSize: Invalid file location: <" + strDocLocation + "> for new File object.");
        }
      }
      else
      {
        VaultTrace.println("  VSDataSource::getAttDocSize: Invalid file location: <" + strDocLocation + ">");
      }

      VaultTrace.println("  VSDataSource::getAttDocSize: Doc location: <" + strDocLocation + ">");
      VaultTrace.println("  VSDataSource::getAttDocSize: Doc size: <" + nDocSize + ">");
      return nDocSize;
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::getAttDocSize(String, IVSDocument)");
    }
  }

  // --------------------------------------------------------------------------
  /**
   * Check if the DB2 DATALINK is used.
   *
   * @return      boolean
   * @exception   com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
   public boolean isDB2DATALINKUsed() throws ENOVIVaultError
   {
     VaultTrace.beginMethod("VSDataSource::isDB2DATALINKUsed()");
     boolean returnValue = false;
     String  svValue     = null;
     try
     {
       // A missing key is stored as "false". Only the exact lowercase string "true" enables
       // DATALINK mode; any other value, such as "TRUE", gives false.
       svValue = _ENOVIVaultProperties.getProperty("VaultServer_DB2DATALINK");
       if(null == svValue)
       {
         _ENOVIVaultProperties.setProperty("VaultServer_DB2DATALINK", "false");
         returnValue = false;
         VaultTrace.println("  DATALINK mode: <false>");
       }
       else if(true == svValue.equals("true"))
       {
         VaultTrace.println("  DATALINK mode: <true>");
         returnValue = true;
       }
       else
       {
         VaultTrace.println("  DATALINK mode: <false>");
         returnValue = false;
       }
       return returnValue;
     }
     finally
     {
       VaultTrace.endMethod("VSDataSource::isDB2DATALINKUsed()");
     }
   }

  // --------------------------------------------------------------------------
   /**
   * Get the DataLinksManager Host Server Name.
   *
   * @return      String
   * @exception   com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
   public String getDLFMHostServerName() throws ENOVIVaultError
   {
     VaultTrace.beginMethod("VSDataSource::getDLFMHostServerName()");
     try
     {
       // Returns null when the key is not set. Unlike the other properties, no default is written.
       String svHostServer = _ENOVIVaultProperties.getProperty("VaultServer_DLFMHostServerName");
       VaultTrace.println("  DLFMHostServerName: <"+svHostServer+">");
       return(svHostServer);
     }
     finally
     {
       VaultTrace.endMethod("VSDataSource::getDLFMHostServerName()");
     }
   }
  
}
