package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;

/**
 *  <CODE>IVSDocument</CODE> interface describes a vault document as the user sessions see it.
 *  The first argument of each method is the OId of the calling user session.
 */
public interface IVSDocument
{
    public byte[] getOId();

    public byte[] getOId(byte[] bUSOId) throws ENOVIVaultError;

    public byte[] getEXTOId(byte[] bUSOId) throws ENOVIVaultError;

    public int getSize(byte[] bUSOId) throws ENOVIVaultError;

    public String getMimeType(byte[] bUSOId) throws ENOVIVaultError;

    public String getLocation(byte[] bUSOId) throws ENOVIVaultError;

    public void setLocation(byte[] bUSOId, String strLocation) throws ENOVIVaultError;

    public VaultTimestamp getCreationTimestamp(byte[] bUSOId) throws ENOVIVaultError;

    public VSDocMandAttHolder getMandAtt(byte[] bUSOId) throws ENOVIVaultError;

    /** Changes the attributes; a null value leaves an attribute unchanged. */
    public void setMandAtt(byte[] bUSOId, String strName, String strDescription, String strMimeType,
                           String strOriginalName, String strOriginalPath, String strOriginalHost)
                           throws ENOVIVaultError;

    public int getStatus(byte[] bUSOId) throws ENOVIVaultError;

    public void setStatus(byte[] bUSOId, int nStatus) throws ENOVIVaultError;

    public boolean isPersistent(byte[] bUSOId) throws ENOVIVaultError;

    /** OId, as a string, of the user session that modifies the document, or null. */
    public String getModUSOId(byte[] bUSOId) throws ENOVIVaultError;

    public int getNumberOfUS();

    public void removeUSFromColl(byte[] bUSOId) throws ENOVIVaultError;

    public void openRead(byte[] bUSOId) throws ENOVIVaultError;

    public byte[] readBlock(byte[] bUSOId, int nOffset, int nLength) throws ENOVIVaultError;

    /** Opens the content for writing: replaced by the blocks written, or kept when bOverWrite is false. */
    public void openWrite(byte[] bUSOId, int nSize, boolean bOverWrite) throws ENOVIVaultError;

    public void writeBlock(byte[] bUSOId, byte[] bData, int nOffset) throws ENOVIVaultError;

    public void close(byte[] bUSOId, long lWriteTime, long lAccessTime, int nMode) throws ENOVIVaultError;

    public void prepare(byte[] bUSOId) throws ENOVIVaultError;

    public void commit(byte[] bUSOId) throws ENOVIVaultError;

    public void rollback(byte[] bUSOId) throws ENOVIVaultError;

    public void disableDeletedException();

    public void enableDeletedException();
}
