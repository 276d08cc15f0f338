package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultUserSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;

import java.util.Enumeration;
import java.util.Vector;

/** 
 *
 *  <CODE>IVSUserSession</CODE> interface decribes the required interface
 *     which must be implemented by a vault user session object.
 *
 */
public interface IVSUserSession {

    /**
    *
    * Returns the Id attached to this user session object.
    *
    * @exception ENOVIVaultError
    */
    public byte [] getOId()
        throws ENOVIVaultError;

    /**
    *
    * Set the OId to this user session object .
    *
    * @exception ENOVIVaultError
    */
    public void setOId(byte[] bOId)
        throws ENOVIVaultError;

    /**
    *
    * Returns the Id attached to the catlet context object.
    *
    * @exception ENOVIVaultError
    */
    public byte [] getCATletCtxtOId()
        throws ENOVIVaultError;

    /** 
    * Set the OId to the catlet context object.
    *
    * @exception ENOVIVaultError
    */
    public void setCATletCtxtOId(byte[] bCATletCtxtOId)
        throws ENOVIVaultError;

    /**
    *
    * Returns the user session object inside this user session object.
    *
    */
    public ENOVIVaultUserSession getCachedUserSession()
        throws ENOVIVaultError;

    /**
    *
    * Set the user session object to this user session object.
    *
    */
    public void setCachedUserSession(ENOVIVaultUserSession 
                                                          ENOVIVaultObject) 
        throws ENOVIVaultError;

    /**
    *
    * Set the alias name  to this user session object.
    *
    */
    public void setAliasName(String strAliasName) 
        throws ENOVIVaultError;

    /**
    *
    * Check if this user session object belong to a Vault Cache server.
    *
    */
    public boolean isVaultCacheServer()
        throws ENOVIVaultError;

    /**
    *
    * Save all the modified documents in associated to this user session object.
    *
    */
    public void save()
        throws ENOVIVaultError;

    /**
    *
    * Close this user session object.
    *
    */
    public void close()
        throws ENOVIVaultError;

    /**
    *
    * Abort all the document images on this Managerlet_Cache transaction map.
    *
    */
    public void abort()
        throws ENOVIVaultError;

    /**
    *
    * Abort the document images refered on this Managerlet_Cache transaction map.
    *
    */
    public void abort(boolean bJustPrepared)
        throws ENOVIVaultError;

    /**
    *
    * Undo the document images on this Managerlet_Cache transaction map.
    *
    */
    public void undo()
        throws ENOVIVaultError;

    /**
    *
    * Prepare all the document images on this Managerlet_Cache transaction map.
    *
    */
    public void prepare()
        throws ENOVIVaultError;

    /**
    *
    * Prepare the document images refered on this Managerlet_Cache transaction map.
    *
    */
    public void prepare(boolean bJustPrepared)
        throws ENOVIVaultError;

    /**
    *
    * Return whether this user session is prepared state.
    *
    */
    public boolean isPrepared()
        throws ENOVIVaultError;

    /**
    *
    * Return whether this user session is in closed state.
    *
    */
    public boolean isClosed()
        throws ENOVIVaultError;

    /**
    *
    * UnPrepare all the document images on this Managerlet_Cache transaction map.
    *
    */
    public void unPrepare()
        throws ENOVIVaultError;

    /**
    *
    * UnPrepare the document images refered on this ManagerMap transaction map.
    *
    */
    public void unPrepare(boolean bJustPrepared)
        throws ENOVIVaultError;

    /**
    *
    * Commit all the document images on this Managerlet_Cache transaction map.
    *
    */
    public void commit()
        throws ENOVIVaultError;

    /**
    *
    * Commit the document images refered on this Managerlet_Cache transaction map.
    *
    */
    public void commit(boolean bJustPrepared)
        throws ENOVIVaultError;

    /**
    *
    * Returns the data source attached to this user session object.
    *
    */
    public IVSDataSource getIVSDataSource()
        throws ENOVIVaultError;
  
    /**
    *
    * Returns the document image corresponding to the document Id defined as input parameter.
    * If the document Id doesn't correspond to an existing document create it  on the disk
    * and multi-keys Managerlet_Cache and return the new document image.
    *
    * @exception ENOVIVaultError
    */
    public IVSDocument createDocumentByOId(byte [] bDocumentOId)
        throws ENOVIVaultError;

    /**
    *
    * Returns the document image corresponding to the document Id defined as input parameter.
    * If the document Id doesn't correspond to an existing document create it  on the disk
    * and multi-keys Managerlet_Cache and return the new document image.
    *
    * @exception ENOVIVaultError
    */
    public IVSDocument createDocumentByOId(byte [] bDocumentOId, String strSignature,
                                           String strLocationId, String strLocationName, 
                                           String strStorageLocationId,
                                           String strICValues, String strStoreAt)
        throws ENOVIVaultError;

    /**
    *
    * Remove the document image corresponding to the document Id defined as input parameter
    * on this user session and this layer (document image server).
    *
    * @exception ENOVIVaultError
    */
    public void removeDocumentByOId(byte [] bDocumentOId)
        throws ENOVIVaultError;

    /**
    *
    * Returns a document image object which correspond to the OId defined as input parameter.
    *
    * @exception ENOVIVaultError
    */
    public IVSDocument getDocumentByOId(byte [] bDocumentOId)
        throws ENOVIVaultError;

    /**
    *
    * Get all the document collection which identified on list of document OIds.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getDocumentCollByOIdColl(java.util.Vector DocumentOIds)
         throws ENOVIVaultError;    

    /**
    *
    * Get the OId of all document objects in the user session objects.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getDocumentOIds() throws ENOVIVaultError;

    
    /**
    *
    * Get 'NbDoc' document objects from within 
    * the user session objects.   If the document OId
    * is defined (not empty), these objects are next 
    * 'NbDoc' objects of the specified object.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getDocuments(int iNbDoc, byte[] bReferenceDocumentOId)
                                 throws ENOVIVaultError;

    /**
    *
    * Get the document objects which are updated from user session.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getUpdatedDocs(VaultTimestamp objVaultTimestamp)
        throws ENOVIVaultError;


    /**
    *
    * Get the document objects which are updated from user session 
    * but for a list of document images.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getUpdatedDocs(VaultTimestamp objVaultTimestamp, java.util.Vector bDocumentOIds)
        throws ENOVIVaultError;

   /**
    *
    * Get the document objects which are deleted from user session.
    *
    * @exception ENOVIVaultError
    */
    public java.util.Enumeration getDeletedDocs(VaultTimestamp objVaultTimestamp)
        throws ENOVIVaultError;

    /**
    *
    * Get the document collection within the user session.
    *
    * @exception ENOVIVaultError 
    */
    public Enumeration getDocumentColl() 
        throws ENOVIVaultError;
    /**
    *
    * Add the document object on command line to user session.
    *
    * @exception ENOVIVaultError
    */
    public void addDocToUSColl(IVSDocument ENOVIVaultObj, byte [] bUSOid, 
                               boolean bInsert, boolean bAtFirst, int indexToInsertAt)
        throws ENOVIVaultError;

    /**
    *
    * Remove the document object from user session.
    *
    * @exception ENOVIVaultError
    */
    public void removeDocToUSColl(IVSDocument ENOVIVaultObj, byte [] bUSOid, int indexToRemoveAt)
        throws ENOVIVaultError;

    /**
    *
    * Get the 'InetAddressLocalRemotePort' attached to this user session.
    *
    * @exception ENOVIVaultError
    */
    public String getTMInetAddressLocalRemotePort()
        throws ENOVIVaultError;

    /**
    *
    * Get the 'getTMLocalPort' attached to this user session.
    *
    * @exception ENOVIVaultError
    */
    public long getTMLocalPort()
        throws ENOVIVaultError;

    /**
    *
    * Get the 'getTMRemotePort' attached to this user session.
    *
    * @exception ENOVIVaultError
    */
    public long getTMRemotePort()
        throws ENOVIVaultError;


    /**
    *
    * Check if the "refresh document" has to be done to sync with another Vault Cache server.
    *
    * @exception ENOVIVaultError
    */
    public boolean isRefreshDocForCacheEnabled()
        throws ENOVIVaultError;

    /**
    *
    * Set the "refresh document" option for a Vault Cache server running 
    * with two federate server (one on master table stream and other one on master document cache stream).
    * It meens that our Vault Cache server will be able to receive update from the Vault Server on cache line stream.
    *
    * @exception ENOVIVaultError
    */
    public void enableRefreshDocForCache()
        throws ENOVIVaultError;

   /**
    *
    * Remove the "refresh document" option for a regular Vault Cache server running 
    * with one federate server (on master table stream).
    * It meens that our Vault Cache server will be able to be update from the Vault Server on cache line stream only.
    *
    * @exception ENOVIVaultError
    */
    public void disableRefreshDocForCache() 
        throws ENOVIVaultError;

   /**
    *
    * Get current timestamp.
    *
    * @exception ENOVIVaultError
    */
    public VaultTimestamp getCurrentTimestamp()
        throws ENOVIVaultError;

    /**
    *
    * Increase the ref counter on this object.
    *
    * @exception ENOVIVaultError
    */
    public void addRef()
        throws ENOVIVaultError;

    /**
    *
    * Decrease the ref counter on this object.
    *
    * @exception ENOVIVaultError
    */
    public void release()
        throws ENOVIVaultError;

    /**
    *
    * Get ref counter value in this object.
    *
    * @exception ENOVIVaultError
    */
    public int getRefCount()
        throws ENOVIVaultError;

   /**
    *
    * Get the alias name of this object.
    *
    * @exception ENOVIVaultError
    */
    public String getAliasName()
        throws ENOVIVaultError;
    /**
    *
    * Get info for a container of document image
    *
    * @exception ENOVIVaultError
    */
    public java.util.Vector getDocsCacheInfo(java.util.Vector vecOids) 
                   throws ENOVIVaultError;
    

    /**
    *
    * Froze the document image in the cache
    *
    * @exception ENOVIVaultError
    */
    public void frozeDocImg(byte [] bParentDocOId, java.util.Vector DocOids) 
                   throws ENOVIVaultError;

    /**
    *
    * Unfroze the document image in the cache
    *
    * @exception ENOVIVaultError
    */
    public void unfrozeDocImg(byte [] bParentDocOId, java.util.Vector DocOids) 
                   throws ENOVIVaultError;
                
    /**
     *
     * Adds a cache server of our Vault Cache.
     *
     */
     public void addCacheSrv(VSServerRef ENOVIVaultServerRef);

    /**
     *
     * Remove a cache server of our Vault Cache.
     *
     */
     public void removeCacheSrv(VSServerRef ENOVIVaultServerRef);

    /**
     *
     * Returns an enumeration of the cache servers of this Vault Cache server.
     *
     */
    public java.util.Enumeration getCacheSrvEnum();

    /** 
     * Set multi-user flag for this user session 
     * 
     * @param flag multi-user flag value
     */
    public void  setMultiUser(boolean flag);
  
    /** 
     * Get the multi-user flag value for this user session 
     *
     * @return boolean <code>true</code> if it is a multi-user mode segmented server 
     *    <code>false</code>  if it is not a multi-user mode segmented server 
     */
    public boolean isMultiUser();

}
