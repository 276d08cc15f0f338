package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Server-side file operations on vault documents: copying files, building the secured and
 * temporary storage paths for a document, and removing files while keeping the cache size property
 * in step.
 */
public class VSDataSource implements IVSDataSource {
   protected IVSSession _IVSSession = null;
   protected ENOVIVaultProperties _ENOVIVaultProperties = null;
   protected ENOVIStorageLocation _ENOVIStorageLocation = null;
   protected ENOVIVSRepoColl _ENOVIVSRepoColl = null;

   /**
    * Copies sourceFile to targetFile in chunks. Null paths raise VAULT_E_INVALIDMETHODUSE, and
    * equal paths are a no-op. A read or write failure deletes the target and is rethrown as
    * VAULT_E_IOERROR. A failure while closing the streams comes out of the finally block as a
    * plain IOException.
    */
   public void copyFile(String sourceFile, String targetFile) throws ENOVIVaultError, IOException {
      VaultTrace.beginMethod("VSDataSource::copyFile(String, String)");
      byte[] l_buffer = null;
      FileInputStream l_fileIS = null;
      FileOutputStream l_fileOS = null;
      int l_len = 0;
      File l_file = null;

      try {
         /*
          *  TRACE
          */
         VaultTrace.println("  Source file: <" + sourceFile + ">");
         VaultTrace.println("  Target file: <" + targetFile + ">");

         /*
          *  CHECK IF INPUT IS COMPLETE
          */
         if (   (null == sourceFile)
             || (null == targetFile)
            )
         {
            /*
             *  INPUT INVALID
             */
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>!!!");
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>!!!", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }
         else if (sourceFile.equals(targetFile))
         {
            /*
             *  INFO
             */
            VaultTrace.println("  INFO: Source location equals target location.");
         }
         else
         {
            /*
             *  COPY FILE
             */
            int l_bufferSize = Integer.parseInt(_ENOVIVaultProperties.getProperty("VaultServer_DataBufferSize"));
            // The chunk size comes from VaultServer_DataBufferSize. If that property is missing or
            // not numeric, Integer.parseInt throws NumberFormatException, which this method does
            // not catch.
            l_buffer = new byte[l_bufferSize];
            l_fileIS = new FileInputStream(sourceFile);
            l_fileOS = new FileOutputStream(targetFile);
            // The last read can return fewer bytes than the buffer holds, so only l_len bytes are
            // written each time. The value -1 marks end of file.
            while ((l_len = l_fileIS.read(l_buffer)) != -1)
            {
               /*
                *  STORE DATA
                */
               l_fileOS.write(l_buffer, 0, l_len);
            }
         }
      }
      catch (java.io.IOException ioex)
      {
         /*
          *  TRACE
          */
         VaultTrace.println("  ERROR: <VAULT_E_IOERROR>!");
         VaultTrace.println("  ERROR: IOException: <" + ioex.getMessage() + ">");

         /*
          *  REMOVE FILE
          */
         l_file = new File(targetFile);
         if (null != l_file)
         {
            // Drops the partly written target so a truncated copy is not left behind. The result
            // of delete is ignored.
            l_file.delete();
            l_file = null;
         }

         /*
          *  IMPORTED IO EXCEPTION
          */
         throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + ioex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_IOERROR);
      }
      finally
      {
         /*
          *  CLOSE FILES
          */
         if (null != l_fileIS)
         {
            l_fileIS.close();
         }
         if (null != l_fileOS)
         {
            l_fileOS.close();
         }

         VaultTrace.endMethod("VSDataSource::copyFile(String, String)");
      }

      return;
   }

   public String getSecuredStorageLocation(byte[] vdk0TX, String vaultID, String cabinetPath, String fileFormat, int opMode, String fileType, int containerSuffix, byte[] vdk0OID) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::getSecuredStorageLocation(byte[], String, String, String, int, String, int, byte[])");
      String storagePath = null;
      String fileName = null;

      try {
         /*
          *  GET VAULT PROPERTIES
          */
         _IVSSession.getIVaultProperties();

         /*
          *  GET STORAGE LOCATION
          */
         storagePath = _ENOVIStorageLocation.getSecuredStorageLocation(vaultID, cabinetPath, fileFormat, opMode, fileType, containerSuffix, _ENOVIVSRepoColl);

         /*
          *  SET FILE NAME
          */
         fileName = VaultServices.seqToString(vdk0OID) + ".Vault";

         /*
          *  BUILD FULL PATH
          */
         storagePath = storagePath + System.getProperty("file.separator") + fileName;

         /*
          *  TRACE
          */
         VaultTrace.println("  INFO: New document secured location: <" + storagePath + ">");

         return storagePath;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::getSecuredStorageLocation(byte[], String, String, String, int, String, int, byte[])");
      }
   }

   /**
    * Builds the same kind of path as getSecuredStorageLocation, but in the temporary location. The
    * parameter order differs: fileType comes last here.
    */
   public String getTmpStorageLocation(byte[] vdk0TX, String vaultID, String cabinetPath, String fileFormat, int opMode, int containerSuffix, byte[] vdk0OID, String fileType) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::getTmpStorageLocation(byte[], String, String, String, int, int, byte[])");
      String storagePath = null;
      String fileName = null;

      try {
         /*
          *  GET VAULT PROPERTIES
          */
         _IVSSession.getIVaultProperties();

         /*
          *  GET STORAGE LOCATION
          */
         storagePath = _ENOVIStorageLocation.getTmpStorageLocation(vaultID, cabinetPath, fileFormat, opMode, fileType, containerSuffix, _ENOVIVSRepoColl);
         // A null temporary location raises VAULT_E_ERROR instead of producing a path that starts
         // with "null".
         if (null == storagePath)
         {
            /*
             *  TRACE
             */
            String traceMessage = "ERROR: VSDataSource.getTmpStorageLocation: <VAULT_E_ERROR>";
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: VSDataSource.getTmpStorageLocation failed!");
            VaultTrace.println("  ERROR: ENOVIVaultError: no TmpStorageLocation: <VAULT_E_ERROR>");
            VaultTrace.println("  ===========================================================");
            throw new ENOVIVaultError(traceMessage, ENOVIVaultError.VAULT_E_ERROR);
         }

         /*
          *  SET FILE NAME
          */
         fileName = VaultServices.seqToString(vdk0OID) + ".Vault";

         /*
          *  BUILD FULL PATH
          */
         storagePath = storagePath + System.getProperty("file.separator") + fileName;

         /*
          *  TRACE
          */
         VaultTrace.println("  INFO: New document tmp location: <" + storagePath + ">");

         return storagePath;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::getTmpStorageLocation(byte[], String, String, String, int, int, byte[])");
      }
   }

   /**
    * Removes a document file under the control of two server properties, each active only when it
    * is exactly "true" (case-sensitive; null means off). Logging and removal are independent, so a
    * logged file may still be kept. The file is deleted only when its froze count is 0.
    */
   public void removeFile(byte[] localTX, String fileName, byte[] index, IVSDocument localOBJ) {
      VaultTrace.beginMethod("VSDataSource::removeFile(byte[], String, byte[], IVSDocument)");

      try {
         /*
          *  TRACE
          */
         VaultTrace.println("  File to remove: <" + fileName + ">");

         /*
          *  SET INPUT PARAMETERS
          */
         byte[] txBuffer = localTX;
         // docID is used only for the removal log.
         byte[] docID = index;

         /*
          *  GET SERVER PROPERTIES
          */
         String logRemovedFiles = _ENOVIVaultProperties.getProperty("VaultServer_LogRemovedFiles");
         String removeFiles = _ENOVIVaultProperties.getProperty("VaultServer_RemoveFiles");

         if (   (null != logRemovedFiles)
             && (true == logRemovedFiles.equals("true"))
            )
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: log removed files ON.");

            /*
             *  LOG FILE TO REMOVE
             */
            logRemoveFile(txBuffer, fileName, docID, localOBJ);
         }
         else
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: log removed files OFF.");
		 }

         if (   (null != removeFiles)
             && (true == removeFiles.equals("true"))
            )
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: remove files ON.");

            /*
             *  REMOVE
             */
            if (null != fileName)
            {
               // This stays 0 if getFrozeCount throws, so a failed count check still lets the
               // deletion go ahead.
               int frozeCount = 0;

               try
               {
                  /*
                   *  CHECK FROZE COUNT
                   */
                  frozeCount = getFrozeCount(txBuffer, fileName);
               }
               catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError vferror)
               {
               	  /*
               	   *  TRACE
               	   */
               	  VaultTrace.println("-----  EXCEPTION BEGIN -----");
               	  VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : getFrozeCount call failed");
               	  VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : <" + vferror.toString() + ">");
               	  VaultTrace.println("ERROR: error message                         : <" + vferror.getMessage() + ">");
               	  VaultTrace.println("ERROR: error code                            : <" + vferror.getCode() + ">");
               	  VaultTrace.println("-----  EXCEPTION END   -----");
               }

               // A file whose froze count is not zero is kept, and no trace line is written for
               // it.
               if (0 == frozeCount)
               {
                  /*
                   *  DELETE
                   */
                  File file = new File(fileName);

                  try
                  {
                     if (   (null != file)
                         && (true == isVaultCacheServer())
                        )
                     {
                        long documentSize;
                        String newCacheSize;

                        // The read-modify-write of VaultServer_Cache_Size is done under this lock
                        // so concurrent removals do not lose each other's updates. Other writers
                        // of this value must lock the same object.
                        synchronized (_ENOVIVaultProperties)
                        {
                           /*
                            *  GET CURRENT CACHE SIZE
                            */
                           String cacheSize = _ENOVIVaultProperties.getProperty("VaultServer_Cache_Size");
                           // A missing cache size counts as 0, so the new size can go negative.
                           long currentCacheSize = 0;
                           if (null != cacheSize)
                           {
                              currentCacheSize = Long.parseLong(cacheSize);
                           }

                           /*
                            *  GET DOCUMENT SIZE
                            */
                           documentSize = (file.length()+1024-1)/1024;

                           /*
                            *  CALCULATE NEW SIZE
                            */
                           newCacheSize = Long.toString(currentCacheSize - documentSize);

                           /*
                            *  UPDATE SERVER PROPERTY
                            */
                           _ENOVIVaultProperties.setProperty("VaultServer_Cache_Size", newCacheSize);
                        }

                        /*
                         *  TRACE
                         */
                        VaultTrace.println("  INFO: removed document size (kb): <" + documentSize + ">");
                        VaultTrace.println("  INFO: new cache size        (kb): <" + newCacheSize + ">");
                     }
                  }
                  catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError vferror)
                  {
               	     /*
               	      *  TRACE
               	      */
               	     VaultTrace.println("-----  EXCEPTION BEGIN -----");
               	     VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : <" + vferror.toString() + ">");
               	     VaultTrace.println("ERROR: error message                         : <" + vferror.getMessage() + ">");
               	     VaultTrace.println("ERROR: error code                            : <" + vferror.getCode() + ">");
               	     VaultTrace.println("-----  EXCEPTION END   -----");
                  }

                  /*
                   *  REMOVE
                   */
                  boolean remove = false;
                  if (null != file)
                  {
                     // The cache size has already been reduced at this point, whether or not this
                     // delete succeeds.
                     remove = file.delete();
                  }

                  if (true == remove)
                  {
                     VaultTrace.println("  INFO: File removed.");
                  }
                  else
                  {
                     VaultTrace.println("  WARNING: removed file failed!");
                  }
               }
            }
         }
         else
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: removed files OFF.");
		 }

         return;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::removeFile(byte[], String, byte[], IVSDocument)");
      }
   }

}
