/*
 * A background thread that trims the vault server's on-disk document cache. On start it asks the
 * data source for the vault size and stores it in the "VaultServer_Cache_Size" property. Each pass
 * re-reads the limits from properties. When the size is over the clean threshold, it gets a list
 * of documents from the data source and drops any that are open in a session. It then marks the
 * rest deleted, renames their files, commits, deletes the renamed files and subtracts the freed
 * kilobytes from the size property. Between passes it waits on its own monitor for a set timeout,
 * which notifyAllThreads ends early; disable stops the loop at the next check.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs as its own thread, so the cleaning loop in run executes only after a caller invokes
 * start().
 */
public class VSCacheManager extends Thread
{
	/**
	 * Holds the first instance constructed; later constructions leave it unchanged, and nothing
	 * here resets it.
	 */
	protected static VSCacheManager				m_VSCacheManager = null;

	protected ENOVIVaultProperties				_ENOVIVaultProperties	= null;
	protected IVSDataSource						_IVSDataSource			= null;
	protected IVSSession						_IVSSession				= null;
	protected IVSUserSessionFactory				_IVSUserSessionFactory	= null;
	protected IVSDocumentInSession				_IVSDocumentInSession	= null;

	/**
	 * Volatile so that enable() and disable() called from other threads are seen by the loop in
	 * run, which checks it only at the top of each pass.
	 */
	protected volatile boolean					_isEnabled				= true;

	/**
	 * Only stores the collaborators and registers the first instance; the cleaning loop does not
	 * begin until start() is called.
	 */
	public VSCacheManager(ENOVIVaultProperties vaultProperties, IVSSession session, IVSUserSessionFactory factory, IVSDocumentInSession docInSession, IVSDataSource dataSource)
	{
		super.setName("VSCacheManager");

		VaultTrace.beginMethod("VSCacheManager::VSCacheManager");

		_ENOVIVaultProperties 				= vaultProperties;
		_IVSSession							= session;
		_IVSUserSessionFactory 				= factory;
		_IVSDocumentInSession				= docInSession;

		_IVSDataSource						= dataSource;

		// Only the first instance is recorded, so a second manager never replaces the one already
		// stored.
		if((null == m_VSCacheManager))
		{
			m_VSCacheManager = this;
		}

		VaultTrace.endMethod("VSCacheManager::VSCacheManager");
	}

	public boolean isEnabled()
	{
		VaultTrace.beginMethod("VSCacheManager::isEnabled");
		try
		{
			return _isEnabled;
		} finally
		{
			VaultTrace.endMethod("VSCacheManager::isEnabled");
		}
	}

	public void enable()
	{
		VaultTrace.beginMethod("VSCacheManager::enable");
		try
		{
			_isEnabled = true;
		} finally
		{
			VaultTrace.endMethod("VSCacheManager::enable");
		}
	}

	public void disable()
	{
		VaultTrace.beginMethod("VSCacheManager::disable");
		try
		{
			_isEnabled = false;
		} finally
		{
			VaultTrace.endMethod("VSCacheManager::disable");
		}
	}

	/**
	 * Synchronized because notifyAll requires holding this monitor, the same one run waits on;
	 * waking the waiter starts the next pass now, or lets the loop exit after disable().
	 */
	public synchronized void notifyAllThreads()
	{
		VaultTrace.beginMethod("VSCacheManager::notifyAllThreads");
		try
		{
			this.notifyAll();
		} finally
		{
			VaultTrace.endMethod("VSCacheManager::notifyAllThreads");
		}
	}

	public void run()
	{
		VaultTrace.beginMethod("VSCacheManager::run");

		long					cacheMaxSize			= 0;
		long 					cacheCleanThreshold 	= 0;
		long 					cacheSizeAfterClean 	= 0;
		long					cacheSize				= 0;
		long 					cacheTimeoutBetweenClean= 0;
		long 					docRemovedSize	 		= 0;
		String					someProperty			= null;
		Vector					docToRemoveColl			= null;

		try
		{
			try
			{
				// If this fails, cacheSize stays 0 and that 0 is still written to the property
				// below.
				cacheSize = _IVSDataSource.getVaultSize();
			} catch(ENOVIVaultError e)
			{
				VaultTrace.println("-----  EXCEPTION BEGIN -----");
				VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
				VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
				VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
				VaultTrace.println("-----  EXCEPTION END   -----");
			}

			// The size lives in a string property, so each pass reads it back from there rather
			// than trusting the local variable.
			someProperty = Long.toString(cacheSize);
			_ENOVIVaultProperties.setProperty("VaultServer_Cache_Size", someProperty);

			// Every limit is re-read inside the loop, so property changes take effect on the next
			// pass without a restart.
			while(true==isEnabled())
			{
				VaultTrace.println("  Clean loop time one: <" + VaultTrace.getStringTimestamp() + ">");

				someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_MaxSize");
				if(null != someProperty)
				{
					cacheMaxSize = Long.parseLong(someProperty);
				} else
				{
					cacheMaxSize = VSRepo.getVSRepoCollFDS();
				}
				VaultTrace.println("  INFO: Vault Cache MAX size: <" + cacheMaxSize + ">");

				someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_CleanThreshold");
				if(null != someProperty)
				{
					// A non-numeric value makes parseInt throw NumberFormatException, which
					// nothing here catches, so it ends the thread through the outer finally.
					cacheCleanThreshold = Integer.parseInt(someProperty);
				} else
				{
					cacheCleanThreshold = 80;
				}
				VaultTrace.println("  INFO: Vault Cache Clean Threshold: <" + cacheCleanThreshold +">");

				someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_CleanRate");
				if(null != someProperty)
				{
					cacheSizeAfterClean = Integer.parseInt(someProperty);
				} else
				{
					cacheSizeAfterClean = 60;
				}
				VaultTrace.println("  INFO: Vault Cache Clean Rate: <" + cacheSizeAfterClean +">");

				// When the property is missing, cacheSize keeps the value from the previous pass
				// or from startup.
				someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_Size");
				if(null != someProperty)
				{
					VaultTrace.println("  INFO: Vault Cache size: <" + someProperty + ">");
					cacheSize = Long.parseLong(someProperty);
				} else
				{
					VaultTrace.println("  WARNING: no cache size!");
				}

				// Reset each pass so that the null check further down reflects only this pass's
				// request.
				docToRemoveColl = null;
				// Threshold and clean rate are percentages of the max size, applied after integer
				// division. Example: max 1,000,000 and threshold 80 gives 800,000. A max of 150
				// gives 1*80 = 80 rather than 120, and any max below 100 gives 0, so any positive
				// size triggers a clean.
				if(cacheSize > ((cacheMaxSize/100) * cacheCleanThreshold))
				{
					VaultTrace.println("  INFO: Vault Cache size over threshold for cleaning.");
					VaultTrace.println("  --->  Begin of clean operation.");

					long	size_toKeepToBeBelowRate	= 0;
					long	size_toRemove				= 0;
					docRemovedSize						= 0;

					// Example: max 1,000,000 and rate 60 keep 600,000, so a size of 850,000 asks
					// to free 250,000. If the rate is not below the current size's share,
					// size_toRemove is not positive, and the list stays null.
					size_toKeepToBeBelowRate = (cacheMaxSize/100) * cacheSizeAfterClean;
					size_toRemove = cacheSize - size_toKeepToBeBelowRate;
					if(size_toRemove > 0)
					{
						try
						{
							// On error the list stays null, and only "DocToRemoveColl is null" is
							// logged for this pass.
							docToRemoveColl = _IVSDataSource.getDocToRemoveColl(size_toRemove);
						} catch(ENOVIVaultError e)
						{
							VaultTrace.println("-----  EXCEPTION BEGIN -----");
							VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
							VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
							VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
							VaultTrace.println("-----  EXCEPTION END   -----");
						}
					}

					if(null != docToRemoveColl)
					{
						VaultTrace.println("  DocToRemoveColl size before memory check: <" + docToRemoveColl.size() + ">");

						VSCacheDocData cacheDocData = null;
						String	vaultServerLocation =null;
						String	toDeleteFileLocation =null;
						File toDeleteFile = null;

						// Hashtable methods synchronize on the table itself, so holding its lock
						// makes other threads' get and put calls wait. No document can enter a
						// session between the check below and the commit.
						Hashtable ivsDocInSessionColl = _IVSDocumentInSession.getIVSDocInSessionColl();
						synchronized(ivsDocInSessionColl)
						{
							// Iterate over a copy since elements may be removed from the collection.
							Enumeration docToRemoveEnum = new Vector(docToRemoveColl).elements();
							String objectIdToCheckInSession = null;
							IVSDocument tmpIVSDoc = null;
							while(docToRemoveEnum.hasMoreElements())
							{
								cacheDocData = (VSCacheDocData) docToRemoveEnum.nextElement();
								// The lookup key is the string form of the object id, so it must
								// match the keys used in the session table.
								objectIdToCheckInSession = VaultServices.seqToString(cacheDocData._bvOId);
								tmpIVSDoc = null;
								tmpIVSDoc = (IVSDocument) ivsDocInSessionColl.get(objectIdToCheckInSession);
								if(null != tmpIVSDoc)
								{
									// removeElement returns true when it found and removed the
									// entry, meaning the open document is kept. False means the
									// entry was already gone from the list.
									if(true == docToRemoveColl.removeElement(cacheDocData))
									{
										VaultTrace.println("  Document <" + objectIdToCheckInSession + "> will not be removed");
									} else
									{
										VaultTrace.println("  Document <" + objectIdToCheckInSession + "> will be removed");
									}
								} else
								{
									VaultTrace.println("  Document <" + objectIdToCheckInSession + "> will be removed");
								}
							}	// End while(docToRemoveEnum.hasMoreElements())

							try
							{
								try
								{
									// A failure here is rethrown to the outer catch, which skips
									// the renames and the commit. The finally still rolls back.
									// The list is not cleared, so the deletes below fail and log
									// warnings unless a ".ToDelete" file already exists.
									_IVSDataSource.prepareDELETEDCachedDocs(docToRemoveColl);
								} catch(ENOVIVaultError e)
								{
									VaultTrace.println("-----  EXCEPTION BEGIN -----");
									VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
									VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
									VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
									VaultTrace.println("-----  EXCEPTION END   -----");
									throw e;
								}

								docToRemoveEnum = docToRemoveColl.elements();
								while(docToRemoveEnum.hasMoreElements())
								{
									try
									{
										cacheDocData = (VSCacheDocData) docToRemoveEnum.nextElement();
										if(null != cacheDocData)
										{
											vaultServerLocation = cacheDocData._svDocLocation;
											toDeleteFile = new File(vaultServerLocation);
											// Renaming rather than deleting lets a failed commit
											// be undone by renaming back. A failed rename leaves
											// the entry in the list, so its later delete fails and
											// is only logged.
											toDeleteFileLocation =  vaultServerLocation + ".ToDelete";
											if(true == toDeleteFile.renameTo(new File(toDeleteFileLocation)))
											{
												VaultTrace.println("  INFO: rename succeeded.");
												// Delete will later occurs in the code flow.
											} else
											{
												VaultTrace.println("  WARNING: rename failed!");
											}
										} // End if(null != cacheDocData)
									}	// End try inside while
									catch (Throwable t)
									{
										VaultTrace.println("-----  EXCEPTION BEGIN -----");
										VaultTrace.println("Throwable Exception in VSCacheManager::run  : <" + t.toString() + ">");
										VaultTrace.println("ERROR: error message                        : <" + t.getMessage() + ">");
										VaultTrace.println("  --------------------------");
										t.printStackTrace(System.err);
										VaultTrace.println("-----  EXCEPTION END   -----");
									}
								}	// End while(docToRemoveEnum.hasMoreElements())

								try
								{
									// Committed only after all renames; a failure restores the
									// original names and empties the list.
									_IVSDataSource.commit();
								} catch(ENOVIVaultError e)
								{
									VaultTrace.println("-----  EXCEPTION BEGIN -----");
									VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
									VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
									VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
									VaultTrace.println("-----  EXCEPTION END   -----");
									// Records are rolled back, so restore the file names and keep the files.
									Enumeration restoreEnum = docToRemoveColl.elements();
									while(restoreEnum.hasMoreElements())
									{
										VSCacheDocData restoreData = (VSCacheDocData) restoreEnum.nextElement();
										if(null != restoreData)
										{
											new File(restoreData._svDocLocation + ".ToDelete").renameTo(new File(restoreData._svDocLocation));
										}
									}
									// With the list empty, the deletion loop below does nothing
									// and docRemovedSize stays 0, so the stored size is unchanged.
									docToRemoveColl.clear();
								}
							} catch(ENOVIVaultError e)
							{
								VaultTrace.println("-----  EXCEPTION BEGIN -----");
								VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
								VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
								VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
								VaultTrace.println("-----  EXCEPTION END   -----");
							} finally
							{
								try
								{
									// Runs on every path, including after a successful commit; a
									// failure here is only logged.
									_IVSDataSource.rollback();
								} catch(ENOVIVaultError e)
								{
									VaultTrace.println("-----  EXCEPTION BEGIN -----");
									VaultTrace.println("ENOVIVaultError in VSCacheManager::run  : <" + e.toString() + ">");
									VaultTrace.println("ERROR: error message                    : <" + e.getMessage() + ">");
									VaultTrace.println("ERROR: error code                       : <" + e.getCode() + ">");
									VaultTrace.println("-----  EXCEPTION END   -----");
								}	//End try catch ENOVIVaultError
							}	//End finally of the try catch finally
						}	// End synchronized(ivsDocInSessionColl)

						// Remove the renamed files.
						long	documentSizeToRemove = 0;
						File fileToDelete = null;
						// This runs after the session-table lock is released, so file deletion
						// does not block session access.
						Enumeration docToDeleteEnum = docToRemoveColl.elements();
						while(docToDeleteEnum.hasMoreElements())
						{
							try
							{
								VSCacheDocData tmpDocDataToDelete = (VSCacheDocData) docToDeleteEnum.nextElement();
								if(null != tmpDocDataToDelete)
								{
									vaultServerLocation = tmpDocDataToDelete._svDocLocation;
									toDeleteFileLocation = vaultServerLocation + ".ToDelete";
									fileToDelete = new File(toDeleteFileLocation);
									if(null != fileToDelete)
									{
										// length() reads the size from disk and returns 0 for a
										// file that does not exist.
										documentSizeToRemove = fileToDelete.length();
									} else
									{
										documentSizeToRemove = tmpDocDataToDelete._nvDocSize;
									}
									VaultTrace.println("  INFO: File to remove         : <" + toDeleteFileLocation + ">");
									VaultTrace.println("  INFO: File to remove size (b): <" + documentSizeToRemove + ">");

									if(true == fileToDelete.delete())
									{
										VaultTrace.println("  INFO: File removed.");
										// Rounds bytes up to whole kilobytes: 1500 gives
										// (1500+1023)/1024 = 2, 1024 gives 1, and 0 gives 0.
										docRemovedSize += (documentSizeToRemove + 1023) / 1024;
									} else
									{
										VaultTrace.println("  WARNING: remove file failed!");
									}
								} // End if((null != tmpDocDataToDelete))
							}	// End try inside while
							catch (Throwable t)
							{
								VaultTrace.println("-----  EXCEPTION BEGIN -----");
								VaultTrace.println("Throwable Exception in VSCacheManager::run  : <" + t.toString() + ">");
								VaultTrace.println("ERROR: error message                        : <" + t.getMessage() + ">");
								VaultTrace.println("  --------------------------");
								t.printStackTrace(System.err);
								VaultTrace.println("-----  EXCEPTION END   -----");
							}
						}	// End while (docToDeleteEnum.hasMoreElements())

						// Re-reads the current property instead of reusing the value read at the
						// start of the pass. The read, subtract and write happen while holding the
						// properties object's lock. Example: 850,000 minus 250,000 freed stores
						// 600,000; a result below 0 is stored as 0.
						synchronized(_ENOVIVaultProperties)
						{
							someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_Size");
							if(null != someProperty)
							{
								cacheSize = Long.parseLong(someProperty);
							} else
							{
								cacheSize = 0;
							}

							cacheSize -= docRemovedSize;
							if(cacheSize < 0)
							{
								cacheSize = 0;
							}

							someProperty = Long.toString(cacheSize);
							_ENOVIVaultProperties.setProperty("VaultServer_Cache_Size", someProperty);
						}	// End synchronized (_ENOVIVaultProperties)
						VaultTrace.println("  INFO: new cache size (kb): <" + someProperty+ ">");
					} else
					{
						VaultTrace.println("  DocToRemoveColl is null.");
					}
					VaultTrace.println("        End of clean operation");
				}	// End if cache size over threshold
				else
				{
					VaultTrace.println("");
					VaultTrace.println("  INFO: Vault Cache size under threshold for cleaning.");
					VaultTrace.println("  --->  No clean to do.");
					VaultTrace.println("");
				}	// End else cache size over threshold

				// The timeout is in milliseconds. A value of "0" makes wait block until
				// notifyAllThreads is called. A negative value makes wait throw
				// IllegalArgumentException, which ends the thread.
				someProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache_TimeoutForClean");
				if(null != someProperty)
				{
					cacheTimeoutBetweenClean = Long.parseLong(someProperty);
				} else
				{
					cacheTimeoutBetweenClean = 300000;	// 5 minutes
				}
				VaultTrace.println("  INFO: Vault Cache timeout for cleaner thread: <" + cacheTimeoutBetweenClean + ">");

				VaultTrace.println("  Clean loop time two: <" + VaultTrace.getStringTimestamp() + ">");

				synchronized(this)
				{
					try
					{
						// wait releases this monitor while sleeping, which lets notifyAllThreads
						// acquire it. An interrupt is logged and the loop carries on with the next
						// pass.
						this.wait(cacheTimeoutBetweenClean);
					} catch (InterruptedException e)
					{
						VaultTrace.println("-----  EXCEPTION BEGIN -----");
						VaultTrace.println("InterruptedException in VSCacheManager::run  : <" + e.toString() + ">");
						VaultTrace.println("ERROR: error message                         : <" + e.getMessage() + ">");
						VaultTrace.println("-----  EXCEPTION END   -----");
					}
				}
			}
		} finally
		{
			// Logged whether the loop ended through disable() or through an uncaught exception.
			VaultTrace.println("Thread: <" + getName() + "> EndOfrun");
			VaultTrace.endMethod("VSCacheManager::run");
		}
	}	// end public void run()

}
