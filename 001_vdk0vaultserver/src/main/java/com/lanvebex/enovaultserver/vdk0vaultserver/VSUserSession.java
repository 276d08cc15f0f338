/*
 * Holds the server-side state of one vault user session: every document it has touched, the
 * created, updated and deleted subsets of those, and the cache servers, data source, main session
 * and cached client session it works through. Documents enter the tables through
 * createDocumentByOId, getDocumentByOId and addDocToUSColl. A transaction runs prepare before
 * commit, or unPrepare or abort to undo it. Each of prepare, unPrepare, commit and abort first
 * forwards its step to every registered cache server, then acts on each document, then on the data
 * source, and last, in vault cache mode, on the cached client session. Commit and abort both
 * finish by emptying the tables, detaching this session from each document and dropping from the
 * shared main session any document that no user session still holds.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultDocument;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSessionFactory;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultUserSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VSUserSessionRMI;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultCacheInfo;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultUserSession;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Every document table is keyed by the string form of the document OId from
 * VaultServices.seqToString, so storing a document again under the same OId replaces the entry
 * instead of adding a second one.
 */
public class VSUserSession implements IVSUserSession {

	/**
	 * Every document this user session has seen, whether read-only or modified. prepare and abort
	 * count the read-only ones as this size minus the three status tables, so a document should
	 * sit in at most one status table for that count to hold.
	 */
	protected VSHTable              _AllVSDocumentInUS            = null;
	/**
	 * Documents this session is creating (status 1). prepare locks them through
	 * prepareCREATEDDocs, and commit commits them first of the three groups.
	 */
	protected VSHTable              _createdVSDocumentInUS        = null;
	/**
	 * Documents this session is modifying (status 2). They are committed after the created group
	 * and before the deleted group.
	 */
	protected VSHTable              _updatedVSDocumentInUS        = null;
	/**
	 * Documents this session is deleting (status 3). After commit, a persistent one is also
	 * removed from the shared main session.
	 */
	protected VSHTable              _deletedVSDocumentInUS        = null;
	/**
	 * Cache servers registered through addCacheSrv, keyed by VSServerRef.getHKey. prepare,
	 * unPrepare, commit and abort called with true visit each entry and open a vault session to
	 * it.
	 */
	protected VSHTable              _CacheServer                  = null;

	/**
	 * Changed only by addRef and release, and read by getRefCount. No code in this class acts when
	 * the count reaches zero or goes below it.
	 */
	protected int                   _refCount                     = 0;
	/**
	 * Identity of this user session. It is passed to every per-document call (getStatus, prepare,
	 * commit, rollback, removeUSFromColl), and its string form is the key handed to
	 * ENOVIVaultSessionFactory.getVaultSession.
	 */
	protected byte[]                _OId                          = null;
	/**
	 * Context OId forwarded as the second argument of createUserSession when a step is sent to a
	 * cache server.
	 */
	protected byte[]                _bvCATletContextOId           = null;
	/**
	 * The transaction methods release it in a loop until isDataSourceDBConnected returns false,
	 * both in the main path and again in their finally blocks.
	 */
	protected IVSDataSource         _IVSDataSource                = null;      // Session Database Connection
	/**
	 * Gives the properties read by the constructor and createDocumentByOId, and is passed to each
	 * VSDocument built here as the session it belongs to.
	 */
	protected IVSSession            _IVSSession                   = null;
	/**
	 * This port, the remote port below and the address string are only stored by the constructor
	 * and returned by the getTM getters.
	 */
	protected long                  _TranMasterCnxLocalPort       = -1;
	protected long                  _TranMasterCnxRemotePort      = -1;
	protected String                _svInetAddressLocalRemotePort = null;
	/**
	 * Set to true only at the end of a prepare in which every step succeeded. commit, frozeDocImg
	 * and unfrozeDocImg refuse to run while it is false, and unPrepare, commit and abort set it
	 * back to false.
	 */
	protected boolean               _IsPrepared                   = false;
	/**
	 * Set by close and read by isClosed. No other method here checks it, so a closed session still
	 * accepts calls.
	 */
	protected boolean               _IsClosed                     = false;
	/**
	 * Read once from the session in the constructor. createDocumentByOId reads the properties
	 * again through a local variable of the same name and does not use this field.
	 */
	protected ENOVIVaultProperties  _ENOVIVaultProperties         = null;
	/**
	 * While false and in vault cache mode, create, remove, prepare, unPrepare, commit and abort
	 * throw VAULT_E_ERROR, and remote lookups are refused. It is turned off briefly around
	 * internal bookkeeping, and it stays off once a remote lookup fails with VAULT_E_OFFLINE or
	 * VAULT_E_NOMASTER_REF.
	 */
	protected boolean               _isRefreshDocForCacheEnabled  = true;
	/**
	 * Only setCachedUserSession sets this to true, and no method here sets it back. Every
	 * cache-only branch tests it.
	 */
	protected boolean               _isVaultCacheServer           = false;
	/**
	 * Sent to the cache servers as the string "true" or "false" for the multi-user argument of
	 * createUserSession.
	 */
	protected boolean               _isMultiUser                  = false;
	/**
	 * Client user session on the remote vault, used whenever _isVaultCacheServer is true.
	 * setCachedUserSession sets it together with that flag, and the cache branches call it without
	 * a null check.
	 */
	protected ENOVIVaultUserSession _cachedENOVIVaultUserSession  = null;
	/**
	 * Passed to prepareCREATEDDocs, prepareUPDATEDDocs and getDocuments, so it must be set through
	 * setAliasName before those run.
	 */
	protected String                _svAliasName                  = null;

	/*
	 * Constructors
	 */
	public VSUserSession() {
		// Leaves the five document and cache tables null. Only the full constructor produces an
		// instance whose transaction and lookup methods can run.
		VaultTrace.println("VSUserSession::VSUserSession default constructor.");
	}

	/**
	 * Builds the five empty tables, then stores the identities, data source, session and
	 * connection details, and reads the properties from the session.
	 */
	public VSUserSession(      byte[]                       svOId,
			                   byte[]                       bvCATletContextOId,
			                   IVSDataSource                IVSDataSource,
			                   IVSSession                   IVSSession  ,
			                   long                         l_TranMasterCnxLocalPort,
			                   long                         l_TranMasterCnxRemotePort,
			                   String                       svInetAddressLocalRemotePort
			                   ) 
	throws ENOVIVaultError
	
	{
		VaultTrace.beginMethod("VSUserSession::VSUserSession(byte[], byte[], IVSDataSource, IVSSession)");

		try
		{
			// The field initialisers have already set every table to null, so each of these checks
			// passes and a new table is built.
			if (null == this._AllVSDocumentInUS)
			{
				this._AllVSDocumentInUS     = new VSHTable();
			}

			if (null == this._createdVSDocumentInUS)
			{
				this._createdVSDocumentInUS = new VSHTable();
			}

			if (null == this._updatedVSDocumentInUS)
			{
				this._updatedVSDocumentInUS = new VSHTable();
			}

			if (null == this._deletedVSDocumentInUS)
			{
				this._deletedVSDocumentInUS = new VSHTable();
			}
			
			if (null == this._CacheServer)
			{
				this._CacheServer = new VSHTable();
			}

			this._OId                          = svOId;
			this._bvCATletContextOId           = bvCATletContextOId;
			this._IVSDataSource                = IVSDataSource;
			this._IVSSession                   = IVSSession;
			this._TranMasterCnxLocalPort       = l_TranMasterCnxLocalPort;
			this._TranMasterCnxRemotePort      = l_TranMasterCnxRemotePort;
			this._svInetAddressLocalRemotePort = svInetAddressLocalRemotePort;
			// This runs last, so if the session argument is null the exception comes after the
			// other fields have been assigned.
			this._ENOVIVaultProperties         = this._IVSSession.getIVaultProperties();
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::VSUserSession(byte[], byte[], IVSDataSource, IVSSession)");
		}
	} // End VSUserSession.

	
	/**
	 * Only drops references. It does not release the data source connection or detach documents,
	 * and _CacheServer and the flags keep their values.
	 */
	public void finalize() 
	{
		VaultTrace.beginMethod("VSUserSession::finalize");
		try
		{
			this._AllVSDocumentInUS     = null;
			this._createdVSDocumentInUS = null;
			this._updatedVSDocumentInUS = null;
			this._deletedVSDocumentInUS = null;
			this._OId                   = null;
			this._bvCATletContextOId    = null;
			this._IVSDataSource         = null;
			this._IVSSession            = null;
			this._ENOVIVaultProperties  = null;
			this._svInetAddressLocalRemotePort = null;
			this._cachedENOVIVaultUserSession  = null;
			this._svAliasName           = null;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::finalize");
		}
	} // End finalize

	
	public IVSDataSource getIVSDataSource() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getIVSDataSource()");
		try
		{
			return this._IVSDataSource;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getIVSDataSource()");
		}
	} // End getIVSDataSource

	
	public byte[] getOId() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getOId");
		try
		{
			return this._OId;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getOId");
		}
	} // End getOId

	/**
	 * addDocToUSColl compares each document's modifying-session OId with this value, so changing
	 * it while documents are held changes which of them are put into the status tables.
	 */
	public void setOId(byte[] svOId) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::setOId");
		try
		{
			this._OId = svOId;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::setOId");
		}
	} // End setOId

	public byte[] getCATletCtxtOId() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getCATletCtxtOId");
		try
		{
			return this._bvCATletContextOId;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getCATletCtxtOId");
		}
	} // End getCATletCtxtOId

	
	/**
	 * The new value is used by later forwards of prepare, unPrepare and commit to cache servers.
	 */
	public void setCATletCtxtOId(byte[] svCATletContextOId) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::setCATletCtxtOId");
		try
		{
			this._bvCATletContextOId = svCATletContextOId;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::setCATletCtxtOId");
		}
	} // End setCATletCtxtOId

	
	/**
	 * Must be set before prepare or getDocuments, which pass it to the data source.
	 */
	public void setAliasName(String svAliasName) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::setAliasName");
		try
		{
			this._svAliasName = svAliasName;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::setAliasName");
		}
	} // End setAliasName

	
	public void setMultiUser(boolean isMultiUser) 
	{
		VaultTrace.beginMethod("VSUserSession::setMultiUser");
		try
		{
			this._isMultiUser = isMultiUser;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::setMultiUser");
		}
	} // End setMultiUser

	
	public boolean isMultiUser() 
	{
		return this._isMultiUser;
	} // End isMultiUser

	
	/**
	 * Only traces. Nothing is written here; persistence happens through prepare and commit.
	 */
	public void save() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::save");
		VaultTrace.endMethod("VSUserSession::save");
	} // End save

	
	/**
	 * Only sets the closed flag. It does not roll back, release the connection or empty any table.
	 */
	public void close() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::close");
		try
		{
			this._IsClosed = true;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::close");
		}
	} // End close

	
	/**
	 * Uses true, so the abort also goes to every registered cache server and, in vault cache mode,
	 * to the cached client session.
	 */
	public void abort() 
	throws ENOVIVaultError
	{
		abort(true);
	}

	
	/**
	 * Rolls back in this order: each cache server through an RMI call, each document, the data
	 * source, then the cached client session. Whatever happens, the finally block clears the
	 * prepared flag, empties the tables, detaches documents and releases the connection. Calls
	 * forwarded from here pass false, so the receiving side does not forward again.
	 */
	public void abort(boolean isVaultCache) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::abort");

		ENOVIVaultSession                         IVaultSession      = null;
		Enumeration                               l_VSServerRefIter  = null;
		VSServerRef                               oVSServerRef       = null;

		int l_nb_created;
		int l_nb_updated;
		int l_nb_deleted;
		int l_nb_read_only;
		int l_nb_cache;
		
		String l_usOIdStr;
		String l_usOIdMutliUser;

		try
		{
			// This string is the key given to the session factory for each cache server, and it is
			// also what the trace shows.
			l_usOIdStr = VaultServices.seqToString(this._OId);
			VaultTrace.println("  UserSessionOId: <" + l_usOIdStr + ">");
	
			l_usOIdMutliUser         = null;
			l_nb_created               = 0;
			l_nb_updated               = 0;
			l_nb_deleted               = 0;
			l_nb_read_only             = 0;
			l_nb_cache                 = 0;
			IVaultSession              = null;
			
			// Display number of objects
			l_nb_created   = this._createdVSDocumentInUS.size();
			l_nb_updated   = this._updatedVSDocumentInUS.size();
			l_nb_deleted   = this._deletedVSDocumentInUS.size();
			// Read-only documents are those in the full table that are in no status table. With 10
			// documents, 2 created, 3 updated and 1 deleted, the trace shows 10 - (2 + 3 + 1) = 4.
			l_nb_read_only = this._AllVSDocumentInUS.size() - (l_nb_created + 
					                                           l_nb_updated + 
					                                           l_nb_deleted);
			
			VaultTrace.println("  Number of created elements to rollback   : <" + l_nb_created   + ">");
			VaultTrace.println("  Number of updated elements to rollback   : <" + l_nb_updated   + ">");
			VaultTrace.println("  Number of deleted elements to rollback   : <" + l_nb_deleted   + ">");
			VaultTrace.println("  Number of read only elements to rollback : <" + l_nb_read_only + ">");
			VaultTrace.println("  Number of VaultCache to abort : <" + l_nb_cache + ">");

			l_VSServerRefIter = this._CacheServer.elements();
			// Skipped entirely when isVaultCache is false. That is the case when the abort is
			// itself a forwarded one.
			if (null != l_VSServerRefIter && true == isVaultCache)
			{
				while (l_VSServerRefIter.hasMoreElements())
				{				
					oVSServerRef = (VSServerRef)l_VSServerRefIter.nextElement();
					if (null != oVSServerRef)
					{
						VaultTrace.println("  Vault Alias Name   : <" + oVSServerRef.getAliasName()   + ">");
						VaultTrace.println("  Vault Service Name : <" + oVSServerRef.getServiceName() + ">");
						VaultTrace.println("  Vault Host Name    : <" + oVSServerRef.getHostName()    + ">");
						VaultTrace.println("  Vault Listen Port  : <" + oVSServerRef.getListenPort()  + ">");
						
						// A factory session is opened for each server and ended in the finally
						// below, so no factory session outlives its loop iteration.
						IVaultSession = null;
						
						/**
						 * Create Vault Cache
						 */
						IVaultSession = (ENOVIVaultSessionFactory.getVaultSession(l_usOIdStr, null, null, -1, true));
						
						if (true == isMultiUser())
						{
							l_usOIdMutliUser = "true";
						}
						else 
						{
							l_usOIdMutliUser = "false";
						}
	
						try
						{
							if (null != IVaultSession)
							{
								VaultTrace.println("ERROR: VSUserSession::abort: before ENOVIVaultSession.createUserSession");
								
								// Unlike prepare, unPrepare and commit, abort reaches the server
								// through a VSUserSessionRMI wrapped around the communication
								// instance for that server's service, host and port, and passes
								// false so the abort is not forwarded further.
								VaultClientComImpl vcComImplInstance = VaultClientComImpl.getVCComImplInstance(oVSServerRef.getServiceName(),
										oVSServerRef.getHostName(),
										oVSServerRef.getListenPort(),
										true);
								if (null != vcComImplInstance)
									{
										VSUserSessionRMI rm = new VSUserSessionRMI(vcComImplInstance);
										if (null != rm)
										{
											rm.abort(this._OId, false);
										}
									}
								
								VaultTrace.println("ERROR: VSUserSession::abort: after ENOVIVaultUserSession.abort");
							}
						}
						catch (ENOVIVaultError E1)
						{
							// A failure on one cache server is printed and the loop goes on to the
							// next, so abort still reaches every server before the local rollback.
							System.err.println("ERROR: VSUserSession::abort: exception: ENOVIVaultError: " + E1.getMessage());
						}
						finally
						{
							if (null != IVaultSession)
							{
								try 
								{
									// Ending the factory session can fail on its own. Both the
									// vault error and any other Throwable are only traced, so the
									// loop continues.
									ENOVIVaultSessionFactory.endVaultSession(IVaultSession, false);
								}
								catch (ENOVIVaultError E1)
								{
									VaultTrace.println("ERROR: VSUserSession::abort: ENOVIVaultError exception: ENOVIVaultSessionFactory.endVaultSession" + E1.getMessage());
								}
								catch (Throwable E2)
								{
									VaultTrace.println("ERROR: VSUserSession::abort: Throwable exception: ENOVIVaultSessionFactory.endVaultSession" + E2.getMessage());
								}

								IVaultSession = null;
							}
						}
					} // End if (null : oVSServerRef)
				} // End while.
			} // End if (null : l_VSServerRefIter)
			
			// Rollback by doc
			Enumeration l_VSDocumentIter = this._AllVSDocumentInUS.elements();
			// Each document discards this session's changes and then drops this session from its
			// own list of user sessions. A document that throws here skips the data source
			// rollback, though the finally block still runs.
			while (l_VSDocumentIter.hasMoreElements())
			{
				IVSDocument oIVSDocument = (IVSDocument)l_VSDocumentIter.nextElement();
				
				oIVSDocument.rollback(this._OId);
				
				// Remove this User Session from the Document collection.
				oIVSDocument.removeUSFromColl(this._OId);
			}	// end while
	
			if (null != this._IVSDataSource)
			{
				// Both branches call the same rollback. The prepared flag only chooses which trace
				// line is written.
				if (true == this._IsPrepared)
				{
					// database rollback
					VaultTrace.println("  Rollback a prepared transaction ----> database rollback is goind to be done.");
					this._IVSDataSource.rollback();	
				}	// end if
				else 
				{
					VaultTrace.println("  Rollback a not prepared transaction.");
					this._IVSDataSource.rollback();
				}
				
				// A single release may leave the data source connected, so releaseDBConnection is
				// repeated until isDataSourceDBConnected reports false.
				while (true == this._IVSDataSource.isDataSourceDBConnected())
				{
					VaultTrace.println( "WARNING: DataSource connected to database.");
					VaultTrace.println( "  -->    Database connection release."); 

					this._IVSDataSource.releaseDBConnection();
				}
			}	// end if
			
			// In vault cache mode the cached client session is aborted last, with false. If
			// refresh is disabled (stand-alone), this throws VAULT_E_ERROR instead, and the
			// finally block still resets and empties the session.
			if (true == isVaultCache && true == this._isVaultCacheServer)
			{ 
				if (true != isRefreshDocForCacheEnabled())
				{
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Vault Server Cache in stand-alone mode.");
					System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_ERROR> abort failed!!!");
					System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> abort failed!!!", 
							                      ENOVIVaultError.VAULT_E_ERROR);
				}
				/**
				 * rollback VaultCache session
				 */
				_cachedENOVIVaultUserSession.abort(false);
			}
		}
		finally
		{
			// Runs after success or failure. Any Throwable during this cleanup is swallowed, so
			// the rest of the cleanup is skipped but the connection release below still happens.
			try
			{
				// Reset of the collections.
	
				// Reset prepared transaction mark
				this._IsPrepared = false;
				VaultTrace.println("  Clean created documents collection");
				this._createdVSDocumentInUS.clear();
				VaultTrace.println("  Clean updated documents collection");
				this._updatedVSDocumentInUS.clear();
				VaultTrace.println("  Clean deleted documents collection");
				this._deletedVSDocumentInUS.clear();
				VaultTrace.println("  Clean AllVSDocumentInUS collection");
				Enumeration l_VSDocumentIterAbort = this._AllVSDocumentInUS.elements();	
				// The previous refresh flag is saved and restored only if it was on. A session
				// already in stand-alone mode stays in it after cleanup.
				boolean l_bRes1 = isRefreshDocForCacheEnabled();
				try
				{
					disableRefreshDocForCache();
					// The shared main session holds documents for all user sessions. Here it is
					// only reduced, by removing documents no user session references any more.
					IVSDocumentInSession l_VSDocumentInSession = VSSession.m_IVSSession;
					while (true == l_VSDocumentIterAbort.hasMoreElements())
					{
						IVSDocument l_VSDocumentAbort = (IVSDocument)l_VSDocumentIterAbort.nextElement();
		
						if (null != l_VSDocumentAbort)
						{
							l_VSDocumentAbort.getStatus(this._OId);
		
							l_VSDocumentAbort.isPersistent(this._OId);
		
							// The document OId is fetched before detaching because the
							// main-session lookup below is keyed by it.
							byte    l_svOId[]       = l_VSDocumentAbort.getOId(this._OId);
							VaultServices.seqToString(l_svOId);
		
							// Remove this User Session from the Document collection.
							l_VSDocumentAbort.removeUSFromColl(this._OId);
		
							IVSDocument l_VSDocumentInMainSession = l_VSDocumentInSession.getIVSDocument(l_svOId);
							if (null != l_VSDocumentInMainSession)
							{
								// A document is removed from the main session only when its
								// user-session count is 0 after detaching this one. A document
								// still used by another user session stays.
								if (0 == l_VSDocumentInMainSession.getNumberOfUS())
								{
								l_VSDocumentInSession.removeIVSDocument(l_svOId);
								}
							}
						}
					} // end while
				}
				finally
				{
					if (true == l_bRes1)
					{
						enableRefreshDocForCache();
					}	// end if
				}

				// The full table is cleared last, after its enumeration has been walked to the
				// end.
				this._AllVSDocumentInUS.clear();
				VaultTrace.println("Number of elements in User Session collections:");
				VaultTrace.println("  collection AllVSDocumentInUS      : <" + this._AllVSDocumentInUS.size()     + ">");
				VaultTrace.println("  collection createdVSDocumentInUS  : <" + this._createdVSDocumentInUS.size() + ">");
				VaultTrace.println("  collection updatedVSDocumentInUS  : <" + this._updatedVSDocumentInUS.size() + ">");
				VaultTrace.println("  collection deletedVSDocumentInUS  : <" + this._deletedVSDocumentInUS.size() + ">");
			}
			catch (Throwable T0)
			{
				// Errors during the collections cleanup are ignored.
			}

			try
			{
				// Prints a warning when a connection is still held at this point, then releases
				// until the data source reports that it is disconnected.
				if (null != this._IVSDataSource)
				{
					if (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Database connection release in abort finally clause");
						System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					}
					
					while (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						this._IVSDataSource.releaseDBConnection();
					}
				}
			}
			catch (Throwable T)
			{
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: Throwable exception");
				System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: Message    : <" + T.getMessage() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "-----------------------------------------------------------");
			}
			
			VaultTrace.endMethod("VSUserSession::abort");
		} // end finally
	} // End abort

	
	/**
	 * Only traces. There is no undo step beyond unPrepare and abort.
	 */
	public void undo()
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::undo");
		VaultTrace.endMethod("VSUserSession::undo");
	} // End undo


	/**
	 * Uses true, so the prepare also goes to the cache servers and, in vault cache mode, to the
	 * cached client session.
	 */
	public void prepare()
	throws ENOVIVaultError 
	{
		prepare(true);
	}
	
	/**
	 * Prepares in this order: each cache server, each document, the data source locks for created,
	 * updated and deleted documents, then the cached client session. Only the steps from the data
	 * source onward sit inside the try that calls unPrepare and releases the connection on
	 * failure. An error from a cache server or a document leaves the method directly, with the
	 * session still unprepared.
	 */
	public void prepare(boolean isVaultCache) 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::prepare");

		ENOVIVaultSession                         IVaultSession      = null;
		Enumeration                               l_VSServerRefIter  = null;
		VSServerRef                               oVSServerRef       = null;
		Enumeration                               l_VSDocumentIter   = null;
		IVSDocument                               oIVSDocument       = null;
		
		String l_usOIdStr;
		String l_usOIdMutliUser;
		int    l_nb_created;
		int    l_nb_updated;
		int    l_nb_deleted;
		int    l_nb_read_only;
		int    l_nb_cache;

		try
		{
			l_usOIdStr = VaultServices.seqToString(this._OId);
			VaultTrace.println("  UserSessionOId: <" + l_usOIdStr + ">");

			l_usOIdMutliUser         = null;

			l_nb_created             = 0;
			l_nb_updated             = 0;
			l_nb_deleted             = 0;
			l_nb_read_only           = 0;
			l_nb_cache               = 0;

			IVaultSession            = null;
			l_VSDocumentIter         = null;
			oIVSDocument             = null;
			
			// Already prepared
			if (true == this._IsPrepared)
			{
				// A second prepare returns here without contacting the cache servers or taking
				// locks again, so repeating the call has no effect.
				VaultTrace.println("  WARNING: Transaction already prepared!");
				return;
			}
			
			// Display number of objects
			l_nb_created   = this._createdVSDocumentInUS.size();
			l_nb_updated   = this._updatedVSDocumentInUS.size();
			l_nb_deleted   = this._deletedVSDocumentInUS.size();
			l_nb_read_only = this._AllVSDocumentInUS.size() - (l_nb_created + 
					                                           l_nb_updated + 
					                                           l_nb_deleted);
			// Unlike abort, prepare counts the registered cache servers for its trace line.
			l_nb_cache     = this._CacheServer.size();
			
			VaultTrace.println("  Number of created elements to prepare   : <" + l_nb_created   + ">");
			VaultTrace.println("  Number of updated elements to prepare   : <" + l_nb_updated   + ">");
			VaultTrace.println("  Number of deleted elements to prepare   : <" + l_nb_deleted   + ">");
			VaultTrace.println("  Number of read only elements to prepare : <" + l_nb_read_only + ">");
			VaultTrace.println("  Number of VaultCache to prepare : <" + l_nb_cache + ">");
			
			// Each server gets a user session with this session's OId, context OId and alias name.
			// The server's service, host and port are passed twice, followed by prepare(false) so
			// the server does not forward again. Servers prepared before a failing one stay
			// prepared.
			l_VSServerRefIter = this._CacheServer.elements();
			if (null != l_VSServerRefIter && true == isVaultCache)
			{
				while (l_VSServerRefIter.hasMoreElements())
				{	
					oVSServerRef = (VSServerRef)l_VSServerRefIter.nextElement();
					if (null != oVSServerRef)
					{
						VaultTrace.println("  Vault Alias Name   : <" + oVSServerRef.getAliasName()   + ">");
						VaultTrace.println("  Vault Service Name : <" + oVSServerRef.getServiceName() + ">");
						VaultTrace.println("  Vault Host Name    : <" + oVSServerRef.getHostName()    + ">");
						VaultTrace.println("  Vault Listen Port  : <" + oVSServerRef.getListenPort()  + ">");
						
						IVaultSession = null;
						
						
						IVaultSession = (ENOVIVaultSessionFactory.getVaultSession(l_usOIdStr, null, null, -1, true));
						
						if (true == isMultiUser())
						{
							l_usOIdMutliUser = "true";
						}
						else
						{
							l_usOIdMutliUser = "false";
						}
	
						/**
						 * Prepare to VCache
						 */
						IVaultSession.createUserSession(this._OId,
			                    this._bvCATletContextOId,
			                    oVSServerRef.getAliasName(),
			                    null,
			                    l_usOIdMutliUser,
			                    oVSServerRef.getServiceName(),
			                    oVSServerRef.getHostName(),
			                    oVSServerRef.getListenPort(),
			                    oVSServerRef.getServiceName(),
			                    oVSServerRef.getHostName(),
			                    oVSServerRef.getListenPort())
			                    .prepare(false);
					} // End if (null : oVSServerRef)
				} // End while.
			} // End if (null : l_VSServerRefIter)

			// Document-level prepare.
			l_VSDocumentIter = this._AllVSDocumentInUS.elements();
			// Every document in the full table is prepared, read-only ones included, before any
			// database lock is taken.
			while (l_VSDocumentIter.hasMoreElements())
			{
				oIVSDocument = (IVSDocument) l_VSDocumentIter.nextElement();
				oIVSDocument.prepare(this._OId);
			}	// end while

			try
			{
				if (null != this._IVSDataSource)
				{

					// Connections left over from earlier steps are released before the three lock
					// calls, so the locks are taken by whatever connection those calls obtain.
					while (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						VaultTrace.println("WARNING: DataSource connected to database.");
						VaultTrace.println("  -->    Database connection release.");
						this._IVSDataSource.releaseDBConnection();
					}
	
					// Database lock for created document.
					this._IVSDataSource.prepareCREATEDDocs(this._svAliasName, this._createdVSDocumentInUS);
	
					// Database lock.
					this._IVSDataSource.prepareUPDATEDDocs(this._svAliasName, this._updatedVSDocumentInUS);

					// Database lock.
					this._IVSDataSource.prepareDELETEDDocs(this._deletedVSDocumentInUS);
				}	// end if
				
				// The cached client session is prepared after the database locks. A stand-alone
				// refusal here is caught below, which triggers unPrepare and the connection
				// release.
				if (true == isVaultCache && true == this._isVaultCacheServer)
				{
					if (true != isRefreshDocForCacheEnabled())
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Vault Server Cache in stand-alone mode.");
						System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_ERROR> prepare failed!!!");
						throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> prepare failed!!!", 
								                      ENOVIVaultError.VAULT_E_ERROR);
					}
					/**
					 * Prepare VaultCache session
					 */
					_cachedENOVIVaultUserSession.prepare(false);
				}

				// Reached only when every step above succeeded. This is the state commit checks.
				this._IsPrepared = true;
			}
			catch (Throwable T1)
			{
				// On any failure, the error is logged, unPrepare is called with true (undoing the
				// cache servers and cached session too), the connection is released, and a
				// VAULT_E_ERROR carrying the original toString is thrown.
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : USER SESSION PREPARE KO!!!");
				System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T1.toString() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				T1.printStackTrace(VaultTrace._ps);
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");

				try
				{
					// If unPrepare itself fails, that failure is only printed, and the error
					// thrown below still reports the original prepare failure.
					unPrepare();
				}
				catch (Throwable T2)
				{
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : USER SESSION UNPREPARE KO!!!");
					System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T2.toString() + ">");
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				}

				try
				{
					if (null != this._IVSDataSource)
					{
						if (true == this._IVSDataSource.isDataSourceDBConnected())
						{
							System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
							System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Database connection release in commit finally clause");
							System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
							System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						}
						
						while (true == this._IVSDataSource.isDataSourceDBConnected())
						{
							this._IVSDataSource.releaseDBConnection();
						}
					}
				}
				catch (Throwable T3)
				{
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : releaseDBConnection KO!!!");
					System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T3.toString() + ">");
					System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				}
				
				throw new ENOVIVaultError("ERROR: <" + T1.toString() + ">", 
						                      ENOVIVaultError.VAULT_E_ERROR);
			} // end catch
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::prepare");
		}
	} // End prepare

	
	public void unPrepare() 
	throws ENOVIVaultError 
	{
		unPrepare(true);
	}
	
	/**
	 * Undoes a prepare without stopping at the first error. Cache server and cached-session
	 * failures are recorded in l_bError and l_sMessage, the data source unprepare still runs, and
	 * one VAULT_E_ERROR is thrown at the end.
	 */
	public void unPrepare(boolean isVaultCache)
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::unPrepare");

		ENOVIVaultSession                         IVaultSession      = null;
		Enumeration                               l_VSServerRefIter  = null;
		VSServerRef                               oVSServerRef       = null;
		
		String l_usOIdStr;
		String l_usOIdMutliUser;
		int    l_nb_cache;

		// Error flag and message collected during unPrepare.
		String l_sMessage                = null;
		// When several steps fail, the thrown message holds only the last recorded one. If two
		// cache servers fail, the message of the second is reported.
		boolean l_bError = false;

		try
		{
			l_usOIdStr = VaultServices.seqToString(this._OId);
			VaultTrace.println("  UserSessionOId: <" + l_usOIdStr + ">");
	
			l_usOIdMutliUser         = null;
			l_nb_cache               = 0;

			IVaultSession            = null;

			// Display number of objects
			VaultTrace.println("  Number of created elements to unPrepare : <" + this._createdVSDocumentInUS.size()   + ">");
			VaultTrace.println("  Number of updated elements to unPrepare : <" + this._updatedVSDocumentInUS.size()   + ">");

			VaultTrace.println("  Number of VaultCache to unPrepare : <" + l_nb_cache + ">");
			
			l_VSServerRefIter = this._CacheServer.elements();
			// Each server is handled in its own try, so a failing server does not stop the others
			// from being unprepared.
			if (null != l_VSServerRefIter && true == isVaultCache)
			{
				while (l_VSServerRefIter.hasMoreElements())
				{	
					try
					{
						oVSServerRef = (VSServerRef)l_VSServerRefIter.nextElement();
						if (null != oVSServerRef)
						{
							VaultTrace.println("  Vault Alias Name   : <" + oVSServerRef.getAliasName()   + ">");
							VaultTrace.println("  Vault Service Name : <" + oVSServerRef.getServiceName() + ">");
							VaultTrace.println("  Vault Host Name    : <" + oVSServerRef.getHostName()    + ">");
							VaultTrace.println("  Vault Listen Port  : <" + oVSServerRef.getListenPort()  + ">");
							IVaultSession = null;
							
							// A new factory session is opened for each server, as in prepare, and
							// unPrepare(false) is sent on the user session it returns.
							IVaultSession = (ENOVIVaultSessionFactory.getVaultSession(l_usOIdStr, null, null, -1, true));
							
							if (true == isMultiUser())
							{
								l_usOIdMutliUser = "true";
							}
							else
							{
								l_usOIdMutliUser = "false";
							}
	
							/**
							 * UnPrepare to VCache
							 */
							IVaultSession.createUserSession(this._OId,
				                    this._bvCATletContextOId,
				                    oVSServerRef.getAliasName(),
				                    null,
				                    l_usOIdMutliUser,
				                    oVSServerRef.getServiceName(),
				                    oVSServerRef.getHostName(),
				                    oVSServerRef.getListenPort(),
				                    oVSServerRef.getServiceName(),
				                    oVSServerRef.getHostName(),
				                    oVSServerRef.getListenPort())
				                    .unPrepare(false);
						} // End if (null : oVSServerRef)
					}
					catch (Throwable T)
					{
						l_bError = true;
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : ENOVIVaultUserSession.unPrepare KO!!!");
						System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T.toString() + ">");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						T.printStackTrace(VaultTrace._ps);
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");

						l_sMessage = T.getMessage();
					}
				} // End while.
			} // End if (null : l_VSServerRefIter)
			
			// Reset the already prepared transaction mark.
			this._IsPrepared = false;
			try
			{
				// In stand-alone mode the refusal is thrown inside this try, so it becomes a
				// recorded error and the data source unprepare below still runs.
				if (true == isVaultCache && true == this._isVaultCacheServer)
				{
					if (true != isRefreshDocForCacheEnabled())
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Vault Server Cache in stand-alone mode.");
						System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_ERROR> unprepare failed!!!");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> unPrepare failed!!!", 
								                      ENOVIVaultError.VAULT_E_ERROR);
					}
					
					/**
					 * UnPrepare VaultCache session
					 */
					_cachedENOVIVaultUserSession.unPrepare(false);
				}
			}
			catch (Throwable T)
			{
				l_bError = true;
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : cachedENOVIVaultUserSession.unPrepare KO!!!");
				System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T.toString() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				T.printStackTrace(VaultTrace._ps);
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");

				l_sMessage = T.getMessage();
			}

			// Database for created document
			this._IVSDataSource.unprepare(this._createdVSDocumentInUS, this._updatedVSDocumentInUS);
			// The data source unprepare has already run at this point. If that call threw, its
			// exception would leave the method instead of this aggregated error.
			if (true == l_bError)
			{
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: error during unprepare!!!");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_ERROR> unprepare failed!!!");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				
				throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> unPrepare failed: <" + l_sMessage + ">", 
						                      ENOVIVaultError.VAULT_E_ERROR);
			}
		}
		finally
		{
			// Cleared again here so that the flag is false even if something above threw before
			// the first reset.
			this._IsPrepared = false;
			try
			{
				if (null != this._IVSDataSource)
				{
					if (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Database connection release in unprepare finally clause");
						System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					}
					
					while (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						this._IVSDataSource.releaseDBConnection();
					}
				}
			}
			catch (Throwable T3)
			{
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Database connection release in unprepare finally clause");
				System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T3.toString() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
			}
			
			VaultTrace.endMethod("VSUserSession::unPrepare");
		}
	} // End unPrepare

	
	/**
	 * Uses true, so the commit also goes to the cache servers and, in vault cache mode, to the
	 * cached client session.
	 */
	public void commit() 
	throws ENOVIVaultError 
	{
		commit(true);
	}
	
	/**
	 * Requires a prior successful prepare. It commits the cache servers, then the created, updated
	 * and deleted documents in that order, then the database, then the cached session. Then it
	 * clears the prepared flag, indexes the changed documents, and detaches and forgets every
	 * document of this session.
	 */
	public void commit(boolean isVaultCache) 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::commit");

		ENOVIVaultSession                         IVaultSession      = null;
		VSServerRef                               oVSServerRef       = null;
		IVSDocumentInSession                      l_VSDocumentInSession	= null;
		Enumeration                               l_VSServerRefIter  = null;
		Enumeration                               l_VSDocumentIterAbort = null;
		IVSDocument                               l_VSDocumentAbort  = null;
		
		int                              l_NumberOfModifiedVSDoc = 0;
		Enumeration                      l_createdVSDocumentIndexIter = null;
		Enumeration                      l_updatedVSDocumentIndexIter = null;
		Enumeration                      l_deletedVSDocumentIndexIter = null;
		
		String l_usOIdStr;
		String l_strOId;
		String l_usOIdMutliUser;
		int    l_nb_cache;

		try
		{
			l_usOIdStr = VaultServices.seqToString(this._OId);
			VaultTrace.println("  UserSessionOId: <" + l_usOIdStr + ">");
			
			// Transaction not prepared exception
			if (true != this._IsPrepared)
			{
				
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_TRANSNOTPREPARED> try to commit a not prepared transaction!!!");
				System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				
				throw new ENOVIVaultError("ERROR: <VAULT_E_TRANSNOTPREPARED>!!!", 
						                      ENOVIVaultError.VAULT_E_TRANSNOTPREPARED);
			} // end if

			// The stand-alone refusal comes before anything is committed, so the session stays
			// prepared when this throws.
			if (true == isVaultCache && true == this._isVaultCacheServer && true != isRefreshDocForCacheEnabled())
			{
				// Checked before anything is committed, so a stand-alone cache server refuses the
				// whole commit and stays prepared.
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Vault Server Cache in stand-alone mode.");
				System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR: <VAULT_E_ERROR> commit failed!!!");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> commit failed!!!", 
						                      ENOVIVaultError.VAULT_E_ERROR);
			}
			
			l_usOIdMutliUser         = null;
			l_strOId                 = null;
			l_VSDocumentInSession    = null;
			l_nb_cache               = 0;

			IVaultSession            = null;
			
			// Display number of objects
			VaultTrace.println("  Number of created elements to commit : <" + this._createdVSDocumentInUS.size() + ">");
			VaultTrace.println("  Number of updated elements to commit : <" + this._updatedVSDocumentInUS.size() + ">");
			VaultTrace.println("  Number of deleted elements to commit : <" + this._deletedVSDocumentInUS.size() + ">");

			// The total of changed documents is taken before the tables are cleared and passed to
			// indexDocuments. For 2 created, 3 updated and 1 deleted it is 6.
			l_NumberOfModifiedVSDoc = this._createdVSDocumentInUS.size() + this._updatedVSDocumentInUS.size() + this._deletedVSDocumentInUS.size();
			
			VaultTrace.println("  Number of VaultCache to commit : <" + l_nb_cache + ">");
			
			l_VSServerRefIter = this._CacheServer.elements();
			// Any failure on a cache server ends the commit at once with VAULT_E_ERROR, before
			// local documents are committed. Servers earlier in the enumeration have already
			// received their commit.
			if (null != l_VSServerRefIter && true == isVaultCache)
			{
				while (l_VSServerRefIter.hasMoreElements())
				{
					try
					{
						oVSServerRef = (VSServerRef)l_VSServerRefIter.nextElement();
						if (null != oVSServerRef)
						{
							VaultTrace.println("  Vault Alias Name   : <" + oVSServerRef.getAliasName()   + ">");
							VaultTrace.println("  Vault Service Name : <" + oVSServerRef.getServiceName() + ">");
							VaultTrace.println("  Vault Host Name    : <" + oVSServerRef.getHostName()    + ">");
							VaultTrace.println("  Vault Listen Port  : <" + oVSServerRef.getListenPort()  + ">");
							IVaultSession = null;
							IVaultSession = (ENOVIVaultSessionFactory.getVaultSession(l_usOIdStr, null, null, -1, true));
							
							if (true == isMultiUser())
							{
								l_usOIdMutliUser = "true";
							}
							else
							{
								l_usOIdMutliUser = "false";
							}
	
							/**
							 * Commit to VCache
							 */
							IVaultSession.createUserSession(this._OId,
				                    this._bvCATletContextOId,
				                    oVSServerRef.getAliasName(),
				                    null,
				                    l_usOIdMutliUser,
				                    oVSServerRef.getServiceName(),
				                    oVSServerRef.getHostName(),
				                    oVSServerRef.getListenPort(),
				                    oVSServerRef.getServiceName(),
				                    oVSServerRef.getHostName(),
				                    oVSServerRef.getListenPort())
				                    .commit(false);
						} // End if (null : oVSServerRef)
						else
						{
							VaultTrace.println("WARNING: l_VSServerRefIter is null!");
						}
					}
					catch (Throwable T)
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : commit on VaultCache failed");
						System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T.toString() + ">");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						T.printStackTrace(VaultTrace._ps);
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						
						throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> commit failed: <" + T.getMessage() + ">", 
                                                      ENOVIVaultError.VAULT_E_ERROR);
					}
				} // End while.
			} // End if (null : l_VSServerRefIter)

			VaultTrace.println("  Commit created documents");
			l_VSDocumentInSession	= (IVSDocumentInSession)this._IVSSession;

			// Created documents are committed first, then updated ones, then deleted ones. The
			// database commit comes only after all three loops.
			l_VSDocumentIterAbort = this._createdVSDocumentInUS.elements();
			while (true == l_VSDocumentIterAbort.hasMoreElements())
			{
				l_VSDocumentAbort = (IVSDocument)l_VSDocumentIterAbort.nextElement();
				l_VSDocumentAbort.commit(this._OId);
			}
	
			VaultTrace.println("  Commit updated documents");
			l_VSDocumentIterAbort = this._updatedVSDocumentInUS.elements();
			while (true == l_VSDocumentIterAbort.hasMoreElements())
			{
				l_VSDocumentAbort = (IVSDocument)l_VSDocumentIterAbort.nextElement();
				l_VSDocumentAbort.commit(this._OId);
			}
	
			VaultTrace.println("  Commit deleted documents");
			l_VSDocumentIterAbort = this._deletedVSDocumentInUS.elements();
			while (true == l_VSDocumentIterAbort.hasMoreElements())
			{
				l_VSDocumentAbort = (IVSDocument)l_VSDocumentIterAbort.nextElement();
				l_VSDocumentAbort.commit(this._OId);
	
				// check if already remove.
				if (false == l_VSDocumentAbort.isPersistent(this._OId))
				{
					// For a deleted document, whether it is still persistent after its commit is
					// only traced here. It is used below to decide whether the main session drops
					// it.
					VaultTrace.println("  INFO: document not persistent");
				}
			}
	
			// The database commit follows the document commits, and the connection is released
			// right after it, before the cached session is committed.
			if (null != this._IVSDataSource)
			{
				// Commit database
				this._IVSDataSource.commit();

				// release database connection
				while (true == this._IVSDataSource.isDataSourceDBConnected())
				{
					VaultTrace.println("WARNING: DataSource connected to database.");
					VaultTrace.println("  -->    Database connection release.");
					
					this._IVSDataSource.releaseDBConnection();
				}
			}
	
			// The stand-alone case was rejected at the start, so this commit is sent without
			// checking the refresh flag again.
			if (true == isVaultCache && true == this._isVaultCacheServer)
			{	
				/**
				 * Commit VaultCache session
				 */
				_cachedENOVIVaultUserSession.commit(false);
			}

			// Reset no prepared transaction mark
			this._IsPrepared = false;
			
			// Index the modified documents
			l_createdVSDocumentIndexIter = this._createdVSDocumentInUS.elements();
			// The enumerations are taken before the tables are cleared below, so indexDocuments
			// sees this commit's documents.
			l_updatedVSDocumentIndexIter = this._updatedVSDocumentInUS.elements();
			l_deletedVSDocumentIndexIter = this._deletedVSDocumentInUS.elements();
			try
			{
				// An indexing failure is printed and swallowed. The commit still counts as
				// successful and cleanup continues.
				this._IVSDataSource.indexDocuments(l_createdVSDocumentIndexIter, l_updatedVSDocumentIndexIter, l_deletedVSDocumentIndexIter,l_NumberOfModifiedVSDoc);
				
			}
			//Catching the errors  but not throwing any exception
			catch (Throwable T)
			{
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "ERROR  : IVSDataSource.indexDocuments failed");
				System.out.println( Thread.currentThread().getName() + "  " +  "Time   : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T.toString() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				T.printStackTrace(VaultTrace._ps);
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				
			}
			
			// Reset of the collections.
			VaultTrace.println("  Clean created documents collection");
			this._createdVSDocumentInUS.clear();
			VaultTrace.println("  Clean updated documents collection");
			this._updatedVSDocumentInUS.clear();
			VaultTrace.println("  Clean deleted documents collection");
			this._deletedVSDocumentInUS.clear();
			VaultTrace.println("  Clean AllVSDocumentInUS collection");
			Enumeration l_l_VSDocumentIterAbort = this._AllVSDocumentInUS.elements();
			l_VSDocumentAbort       = null;
			l_strOId                = null;
			l_VSDocumentInSession   = null;
			// Refresh is disabled while documents are detached, and it is turned back on afterward
			// only if it was on before.
			boolean l_bRes1 = isRefreshDocForCacheEnabled();
			try
			{
				disableRefreshDocForCache();
				l_VSDocumentInSession = VSSession.m_IVSSession;
				while (true == l_l_VSDocumentIterAbort.hasMoreElements())
				{
					l_VSDocumentAbort     = (IVSDocument)l_l_VSDocumentIterAbort.nextElement();
		
					if (null != l_VSDocumentAbort)
					{
						// Status and persistence are read before removeUSFromColl, while this
						// session is still registered with the document.
						int l_nvStatusVSDocumentAbort = l_VSDocumentAbort.getStatus(this._OId);
		
						boolean l_bIsPersistent = l_VSDocumentAbort.isPersistent(this._OId);
		
						byte[] l_usOId = l_VSDocumentAbort.getOId(this._OId);
						l_strOId = VaultServices.seqToString(l_usOId);
		
						// Remove this User Session from the Document collection.
						l_VSDocumentAbort.removeUSFromColl(this._OId);

						// Document deleted (status 3) => really deleted in doc session.
						if (3 == l_nvStatusVSDocumentAbort &&
							true == l_bIsPersistent)
						{
							// Only a persistent deleted document is removed directly. Any other
							// document leaves the main session only when its user-session count
							// reaches 0 in the check that follows.
							VaultTrace.println("  Remove from the main session the deleted document: <" + l_strOId + ">.");
							l_VSDocumentInSession.removeIVSDocument(l_usOId);
						}

						IVSDocument l_VSDocumentInMainSession = l_VSDocumentInSession.getIVSDocument(l_usOId);
						if (null != l_VSDocumentInMainSession)
						{
							if (0 == l_VSDocumentInMainSession.getNumberOfUS())
							{
							 l_VSDocumentInSession.removeIVSDocument(l_usOId);
							}
						}
					}
				} // end while
			}
			finally
			{
				if (true == l_bRes1)
				{
					enableRefreshDocForCache();
				}	// end if
			}
			
			// After this point every table of the session is empty, and the trace lines report
			// four zero sizes.
			this._AllVSDocumentInUS.clear();
			VaultTrace.println("Number of elements in User Session collections:");
			VaultTrace.println("  collection AllVSDocumentInUS      : <" + this._AllVSDocumentInUS.size()     + ">");
			VaultTrace.println("  collection createdVSDocumentInUS  : <" + this._createdVSDocumentInUS.size() + ">");
			VaultTrace.println("  collection updatedVSDocumentInUS  : <" + this._updatedVSDocumentInUS.size() + ">");
			VaultTrace.println("  collection deletedVSDocumentInUS  : <" + this._deletedVSDocumentInUS.size() + ">");
		}
		finally
		{
			try
			{
				// Runs even after a failed commit, so no connection stays held. A release error is
				// printed, not thrown.
				if (null != this._IVSDataSource)
				{
					if (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
						System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: Database connection release in commit finally clause");
						System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
					}
					
					while (true == this._IVSDataSource.isDataSourceDBConnected())
					{
						this._IVSDataSource.releaseDBConnection();
					}
				}
			}
			catch (Throwable T3)
			{
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
				System.out.println( Thread.currentThread().getName() + "  " +  "WARNING: releaseDBConnection error in commit finally clause");
				System.out.println( Thread.currentThread().getName() + "  " + "Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println( Thread.currentThread().getName() + "  " + "Err msg: <" + T3.toString() + ">");
				System.out.println( Thread.currentThread().getName() + "  " +  "-----------------------------------------------------------");
			}

			// The vault session holds the connections opened to the cache servers by prepare and commit.
			if (null != IVaultSession)
			{
				try
				{
					// Only the last factory session opened in the cache loop is ended here. A
					// failure while ending it is traced and not thrown.
					ENOVIVaultSessionFactory.endVaultSession(IVaultSession, false);
				}
				catch (Throwable E1)
				{
					VaultTrace.println("ERROR: VSUserSession::commit: ENOVIVaultSessionFactory.endVaultSession" + E1.getMessage());
				}
			}
			VaultTrace.endMethod("VSUserSession::commit");
		}
	} // End commit

	
	public boolean isPrepared()
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::isPrepared()");
		try
		{
			return this._IsPrepared;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::isPrepared()");
		}
	} // End isPrepared

	
	public boolean isClosed() 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::isClosed()");
		try
		{
			return this._IsClosed;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::isClosed()");
		}
	} // End isClosed

	
	/**
	 * Returns null and neither creates nor registers a document.
	 */
	public IVSDocument createDocumentByOId(byte[] svOId)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::createDocumentByOId(byte[])");

		IVSDocument l_IVSDocument = null;

		VaultTrace.endMethod("VSUserSession::createDocumentByOId(byte[])");
		return l_IVSDocument;
	} // End createDocumentByOId	

	
	/**
	 * Refuses when the server is read-only. Otherwise, in vault cache mode the document is created
	 * on the remote vault through the cached session and then fetched, and in other modes a new
	 * local VSDocument with status 1 is built. In both cases the document is then stored in the
	 * full table and the created table of this session.
	 */
	public IVSDocument createDocumentByOId(byte[] svOId, 
			                               String svName, 
			                               String svDescription, 
			                               String svMIMEType, 
			                               String svOriginalName,
	    	                               String svOriginalPath, 
	    	                               String svOriginalHost) 
	throws ENOVIVaultError
	
	{
		VaultTrace.beginMethod("VSUserSession::createDocumentByOId(byte[], String, String, String, String, String, String)");

		IVSDocument     l_IVSDocument       = null;
		String          usOIdStr            = null;

		try
		{
			ENOVIVaultProperties _ENOVIVaultProperties = _IVSSession.getIVaultProperties();

			// A missing property is written back as "false", so later calls find an explicit
			// value. Only the exact string "true" blocks creation; "TRUE" or "yes" does not,
			// because equals compares case-sensitively.
			String l_sReadOnlyMode = _ENOVIVaultProperties.getProperty("VaultServer_ReadOnly");
			if (null == l_sReadOnlyMode)
			{
				_ENOVIVaultProperties.setProperty("VaultServer_ReadOnly", "false");
			}
			else
			{
				if (true == l_sReadOnlyMode.equals("true"))
				{
					VaultTrace.println("ERROR: Vault Server read only mode: <true>: <VAULT_E_READ_ONLY>");
					throw new ENOVIVaultError("ERROR: Vault Server read only mode: <true>: <VAULT_E_READ_ONLY>!!!", ENOVIVaultError.VAULT_E_READ_ONLY);
				}
				else
				{
					VaultTrace.println("  Vault Server read only mode: <false>");
				}
			}

			usOIdStr = VaultServices.seqToString(svOId);
			
			// In cache mode the document comes back through getDocumentByOId, which may itself
			// store it in the tables or throw if the remote lookup fails.
			if (true == this._isVaultCacheServer)
			{
				/**
				 * Create document into VaultServer in clear mode
				 */
				if (true != isRefreshDocForCacheEnabled())
				{
					VaultTrace.println("  WARNING: Vault Server Cache in stand-alone mode.");
					VaultTrace.println("  ERROR: <VAULT_E_ERROR> createDocument failed!!!");
					throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> createDocument failed!!!", 
							                      ENOVIVaultError.VAULT_E_ERROR);
				}
				_cachedENOVIVaultUserSession.createDocument(svOId, svName, svDescription, svMIMEType, svOriginalName, svOriginalPath, svOriginalHost);
				l_IVSDocument = getDocumentByOId(svOId);
			}
			else
			{
				// The local document starts with no external OId, size 0 and no timestamps. It is
				// bound to this user session and to the main session.
				l_IVSDocument = new VSDocument(svOId,
			                               null,
			                               0,
			                               svName,
			                               svDescription,
			                               svMIMEType,
			                               null,
			                               svOriginalName,
			                               svOriginalPath,
			                               svOriginalHost,
			                               null,
			                               null, 
			                               this._IVSSession,
			                               this,
			                               false,
			                               true,
			                               1,   // Document version status: created
			                               -1); // Document image not frozen
			}

			// Add this document to the UserSession
			this._AllVSDocumentInUS.put(usOIdStr, l_IVSDocument);
	
			// Add this document to the UserSession
			this._createdVSDocumentInUS.put(usOIdStr, l_IVSDocument);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::createDocumentByOId(byte[], String, String, String, String, String, String)");
		}

		// return VSDocument
		return l_IVSDocument;
	} // createDocumentByOId

	
	/**
	 * The document is looked up first, so an unknown OId or a document already at status 3 fails
	 * there, because getDocumentByOId throws for a deleted status. In cache mode the matching
	 * remote document is removed when it exists, and then the local document is set to status 3.
	 */
	public void removeDocumentByOId(byte[] svOId)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::removeDocumentByOId");

		IVSDocument oIVSDocument   = null;
		String      usOIdStr       = null;

		try
		{
			usOIdStr = VaultServices.seqToString(svOId);
			VaultTrace.println("  Document to remove OId: <" + usOIdStr + ">");

			// This also brings in a document that is not yet in the tables, so deleting a document
			// never read in this session still finds it.
			oIVSDocument =  getDocumentByOId(svOId);

			if (true == this._isVaultCacheServer)
			{
				/**
				 * Delete our local corresponding ENOVIVaultDocument
				 */
				if (true != isRefreshDocForCacheEnabled())
				{
					VaultTrace.println("  WARNING: Vault Server Cache in stand-alone mode.");
					VaultTrace.println("  ERROR: <VAULT_E_ERROR> createDocument failed!!!");
					throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> createDocument failed!!!", 
							                      ENOVIVaultError.VAULT_E_ERROR);
				}
				// If the remote vault no longer has the document, the remote removal is skipped
				// and only the local status changes.
				ENOVIVaultDocument tmpENOVIVaultDocument = _cachedENOVIVaultUserSession.getDocument(svOId);
				if (null != tmpENOVIVaultDocument)
				{
					_cachedENOVIVaultUserSession.removeDocument(tmpENOVIVaultDocument);
				}
			}
			
			// Status 3: deleted
			oIVSDocument.setStatus(this._OId, 3);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::removeDocumentByOId");
		}
	} // removeDocumentByOId

	
	/**
	 * Searches in this order: this session's table, the shared main session, the local data
	 * source, and in vault cache mode the remote vault through the cached session. It then checks
	 * the document's status, so a deleted document is reported as VAULT_E_NOVAULTDOCUMENT_DELETED
	 * rather than returned.
	 */
	public IVSDocument getDocumentByOId(byte[] svOId)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDocumentByOId");

		IVSDocument                oVSDocument             = null;
		VSDocument                 oNewVSDocument          = null;
		IVSDocumentInSession       l_IVSDocumentInSession  = null;
		boolean                    l_VSForWCV              = false;
		VSDocResa                  l_VSDocResaAlreadyIn    = null;
		String                     usOIdStr                = null;
		boolean                    l_bODUS                 = false;
		String                     l_sVSForWCV             = null;

		// Set when a document fetched from the remote vault is committed locally
		boolean l_bForRepSrv = false;

		try
		{
			usOIdStr = VaultServices.seqToString(svOId);
			
			// A hit here returns the same object the session already holds, without reading the
			// database again.
			oVSDocument = (IVSDocument)this._AllVSDocumentInUS.get(usOIdStr);
			if (null != oVSDocument)
			{
				VaultTrace.println("  INFO: IVSDocument found in current User Session.");
			}
			else
			{
				// Not found, maybe into another User Session?
				VaultTrace.println("  INFO: IVSDocument NOT found in _AllVSDocumentInUS!");
				l_IVSDocumentInSession = VSSession.m_IVSSession;
				// A document found in the main session is returned as it is, without being added
				// to this session's table.
				oVSDocument = l_IVSDocumentInSession.getIVSDocument(svOId);
	
				if (null != oVSDocument)
				{
					VaultTrace.println("  INFO: IVSDocument found.");
				} // end if
				else
				{
					VaultTrace.println("  INFO: IVSDocument NOT found in _AllVSDocumentInSession!");
					oVSDocument = this._IVSDataSource.getDocument(svOId);
	
					// Found?
					if (null != oVSDocument)
					{
						VaultTrace.println("  INFO: IVSDocument found in database.");
						// Reservations are restored only when VaultServer_VSForWCV is exactly
						// "true". A missing or other value skips that step.
						l_sVSForWCV  = this._IVSSession.getIVaultProperties().getProperty("VaultServer_VSForWCV");
						l_VSForWCV = false;
						if (null == l_sVSForWCV)
						{
							l_VSForWCV = (false);
						}
						else
						{
							if (true == l_sVSForWCV.equals("true"))
							{
								l_VSForWCV = (true);
							}
							else
							{
								l_VSForWCV = (false);
							}
						} // end else
	
						// Restore the document reservation
						if (true == l_VSForWCV)
						{
							l_VSDocResaAlreadyIn = null;
							// The stored reservation, or null, replaces the document's
							// reservation, and its server reference is copied onto the document.
							l_VSDocResaAlreadyIn = this._IVSDataSource.getResaByOId(svOId);
		
							((VSDocument)oVSDocument)._VSDocResa = l_VSDocResaAlreadyIn;
							if (null != l_VSDocResaAlreadyIn)
							{
								((VSDocument)oVSDocument)._VSServerRef = l_VSDocResaAlreadyIn._VSServerRef;
							}
							else
							{
								((VSDocument)oVSDocument)._VSServerRef = null;
							}
						} // fin if (true == l_VSForWCV)
	
						IVSDocument l_ODForSessionAddPartial = null;
						
						// When addIVSDocument returns a document, that one is used instead of the
						// freshly loaded copy, and it is the object stored in this session's
						// table.
						l_ODForSessionAddPartial = l_IVSDocumentInSession.addIVSDocument(svOId, oVSDocument);
						if (null != l_ODForSessionAddPartial)
						{
							// Replace oVSDocument
							oVSDocument = l_ODForSessionAddPartial;
						}
						
						// Add this document to the UserSession
						this._AllVSDocumentInUS.put(usOIdStr, oVSDocument);
					} // end if
					else
					{
						VaultTrace.println("  INFO: IVSDocument not found in local database.");
						// Outside vault cache mode, a miss in memory and in the local database is
						// final and ends in VAULT_E_NOVAULTDOC_FOUND.
						if (true != this._isVaultCacheServer)
						{
							VaultTrace.println("  ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
							throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!", 
									                      ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND);
						}
						VaultTrace.println("        IVSDocument not found in Vault Cache Server.");
						VaultTrace.println("        --> search it on remote cached Vault Server.");
						ENOVIVaultDocument Doctemp = null;

						try
						{
							/**
							 * Get document from VCache
							 */
							if (true != isRefreshDocForCacheEnabled())
							{
								VaultTrace.println("  WARNING: Vault Server Cache in stand-alone mode.");
								VaultTrace.println("  ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
								throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!", 
										                      ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND);
							}
	
							/**
							 * Get document from VaultCache
							 */
							Doctemp = _cachedENOVIVaultUserSession.getDocument(svOId);
						} // End try
						catch (ENOVIVaultError Err)
						{
							VaultTrace.println("-----  EXCEPTION BEGIN -----");
							VaultTrace.println("ENOVIVaultError in VSUserSession::getDocumentByOId  : <" + Err.toString() + ">");
							VaultTrace.println("ERROR: error message                                : <" + Err.getMessage() + ">");
							VaultTrace.println("ERROR: error code                                   : <" + Err.getCode() + ">");
							VaultTrace.println("-----  EXCEPTION END   -----");
	
							// Every error other than VAULT_E_OFFLINE and VAULT_E_NOMASTER_REF is
							// rethrown at once; only the not-found and deleted codes add a warning
							// first. Offline and no-master-reference errors also turn refresh off,
							// which puts the session in stand-alone mode, and queue it with the
							// community manager before being rethrown.
							if ((ENOVIVaultError.VAULT_E_OFFLINE         != Err.getCode()) &&
							    (ENOVIVaultError.VAULT_E_NOMASTER_REF    != Err.getCode()))
							{
								if  ((ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND           == Err.getCode()) ||
									 (ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_FOUND      == Err.getCode()))
								{
									VaultTrace.println("WARNING: Document not found on remote Vault Server!!!");
								}
								if (ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED == Err.getCode())
								{
									VaultTrace.println("WARNING: Document deleted on remote Vault Server!!!");
								}
								throw Err;
							}
							else if (ENOVIVaultError.VAULT_E_OFFLINE == Err.getCode())
							{
								VaultTrace.println("ERROR: <VAULT_E_OFFLINE>!!!");
							}
							else if (ENOVIVaultError.VAULT_E_NOMASTER_REF == Err.getCode())
							{
								VaultTrace.println("ERROR: <VAULT_E_NOMASTER_REF>!!!");
							}

							// Disable the cache values update
							disableRefreshDocForCache();
							// Turning refresh off makes later cache operations on this session
							// throw VAULT_E_ERROR until something calls enableRefreshDocForCache.
							VSCCommunityScout.m_VSCCommunityManager.insertAtTail(this);

							throw Err;
						} // End catch

						if (null == Doctemp)
						{
							VaultTrace.println("  ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
							throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!", 
									                      ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND);
						}
						else
						{
							// The remote document is rebuilt locally from its mandatory
							// attributes. It has no local path, and it counts as persistent unless
							// its status is 1 (created).
							VSDocMandAttHolder stVSDocMandAttHolder = new VSDocMandAttHolder(Doctemp.getMandAttr());
		
							byte[]          l_OId            = stVSDocMandAttHolder._bvOId;
							byte[]          l_UOId           = stVSDocMandAttHolder._bvEXTOId;
							int             l_nvSize         = stVSDocMandAttHolder._nvSize;
							int             l_nvStatusENOVIVaultDocument     = stVSDocMandAttHolder._nvStatus;
							String          l_svName         = stVSDocMandAttHolder._svName;
							String          l_svDescription  = stVSDocMandAttHolder._svDescription;
							String          l_svMIMEType     = stVSDocMandAttHolder._svMimeType;
							String          l_svLVLocalPath  = null;
							String          l_svOriginalName = stVSDocMandAttHolder._svOriginalName;
							String          l_svOriginalPath = stVSDocMandAttHolder._svOriginalPath;
							String          l_svOriginalHost = stVSDocMandAttHolder._svOriginalHost;
							VaultTimestamp  l_dvCreationTimestamp = stVSDocMandAttHolder._dvCreationTimestamp;
							VaultTimestamp  l_dvLastModTimestamp  = stVSDocMandAttHolder._dvLastModTimestamp;
							boolean         l_bIsPersistent  = true;
							
							// Status 1: created
							if (1 == l_nvStatusENOVIVaultDocument)
							{
								l_bIsPersistent = false;
							} // end if
	
							// Build the VSDocument from the mandatory attributes
							oNewVSDocument = new VSDocument(l_OId,
									                        l_UOId,
									                        l_nvSize,
									                        l_svName,
									                        l_svDescription,
									                        l_svMIMEType,
									                        l_svLVLocalPath,
									                        l_svOriginalName,
									                        l_svOriginalPath,
									                        l_svOriginalHost,
									                        l_dvCreationTimestamp,
									                        l_dvLastModTimestamp, 
									                        this._IVSSession,
									                        this,
									                        l_bIsPersistent,
									                        false,
									                        l_nvStatusENOVIVaultDocument, // Document version status
									                        -1);                          // Document image not frozen
	
							oVSDocument = oNewVSDocument;
		
							// Add to the correct list: UserSession Or Session
							switch (l_nvStatusENOVIVaultDocument)
							{
								// Which tables receive the document depends on its remote status:
								// created goes to the full and created tables and the main
								// session, updated to the full and updated tables and the main
								// session, committed to the full table and the main session, and
								// deleted to none of them.
								case 1: // created
									VaultTrace.println("  INFO: Doc status: <CREATED>.");

									// Add this document to the UserSession
									this._AllVSDocumentInUS.put(usOIdStr, oVSDocument);
									this._createdVSDocumentInUS.put(usOIdStr, oVSDocument);
		
									// Add this document to the Session
									l_IVSDocumentInSession.addIVSDocument(svOId, oVSDocument);
									break;
								case 2: // updated
									// The new image is also marked status 2, so the local copy is
									// recorded as modified in this session.
									VaultTrace.println("  INFO: Doc status: <UPDATED>.");
		
									// Set this document as modified during User Session
									oNewVSDocument._VSDocumentNewImage._nvStatus = 2;
		
									// Add this document to the UserSession
									this._AllVSDocumentInUS.put(usOIdStr, oVSDocument);
									this._updatedVSDocumentInUS.put(usOIdStr, oVSDocument);
		
									// Add this document to the Session
									l_IVSDocumentInSession.addIVSDocument(svOId, oVSDocument);
									break;
								case 3: // deleted
									// This document will not be added to the UserSession.
									VaultTrace.println("  INFO: Doc status: <DELETED>.");
									break;
								// A committed remote document is first written to the local
								// database as a one-entry created batch and committed, so it is
								// found locally the next time. l_bForRepSrv marks this for the
								// status check below.
								case 4: // committed
								{
									VaultTrace.println("  INFO: Doc status: <COMMITTED>.");

									// Store the committed document into the local database
									VSHTable htObjectForReplicationServerTemporary = new VSHTable();
									htObjectForReplicationServerTemporary.put(usOIdStr, oVSDocument);

									try
									{
										this.disableRefreshDocForCache();

										this._IVSDataSource.prepareCREATEDDocs(this._svAliasName, htObjectForReplicationServerTemporary);
										this._IVSDataSource.commit();
										while (true == this._IVSDataSource.isDataSourceDBConnected())
										{
											VaultTrace.println("WARNING: DataSource connected to database.");
											VaultTrace.println("  -->    Database connection release.");
											
											this._IVSDataSource.releaseDBConnection();
										}
										l_bForRepSrv = true;
									}
									finally
									{
										// This re-enables refresh whatever its value was before
										// the block, so a session that was already in stand-alone
										// mode leaves it here.
										this.enableRefreshDocForCache();
									}
		
									// Add this document to the UserSession
									this._AllVSDocumentInUS.put(usOIdStr, oVSDocument);
		
									// Add this document to the Session
									l_IVSDocumentInSession.addIVSDocument(svOId, oVSDocument);
									break;
								}
								// An unknown status is only traced. The rebuilt document is still
								// returned without being stored in any table.
								default:
									VaultTrace.println("ERROR: <VAULT_E_INVALIDSTATUS>: illegal document state.");
									break;
							} // end switch
						}
					} // end else
				}
			} // end else

			// Check the document status; a deleted document raises an error
			if (null != oVSDocument)
			{
				VaultTrace.println("Document status checking ...");
				int l_lvStatus1 = -1;
				try
				{
					// A document that was just stored locally has its status read with refresh
					// disabled, and refresh is switched back on afterward.
					if ((true == l_bForRepSrv) &&
						(true == isRefreshDocForCacheEnabled()))
					{
						try
						{
							disableRefreshDocForCache();
							l_lvStatus1 = oVSDocument.getStatus(this._OId);
						}
						finally
						{
							enableRefreshDocForCache();
						}
					}
					else
					{
						l_lvStatus1 = oVSDocument.getStatus(this._OId);
					}
				} // End try
				catch (ENOVIVaultError Err2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: VSDocument.getStatus failed!");
					VaultTrace.println("  ERROR: ENOVIVaultError: <" + Err2.getMessage() + ">");
					VaultTrace.println("  -----------------------------------------------------------");
					Err2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");

					// In cache mode any status error makes the document count as deleted (3). That
					// leads to VAULT_E_NOVAULTDOCUMENT_DELETED below unless the not-found branch
					// throws first.
					if (true == this._isVaultCacheServer)
					{
						// Treat the document as deleted
						l_lvStatus1 = 3;

						// The document is missing on the VaultServer
						// => delete of the corresponding document into VCache.
						if (ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND            == Err2.getCode() ||
							ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_FOUND       == Err2.getCode() ||
							ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED     == Err2.getCode())
						{
							// An error that already reports the document as deleted is only
							// traced. The status of 3 then produces the deleted error below.
							if (ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED == Err2.getCode())
							{
								VaultTrace.println("ERROR: <VAULT_E_NOVAULTDOCUMENT_DELETED>!!!");
							}
							else
							{
								((VSDocument)oVSDocument)._nvStatus = 3;

								// For a not-found error, the local copy is marked 3 and run
								// through prepare and commit. Its cached rows are deleted and
								// committed in the database, it is detached and removed from the
								// tables, and VAULT_E_NOVAULTDOC_FOUND is thrown.
								if (ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND == Err2.getCode())
								{
									VaultTrace.println("ERROR: <VAULT_E_NOVAULTDOC_FOUND>!!!");
								}
								if (ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_FOUND == Err2.getCode())
								{
									VaultTrace.println("ERROR: <VAULT_E_NOVAULTDOCUMENT_FOUND>!!!");
								}

								Vector<VSCacheDocData> l_VCacheDocDData1    = null;
								VSCacheDocData         l_VCacheDocDData2    = null;

								l_VCacheDocDData1 = new Vector<VSCacheDocData>();
								l_VCacheDocDData2 = new VSCacheDocData(oVSDocument.getOId(this._OId), 0, null);
								l_VCacheDocDData1.addElement(l_VCacheDocDData2);

								try
								{
									this.disableRefreshDocForCache();
									oVSDocument.prepare(this._OId);
									// The prepared flag is forced to true only for this purge. The
									// finally block sets it to false whatever it was on entry, and
									// it turns refresh back on.
									this._IsPrepared = true;
									oVSDocument.commit(this._OId);
	
									// check if already remove.
									if (false == oVSDocument.isPersistent(this._OId))
									{
										VaultTrace.println("  INFO: Vault Cache document not persistent");
									}
	
									this._IVSDataSource.prepareDELETEDCachedDocs(l_VCacheDocDData1);
									// Commit database
									this._IVSDataSource.commit();
									while (true == this._IVSDataSource.isDataSourceDBConnected())
									{
										VaultTrace.println("WARNING: DataSource connected to database.");
										VaultTrace.println("  -->    Database connection release.");
										
										this._IVSDataSource.releaseDBConnection();
									}
									oVSDocument.removeUSFromColl(this._OId);
									this._AllVSDocumentInUS.remove(VaultServices.seqToString(oVSDocument.getOId(this._OId)));
									l_bODUS = oVSDocument.isPersistent(this._OId);
									if (true == l_bODUS)
									{
										VaultTrace.println("  Remove from the main session the deleted document: <" + VaultServices.seqToString(oVSDocument.getOId(this._OId)) + ">.");
										VSSession.m_IVSSession.removeIVSDocument(oVSDocument.getOId(this._OId));
									}
								}
								finally
								{
									this._IsPrepared = false;
									this.enableRefreshDocForCache();
								}

								VaultTrace.println("ERROR: <VAULT_E_NOVAULTDOC_FOUND>!!!");
								throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOC_FOUND>!!!", 
										                      ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND);
							}
						}
					}
				}

				// Status 3: deleted
				if (3 == l_lvStatus1)
				{
					// Outside cache mode a failed status read leaves the value at -1, so the
					// document is still returned. Only a status of exactly 3 stops it here.
					VaultTrace.println("ERROR: <VAULT_E_NOVAULTDOCUMENT_DELETED>!!!");
					throw new ENOVIVaultError("ERROR: <VAULT_E_NOVAULTDOCUMENT_DELETED>!!!", 
							                      ENOVIVaultError.VAULT_E_NOVAULTDOCUMENT_DELETED);
				}
			}
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getDocumentByOId");
		}
		// Every path that reaches this return has assigned a document. A miss on every source has
		// already thrown.
		return oVSDocument;
	} // getDocumentByOId

	
	public Enumeration getDocumentOIds()
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDocumentOIds");
		try
		{
			return this._IVSDataSource.getDocumentOIds();
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getDocumentOIds");
		}
	} // End of getDocumentOIds	

	
	/**
	 * The buffer size and the OId of the next document to return are passed through unchanged,
	 * together with the alias name.
	 */
	public Enumeration getDocuments(int         svBufferSize,
			                        byte[]      svNextDocumentToReturn)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDocuments");
		try
		{
			return this._IVSDataSource.getDocuments(svBufferSize, this._svAliasName, svNextDocumentToReturn);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getDocuments");
		}
	} // End of getDocuments

	
	public Enumeration getUpdatedDocs(VaultTimestamp svUpdateTimeFrom)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getUpdatedDocs(VaultTimestamp)");
		try
		{
			return this._IVSDataSource.getUpdatedDocs(svUpdateTimeFrom);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getUpdatedDocs(VaultTimestamp)");
		}
	} // End of getUpdatedDocs

	
	public Enumeration getUpdatedDocs(VaultTimestamp svUpdateTimeFrom, 
			                          Vector svTabOIdMetaStatus)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getUpdatedDocs(VaultTimestamp, Vector)");

		try
		{
			return this._IVSDataSource.getUpdatedDocs(svUpdateTimeFrom, svTabOIdMetaStatus);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getUpdatedDocsTimestamp, Vector)");
		}
	} // End of getUpdatedDocs

	
	public Enumeration getDeletedDocs(VaultTimestamp svUpdateTimeFrom)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDeletedDocs");
		try
		{
			return this._IVSDataSource.getDeletedDocs(svUpdateTimeFrom);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getDeletedDocs");
		}
	} // End of getDeletedDocs

	
	/**
	 * Returns null without consulting any table or the data source.
	 */
	public Enumeration getDocumentCollByOIdColl(Vector svTabDocId) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDocumentCollByOIdColl");
		Enumeration                oIter  = null;

		VaultTrace.endMethod("VSUserSession::getDocumentCollByOIdColl");
		return oIter;
	} // End of getDocumentCollByOIdColl

	
	/**
	 * Returns null without consulting any table or the data source.
	 */
	public Enumeration getDocumentColl()
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::getDocumentColl");
		Enumeration                Iter           = null;

		VaultTrace.endMethod("VSUserSession::getDocumentColl");
		return Iter;
	} // End of getDocumentColl

	
	/**
	 * Always stores the document in the full table. A status table is updated only when the status
	 * is not 4 and the document's modifying-session OId string equals this session's. A document
	 * modified by another user session is therefore held read-only here.
	 */
	public void addDocToUSColl(IVSDocument  oVSDocument,
			                    byte[]       svOId,
			                    boolean      boolInUS,
			                    boolean      boolPrepaGC,
			                    int          nvVSDocumentStatus)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::addDocToUSColl");

		String usOIdStr        = null;
		String usOIdModStr     = null;

		try
		{
			usOIdStr = VaultServices.seqToString(svOId);
			usOIdModStr = VaultServices.seqToString(this._OId);

			VaultTrace.println("  Document to add OId: <" + usOIdStr + ">");
	
			// Add document
			this._AllVSDocumentInUS.put(usOIdStr, oVSDocument);
	
			VaultTrace.println("  Document status:");
			// Status 4: committed
			if (4 != nvVSDocumentStatus)
			{
				// The comparison uses the string forms, so this session's OId is converted once
				// above rather than for every document.
				if (true == usOIdModStr.equals(oVSDocument.getModUSOId(this._OId)))
				{
					switch (nvVSDocumentStatus)
					{
						case 1: // created
							VaultTrace.println("    <CREATED>: This document is under creation.");
							this._createdVSDocumentInUS.put(usOIdStr, oVSDocument);
							break;
						case 2: // updated
							VaultTrace.println("    <UPDATED>: This document is under modification.");	
							this._updatedVSDocumentInUS.put(usOIdStr, oVSDocument);
							break;
						// A deleted document moves out of the table it came from: out of the
						// updated table if it is persistent, out of the created table if not. A
						// new document created and deleted in the same session is left only in the
						// deleted table.
						case 3: // deleted
							VaultTrace.println("    <DELETED>: This document is deleted.");
							this._deletedVSDocumentInUS.put(usOIdStr, oVSDocument);
		
							if (true == oVSDocument.isPersistent(this._OId))
							{
								this._updatedVSDocumentInUS.remove(usOIdStr);
							} // end if
							else
							{
								this._createdVSDocumentInUS.remove(usOIdStr);
							} // end else
							break;
						case 4: // committed
							VaultTrace.println("    <COMMITTED>: This document is committed.");
							break;
						// An unknown status throws VAULT_E_INVALIDSTATUS after the document has
						// already been put into the full table.
						default:
							VaultTrace.println("    ERROR: illegal document state.");
							throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDSTATUS>!!!", 
									                      ENOVIVaultError.VAULT_E_INVALIDSTATUS);
					}
				}
				else
				{
					VaultTrace.println("    This document is modified by another User Session.");
				}
			}
			else
			{
				VaultTrace.println("    <COMMITTED>: This document is committed.");
			}
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::addDocToUSColl");
		}
	} // End of addDocToUSColl

	
	/**
	 * The reverse of addDocToUSColl. The document always leaves the full table, but leaves a
	 * status table only when the same status and modifying-session test holds. For status 3 only
	 * the deleted table is touched.
	 */
	public void removeDocToUSColl(IVSDocument oVSDocument, byte[] svOId,
                                       int nvVSDocumentStatus) 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::removeDocToUSColl");

		String usOIdStr       = null;
		String usOIdModStr    = null;

		try
		{
			usOIdStr = VaultServices.seqToString(svOId);
			usOIdModStr = VaultServices.seqToString(this._OId);
			VaultTrace.println("  Document to remove from collection OId: <" + usOIdStr + ">");
	
			// Remove document
			this._AllVSDocumentInUS.remove(usOIdStr);
	
			VaultTrace.println("  Document status:");
	
			// Status 4: committed
			if (4 != nvVSDocumentStatus)
			{
				if (true == usOIdModStr.equals(oVSDocument.getModUSOId(this._OId)))
				{
					switch (nvVSDocumentStatus)
					{
						case 1: // created
							VaultTrace.println("    <CREATED>: This document was under creation.");
							this._createdVSDocumentInUS.remove(usOIdStr);
							break;
						case 2: // updated
							VaultTrace.println("    <UPDATED>: This document was under modification.");	
							this._updatedVSDocumentInUS.remove(usOIdStr);
							break;
						case 3: // deleted
							VaultTrace.println("    <DELETED>: This document was deleted.");
							this._deletedVSDocumentInUS.remove(usOIdStr);
							break;
						case 4: // committed
							VaultTrace.println("    <COMMITTED>: This document was committed.");
							break;
						default:
							VaultTrace.println("    ERROR: illegal document state.");
							throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDSTATUS>!!!", 
									                      ENOVIVaultError.VAULT_E_INVALIDSTATUS);
					}
				}
				else
				{
					VaultTrace.println("    This document is modified by another User Session.");
				}
			}
			else
			{
				VaultTrace.println("    <COMMITTED>: This document is committed.");
			}
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::removeDocToUSColl");
		}
	} // End of removeDocToUSColl

	
	public String getTMInetAddressLocalRemotePort()
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getTMInetAddressLocalRemotePort");
		try
		{
			return this._svInetAddressLocalRemotePort;	
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getTMInetAddressLocalRemotePort");
		}
	} // End of getTMInetAddressLocalRemotePort

	
	public long getTMLocalPort()
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::getTMLocalPort");
		try
		{
			return this._TranMasterCnxLocalPort;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getTMLocalPort");
		}
	} // End of getTMLocalPort

	
	public long getTMRemotePort()
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::getTMRemotePort");
		try
		{
			return this._TranMasterCnxRemotePort;	
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getTMRemotePort");
		}
	} // End of getTMRemotePort

	
	/** 
	 * Get the value of _cachedENOVIVaultUserSession.
	 * @return value of _cachedENOVIVaultUserSession.
	 */
	public ENOVIVaultUserSession getCachedUserSession() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getCachedUserSession");

		try
		{
			return _cachedENOVIVaultUserSession;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getCachedUserSession");
		}
	} // End of getCachedUserSession

	/** 
	 * Set the value of _cachedENOVIVaultUserSession.
	 * @param v  Value to assign to _cachedENOVIVaultUserSession.
	 */
	public void setCachedUserSession(ENOVIVaultUserSession v)
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::setCachedUserSession");
		try
		{
			this._cachedENOVIVaultUserSession = v;
			// The flag is set to true even when the argument is null. No method here sets it back
			// to false.
			this._isVaultCacheServer = true;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::setCachedUserSession");
		}
	} // End of setCachedUserSession

	/** 
	 * Get the value of _isVaultCacheServer.
	 * @return value of _isVaultCacheServer.
	 */
	public boolean isVaultCacheServer() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::isVaultCacheServer");

		try
		{
			return this._isVaultCacheServer;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::isVaultCacheServer");
		}
	} // End of isVaultCacheServer

	/** 
	 * Tell whether the values cache update is enabled.
	 * @return value of _isRefreshDocForCacheEnabled.
	 */
	public boolean isRefreshDocForCacheEnabled() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::isRefreshDocForCacheEnabled");
		try
		{
			return this._isRefreshDocForCacheEnabled;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::isRefreshDocForCacheEnabled");
		}
	} // End of isRefreshDocForCacheEnabled

	/** 
	 * Enable the values cache update.
	 */
	public void enableRefreshDocForCache() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::enableRefreshDocForCache");
		try
		{
			this._isRefreshDocForCacheEnabled = true;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::enableRefreshDocForCache");
		}
	} // End of enableRefreshDocForCache

	/** 
	 * Disable the values cache update.
	 */
	public void disableRefreshDocForCache() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::disableRefreshDocForCache");
		try
		{
			this._isRefreshDocForCacheEnabled = false;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::disableRefreshDocForCache");
		}
	} // End of disableRefreshDocForCache


	public VaultTimestamp getCurrentTimestamp() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getCurrentTimestamp()");
		VaultTimestamp dvTimestamp = null;
		try
		{
			// Built from the server's own clock at the time of the call.
			dvTimestamp = new VaultTimestamp(System.currentTimeMillis());
			return dvTimestamp;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getCurrentTimestamp()");
		}
	} // getCurrentTimestamp(

	
	public void addRef() 
	throws ENOVIVaultError 
	{
		String usOId = null;
		VaultTrace.beginMethod("VSUserSession::addRef()");
		try
		{
			// The count is raised and logged without any check. release lowers it the same way and
			// can take it below zero.
			this._refCount++;
			usOId = VaultServices.seqToString(this._OId);
			VaultTrace.println("  INFO: Vault User Session OId: <" + usOId + ">");
			VaultTrace.println("  INFO: new reference count   : <" + this._refCount + ">");
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::addRef()");
		}
	} // addRef()

	
	public void release() 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::release()");
		String usOId = null;
		try
		{
			// Nothing here closes or frees the session when the count reaches zero.
			this._refCount--;
	
			usOId = VaultServices.seqToString(this._OId);
			VaultTrace.println("  INFO: Vault User Session OId: <" + usOId + ">");
			VaultTrace.println("  INFO: new reference count   : <" + this._refCount + ">");
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::release()");
		}
	} // release()

	
	public int getRefCount() 
	throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSUserSession::getRefCount()");
		String usOId = null;
		try
		{
			usOId = VaultServices.seqToString(this._OId);
			VaultTrace.println("  INFO: Vault User Session OId: <" + usOId + ">");
			VaultTrace.println("  INFO: reference count       : <" + this._refCount + ">");
			return this._refCount;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getRefCount()");
		}
	} // getRefCount()

	
	public String getAliasName() 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getAliasName");
		try
		{
			return this._svAliasName;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getAliasName");
		}
	} // End of getAliasName

	
	/**
	 * Returns null when the input vector is null, when the server is not a vault cache, or when
	 * the remote attributes are null. Otherwise it returns one entry per input element: state 4
	 * when the local content is up to date and state 3 when it is not.
	 */
	public Vector getDocsCacheInfo(Vector svTabOIdMetaStatus) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::getDocsCacheInfo");
		Vector<VaultCacheInfo> vVCacheInfo = null;
		VaultCacheInfo VCacheInfo   = null;
		VSDocument                 oVSDocument     = null;
		byte[]                     tempCachedDocId = null;
		boolean                    l_bUpToDate     = true;
		int                        l_i             = 0;
		int                        l_nb_doc        = 0;
		Vector                     MandAttrs       = null;
	
		try
		{
			if (null == svTabOIdMetaStatus)
			{
				return vVCacheInfo;
			}

			if (false == this._isVaultCacheServer)
			{
				return vVCacheInfo;
			}

			l_nb_doc = svTabOIdMetaStatus.size();
			// The remote attributes are read in one call, and the loop below then reads them by
			// index up to the input size, so the result must have at least as many elements as the
			// input.
			MandAttrs= ((VaultUserSession)this._cachedENOVIVaultUserSession).getMandAttrs(svTabOIdMetaStatus);
	
			if (null != MandAttrs)
			{
				vVCacheInfo = new Vector<VaultCacheInfo>();
	
				for (l_i = 0; l_i < l_nb_doc; l_i++)
				{
					ENOVIDocMandAttHolder oMandAttrsHolder = (ENOVIDocMandAttHolder)MandAttrs.elementAt(l_i);
	
					tempCachedDocId = oMandAttrsHolder._bvOId;
					// Each document is looked up in full. A deleted or missing document throws and
					// ends the whole call, with no partial result.
					oVSDocument = (VSDocument)this.getDocumentByOId(tempCachedDocId);
					
					l_bUpToDate = oVSDocument.isDocContentUpToDate(this.getOId(),
							                                       oMandAttrsHolder);
					
					VCacheInfo = new VaultCacheInfo();
					VCacheInfo._DocId = tempCachedDocId;
					if (true == l_bUpToDate)
					{
						VCacheInfo._DocState = 4; // refreshed
						VaultTrace.println("  INFO: document state: <REFRESHED>");
					}
					else
					{
						VCacheInfo._DocState = 3; // not refreshed
						VaultTrace.println("  INFO: document state: <NOTREFRESHED>");
					}
					vVCacheInfo.addElement(VCacheInfo);
				}
			}
	
			return vVCacheInfo;
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::getDocsCacheInfo");
		}
	} // end of getDocsCacheInfo

	
	public void frozeDocImg(byte[]                oDocId,
			                 Vector vVSCacheDocData) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::frozeDocImg");

		int nb_doc = 0;

		try
		{

			// Allowed only between a successful prepare and commit. The check is made before the
			// input is looked at.
			if (true != this._IsPrepared)
			{
				VaultTrace.println("  ERROR: <VAULT_E_TRANSNOTPREPARED> try to commit a not prepared transaction!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_TRANSNOTPREPARED>!!!", 
						                      ENOVIVaultError.VAULT_E_TRANSNOTPREPARED);
			}
	
			// A null or empty vector does nothing, so the data source is called only when at least
			// one entry exists.
			if (null != vVSCacheDocData)
			{
				nb_doc = vVSCacheDocData.size();
				if (nb_doc > 0)
				{
					this._IVSDataSource.frozeDocImg(oDocId, vVSCacheDocData);
				}
			}
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::frozeDocImg");
		}
	} // frozeDocImg

	
	public void unfrozeDocImg(byte[]                   oDocId,
			                   Vector            vVSDocId) 
	throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSUserSession::unfrozeDocImg");

		try
		{
			// Requires the prepared state like frozeDocImg, but passes the vector on without a
			// null or empty check.
			if (true != this._IsPrepared)
			{
				VaultTrace.println("  ERROR: <VAULT_E_TRANSNOTPREPARED>!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_TRANSNOTPREPARED>!!!", 
						                      ENOVIVaultError.VAULT_E_TRANSNOTPREPARED);
			}
	
			this._IVSDataSource.unfrozeDocImg(oDocId, vVSDocId);
		}
		finally
		{
			VaultTrace.endMethod("VSUserSession::unfrozeDocImg");
		}
	} // unfrozeDocImg

	
	public void addCacheSrv(VSServerRef oVSServerRef)
	{
		if (null != oVSServerRef)
		{
			// A server with the same hash key replaces the earlier entry, so each key is contacted
			// once per transaction step. A null argument is ignored.
			this._CacheServer.put(oVSServerRef.getHKey(), oVSServerRef);
		}
	}

	
	public void removeCacheSrv(VSServerRef oVSServerRef)
	{
		if (null != oVSServerRef)
		{
			this._CacheServer.remove(oVSServerRef.getHKey());
		}
	}

	
	public Enumeration getCacheSrvEnum()
	{
		// Gives the entries the transaction methods walk when they forward a step to the cache
		// servers.
		return this._CacheServer.elements();
	}
	
} // End VSUserSession.
