/*
 * Runs a background thread that repeatedly walks the queue of document reservation entries held by
 * the data source. For each entry it copies the document from the vault server named in that entry
 * into the local file path the entry records. Between passes the thread sleeps on its own monitor,
 * either for a configurable timeout or until notifyAllThreads wakes it, and it stops looping once
 * disable has cleared the shared volatile flag. Each entry is stamped with a fresh command OID,
 * and the copy continues only while the stored entry still carries that OID. A completed copy
 * deletes the entry, and services whose user session could not be created are skipped for the rest
 * of the pass.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultDocument;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSessionFactory;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultUserSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A Thread subclass, so its run method executes on its own thread once start is called; the
 * constructor only stores collaborators and does not start anything.
 */
public class VSWCDocsCatcher extends Thread	{

	/**
	 * The first instance constructed registers itself here, later instances leave it unchanged,
	 * and nothing in this class ever clears it.
	 */
	static protected	VSWCDocsCatcher 							m_VSWCDocsCatcher = null;
	
	/**
	 * Read at the start of every pass for the wait timeout; the file access rights are read from
	 * the session's properties instead.
	 */
	protected		ENOVIVaultProperties 						_ENOVIVaultProperties = null;

	/**
	 * Holds the reservation entries: the loop resets, commits, reads, updates, re-reads and
	 * deletes entries through it, and also asks it for document locations and whether a document
	 * exists.
	 */
	protected		IVSDataSource								_IVSDataSource = null;
	/**
	 * Its properties supply the temporary and secured file access rights, and receive the defaults
	 * when those properties are missing.
	 */
	protected		IVSSession									_IVSSession = null;
	protected		IVSUserSessionFactory						_IVSUserSessionFactory = null;

	/**
	 * Volatile so that a disable call from another thread is seen by run without locking; it is
	 * checked before each pass and again right after the wait.
	 */
	protected volatile	boolean										_isEnabled	= true;

	private			long										_CurCmdStartTime = 0;


   /**
    * Stores the collaborators and names the thread; no null checks are made here, so missing
    * collaborators only surface later inside run.
    */
   public VSWCDocsCatcher(	ENOVIVaultProperties 		a_ENOVIVaultProperties, 
   							IVSSession					a_IVSSession, 
   							IVSUserSessionFactory		a_IVSUserSessionFactory,
							IVSDataSource				a_IVSDataSource) {
   	super.setName("VSWCDocsCatcher");
	VaultTrace.beginMethod("VSWCDocsCatcher::VSWCDocsCatcher");

   	_ENOVIVaultProperties	= a_ENOVIVaultProperties;
   	_IVSSession				= a_IVSSession;
	_IVSUserSessionFactory	= a_IVSUserSessionFactory;
	
	_IVSDataSource		= a_IVSDataSource;
   	
    // Only the first instance becomes the static reference, so constructing a second catcher
    // leaves it pointing at the first one.
    if (null == m_VSWCDocsCatcher) {
    	m_VSWCDocsCatcher = this;
    }
	VaultTrace.endMethod("VSWCDocsCatcher::VSWCDocsCatcher");
}


    /**
     * Returns the volatile flag; run uses it as the loop condition and as the gate that follows
     * each wait.
     */
    public boolean isEnabled()	{
    	boolean					l_isEnabled = false;
		
    	VaultTrace.beginMethod("VSWCDocsCatcher::isEnabled");
		try {
			l_isEnabled = _isEnabled;
		}
		finally {
    		VaultTrace.endMethod("VSWCDocsCatcher::isEnabled");
		}
		
		return l_isEnabled;
    }


    /**
     * Sets the flag back to true, which only matters while run has not yet returned, because a
     * Thread whose run has ended cannot be started again.
     */
    public void enable()	{
    	VaultTrace.beginMethod("VSWCDocsCatcher::enable");
		try {
			_isEnabled = true;
		}
		finally {
    		VaultTrace.endMethod("VSWCDocsCatcher::enable");
		}
    }


    /**
     * Clears the flag so run leaves its loop at its next check. A sleeping thread may still wait
     * up to the full timeout, so a prompt stop needs notifyAllThreads afterwards. The queue walk
     * already in progress does not consult the flag and runs to its end first.
     */
    public void disable()	{
    	VaultTrace.beginMethod("VSWCDocsCatcher::disable");
		try {
			_isEnabled = false;
		}
		finally {
    		VaultTrace.endMethod("VSWCDocsCatcher::disable");
		}
    }


    /**
     * Synchronized because notifyAll requires holding this object's monitor, the same monitor run
     * waits on; calling it while enabled starts a pass at once instead of after the timeout.
     */
    public synchronized void notifyAllThreads()	{
    	VaultTrace.beginMethod("VSWCDocsCatcher::notifyAllThreads");
		try {
			notifyAll();
		}
		finally {
    		VaultTrace.endMethod("VSWCDocsCatcher::notifyAllThreads");
		}
    }


	/**
	 * Each iteration of the outer loop is one pass: reset and commit reservations, wait, then walk
	 * the ordered queue entry by entry. A Throwable from inside a pass is logged by the catch
	 * around the pass, so one failure ends only that pass and the loop continues.
	 */
	public void run()	{
		VaultTrace.beginMethod("VSWCDocsCatcher::run");

		VSDocResa											l_VSDocResa 			= null;
		VSDocResa											l_VSDocResaIter 		= null;
		String												l_svCmdOId				= null;
		// Used as a set of service names found unreachable in the current pass, with key and value
		// both the name; it is cleared before each walk so every service is tried again next pass.
		Hashtable<String, String>							l_ServicesHashtable		= new Hashtable<String, String>();

		try {
	    	while (true == isEnabled()) {
				try {
					try {
						// A failure in reset or commit is only printed; the pass still waits and
						// walks the queue afterwards.
						_IVSDataSource.resetResa();
						_IVSDataSource.commit();
					}
					catch (ENOVIVaultError vec) {
						System.out.println("-----  EXCEPTION BEGIN -----");
						System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
						System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
						System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
						System.out.println("  --------------------------");
						vec.printStackTrace(System.out);
						System.out.println("-----  EXCEPTION END   -----");
					}

					String					l_svTimeout		= null;
					// The default of 300000 ms, five minutes, applies when the property is absent,
					// not a number, or negative.
					long					l_lTimeout		= 300000;

					// Time in milliseconds.
					l_svTimeout = _ENOVIVaultProperties.getProperty("VaultServer_TimeoutForDocsCatcher");
					if (null != l_svTimeout) {
						try {
							long			l_lParsedTimeout = Long.parseLong(l_svTimeout);
							// Negative values are ignored because Object.wait rejects them with
							// IllegalArgumentException; zero is accepted and makes the wait last
							// until notifyAllThreads is called. For example "60000" gives one
							// minute between passes, while "-5" keeps 300000.
							if (l_lParsedTimeout >= 0) {
								l_lTimeout = l_lParsedTimeout;
							}
						}
						catch (NumberFormatException nfe) {
							VaultTrace.println("  WARNING: invalid VaultServer_TimeoutForDocsCatcher: <" + l_svTimeout + ">");
						}
					}

                    VaultTrace.println("  INFO: Vault timeout for catcher thread: <" + l_lTimeout + ">");

					// Waiting on this object's monitor is what notifyAllThreads wakes; wait
					// releases the monitor while sleeping, and an interrupt is only traced, so the
					// pass then proceeds as if the timeout had elapsed.
					synchronized (this) {
						try {
		                	wait(l_lTimeout);
						}
						catch(InterruptedException ie) {
	        	            VaultTrace.println("-----  EXCEPTION BEGIN -----");
	                	    VaultTrace.println("InterruptedException in VSWCDocsCatcher::run  : <" + ie.toString() + ">");
	                    	VaultTrace.println("ERROR: error message                          : <" + ie.getMessage() + ">");
	                    	VaultTrace.println("  --------------------------");
	                    	ie.printStackTrace(VaultTrace._ps);
	                    	VaultTrace.println("-----  EXCEPTION END   -----");
	                	}
					}

					// Checked again after the wait so that disable followed by notifyAllThreads
					// ends the thread without starting another walk.
					if (true == isEnabled()) {
                        VaultTrace.println("  Clean loop time one: <" + VaultTrace.getStringTimestamp() + ">");
					    try {
                            // Fetches the first entry in the data source's order; if this read
                            // fails the error is printed and the walk starts from the value the
                            // variable already holds, which is null on the first pass and after a
                            // walk that reached the end of the queue.
                            l_VSDocResa = _IVSDataSource.getOrderedResa();
					    }
                        catch (ENOVIVaultError vec) {
                            System.out.println("-----  EXCEPTION BEGIN -----");
                            System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
                            System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
                            System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
                            System.out.println("  --------------------------");
                            vec.printStackTrace(System.out);
                            System.out.println("-----  EXCEPTION END   -----");
                        }
                        l_ServicesHashtable.clear();
						// Walks until the data source returns no next entry; the enabled flag is
						// not consulted inside this walk.
						while (null != l_VSDocResa) {
						    String                      l_svServiceName           = null;

							// The service name from the entry's server reference is the key used
							// to skip unreachable services.
							l_svServiceName = l_VSDocResa._VSServerRef.getServiceName();

							l_VSDocResaIter = null;
							// An entry whose service was marked unreachable earlier in this pass
							// is left untouched in the queue for a later pass.
							if (null == l_ServicesHashtable.get(l_svServiceName)) {
								// if we don't yet know that the service is not available...
								VaultTrace.println("  Service: " + l_svServiceName + " available");
								ENOVIVaultUserSession		l_VSUserSession = null;
                                ENOVIVaultSession           l_VSServerSession = null;

							    String						l_svSessionOId = null;

                                // A fresh 16-byte OID, filled in place by getOID, identifies this
                                // attempt. It is written into the stored entry by updateResa
                                // below. The stored entry is then compared against it before,
                                // during and after the copy to detect that the entry was removed
                                // or restamped with another OID.
                                byte[]                      l_bvCmdOId = new byte[16];
                                
                                OID.getOID(l_bvCmdOId);
								if (null != l_bvCmdOId) {
									l_svCmdOId = VaultServices.seqToString(l_bvCmdOId);
									// Storing the new OID in the entry object is what lets
									// updateResa write it to the stored entry.
									l_VSDocResa._bvCmdOId = l_bvCmdOId;
								}
                            	VaultTrace.println("  Command OId: <" + l_svCmdOId + ">");
                            	
                                String                      l_svDocLocation = null;
                                    
								try {
									// A null location alone does not remove the entry: it is
									// deleted only when isDocInDB also reports the document
									// absent. Otherwise the location stays null and the entry is
									// skipped unchanged this pass.
									l_svDocLocation = _IVSDataSource.getDocLocation(l_VSDocResa._bvDocOId);
									
									if (null == l_svDocLocation) {
										boolean l_bStatus = false;
										
										l_bStatus = _IVSDataSource.isDocInDB(l_VSDocResa._bvDocOId);
										if (true != l_bStatus) {
											// no doc found
											VaultTrace.println("  INFO: Document not in VAULTDOCUMENT.");
											// ... remove resa entry...
											_IVSDataSource.deleteResa(l_VSDocResa._bvDocOId);
											l_svDocLocation = null;
											VaultTrace.println("  INFO: Old entry removed in VAULTDOCRESA.");
										}
									}
								}
                                catch (ENOVIVaultError vec) {
                                    System.out.println("-----  EXCEPTION BEGIN -----");
                                    System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
                                    System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
                                    System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
                                    System.out.println("  --------------------------");
                                    vec.printStackTrace(System.out);
                                    System.out.println("-----  EXCEPTION END   -----");
                                    // A failed lookup is treated like a missing location, so the
                                    // entry is neither deleted nor copied.
                                    l_svDocLocation = null;
                                }

								// An entry whose recorded target path differs from the document's
								// current location is dropped instead of copied; equals is called
								// on the looked-up value, so a null path in the entry also counts
								// as a mismatch.
								if (null != l_svDocLocation && true != l_svDocLocation.equals(l_VSDocResa._svDocLocation)) {
									// ... remove resa entry...
									_IVSDataSource.deleteResa(l_VSDocResa._bvDocOId);
									l_svDocLocation = null;
									VaultTrace.println("  INFO: Old entry removed in VAULTDOCRESA.");
								}
								
								// Only entries with a known, matching location reach the copy; the
								// update writes the new command OID while passing the entry's
								// server, lock fields and location back as read.
								if (null != l_svDocLocation) {
									try {
									    // ...update resa entry...
										_IVSDataSource.updateResa(l_VSDocResa._bvDocOId, l_VSDocResa._VSServerRef.getAliasName(), l_VSDocResa._VSServerRef.getServiceName(), l_VSDocResa._VSServerRef.getHostName(), l_VSDocResa._VSServerRef.getListenPort(), l_VSDocResa._nvLockStatus, l_VSDocResa._dvLockDate, l_VSDocResa._bvLockSession, l_VSDocResa._bvCmdOId, l_VSDocResa._svDocLocation);
	                                    
										// ...and get entry again to check its command OId.
										l_VSDocResaIter = _IVSDataSource.getResaByOId(l_VSDocResa._bvDocOId);
										
										// A missing re-read entry, a null OID, or a different OID
										// means the stored entry changed between update and
										// re-read, so nothing is copied and only a trace line is
										// written.
										if (null != l_VSDocResaIter) {
										    byte[]			l_bvCmdOIdIter = null;

											l_bvCmdOIdIter = l_VSDocResaIter._bvCmdOId;
											if (null != l_bvCmdOIdIter) {
											    String		l_svCmdOIdIter = null;

												l_svCmdOIdIter = VaultServices.seqToString(l_bvCmdOIdIter);
	                                            // Matching OIDs mean this attempt holds the entry; a
	                                            // separate 16-byte session OID is then generated to
	                                            // key the server session.
	                                            if (true == l_svCmdOId.equals(l_svCmdOIdIter)) {
			                                        byte[]					l_bvSessionOId = null;

			                                        l_svSessionOId = null;
			                                        l_bvSessionOId = new byte[16];
			
			                                        OID.getOID(l_bvSessionOId);
			                                        if (null != l_bvSessionOId) {
			                                            l_svSessionOId = VaultServices.seqToString(l_bvSessionOId);
			                                        }
	                                                l_VSServerSession = null;
	                                                l_VSUserSession = null;

												    try {
	                                                    // Opens a server session keyed by the session OID,
	                                                    // then a user session to the alias, service, host
	                                                    // and port recorded in the entry. If
	                                                    // createUserSession throws after the server session
	                                                    // exists, l_VSUserSession stays null, and the
	                                                    // finally below uses that to mark the service
	                                                    // unreachable.
	                                                    l_VSServerSession = ENOVIVaultSessionFactory.getVaultSession(l_svSessionOId, null, null, -1, true);
	                                                    l_VSUserSession = l_VSServerSession.createUserSession(l_bvSessionOId, null, l_VSDocResa._VSServerRef.getAliasName(), null, "false", l_VSDocResa._VSServerRef.getServiceName(), l_VSDocResa._VSServerRef.getHostName(), l_VSDocResa._VSServerRef.getListenPort(), l_VSDocResa._VSServerRef.getServiceName(), l_VSDocResa._VSServerRef.getHostName(), l_VSDocResa._VSServerRef.getListenPort());
	                    
									                    ENOVIVaultDocument			l_ENOVIVaultDocument = null;
										                 
													    try {
	                    						            l_ENOVIVaultDocument = l_VSUserSession.getDocument(l_VSDocResa._bvDocOId, true);
													    }
	                                                    catch (ENOVIVaultError vec) {
	                                                        // When the remote side reports no such document and
	                                                        // the local session also holds none for that OID,
	                                                        // the entry, the document record and the file at the
	                                                        // entry's path are all removed. Every other error
	                                                        // code is printed and rethrown, ending work on this
	                                                        // entry.
	                                                        if (ENOVIVaultError.VAULT_E_NOVAULTDOC_FOUND == vec.getCode()) {												
	                                                            // Document unknown to the vault session: remove it from the queue.
	                                                            if (null == VSSession.m_IVSSession.getIVSDocument(l_VSDocResa._bvDocOId)) {
	                                                                // remove resa entry...
	                                                                VaultTrace.println("  VAULTDOCRESA entry cleaning:");
	                                                                VaultTrace.println("  File to remove: <" + l_VSDocResa._svDocLocation + ">");

	                                                                _IVSDataSource.deleteResa(l_VSDocResa._bvDocOId);
	                                                                _IVSDataSource.deleteDoc(l_VSDocResa._bvDocOId);

	                                                                File				l_TempFile = null;
	                                            
	                                                                l_TempFile = null;
	                                                                // The file is removed after the database rows; a
	                                                                // failed delete is only traced, so it does not stop
	                                                                // the walk.
	                                                                l_TempFile = new File(l_VSDocResa._svDocLocation);
	                                                                if (null != l_TempFile) {
	                                                                    if (true == l_TempFile.delete()) {
	                                                                        VaultTrace.println("  INFO: File removed.");
	                                                                    }
	                                                                    else {
	                                                                        VaultTrace.println("  WARNING: removed file failed!");
	                                                                    }
	                                                                }
	                                                            }
	                                                        }
	                                                        else {
	                                                            System.out.println("-----  EXCEPTION BEGIN -----");
	                                                            System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
	                                                            System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
	                                                            System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
	                                                            System.out.println("  -----------------------------------------------------------");
	                                                            vec.printStackTrace(System.out);
	                                                            System.out.println("-----  EXCEPTION END   -----");
	                                                            throw vec;
	                                                        }
	                                                    }
	                                                    // Reached with a null document after the not-found
	                                                    // cleanup; the error raised here skips the copy, the
	                                                    // catch around the entry prints it, and the outer
	                                                    // finally still ends the session.
	                                                    if (null == l_ENOVIVaultDocument) {
	                                                        throw new ENOVIVaultError("ERROR: getDocument failed!!!", ENOVIVaultError.VAULT_E_ERROR);
	                                                    }

	                                                    try {
	    									                // The document is opened for reading before the
	    									                // target file is touched; a failure is printed and
	    									                // rethrown, skipping the copy. Because this happens
	    									                // before the inner try, the access-rights step and
	    									                // document close in that try's finally do not run
	    									                // for this entry.
	    									                l_ENOVIVaultDocument.openRead(true);
	                                                    }
	                                                    catch (ENOVIVaultError vec) {
	                                                        System.out.println("-----  EXCEPTION BEGIN -----");
	                                                        System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
	                                                        System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
	                                                        System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
	                                                        System.out.println("  -----------------------------------------------------------");
	                                                        vec.printStackTrace(System.out);
	                                                        System.out.println("-----  EXCEPTION END   -----");
	                                                        throw vec;
	                                                    }
	                                                    
									                    boolean						l_Status = true;
										                
														try {
		                                                    File                        l_TargetFile = null;

		                                                    l_TargetFile = null;
		                                                    l_TargetFile = new File(l_VSDocResa._svDocLocation);
		
														    if (null == l_TargetFile) {
														        System.out.println("  ===========================================================");
														        System.out.println("  ERROR: VSDocument.openNSRead failed!");
														        System.out.println("  ERROR: null == l_TargetFile");
														        System.out.println("  ===========================================================");
														    	throw new ENOVIVaultError("ERROR: null == l_TargetFile", ENOVIVaultError.VAULT_E_IOERROR);
														    }
	                                                        else {
	                                                            // A missing or unreadable target only produces
	                                                            // warnings, because the FileOutputStream below
	                                                            // creates or truncates the file anyway; a
	                                                            // non-writable target is first given the temporary
	                                                            // access rights through chmod.
	                                                            if (false == l_TargetFile.exists()) {
	                                                                VaultTrace.println("  WARNING: Target file: <" + l_VSDocResa._svDocLocation + "> doesn't exist!");
	                                                            }
	                                                            if (false == l_TargetFile.canRead()) {
	                                                                VaultTrace.println("  WARNING: Target file: <" + l_VSDocResa._svDocLocation + "> is not readable!");
	                                                            }
	                                                            if (false == l_TargetFile.canWrite()) {
	                                                                VaultTrace.println("  WARNING: Target file: <" + l_VSDocResa._svDocLocation + "> is not writable!");
	                                                                
	                                                                String								l_svAccessRights = null;
	                                                        	    int									l_nAccessRights = 0;
	                                                        	    
	                                                        	    // When the property is missing, "600" is stored back
	                                                        	    // into the session properties, so later files use it
	                                                        	    // without another warning.
	                                                        	    l_svAccessRights = _IVSSession.getIVaultProperties().getProperty("VaultServer_TmpFilesAccessRights");
	                                                        	    if(null != l_svAccessRights) {
	                                                                    VaultTrace.println("  Files access rights: <" + l_svAccessRights + ">");
	                                                                }
	                                                                else {
	                                                                    VaultTrace.println("  WARNING: TmpFilesAccessRights missing!!!");
	                                                                    _IVSSession.getIVaultProperties().setProperty("VaultServer_TmpFilesAccessRights", "600");
	                                                                    l_svAccessRights = "600";
	                                                                }
	                                                        	    
	                                                        	    try {
	                                                                    // Parsed as an octal Unix mode: "600" gives 6*64 =
	                                                                    // 384, owner read and write. A string with a digit
	                                                                    // outside 0 to 7, such as "680", fails to parse and
	                                                                    // ends this entry with a vault error.
	                                                                    l_nAccessRights = Integer.parseInt(l_svAccessRights, 8);
	                                                                }
	                                                                catch (NumberFormatException vec) {
	                                                                    System.out.println("  ERROR: <VAULT_E_ERROR>");
	                                                                    System.out.println("  ERROR: TmpFilesAccessRights missing!!!");
	                                        	                        throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
	                                                                }

	                                                        	    FILEServices.chmod(l_VSDocResa._svDocLocation, l_nAccessRights);
	                                                            }
		                                                    }
		
														    int                         l_nTotalReadIter = 0;
														    int                         l_nAmountToReadIter = 0;
														    int                         l_nAmountReadIter = 0;
														    int                         l_nWholeAmountRead = 0;
		
		                                                    l_nAmountToReadIter = 0;
		                                                    l_nWholeAmountRead = 0;

		                                                    l_ENOVIVaultDocument.getBlockSize();
	                                                        // The whole document is held in one array of getSize
	                                                        // bytes. A size of 0 gives an empty array, the read
	                                                        // loop never runs, and the empty target file still
	                                                        // counts as transferred, so its entry is deleted.
	                                                        l_nTotalReadIter = l_ENOVIVaultDocument.getSize();
		                                                    byte						l_bvBuffer[] = new byte[l_nTotalReadIter];
	                                                        // The first request asks for the whole document; the
	                                                        // loop clamps later requests to what remains.
	                                                        l_nAmountToReadIter = l_nTotalReadIter;

	                                                        FileOutputStream			l_FileOutputStream = null;
	                                                        
	                                                        try {
	                                                            // Opening the stream creates or truncates the
	                                                            // target. On failure the target file is deleted and
	                                                            // a vault error with the open-failed code is thrown,
	                                                            // which skips the read loop.
	                                                            l_FileOutputStream = new FileOutputStream(l_TargetFile);
	                                                        }
	                                                        catch (FileNotFoundException fnfe) {
	                                                            System.out.println("  ===========================================================");
	                                                            System.out.println("  ERROR: VSWCDocsCatcher::run failed!");
	                                                            System.out.println("  ERROR: FileNotFoundException: <" + fnfe.getMessage() + ">");
	                                                            System.out.println("  -----------------------------------------------------------");
	                                                            fnfe.printStackTrace(System.out);
	                                                            System.out.println("  ===========================================================");
	                                                            
	                                                            {
	                                                                String							l_svReason = null;
	                                                                ENOVIVaultError             	l_VaultError = null;
	                                                                
	                                                                // The error text joins the exception's toString and
	                                                                // its message, separated by a colon.
	                                                                l_svReason = fnfe.toString().concat(":").concat(fnfe.getMessage());
	                                                                l_VaultError = null;
	                                                                l_VaultError = new ENOVIVaultError(l_svReason, ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
	                                                                l_FileOutputStream = null;
	                                                                if (null != l_TargetFile) {
	                                                                    l_TargetFile.delete();
	                                                                    l_TargetFile = null;
	                                                                }
	                                                                
	                                                                throw l_VaultError;
	                                                            }
	                                                        }
	                                                        catch (IOException ioe) {
	                                                            System.out.println("  ===========================================================");
	                                                            System.out.println("  ERROR: VSWCDocsCatcher::run failed!");
	                                                            System.out.println("  ERROR: IOException: <VAULT_E_IOERROR>: <" + ioe.getMessage() + ">");
	                                                            System.out.println("  -----------------------------------------------------------");
	                                                            ioe.printStackTrace(System.out);
	                                                            System.out.println("  ===========================================================");
	                                                
	                                                            {
	                                                                ENOVIVaultError             	l_VaultError = null;
	                                                                
	                                                                l_VaultError = null;
	                                                                l_VaultError = new ENOVIVaultError(ioe.getMessage(), ENOVIVaultError.VAULT_E_IOERROR);
	                                                                l_FileOutputStream = null;
	                                                                if (null != l_TargetFile) {
	                                                                    l_TargetFile.delete();
	                                                                    l_TargetFile = null;
	                                                                }
	                                                                
	                                                                throw l_VaultError;
	                                                            }
	                                                        }

	                                                        // Before each block the entry is read again, so the
	                                                        // copy stops as soon as the stored entry is gone or
	                                                        // carries another command OID. In that case the
	                                                        // partly written file stays in place and the entry
	                                                        // is not deleted.
	                                                        try {
											                l_Status = true;
											                // while is required because readBlock
											                // does not return exactly l_nAmountToReadIter bytes
											                // for every call :-(
											                while ((true == l_Status) && (l_nWholeAmountRead < l_nTotalReadIter)) {
											                    VSDocResa                   l_VSDocResaIter1 = null;

		                                                	    l_VSDocResaIter1 = _IVSDataSource.getResaByOId(l_VSDocResa._bvDocOId);
															
												                if (null != l_VSDocResaIter1) {
												                    byte				l_bvCmdOIdIter1[] = null;

												                    l_bvCmdOIdIter1 = l_VSDocResaIter1._bvCmdOId;
												                	if (null != l_bvCmdOIdIter1) {
														                String			l_svCmdOIdIter1 = null;

														                l_svCmdOIdIter1 = VaultServices.seqToString(l_bvCmdOIdIter1);
											                		    if (true == l_svCmdOId.equals(l_svCmdOIdIter1)) {
										                    			}
													                    else {
													                    	l_Status = false;
													                    }
												                	}
												                	else {
												                		l_Status = false;
												                	}
												                }
												                else {
												                	l_Status = false;
												                }
												                // With l_Status still true the entry is still held,
												                // so one more block is read and written.
												                if (true == l_Status) {
												                	
	                                                                    // Example: for a 10000-byte document whose first
	                                                                    // readBlock returns 4096 bytes, 5904 remain, so the
	                                                                    // next request is clamped from 10000 to 5904; if
	                                                                    // that call returns all 5904 the total reaches 10000
	                                                                    // and the loop ends.
	                                                                    if (l_nAmountToReadIter > l_nTotalReadIter - l_nWholeAmountRead) {
	                                                                        l_nAmountToReadIter = l_nTotalReadIter - l_nWholeAmountRead;
	                                                                    }
	                                                                    
	                                                                    VaultTrace.println("  Amount to read and write  : <" + l_nAmountToReadIter + ">");
	                                                                    
	                                                                    // the buffer is refilled from its start for every block
	                                                                    l_nAmountReadIter = 0;
	                                                                    // Exactly the count that readBlock returns is
	                                                                    // written and added to the total, never the
	                                                                    // requested amount, so a short read writes no bytes
	                                                                    // left over from an earlier block.
	                                                                    l_nAmountReadIter = l_ENOVIVaultDocument.readBlock(l_bvBuffer, 0, l_nAmountToReadIter, true);

		                                                                l_FileOutputStream.write(l_bvBuffer, 0, l_nAmountReadIter);

	                                                                    l_nWholeAmountRead = l_nWholeAmountRead + l_nAmountReadIter;
	                                                                    VaultTrace.println("  Amount read      : <" + l_nAmountReadIter + ">");
	                                                                    VaultTrace.println("  Whole amount read: <" + l_nWholeAmountRead + ">");
	                                                                }
	                                                            }

														        // Only a loop that ended with the entry still held
														        // gets here. The entry is read once more so it is
														        // deleted only if no other OID replaced it after the
														        // last block.
														        if (true == l_Status) {
													                VSDocResa				l_VSDocResaIter2 = null;

	                                                		        l_VSDocResaIter2 = null;
		                                                		    l_VSDocResaIter2 = _IVSDataSource.getResaByOId(l_VSDocResa._bvDocOId);
														        
														            if (null != l_VSDocResaIter2) {
														                byte				l_bvCmdOIdIter2[] = null;

														                l_bvCmdOIdIter2 = l_VSDocResaIter2._bvCmdOId;
										                                if (null != l_bvCmdOIdIter2) {
										                                    String              l_svCmdOIdIter2 = null;

	                                                        		        l_svCmdOIdIter2 = VaultServices.seqToString(l_bvCmdOIdIter2);
	                                                                		if (true == l_svCmdOId.equals(l_svCmdOIdIter2)) {
			                                                		    	// Deletes resa entry for another doc processing.
		                                                        				_IVSDataSource.deleteResa(l_VSDocResa._bvDocOId);

															            		VaultTrace.println("DOC: " + VaultServices.seqToString(l_bvSessionOId) + " transferred.");
	                                                                		}
														                }
														            }
													            }
	                                                        }
	                                                        finally {
	                                                            // Runs whether the loop finished, stopped early or
	                                                            // threw; an IOException from close reaches the
	                                                            // Throwable catch around the entry.
	                                                            l_FileOutputStream.close();
	                                                        }
	                                                        }
	                                                        finally
	                                                        {
	                                                            // After every attempt that got past openRead, the
	                                                            // file is set to the secured access rights before
	                                                            // the vault document is closed. The default "400"
	                                                            // (octal, 256, owner read only) is written back into
	                                                            // the session properties when the property is
	                                                            // missing.
	                                                            String							l_svAccessRights = null;
	                                                    	    int								l_nAccessRights = 0;
	                                                    	    
	                                                    	    l_svAccessRights = null;
	                                                    	    l_svAccessRights = _IVSSession.getIVaultProperties().getProperty("VaultServer_SecuredFilesAccessRights");
	                                                    	    if (null != l_svAccessRights) {
	                                                                VaultTrace.println("  Files access rights: <" + l_svAccessRights + ">");
	                                                            }
	                                                            else {
	                                                                VaultTrace.println("WARNING: SecuredFilesAccessRights missing");
	                                                                VaultTrace.println("WARNING: Setting Defaults");
	                                                                _IVSSession.getIVaultProperties().setProperty("VaultServer_SecuredFilesAccessRights", "400");
	                                                                l_svAccessRights = "400";
	                                                            }
	                                                    	    try {
	                                                                l_nAccessRights = Integer.parseInt(l_svAccessRights, 8);
	                                                            }
	                                                            catch (NumberFormatException nfe) {
	                                                                System.out.println("  ERROR: <VAULT_E_ERROR>");
	                                                                System.out.println("  ERROR: SecuredFilesAccessRights missing!!!");
	                                                                throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
	                                                            }
	    
	                                                    	    FILEServices.chmod(l_VSDocResa._svDocLocation, l_nAccessRights);
	                                                            
																l_ENOVIVaultDocument.close(true);
	                                                        }
													}
	                                                finally
													{
	                                                    // The server session is ended even when the copy
	                                                    // failed. Errors from ending it are caught and
	                                                    // printed, so they do not replace an error already
	                                                    // propagating from the copy.
	                                                    if (null != l_VSServerSession) {
	                                                        try {
	                                                            ENOVIVaultSessionFactory.endVaultSession(l_VSServerSession, false);
	                                                        }
														catch (ENOVIVaultError vec) {
															System.out.println("WARNING: VSWCDocsCatcher: ENOVIVaultError exception: ENOVIVaultSessionFactory.endVaultSession" + vec.getMessage());
														}
														catch (Throwable t) {
															System.out.println("WARNING: VSWCDocsCatcher: Throwable exception: ENOVIVaultSessionFactory.endVaultSession" + t.getMessage());
														}
	                                                        l_VSServerSession = null;
	                                                        // A server session without a user session means the
	                                                        // service could not be reached, so its name is
	                                                        // recorded and its remaining entries in this pass
	                                                        // are skipped at the check above.
	                                                        if (null == l_VSUserSession) {
													        l_ServicesHashtable.put(l_svServiceName, l_svServiceName);
													        System.out.println("SEVERE WARNING: service: " + l_svServiceName + " is unavailable!");
	                                                        }
	                                                    }
													}
												}
												else {
													VaultTrace.println("  l_svCmdOId != l_svCmdOIdIter");
												}
											}
											else {
												VaultTrace.println("  l_bvCmdOIdIter is null.>");
											}
										}
										else {
											VaultTrace.println("  l_VSDocResaIter is null.>");
										}
									}
									catch (ENOVIVaultError vec) {
										// Errors for one entry are printed here and the walk moves
										// on to the next entry instead of ending the pass.
										System.out.println("-----  EXCEPTION BEGIN -----");
										System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
										System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
										System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
										System.out.println("  -----------------------------------------------------------");
										vec.printStackTrace(System.out);
										System.out.println("-----  EXCEPTION END   -----");
									}
									catch (Throwable t) {
										System.out.println("----------  EXCEPTION BEGIN ----------");
										System.out.println("-- Exception in VSWCDocsCatcher::run:");
										System.out.println("-- ERROR: error message          : <" + t.toString() + ">");
										System.out.println("  -----------------------------------------------------------");
										t.printStackTrace(System.out);
										System.out.println("----------  EXCEPTION END   ----------");
									}
								}
							}
							else {
							    VaultTrace.println("SEVERE WARNING: Service: " + l_svServiceName + " is unavailable!");
							}
							try {
                                // The next entry is requested by passing the current document OID,
                                // whether the entry was copied, deleted or skipped. If that read
                                // fails the error is printed and l_VSDocResa keeps the current
                                // entry, which is then processed again.
                                if (null != l_VSDocResa) {
                                    byte[]                  l_bvDocOId = null;

                                    l_bvDocOId = l_VSDocResa._bvDocOId;

                                    l_VSDocResa = _IVSDataSource.getOrderedResa(l_bvDocOId);
                                }
                                else {
                                	l_VSDocResa = _IVSDataSource.getOrderedResa();
                                }
							}
                            catch (ENOVIVaultError vec) {
                                System.out.println("-----  EXCEPTION BEGIN -----");
                                System.out.println("ENOVIVaultError in VSWCDocsCatcher::run  : <" + vec.toString() + ">");
                                System.out.println("ERROR: error message                     : <" + vec.getMessage() + ">");
                                System.out.println("ERROR: error code                        : <" + vec.getCode() + ">");
                                System.out.println("  -----------------------------------------------------------");
                                vec.printStackTrace(System.out);
                                System.out.println("-----  EXCEPTION END   -----");
                            }
						}
                        VaultTrace.println("  Clean loop time two: <" + VaultTrace.getStringTimestamp() + ">");
					}
				}
				catch (Throwable t) {
        	        // Any other failure during a pass, including runtime exceptions, is printed
        	        // here and the outer while begins the next pass.
        	        System.out.println("----------  EXCEPTION BEGIN ----------");
                	System.out.println("-- Exception in VSWCDocsCatcher::run:");
					System.out.println("-- ERROR: error message          : <" + t.toString() + ">");
					System.out.println("  -----------------------------------------------------------");
					t.printStackTrace(System.out);
	                System.out.println("----------  EXCEPTION END   ----------");
				}
		    }
		}
		catch (Throwable t) {
        	// Reached only by something thrown outside the per-pass try, after which run returns
        	// and the thread ends.
        	System.out.println("----------  EXCEPTION BEGIN ----------");
            System.out.println("-- Exception in VSWCDocsCatcher::run:");
			System.out.println("-- ERROR: error message          : <" + t.toString() + ">");
			t.printStackTrace(System.out);
            System.out.println("----------  EXCEPTION END   ----------");
		}
		finally {
            // Printed on every exit, both after disable and after an escaping error, so the log
            // shows when the thread stopped.
            System.out.println("Thread: <" + getName() + "> EndOfrun");
			System.out.println("VSWCDocsCatcher::run");
		}
}
}
