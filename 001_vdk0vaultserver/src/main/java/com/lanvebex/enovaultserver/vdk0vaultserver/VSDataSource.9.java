package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This data source stores a document's content in the file at tmpStorageLocation, read and written
 * by block at byte offsets. Only readBlock is synchronized.
 */
public class VSDataSource implements IVSDataSource
{
  /**
   * This is a shared 1 MiB array of zeros, the default fill for a Java array. It is the only
   * source of the bytes close writes, so nothing may ever store into it.
   */
  public final static byte[]    _DummyBuffer              = new byte[0x100000];

  //////////////////////////////////////////////////////////////////////
  public synchronized byte[] readBlock(byte[] dataBuffer, int offset, int length, IVSDocument vaultDocument, String tmpStorageLocation)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::readBlock(byte[], int, int, IVSDocument, String)");
    RandomAccessFile fileAccess = null;
    byte[] dataBuf = null;
    int counter = 0;

    try
    {
      VaultTrace.println("  INFO: Document location: <" + tmpStorageLocation + ">");

      // A null location is rejected before any File is built.
      if (null == tmpStorageLocation)
      {
        VaultTrace.println("  ERROR: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>!");
        VaultTrace.println("  ERROR: ENOVIVaultError: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>");
        throw new ENOVIVaultError("ERROR: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>!!!", ENOVIVaultError.VAULT_E_VAULTDOCUMENT_NOTVALUATED);
      }

      File f = new File(tmpStorageLocation);
      try
      {
        fileAccess = new RandomAccessFile(f, "r");
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
      }

      long fileLength = 0;
      try
      {
        fileLength = fileAccess.length();
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>: unable to get file length!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: <" + e.getMessage() + ">: unable to get file length!!!",
                                  ENOVIVaultError.VAULT_E_READFILEFAILED);
      }

      // Offset and length are checked after the file is opened, and the finally block still closes
      // it when a check fails.
      if (offset < 0)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>: invalid offset <" + offset + ">!");
        throw new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: invalid offset <" + offset + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
      }
      if (length < 0)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>: invalid length <" + length + ">!");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: invalid length <" + length + ">!!!", ENOVIVaultError.VAULT_E_READFILEFAILED);
      }

      // This is the byte count actually returned: the request clipped to what remains after
      // offset, and never below zero. With length 4096, a 10000-byte file and offset 8192, it
      // gives 1808. An offset at or past the end gives 0. The int cast cannot overflow because the
      // result never exceeds length.
      int dataLength = (int) Math.max(0L, Math.min((long) length, fileLength - offset));

      // readBlock must run on a VSDispatcher thread, or this cast throws ClassCastException. Each
      // dispatcher thread keeps its own _DataBuffer, which later calls on that thread reuse when
      // the size matches.
      if (null == ( (VSDispatcher) Thread.currentThread())._DataBuffer)
      {
        VaultTrace.println("  INFO: New data buffer allocation.");
        VaultTrace.println("        Data buffer size: <" + dataLength + ">.");
        ( (VSDispatcher) Thread.currentThread())._DataBuffer = new byte[dataLength];
        dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
      }
      else if (dataLength == ( (VSDispatcher) Thread.currentThread())._DataBuffer.length)
      {
        VaultTrace.println("  INFO: Data buffer size OK. No re-allocation needed.");
        VaultTrace.println("        Data buffer size: <" + dataLength + ">.");
        dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
      }
      else
      {
        VaultTrace.println("  INFO: Bad Data buffer size. Re-allocation needed.");
        VaultTrace.println("        Prevoius size       : <" + ( (VSDispatcher) Thread.currentThread())._DataBuffer.length + ">.");
        VaultTrace.println("        New data buffer size: <" + dataLength + ">.");

        // The cache is replaced only when more than length bytes remain past offset, so the buffer
        // is a full block. A shorter final block gets a one-off array and leaves the cached buffer
        // at its old size for the next call. In the 1808-byte example, a cached 4096-byte buffer
        // is kept.
        if (fileLength - offset > length)

        {
          ( (VSDispatcher) Thread.currentThread())._DataBuffer = null;
          ( (VSDispatcher) Thread.currentThread())._DataBuffer = new byte[dataLength];
          dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
        }
        else
        {
          dataBuf = null;
          dataBuf = new byte[dataLength];
        }
      }
      try
      {
        fileAccess.seek(offset);
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
      }
      try
      {
        counter = fileAccess.read(dataBuf);
        // The returned array may be the thread's cached buffer, so the caller must finish with it
        // before the next readBlock on the same thread overwrites it.
        return dataBuf;
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_READFILEFAILED);
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        // A close failure raised here replaces the buffer being returned or any error already
        // thrown above.
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      finally
      {
        fileAccess = null;
        dataBuf = null;
        VaultTrace.endMethod("VSDataSource::readBlock(byte[], int, int, IVSDocument, String)");
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  public void writeBlock(byte[] metaData, byte[] dataBuffer, int offset, IVSDocument vaultDocument, String tmpStorageLocation)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::writeBlock(byte[], byte[], int, int, IVSDocument, String)");
    RandomAccessFile fileAccess = null;
    try
    {
      VaultTrace.println("  INFO: TmpStorageLocation: <" + tmpStorageLocation + ">");

      if (null == tmpStorageLocation)
      {
        VaultTrace.println("ERROR: TmpStorageLocation is null: <VAULT_E_ERROR>");
        throw new ENOVIVaultError("ERROR: TmpStorageLocation is null: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
      }

      File f = null;
      try
      {
        f = new File(tmpStorageLocation);
      }
      catch (Exception e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: Exception: new File KO:<" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: new File KO: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!",
                                  ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
      }
      try
      {
        // Mode "rw" creates the file if it does not exist.
        fileAccess = new RandomAccessFile(f, "rw");
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
        // The file is deleted when it cannot be opened, so a failed call leaves no file behind.
        if (null != f)
        {
          try
          {
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
      try
      {
        // A seek past the end is allowed. The following write extends the file, and the contents
        // of the gap are not set by this code.
        fileAccess.seek(offset);
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
        if (null != fileAccess)
        {
          try
          {
            fileAccess.close();
            // The handle is nulled after closing so the outer finally does not close it again.
            fileAccess = null;
          }
          catch (java.io.IOException ex)
          {
            VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
            VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + ex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
          }
        }
        if (null != f)
        {
          try
          {
            // This deletes the whole file, including blocks written by earlier calls.
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
      try
      {
        fileAccess.write(dataBuffer);
      }
      catch (java.io.IOException e)
      {
        ENOVIVaultError VDKException = null;
        // The free-space figure is multiplied by 1024 before it is compared with the buffer's byte
        // count. A figure of 3 gives 3072, which is below a 4096-byte buffer, so MEDIUMFULL is
        // reported. Any other write failure is reported as WRITEFILEFAILED.
        if ( (FILEServices.getFreeDiskSpace(tmpStorageLocation) * 1024L) < dataBuffer.length)
        {
          VaultTrace.println("  ERROR: <VAULT_E_WRITEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException Localized Workspace: <" + e.getLocalizedMessage() + ">");

          VDKException = new ENOVIVaultError("ERROR: <VAULT_E_MEDIUMFULL>: There is not enough space in the file system!!!",
                                             ENOVIVaultError.VAULT_E_MEDIUMFULL);
        }
        else
        {
          VaultTrace.println("  ERROR: <VAULT_E_WRITEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException Localized Workspace: <" + e.getLocalizedMessage() + ">");

          VDKException = new ENOVIVaultError("ERROR: <VAULT_E_WRITEFILEFAILED>: <" + e.getLocalizedMessage() + ">!!!",
                                             ENOVIVaultError.VAULT_E_WRITEFILEFAILED);
        }
        if (null != fileAccess)
        {
          try
          {
            fileAccess.close();
            fileAccess = null;
          }
          catch (java.io.IOException ex)
          {
            VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
            VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + ex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
          }
        }
        if (null != f)
        {
          try
          {
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      finally
      {
        fileAccess = null;
        VaultTrace.endMethod("VSDataSource::writeBlock(byte[], byte[], int, int, IVSDocument, String)");
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  public void close(byte[] metaData, IVSDocument vaultDocument, String tmpStorageLocation, long writeTime, long accessTime, int mode)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::close(byte[], IVSDocument, String, long, long)");
    RandomAccessFile fileAccess = null;
    try
    {
      // With a null location, close does nothing beyond tracing.
      if (null != tmpStorageLocation)
      {
        VaultTrace.println("  Document location: <" + tmpStorageLocation + ">");
        File f = new File(tmpStorageLocation);
        try
        {
          fileAccess = new RandomAccessFile(f, "rw");
          // Writes 'mode' zero bytes from the start of the file, in chunks of the dummy buffer
          if (mode >= 0)
          {
            // This loop writes mode bytes in chunks of at most _DummyBuffer.length, starting at
            // position 0 of the freshly opened file. For example, mode 2,500,000 writes two chunks
            // of 1,048,576 and then 402,848. A mode of zero or less writes nothing.
            for (int i = 0; i < mode; )
            {
              if ( (mode - i) >= _DummyBuffer.length)
              {
                fileAccess.write(_DummyBuffer, 0, _DummyBuffer.length);
                i += _DummyBuffer.length;
              }
              else
              {
                fileAccess.write(_DummyBuffer, 0, (mode - i));
                i = mode;
              }
            }
          }
          // The sync forces the written bytes to the device before the file is closed and its
          // times are set.
          fileAccess.getFD().sync();
        }
        catch (java.io.IOException e)
        {
          VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
          ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!",
                                                             ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
          // Unlike in writeBlock, the file is not deleted here. A close failure is only traced, so
          // the original open or write error is the one thrown.
          if (null != f)
          {
            f = null;
          }
          if (null != fileAccess)
          {
            try
            {
              fileAccess.close();
            }
            catch (java.io.IOException ex)
            {
              VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
              VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            }
            // Clearing the handle stops the finally block from closing it a second time.
            fileAccess = null;
          }
          throw VDKException;
        }
      }
      else
      {
        VaultTrace.println("  No file associated with this document.");
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
          fileAccess = null;
          // Times are set only after close, so the writes above cannot change them afterward. This
          // happens only when the file was opened and accessTime is positive.
          if ( (null != tmpStorageLocation) && (0 < accessTime))
          {
            FILEServices.utime(tmpStorageLocation, writeTime, accessTime);
          }
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      catch (Exception e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: Exception: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      fileAccess = null;
      VaultTrace.endMethod("VSDataSource::close(byte[], IVSDocument, String, long, long)");
    }
  }

  /**
   * Copies the associated data file from the first path to the second one.
   */
  public void copyAssociatedData(String sourcePathToAssociatedData,
                                 String mimeType,
                                 IVSDocument sourceDocument,
                                 IVSDocument copyDocument)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::copyAssociatedData(String, String, IVSDocument, IVSDocument)");
    try
    {
      // IOExceptions from the copy are reported as VAULT_E_IOERROR.
      copyFile(sourcePathToAssociatedData, mimeType);
    }
    catch (java.io.IOException e)
    {
      VaultTrace.println("  ERROR: <VAULT_E_IOERROR>!");
      VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
      throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_IOERROR);
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::copyAssociatedData(String, String, IVSDocument, IVSDocument)");
    }
  }

}
