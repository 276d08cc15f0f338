/*
 * Declares data access for one user session's documents. setIVSUserSession binds the session;
 * other calls fetch documents or their OIds, list documents updated or deleted since a
 * VaultTimestamp, and take VSHTable or Vector sets to prepare, then commit or roll back.
 * Reservation (resa) calls insert, update, order, reset and delete rows. openRead, openWrite,
 * readBlock, writeBlock and close move content for one IVSDocument. Every method except
 * setIVSUserSession and removeFile declares ENOVIVaultError.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  <CODE>IVSDataSource</CODE> interface describes the database rows and the files of the
 *  documents of one user session.
 */
public interface IVSDataSource
{
    public void setIVSUserSession(IVSUserSession p_IVSUserSession);

    public IVSDocument getDocument(byte[] vDocOId) throws ENOVIVaultError;

    public Enumeration getDocumentOIds() throws ENOVIVaultError;

    /**
     * FetchSize, an alias name and an OId are all given together in one call.
     */
    public Enumeration getDocuments(int FetchSize, String AliasName, byte[] OId) throws ENOVIVaultError;

    public Enumeration getUpdatedDocs(VaultTimestamp timeStamp) throws ENOVIVaultError;

    /**
     * This overload narrows the timestamp query to the OIds held in the Vector.
     */
    public Enumeration getUpdatedDocs(VaultTimestamp iTimestamp, Vector iOIds) throws ENOVIVaultError;

    public Enumeration getDeletedDocs(VaultTimestamp aSince) throws ENOVIVaultError;

    /**
     * Created documents are given with a transaction id and a VSHTable, updated ones with an alias
     * name, and deleted ones with a table alone.
     */
    public void prepareCREATEDDocs(String transactionId_i, VSHTable SKHTable_i) throws ENOVIVaultError;

    public void prepareUPDATEDDocs(String i_svVaultAliasName, VSHTable ht) throws ENOVIVaultError;

    public void prepareDELETEDDocs(VSHTable HashDelDocObj) throws ENOVIVaultError;

    public void prepareDELETEDCachedDocs(Vector p_VectorCachedDocs) throws ENOVIVaultError;

    /**
     * Takes the created and updated tables only; there is no deleted-documents parameter.
     */
    public void unprepare(VSHTable createdDocs, VSHTable updatedDocs) throws ENOVIVaultError;

    public void commit() throws ENOVIVaultError;

    public void rollback() throws ENOVIVaultError;

    public void releaseDBConnection() throws ENOVIVaultError;

    public boolean isDataSourceDBConnected() throws ENOVIVaultError;

    /**
     * The three enumerations are passed with a separate document count, aNumberOfDocs.
     */
    public void indexDocuments(Enumeration aCreatedDocsEum, Enumeration aUpdatedDocsEum,
                               Enumeration aDeletedDocsEum, int aNumberOfDocs) throws ENOVIVaultError;

    public long getVaultSize() throws ENOVIVaultError;

    /**
     * sizeToClean is a long, like the value getVaultSize returns.
     */
    public Vector getDocToRemoveColl(long sizeToClean) throws ENOVIVaultError;

    public VSDocResa getResaByOId(byte[] oidDoc) throws ENOVIVaultError;

    /**
     * Two overloads exist: one takes no argument, the other narrows the lookup to a document OId.
     */
    public VSDocResa getOrderedResa() throws ENOVIVaultError;

    public VSDocResa getOrderedResa(byte[] docOId) throws ENOVIVaultError;

    public void resetResa() throws ENOVIVaultError;

    public void deleteResa(byte[] docOid) throws ENOVIVaultError;

    /**
     * insertResa and updateResa take the same ten values in the same order, so a caller can switch
     * between them without reordering arguments.
     */
    public void insertResa(byte[] DocOid, String AliasServer, String Service, String HostName, int ListenPort,
                           int LockStatus, VaultTimestamp LockDate, byte[] LockSession, byte[] CmdOid,
                           String DocLocation) throws ENOVIVaultError;

    public void updateResa(byte[] docOid, String aliasName, String serviceName, String hostName, int listenPort,
                           int lockStatus, VaultTimestamp lockDate, byte[] lockSession, byte[] commandOid,
                           String docLocation) throws ENOVIVaultError;

    public String getDocLocation(byte[] byaOId) throws ENOVIVaultError;

    public boolean isDocInDB(byte[] docOId) throws ENOVIVaultError;

    public void deleteDoc(byte[] byaOId) throws ENOVIVaultError;

    public void frozeDocImg(byte[] byaOId, Vector vData) throws ENOVIVaultError;

    public void unfrozeDocImg(byte[] byaOId, Vector vData) throws ENOVIVaultError;

    public void openRead(byte[] userSessionOid, byte[] documentOid, VaultTimestamp lastVersionTimestamp)
                         throws ENOVIVaultError;

    /**
     * Returns a String and takes both a lock session id (int) and a lock session OId (bytes).
     */
    public String openWrite(byte[] userSessionOid, int size, boolean isCommited, IVSDocument document,
                            String md5CheckSum, String prefix, String lockOwner, int overWriteMode,
                            int lockSessionId, byte[] lockSessionOid, String lockSessionLabel)
                            throws ENOVIVaultError;

    /**
     * readBlock and writeBlock both take the document together with a temporary storage location
     * string.
     */
    public byte[] readBlock(byte[] dataBuffer, int offset, int length, IVSDocument vaultDocument,
                            String tmpStorageLocation) throws ENOVIVaultError;

    public void writeBlock(byte[] metaData, byte[] dataBuffer, int offset, IVSDocument vaultDocument,
                           String tmpStorageLocation) throws ENOVIVaultError;

    /**
     * close takes the write time, the access time and the mode, in the same order as
     * IVSDocument.close.
     */
    public void close(byte[] metaData, IVSDocument vaultDocument, String tmpStorageLocation, long writeTime,
                      long accessTime, int mode) throws ENOVIVaultError;

    public void copyAssociatedData(String sourcePathToAssociatedData, String targetPathToAssociatedData,
                                   IVSDocument sourceDocument, IVSDocument copyDocument) throws ENOVIVaultError;

    public void removeFile(byte[] localTX, String fileName, byte[] index, IVSDocument localOBJ);
}
