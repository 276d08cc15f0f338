/*
 * Keeps a vault document's committed attributes and, for a persistent document being changed, a
 * second VSDocument image that holds the changes of the one modifying user session. Every accessor
 * picks its object through getReadObjectView, so the modifier sees its image and every other
 * session sees the committed values. modify claims the document for a session, and the content
 * calls openWrite, writeBlock and close go through that session's data source, with each session's
 * open mode kept in _OpenColl. commit copies the image into the committed object and removes
 * replaced files, while rollback drops the image and the content it wrote. On a cache server,
 * getStatus keeps newer master attributes and openRead applies them, with fetchContent copying the
 * master's content into local storage and the cache size property. The public methods synchronize
 * on the document, so the sessions sharing it take turns.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultDocument;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.io.File;
import java.util.Arrays;

/**
 *
 * Class :          VSDocument
 *
 * Description :    A vault document: its attributes and the file of its content. One object is
 *                  shared by the user sessions. The session that creates, updates or deletes it
 *                  works on a new image until it commits; the other sessions read the committed
 *                  document. Its status is 1 created, 2 updated, 3 deleted or 4 committed. The
 *                  content goes through the data source of the calling user session.
 */
public class VSDocument implements IVSDocument
{
    public byte[]         _OId                  = null;
    public byte[]         _EXTOId               = null;
    /**
     * -1 means unknown: getSize then measures the file at the location.
     */
    public int            _nvSize               = -1;
    public String         _svName               = null;
    public String         _svDescription        = null;
    public String         _svMimeType           = null;
    public String         _svLocation           = null;
    public String         _svOriginalName       = null;
    public String         _svOriginalPath       = null;
    public String         _svOriginalHost       = null;
    public VaultTimestamp _dvCreationTimestamp  = null;
    public VaultTimestamp _dvLastModTimestamp   = null;
    /** Last content access and modification, in seconds. */
    public long           _nvLastContentAccess  = 0;
    public long           _nvLastContentModif   = 0;
    /**
     * Set from the constructor argument; commit leaves 3 on a deleted document and 4 on any other.
     */
    public int            _nvStatus             = -1;
    /** True while a user session has changes of this document that are not committed. */
    public boolean        _IsModified           = false;
    /** True when this image has content written that is not committed. */
    public boolean        _IsAttDocModified     = false;
    /** OId of the content version; its files are named after it. */
    public byte[]         _AttDocVersOId        = null;
    public VSDocResa      _VSDocResa            = null;
    public VSServerRef    _VSServerRef          = null;
    /** Image of the changes of the modifying user session, for a persistent document. */
    public VSDocument     _VSDocumentNewImage   = null;
    /** On a cache server, the master's attributes of a newer version, taken at the next read. */
    public ENOVIDocMandAttHolder _MasterMandAtt = null;

    /**
     * getUserSession casts it to IVSUserSessionFactory, so the session given to the constructor
     * must implement that interface.
     */
    protected IVSSession  _IVSSession           = null;
    protected boolean     _IsPersistent         = false;
    protected int         _nvFrozenImage        = -1;
    /**
     * OId string of the one user session allowed to change the document, or null when no change is
     * pending; modify refuses any other session, and commit and rollback clear it.
     */
    protected String      _svModUSOId           = null;
    /**
     * While true, getView throws for a view whose status is 3; disableDeletedException lets a
     * deleted document still be read.
     */
    protected boolean     _IsDeletedException   = true;
    /** User sessions that use the document, by OId string. */
    protected VSHTable    _USColl               = new VSHTable();
    /** Open mode ("R" or "W") of the document in each user session, by OId string. */
    protected VSHTable    _OpenColl             = new VSHTable();

    public VSDocument(byte[] bOId, byte[] bEXTOId, int nSize, String strName, String strDescription,
                      String strMimeType, String strLocation, String strOriginalName, String strOriginalPath,
                      String strOriginalHost, VaultTimestamp dCreationTimestamp, VaultTimestamp dLastModTimestamp,
                      IVSSession oIVSSession, IVSUserSession oIVSUserSession, boolean bIsPersistent,
                      boolean bIsNew, int nStatus, int nFrozenImage)
    {
        // One timestamp serves both defaults, so a document built without times gets equal
        // creation and modification times.
        VaultTimestamp l_dNow = new VaultTimestamp(System.currentTimeMillis());
        _OId                 = bOId;
        _EXTOId              = bEXTOId;
        _nvSize              = nSize;
        _svName              = strName;
        _svDescription       = strDescription;
        _svMimeType          = strMimeType;
        _svLocation          = strLocation;
        _svOriginalName      = strOriginalName;
        _svOriginalPath      = strOriginalPath;
        _svOriginalHost      = strOriginalHost;
        _dvCreationTimestamp = (null != dCreationTimestamp) ? dCreationTimestamp : l_dNow;
        _dvLastModTimestamp  = (null != dLastModTimestamp) ? dLastModTimestamp : l_dNow;
        _IVSSession          = oIVSSession;
        _IsPersistent        = bIsPersistent;
        _IsModified          = bIsNew;
        _nvStatus            = nStatus;
        _nvFrozenImage       = nFrozenImage;
        // Without a user session, as newImage builds it, the document has no user session recorded
        // and no modifier.
        if (null != oIVSUserSession)
        {
            String l_svUSOId = VaultServices.seqToString(oIVSUserSession.getOId());
            _USColl.put(l_svUSOId, oIVSUserSession);
            // Statuses 1 to 3 mean the session is changing the document, so it becomes the
            // modifier; status 4 leaves none.
            if ((1 == nStatus) || (2 == nStatus) || (3 == nStatus))
            {
                _svModUSOId = l_svUSOId;
            }
            // An updated document starts with an image of status 2 copied from these values, so
            // the other sessions keep reading this object unchanged.
            if (2 == nStatus)
            {
                _VSDocumentNewImage = newImage(2);
                _IsModified = true;
            }
        }
    }

    /** Copy of the committed document, the start of a new image. */
    protected VSDocument newImage(int nStatus)
    {
        // Passing no user session keeps the constructor from making an image of the image, and
        // bIsNew false leaves the copy unmodified.
        VSDocument l_Image = new VSDocument(_OId, _EXTOId, _nvSize, _svName, _svDescription, _svMimeType, _svLocation,
                                            _svOriginalName, _svOriginalPath, _svOriginalHost, _dvCreationTimestamp,
                                            _dvLastModTimestamp, _IVSSession, null, _IsPersistent, false, nStatus,
                                            _nvFrozenImage);
        // These fields are not constructor arguments and are copied by hand, so the image first
        // points at the committed content file until openWrite gives it its own.
        l_Image._AttDocVersOId       = _AttDocVersOId;
        l_Image._nvLastContentAccess = _nvLastContentAccess;
        l_Image._nvLastContentModif  = _nvLastContentModif;
        return l_Image;
    }

    protected boolean isModifier(byte[] bUSOId)
    {
        // Compares OId strings, so two arrays holding the same bytes count as the same session.
        return (null != _svModUSOId) && _svModUSOId.equals(VaultServices.seqToString(bUSOId));
    }

    /** The document as the user session sees it: its new image for the modifying session. */
    public synchronized VSDocument getReadObjectView(byte[] bUSOId)
    {
        // Other sessions, and the modifier of a document changed in place without an image, read
        // this object.
        return ((null != _VSDocumentNewImage) && isModifier(bUSOId)) ? _VSDocumentNewImage : this;
    }

    protected VSDocument getView(byte[] bUSOId) throws ENOVIVaultError
    {
        VSDocument l_View = getReadObjectView(bUSOId);
        // The status tested is that of the view: a session deleting the document already sees it
        // deleted, while other sessions still read the committed status.
        if ((3 == l_View._nvStatus) && (true == _IsDeletedException))
        {
            throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOCUMENT_DELETED>!!!",
                                      ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED);
        }
        return l_View;
    }

    protected IVSUserSession getUserSession(byte[] bUSOId) throws ENOVIVaultError
    {
        // Precondition: the session object implements IVSUserSessionFactory, or the cast throws
        // ClassCastException.
        return ((IVSUserSessionFactory) _IVSSession).getIVSUserSession(bUSOId);
    }

    protected IVSDataSource getDataSource(byte[] bUSOId) throws ENOVIVaultError
    {
        return getUserSession(bUSOId).getIVSDataSource();
    }

    /**
     * Makes the user session the modifying session, with a new image for a persistent document,
     * and files the document under the new status in the session.
     */
    protected VSDocument modify(byte[] bUSOId, int nStatus) throws ENOVIVaultError
    {
        String l_svUSOId = VaultServices.seqToString(bUSOId);
        // A second session trying to change a document with pending changes fails here; the
        // modifying session may call modify again and keeps its image.
        if ((null != _svModUSOId) && (false == _svModUSOId.equals(l_svUSOId)))
        {
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDSTATUS> document modified by another user session!!!",
                                      ENOVIVaultError.VAULT_E_INVALIDSTATUS);
        }
        // getView also refuses changes to a document the view shows deleted, unless the deleted
        // exception is disabled.
        VSDocument l_View = getView(bUSOId);
        // First change of a committed persistent document makes a fresh image with the new status;
        // later changes reuse the image getView returned, and a non-persistent document is changed
        // in place.
        if ((l_View == this) && (true == _IsPersistent))
        {
            _VSDocumentNewImage = newImage(nStatus);
            l_View = _VSDocumentNewImage;
        }
        else if ((2 == nStatus) && (1 == l_View._nvStatus))
        {
            // A created document stays created while it changes.
            nStatus = 1;
        }
        // On an existing image a later setStatus(3) lands here, so commit then takes the delete
        // path.
        l_View._nvStatus = nStatus;
        _svModUSOId = l_svUSOId;
        _IsModified = true;
        // Registers the document and its status in the session, which is how the session's commit
        // or rollback reaches it.
        IVSUserSession l_IVSUserSession = getUserSession(bUSOId);
        _USColl.put(l_svUSOId, l_IVSUserSession);
        l_IVSUserSession.addDocToUSColl(this, _OId, true, false, nStatus);
        // The server that holds the reserved document takes part in the session's transaction.
        l_IVSUserSession.addCacheSrv(_VSServerRef);
        return l_View;
    }

    /** Content of a committed image is no longer needed: its file goes. */
    protected static void deleteFile(String strLocation)
    {
        // A null location, as on a document without content, does nothing.
        if (null != strLocation)
        {
            // The result of delete is not checked, so a file that is already gone raises no error.
            new File(strLocation).delete();
        }
    }

    public byte[] getOId()
    {
        return _OId;
    }

    public byte[] getOId(byte[] bUSOId) throws ENOVIVaultError
    {
        return _OId;
    }

    public synchronized byte[] getEXTOId(byte[] bUSOId) throws ENOVIVaultError
    {
        return getView(bUSOId)._EXTOId;
    }

    public synchronized int getSize(byte[] bUSOId) throws ENOVIVaultError
    {
        VSDocument l_View = getView(bUSOId);
        // Unknown size with a location reads the file length; a file that does not exist gives 0.
        if ((0 > l_View._nvSize) && (null != l_View._svLocation))
        {
            return (int) new File(l_View._svLocation).length();
        }
        return l_View._nvSize;
    }

    public synchronized String getMimeType(byte[] bUSOId) throws ENOVIVaultError
    {
        return getView(bUSOId)._svMimeType;
    }

    public synchronized String getLocation(byte[] bUSOId) throws ENOVIVaultError
    {
        return getView(bUSOId)._svLocation;
    }

    public synchronized void setLocation(byte[] bUSOId, String strLocation) throws ENOVIVaultError
    {
        // Uses getReadObjectView rather than getView, so the location can be set on a view marked
        // deleted and without making the session the modifier.
        getReadObjectView(bUSOId)._svLocation = strLocation;
    }

    public synchronized VaultTimestamp getCreationTimestamp(byte[] bUSOId) throws ENOVIVaultError
    {
        return getView(bUSOId)._dvCreationTimestamp;
    }

    public synchronized VSDocMandAttHolder getMandAtt(byte[] bUSOId) throws ENOVIVaultError
    {
        VSDocument l_View = getView(bUSOId);
        // getSize is called rather than reading _nvSize, so an unknown size is resolved from the
        // file; the OId is always the committed one.
        VSDocMandAttHolder l_Holder = new VSDocMandAttHolder(_OId, l_View._svName, l_View._svDescription,
                                                             l_View._svMimeType, l_View._svLocation, getSize(bUSOId),
                                                             l_View._svOriginalName, l_View._svOriginalPath,
                                                             l_View._svOriginalHost, l_View._dvCreationTimestamp,
                                                             l_View._dvLastModTimestamp, l_View._AttDocVersOId,
                                                             l_View._EXTOId, l_View._nvStatus);
        l_Holder._nvLastContentModif = l_View._nvLastContentModif;
        return l_Holder;
    }

    public synchronized void setMandAtt(byte[] bUSOId, String strName, String strDescription, String strMimeType,
                                        String strOriginalName, String strOriginalPath, String strOriginalHost)
                                        throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::setMandAtt");
        try
        {
            // Status 2 makes the session the modifier, so the new values land on its image and
            // other sessions keep the committed values until commit.
            VSDocument l_View = modify(bUSOId, 2);
            // A null argument leaves that attribute unchanged, so a caller passes only what it
            // changes.
            if (null != strName)         l_View._svName         = strName;
            if (null != strDescription)  l_View._svDescription  = strDescription;
            if (null != strMimeType)     l_View._svMimeType     = strMimeType;
            if (null != strOriginalName) l_View._svOriginalName = strOriginalName;
            if (null != strOriginalPath) l_View._svOriginalPath = strOriginalPath;
            if (null != strOriginalHost) l_View._svOriginalHost = strOriginalHost;
            l_View._dvLastModTimestamp = new VaultTimestamp(System.currentTimeMillis());
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::setMandAtt");
        }
    }

    /**
     * On a cache server, a user session that refreshes its documents asks the master for the
     * attributes of a persistent document: the master's not-found or deleted error comes as it is.
     */
    public synchronized int getStatus(byte[] bUSOId) throws ENOVIVaultError
    {
        // Only the committed object of a persistent document is refreshed; the modifier of an
        // image gets its own status without asking the master.
        VSDocument l_View = getReadObjectView(bUSOId);
        if ((l_View == this) && (true == _IsPersistent))
        {
            IVSUserSession l_IVSUserSession = getUserSession(bUSOId);
            if ((true == l_IVSUserSession.isRefreshDocForCacheEnabled()) && (true == l_IVSUserSession.isVaultCacheServer())
                && (null != l_IVSUserSession.getCachedUserSession()))
            {
                ENOVIDocMandAttHolder l_Holder = l_IVSUserSession.getCachedUserSession().getDocument(_OId).getMandAttr();
                // Master attributes are kept only when their modification time differs from this
                // copy or the local file is missing, and openRead applies them and fetches the
                // content.
                _MasterMandAtt = isDocContentUpToDate(bUSOId, l_Holder) ? null : l_Holder;
            }
        }
        return l_View._nvStatus;
    }

    /** Status 2 (updated) or 3 (deleted) starts that change in the user session. */
    public synchronized void setStatus(byte[] bUSOId, int nStatus) throws ENOVIVaultError
    {
        // Statuses 1 and 4 cannot be set here: creation comes from the constructor and status 4
        // from commit.
        if ((2 != nStatus) && (3 != nStatus))
        {
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDSTATUS> status <" + nStatus + ">!!!",
                                      ENOVIVaultError.VAULT_E_INVALIDSTATUS);
        }
        modify(bUSOId, nStatus);
    }

    public synchronized boolean isPersistent(byte[] bUSOId) throws ENOVIVaultError
    {
        return _IsPersistent;
    }

    public synchronized String getModUSOId(byte[] bUSOId) throws ENOVIVaultError
    {
        return _svModUSOId;
    }

    public synchronized int getNumberOfUS()
    {
        return _USColl.size();
    }

    public synchronized void removeUSFromColl(byte[] bUSOId) throws ENOVIVaultError
    {
        String l_svUSOId = VaultServices.seqToString(bUSOId);
        // Both maps are cleared, so a session that leaves also ends its open mode.
        _USColl.remove(l_svUSOId);
        _OpenColl.remove(l_svUSOId);
    }

    /** Opens the content for reading; a document the session writes answers VAULT_E_ALREADYOPENED. */
    public synchronized void openRead(byte[] bUSOId) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::openRead");
        try
        {
            String l_svUSOId = VaultServices.seqToString(bUSOId);
            VSDocument l_View = getView(bUSOId);
            // A session that opened the document for writing cannot also read it; a second
            // openRead by a reader only marks it R again.
            if ("W".equals(_OpenColl.get(l_svUSOId)))
            {
                throw new ENOVIVaultError("ERROR: <VAULT_E_ALREADYOPENED> document opened for writing!!!",
                                          ENOVIVaultError.VAULT_E_ALREADYOPENED);
            }
            IVSUserSession l_IVSUserSession = getUserSession(bUSOId);
            // With refresh disabled, pending master attributes are ignored and the local copy is
            // read as it stands.
            ENOVIDocMandAttHolder l_Master = (true == l_IVSUserSession.isRefreshDocForCacheEnabled()) ? _MasterMandAtt : null;
            // Fetches only for the committed object on a cache server with a master session, when
            // the local file is missing or the master has a newer version.
            if ((l_View == this) && (true == l_IVSUserSession.isVaultCacheServer())
                && (null != l_IVSUserSession.getCachedUserSession())
                && ((null == _svLocation) || (false == new File(_svLocation).exists()) || (null != l_Master)))
            {
                // Kept so that a failed fetch puts back the old modification time and the pending
                // master attributes, and the next openRead tries again; the other attributes stay
                // as taken from the master.
                VaultTimestamp l_dvPrevLastMod = _dvLastModTimestamp;
                if (null != l_Master)
                {
                    _EXTOId              = l_Master._bvEXTOId;
                    _svName              = l_Master._svName;
                    _svDescription       = l_Master._svDescription;
                    _svMimeType          = l_Master._svMimeType;
                    _svOriginalName      = l_Master._svOriginalName;
                    _svOriginalPath      = l_Master._svOriginalPath;
                    _svOriginalHost      = l_Master._svOriginalHost;
                    _dvLastModTimestamp  = l_Master._dvLastModTimestamp;
                    _MasterMandAtt       = null;
                }
                boolean l_IsFetched = false;
                try
                {
                    fetchContent(bUSOId, l_IVSUserSession);
                    l_IsFetched = true;
                }
                finally
                {
                    if ((false == l_IsFetched) && (null != l_Master))
                    {
                        _dvLastModTimestamp = l_dvPrevLastMod;
                        _MasterMandAtt      = l_Master;
                    }
                }
            }
            // On a cache server the read is logged with its time, which orders the cache cleaning.
            l_IVSUserSession.getIVSDataSource().openRead(bUSOId, _OId, new VaultTimestamp(System.currentTimeMillis()));
            // Seconds since the epoch; for the modifier the image's field changes, not the
            // committed one.
            l_View._nvLastContentAccess = System.currentTimeMillis() / 1000;
            // Marks the session as reader, so openWrite from it fails until close, rollback or
            // removeUSFromColl.
            _OpenColl.put(l_svUSOId, "R");
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::openRead");
        }
    }

    /**
     * Copies the content from the master vault of a cache server into this server's storage, and
     * records its location in the database.
     */
    protected void fetchContent(byte[] bUSOId, IVSUserSession oIVSUserSession) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::fetchContent");
        try
        {
            IVSDataSource l_IVSDataSource = oIVSUserSession.getIVSDataSource();
            ENOVIVaultDocument l_Master = oIVSUserSession.getCachedUserSession().getDocument(_OId);
            l_Master.openRead(true);
            int l_nvSize;
            // A new 16-byte content version OId, so the copy is written as a new version rather
            // than over the current file.
            byte[] l_AttDocVersOId = new byte[16];
            String l_svTmpLocation;
            try
            {
                l_nvSize = l_Master.getSize();
                OID.getOID(l_AttDocVersOId);
                l_svTmpLocation = l_IVSDataSource.openWrite(bUSOId, l_nvSize, true, this, _svName, _svDescription,
                                                            _svMimeType, 1, _nvStatus, l_AttDocVersOId, _svLocation);
                try
                {
                    byte[] l_Buffer = new byte[l_Master.getBlockSize()];
                    // Reads at most one block and never past the master's size; a read of 0 or
                    // less ends the copy early. Example: size 10000 with blocks of 4096 reads
                    // 4096, 4096 and 1808 at offsets 0, 4096 and 8192.
                    for (int l_nvDone = 0; l_nvDone < l_nvSize;)
                    {
                        int l_nvRead = l_Master.readBlock(l_Buffer, 0, Math.min(l_Buffer.length, l_nvSize - l_nvDone), true);
                        if (0 >= l_nvRead)
                        {
                            break;
                        }
                        // copyOf trims the buffer to the bytes read, as the last block is usually
                        // shorter.
                        l_IVSDataSource.writeBlock(bUSOId, Arrays.copyOf(l_Buffer, l_nvRead), l_nvDone, this, l_svTmpLocation);
                        l_nvDone += l_nvRead;
                    }
                }
                finally
                {
                    // The data source close runs even when reading the master throws.
                    l_IVSDataSource.close(bUSOId, this, l_svTmpLocation, 0, 0, -1);
                }
            }
            finally
            {
                l_Master.close(true);
            }
            // Location, version and size are set before the database update so prepareUPDATEDDocs
            // sees the new content, which is flagged as modified only while it is prepared and
            // committed.
            String l_svOldLocation = _svLocation;
            _svLocation       = l_svTmpLocation;
            _AttDocVersOId    = l_AttDocVersOId;
            _nvSize           = l_nvSize;
            _IsAttDocModified = true;
            VSHTable l_Documents = new VSHTable();
            l_Documents.put(VaultServices.seqToString(_OId), this);
            try
            {
                l_IVSDataSource.prepareUPDATEDDocs(oIVSUserSession.getAliasName(), l_Documents);
                l_IVSDataSource.commit();
            }
            finally
            {
                _IsAttDocModified = false;
                // Loops while the data source still reports a database connection, releasing one
                // each time.
                while (true == l_IVSDataSource.isDataSourceDBConnected())
                {
                    l_IVSDataSource.releaseDBConnection();
                }
            }
            long l_lvOldSize = 0;
            // The old file goes only when it differs from the new one and no pending image still
            // points at it, since an uncommitted image can share the committed file.
            if ((null != l_svOldLocation) && (false == l_svOldLocation.equals(l_svTmpLocation))
                && ((null == _VSDocumentNewImage) || (false == l_svOldLocation.equals(_VSDocumentNewImage._svLocation))))
            {
                l_lvOldSize = new File(l_svOldLocation).length();
                deleteFile(l_svOldLocation);
            }
            // The cache grows by the content, less the replaced copy removed above.
            ENOVIVaultProperties l_Properties = _IVSSession.getIVaultProperties();
            // Locked on the properties object, because fetches of different documents hold
            // different document locks and could otherwise overwrite each other's size update.
            synchronized (l_Properties)
            {
                String l_svCacheSize = l_Properties.getProperty("VaultServer_Cache_Size");
                // A missing property counts as 0.
                long l_lvCacheSize = (null == l_svCacheSize) ? 0 : Long.parseLong(l_svCacheSize);
                // Sizes in KB rounded up. Example: new content of 2500 bytes replacing 1000 bytes
                // adds 3 - 1 = 2 KB.
                l_Properties.setProperty("VaultServer_Cache_Size", Long.toString(l_lvCacheSize + (l_nvSize + 1023) / 1024
                                                                                 - (l_lvOldSize + 1023) / 1024));
            }
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::fetchContent");
        }
    }

    /**
     * Opens the content for reading, as a client opens a document it has named. On a server for
     * web clients, a document the client names another server for is reserved: the server's docs
     * catcher copies its content from that server.
     */
    public synchronized VSDocument openNSRead(byte[] bUSOId, boolean bNoRefresh, String strVaultAliasName,
                                              String strVaultServerName, String strVaultServerHostName,
                                              int nVaultServerDaemonPort) throws ENOVIVaultError
    {
        // The read is opened first, so a refused read or a failed fetch leaves no reservation.
        openRead(bUSOId);
        // Reserves at most once per document, only for a persistent one, only when an alias is
        // given and the property is the string true.
        if ((null != strVaultAliasName) && (null == _VSDocResa) && (true == _IsPersistent)
            && "true".equals(_IVSSession.getIVaultProperties().getProperty("VaultServer_VSForWCV")))
        {
            VaultTimestamp l_dNow = new VaultTimestamp(System.currentTimeMillis());
            // Lock status 1, the session as lock holder and no command OId; the row is inserted
            // before the reservation is kept in memory, so a failed insert leaves neither.
            getDataSource(bUSOId).insertResa(_OId, strVaultAliasName, strVaultServerName, strVaultServerHostName,
                                             nVaultServerDaemonPort, 1, l_dNow, bUSOId, null, _svLocation);
            _VSServerRef = new VSServerRef(strVaultAliasName, strVaultServerName, strVaultServerHostName,
                                           nVaultServerDaemonPort);
            _VSDocResa   = new VSDocResa(_OId, _VSServerRef, 1, l_dNow, bUSOId, null, _svLocation);
        }
        // The modifying session gets its image, any other session this object.
        return getReadObjectView(bUSOId);
    }

    public synchronized byte[] readBlock(byte[] bUSOId, int nOffset, int nLength) throws ENOVIVaultError
    {
        VSDocument l_View = getView(bUSOId);
        // Reads from the view's location, so the modifier reads the content it has written.
        return getDataSource(bUSOId).readBlock(null, nOffset, nLength, this, l_View._svLocation);
    }

    public synchronized void openWrite(byte[] bUSOId, int nSize, boolean bOverWrite) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::openWrite");
        try
        {
            String l_svUSOId = VaultServices.seqToString(bUSOId);
            // Any open mode of this session, R or W, refuses the write.
            if (null != _OpenColl.get(l_svUSOId))
            {
                throw new ENOVIVaultError("ERROR: <VAULT_E_ALREADYOPENED> document already opened!!!",
                                          ENOVIVaultError.VAULT_E_ALREADYOPENED);
            }
            // Claiming the document first lets only the modifying session write, and a persistent
            // document writes into its image.
            VSDocument l_View = modify(bUSOId, 2);
            String l_svPreviousLocation = l_View._svLocation;
            byte[] l_AttDocVersOId = new byte[16];
            OID.getOID(l_AttDocVersOId);
            IVSDataSource l_IVSDataSource = getDataSource(bUSOId);
            String l_svTmpLocation = l_IVSDataSource.openWrite(bUSOId, nSize, false, this, l_View._svName,
                                                               l_View._svDescription, l_View._svMimeType,
                                                               bOverWrite ? 1 : 0, l_View._nvStatus,
                                                               l_AttDocVersOId, l_svPreviousLocation);
            // Without overwrite, copyAssociatedData copies from the previous file to the new
            // location.
            if ((false == bOverWrite) && (null != l_svPreviousLocation))
            {
                l_IVSDataSource.copyAssociatedData(l_svPreviousLocation, l_svTmpLocation, this, this);
            }
            // A second openWrite in the same transaction deletes the file the first one wrote,
            // which no committed view uses; a first write keeps the committed file for the other
            // readers.
            if (true == l_View._IsAttDocModified)
            {
                deleteFile(l_svPreviousLocation);
            }
            l_View._AttDocVersOId   = l_AttDocVersOId;
            l_View._svLocation      = l_svTmpLocation;
            l_View._IsAttDocModified = true;
            _OpenColl.put(l_svUSOId, "W");
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::openWrite");
        }
    }

    public synchronized void writeBlock(byte[] bUSOId, byte[] bData, int nOffset) throws ENOVIVaultError
    {
        // Writes need a prior openWrite by this same session.
        if (false == "W".equals(_OpenColl.get(VaultServices.seqToString(bUSOId))))
        {
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> document not opened for writing!!!",
                                      ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
        }
        // Writes to the new location openWrite set on the view.
        getDataSource(bUSOId).writeBlock(bUSOId, bData, nOffset, this, getReadObjectView(bUSOId)._svLocation);
    }

    public synchronized void close(byte[] bUSOId, long lWriteTime, long lAccessTime, int nMode) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::close");
        try
        {
            // The remove both ends any open mode and tells whether it was W; closing a read only
            // drops the mode.
            if ("W".equals(_OpenColl.remove(VaultServices.seqToString(bUSOId))))
            {
                VSDocument l_View = getReadObjectView(bUSOId);
                getDataSource(bUSOId).close(bUSOId, this, l_View._svLocation, lWriteTime, lAccessTime, nMode);
                // The size comes from the file after the data source close, not from the size
                // given to openWrite.
                l_View._nvSize = (int) new File(l_View._svLocation).length();
                l_View._nvLastContentModif = System.currentTimeMillis() / 1000;
                l_View._dvLastModTimestamp = new VaultTimestamp(System.currentTimeMillis());
            }
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::close");
        }
    }

    public synchronized void prepare(byte[] bUSOId) throws ENOVIVaultError
    {
        // The files and rows of the changes are prepared by the user session's data source.
    }

    /** Makes the changes of the modifying user session the committed document. */
    public synchronized void commit(byte[] bUSOId) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::commit");
        try
        {
            // A session that is not the modifier, or a document with no pending change, leaves the
            // document as it is.
            if (false == isModifier(bUSOId))
            {
                return;
            }
            VSDocument l_View = getReadObjectView(bUSOId);
            // Deleting an image drops any content it wrote and removes the committed file through
            // the data source; a document deleted in place deletes its file directly.
            if (3 == l_View._nvStatus)
            {
                if (l_View != this)
                {
                    if (true == l_View._IsAttDocModified)
                    {
                        deleteFile(l_View._svLocation);
                    }
                    getDataSource(bUSOId).removeFile(_OId, _svLocation, bUSOId, this);
                }
                else
                {
                    deleteFile(_svLocation);
                }
                // Kept on the committed object: later getView calls throw unless the deleted
                // exception is disabled.
                _nvStatus = 3;
            }
            else
            {
                if (l_View != this)
                {
                    // The old location is kept so the replaced committed file can be removed after
                    // the copy.
                    String l_svOldLocation = _svLocation;
                    _EXTOId              = l_View._EXTOId;
                    _nvSize              = l_View._nvSize;
                    _svName              = l_View._svName;
                    _svDescription       = l_View._svDescription;
                    _svMimeType          = l_View._svMimeType;
                    _svLocation          = l_View._svLocation;
                    _svOriginalName      = l_View._svOriginalName;
                    _svOriginalPath      = l_View._svOriginalPath;
                    _svOriginalHost      = l_View._svOriginalHost;
                    _dvLastModTimestamp  = l_View._dvLastModTimestamp;
                    _nvLastContentModif  = l_View._nvLastContentModif;
                    _AttDocVersOId       = l_View._AttDocVersOId;
                    // A file is replaced only by new content at a different path; a change of
                    // attributes alone shares the committed file and keeps it.
                    if ((true == l_View._IsAttDocModified) && (null != l_svOldLocation)
                        && (false == l_svOldLocation.equals(_svLocation)))
                    {
                        getDataSource(bUSOId).removeFile(_OId, l_svOldLocation, bUSOId, this);
                    }
                }
                // Now committed and persistent, so the next change gets a fresh image.
                _nvStatus = 4;
                _IsPersistent = true;
            }
            // Clearing the modifier lets another session change the document.
            _VSDocumentNewImage = null;
            _svModUSOId         = null;
            _IsModified         = false;
            _IsAttDocModified   = false;
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::commit");
        }
    }

    /** Drops the changes of the modifying user session and the content it wrote. */
    public synchronized void rollback(byte[] bUSOId) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDocument::rollback");
        try
        {
            // The open mode goes even for a session that is not the modifier, so a reader's open
            // ends with its rollback.
            _OpenColl.remove(VaultServices.seqToString(bUSOId));
            if (false == isModifier(bUSOId))
            {
                return;
            }
            VSDocument l_View = getReadObjectView(bUSOId);
            // Only content written since the last commit is deleted; for a document changed in
            // place this clears its own location too.
            if (true == l_View._IsAttDocModified)
            {
                deleteFile(l_View._svLocation);
                l_View._svLocation = null;
            }
            // Dropping the image shows the committed values to every session again.
            _VSDocumentNewImage = null;
            _svModUSOId         = null;
            _IsModified         = false;
            _IsAttDocModified   = false;
        }
        finally
        {
            VaultTrace.endMethod("VSDocument::rollback");
        }
    }

    /** True when the content here is the version the holder describes. */
    public synchronized boolean isDocContentUpToDate(byte[] bUSOId, ENOVIDocMandAttHolder oHolder)
    {
        // Needs equal modification times to the millisecond and an existing local file; a null
        // holder or time counts as out of date, and only this committed object is compared.
        return (null != oHolder) && (null != oHolder._dvLastModTimestamp) && (null != _dvLastModTimestamp)
               && (oHolder._dvLastModTimestamp.getTime() == _dvLastModTimestamp.getTime())
               && (null != _svLocation) && new File(_svLocation).exists();
    }

    public synchronized void disableDeletedException()
    {
        // While disabled, views with status 3 are returned instead of raising
        // VAULT_E_NOVAULTDOCUMENT_DELETED.
        _IsDeletedException = false;
    }

    public synchronized void enableDeletedException()
    {
        _IsDeletedException = true;
    }
}
