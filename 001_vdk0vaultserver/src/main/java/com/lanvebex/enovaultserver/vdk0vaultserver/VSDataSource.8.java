package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.Enumeration;

public	class	VSDataSource implements IVSDataSource
{
	protected IVSDBCnxPool _IVSDBCnxPool = null;

	protected byte[] _USOId = null;

	// Vault server properties. 
	protected ENOVIVaultProperties _ENOVIVaultProperties = null;


	// Database management 
	protected Connection _DBConnection = null;
	/**
	 * Number of getDBConnection calls not yet matched by releaseDBConnection; the pooled
	 * connection goes back only when it reaches 0.
	 */
	protected int _DBCnxRefCount = 0;

	protected	boolean 				_InUnprepare = false;
	/**
	 * Keyed by the document OId as text from VaultServices.seqToString, giving the location to
	 * move the file back to. unprepare always empties it.
	 */
	protected	VSHTable 				_AllDocLocationForUnprepare = null;

	// Perform the unprepare the original file
	// The unprepare needs to move the original file where it was located before it was moved to be loaded into the VaultServer
	// We need the location of all the retrieved files to be able to unprepare the original file
	// The database work is rolled back afterwards, whether the moves succeeded or not
	public synchronized void	unprepare(
									VSHTable allDocLocation, 
									VSHTable invalidatedDocuments)
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::unprepare(VSHTable, VSHTable)");

        File fileTempo = null;
        String locationTemp;
		String oidTemp;
        String locationUnprepare;

		// All documents are read and updated under the data source's own session OId, not one
		// passed by the caller.
		byte[] userSessionOid = _USOId;

		// Set before the try so the finally always resets it, on success, on move errors and on
		// rollback failure.
		_InUnprepare = true;
		try {
			
			Enumeration enumTable = null;

			IVSDocument	document = null;

			enumTable = allDocLocation.elements();

			VaultTrace.println("  Number of file to unprepare: <"+ _AllDocLocationForUnprepare.size() + ">");

			// browse in the main table
			while(enumTable.hasMoreElements()){
				document = (IVSDocument) enumTable.nextElement();
				
				locationTemp = document.getLocation(userSessionOid);
                oidTemp = VaultServices.seqToString(document.getOId(userSessionOid));

                locationUnprepare = (String) _AllDocLocationForUnprepare.get(oidTemp);
                
                VaultTrace.println("  CurrentLocation   : <"+ locationTemp + ">");
                VaultTrace.println("  UnpreparedLocation: <"+ locationUnprepare + ">");
					
				// Move file
				if ((null != locationTemp) 
						&& (null != locationUnprepare)
						&& (true != locationTemp.equals(locationUnprepare))) {
					VaultTrace.println("  The file <"+ locationTemp + "> is going to be renamed into <"+ locationUnprepare + ">");
					fileTempo = new File(locationTemp);
					if (true == fileTempo.renameTo(new File(locationUnprepare))) {
						VaultTrace.println("  INFO: rename succeeded.");
                    
						int iPermission = 0;
						int iRetCode = 0;

						String strPermission = 
							_ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights");
						if (null == strPermission) {
							// The default is written back into the properties so later calls read
							// "600" directly.
							_ENOVIVaultProperties.setProperty("VaultServer_TmpFilesAccessRights", "600");
							strPermission = _ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights");
						}
						// set the access rights of the file
						iPermission = Integer.parseInt(strPermission,8);
						VaultTrace.println("  Files access rights: <"+ strPermission + ">");

						iRetCode = FILEServices.chmod(locationUnprepare, iPermission);
						if (iRetCode < 0) {
							System.out.println(Thread.currentThread().getName() 
											   + "  ERROR: chmod failed!!!");
							System.out.println(Thread.currentThread().getName() 
											   + "  Time : <"+ VSDBCnxPool.getStringTimestamp() + ">");
							throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>  chmod failed",
													  ENOVIVaultError.VAULT_E_IOERROR);
						} else {
							VaultTrace.println("  INFO: chmod succeeded.");
						}
						// The stored location changes only after both rename and chmod succeed, so
						// on failure the document still points at its old path.
						document.setLocation(userSessionOid, locationUnprepare);
					} else {
						System.out.println(Thread.currentThread().getName() 
										   + "  ERROR: <VAULT_E_MOVEFILEFAILED> rename failed!!!");
						System.out.println(Thread.currentThread().getName() 
										   + "  Time : <"+ VSDBCnxPool.getStringTimestamp() + ">");
						// The first failed rename ends the whole unprepare; later documents are
						// not attempted.
						throw new ENOVIVaultError("ERROR: <VAULT_E_MOVEFILEFAILED>",
												  ENOVIVaultError.VAULT_E_MOVEFILEFAILED);
					}
				} else {
                    VaultTrace.println("  No file to unprepare for document OId: <"+ oidTemp + ">");                    
                }
			}
            fileTempo = null;
            locationTemp = null;
			oidTemp = null;
            locationUnprepare = null;

			// browse in the invalidated documents table
			enumTable = invalidatedDocuments.elements();
			while(enumTable.hasMoreElements()){
				document = (IVSDocument) enumTable.nextElement();

				locationTemp = document.getLocation(userSessionOid);
				oidTemp = VaultServices.seqToString(document.getOId(userSessionOid));

                locationUnprepare = (String) _AllDocLocationForUnprepare.get(oidTemp);
                
                VaultTrace.println("  CurrentLocation   : <"+ locationTemp + ">");
                VaultTrace.println("  UnpreparedLocation: <"+ locationUnprepare + ">");
					
				// Move file
				if ((null != locationTemp) 
						&& (null != locationUnprepare)
						&& (true != locationTemp.equals(locationUnprepare))) {
					VaultTrace.println("  The file <"+ locationTemp + "> is going to be renamed into <"+ locationUnprepare + ">");
					fileTempo = new File(locationTemp);
					if (true == fileTempo.renameTo(new File(locationUnprepare))) {
						VaultTrace.println("  INFO: rename succeeded.");
                    
						int iPermission = 0;
						int iRetCode = 0;

						String strPermission = 
							_ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights");
						if (null == strPermission) {
							_ENOVIVaultProperties.setProperty("VaultServer_TmpFilesAccessRights", "600");
							strPermission = _ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights");
						}
						// set the access rights of the file
						iPermission = Integer.parseInt(strPermission,8);
						VaultTrace.println("  Files access rights: <"+ strPermission + ">");

						iRetCode = FILEServices.chmod(locationUnprepare, iPermission);
						if (iRetCode < 0) {
							System.out.println(Thread.currentThread().getName() 
											   + "  ERROR: chmod failed!!!");
							System.out.println(Thread.currentThread().getName() 
											   + "  Time : <"+ VSDBCnxPool.getStringTimestamp() + ">");
							throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>  chmod failed",
													  ENOVIVaultError.VAULT_E_IOERROR);
						} else {
							VaultTrace.println("  INFO: chmod succeeded.");
						}
						document.setLocation(userSessionOid, locationUnprepare);
					} else {
						System.out.println(Thread.currentThread().getName() 
										   + "  ERROR: <VAULT_E_MOVEFILEFAILED> rename failed!!!");
						System.out.println(Thread.currentThread().getName() 
										   + "  Time : <"+ VSDBCnxPool.getStringTimestamp() + ">");
						throw new ENOVIVaultError("ERROR: <VAULT_E_MOVEFILEFAILED>",
												  ENOVIVaultError.VAULT_E_MOVEFILEFAILED);
					}
				} else {
                    VaultTrace.println("  No file to unprepare for document OId: <"+ oidTemp + ">");                    
                }
			}
		} finally {
			// Emptied whatever the outcome, so entries never carry over to the next unprepare.
			_AllDocLocationForUnprepare.clear();

			try {				
				// Runs even when a move or chmod threw; files already moved stay at their restored
				// place.
				rollback();
			} catch (Throwable temp) {
				// if the rollback failed, don't start another tentative for rollback
				_InUnprepare = false;
				// A throw from this finally replaces any error already propagating from the moves,
				// so the caller then sees only VAULT_E_DBERROR. _InUnprepare is cleared first
				// because this path skips the reset further down.
				throw new ENOVIVaultError("ERROR: Database rollback KO",
										  ENOVIVaultError.VAULT_E_DBERROR);
			}
			_InUnprepare = false;
			VaultTrace.endMethod("VSDataSource::unprepare(VSHTable, VSHTable)");
		}
	}

	// get the database connection for the data source
	// (it's just one connection for one data source)
	// To be able to pass a connection object to any function needing one.
	// the reference count is a safty for possible bug
	protected synchronized Connection	getDBConnection()
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::getDBConnection");
		
		Connection cnxRetCode = null;

		try {
			if (null == _DBConnection) {
				VaultTrace.println("  INFO: get a connection from the connection pool.");

				_DBConnection = _IVSDBCnxPool.getConnection();

				if (null == _DBConnection) {
					System.out.println(Thread.currentThread().getName() 
									   + "  ERROR: <VAULT_E_DBERROR> connection from pool is null!!!");
					throw new ENOVIVaultError("ERROR: <VAULT_E_DBERROR> connection from pool is null!!!",
											  ENOVIVaultError.VAULT_E_DBERROR);
				}
				
				// With no connection held the count should already be 0; a nonzero value means
				// unbalanced get/release calls, so it is reported and reset.
				if (0 != _DBCnxRefCount) {
					System.out.println(Thread.currentThread().getName() 
									   + "  ERROR: invalid DB ref counter state!");
					System.out.println(Thread.currentThread().getName() 
									   + "  INFO: connection object reference: <"+ _DBConnection.toString() + ">");
				}
				_DBCnxRefCount = 0;	// for safty
			} else {
				VaultTrace.println("  INFO: connection found on VSDataSource object.");
			}

			cnxRetCode = _DBConnection;
			// Every call takes one reference, including reuse of the held connection; each must be
			// paired with releaseDBConnection.
			_DBCnxRefCount++;
			VaultTrace.println("  INFO: connection object reference: <"+ cnxRetCode.toString() + ">");
		
		} finally {
			VaultTrace.endMethod("VSDataSource::getDBConnection");
		}
		return cnxRetCode;
	}
	
	// release the database connection object but doesn't necessarily drops it
	// for sure if it is very last connection
	public synchronized void	releaseDBConnection()
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::releaseDBConnection");
		
		try {
			// Extra releases never drive the count below 0.
			if (0 >= _DBCnxRefCount) {
				_DBCnxRefCount = 0;	// for safty
			} else {
				_DBCnxRefCount--;
			}
			// The connection returns to the pool only when the last reference is released.
			if ((null != _DBConnection) && (0 >= _DBCnxRefCount)) {
				VaultTrace.println("  INFO: release the database connection.");

				VaultTrace.println("  INFO: connection object reference: <"+ _DBConnection.toString() + ">");
				_IVSDBCnxPool.releaseConnection(_DBConnection);

				_DBCnxRefCount = 0; // for safty
				_DBConnection = null;
			}
		} finally {
			VaultTrace.endMethod("VSDataSource::releaseDBConnection");
		}
	}
	
	// fire the database connection object
	// drops it for sure
	public synchronized void	fireDBConnection()
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::fireDBConnection");
		
		try {
			if (null != _DBConnection) {
				VaultTrace.println("  INFO: fire the database connection.");

				VaultTrace.println("  INFO: connection object reference: <"+ _DBConnection.toString() + ">");
				// Hands the connection to the pool's fireConnection whatever the reference count.
				_IVSDBCnxPool.fireConnection(_DBConnection);
			}
		} finally {
			// Cleared in finally so the object holds no connection even if the pool call throws.
			_DBCnxRefCount = 0; // for safty
			_DBConnection = null;
			VaultTrace.endMethod("VSDataSource::fireDBConnection");
		}
	}
	
	public void	openRead(byte[] userSessionOid,
						 byte[] documentOid,
						 VaultTimestamp lastVersionTimestamp)
		throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::openRead(byte[], byte[], VaultTimestamp)");
		try {
			// log the document access only if the cache server is on.
			if (true == this.isVaultCacheServer()) {
				VaultTrace.println("  INFO: true Vault Cache.");

				// Update the access log if it already exists, insert it otherwise
				if (true == this.isDocAccessLog(documentOid)) {
					VaultTrace.println("  INFO: doc access already logged in database.");
					this.updateDocAccessLog(documentOid, 1, lastVersionTimestamp);
				} else {
					VaultTrace.println("  INFO: no access logged in database for this doc.");
					this.insertDocAccessLog(documentOid, 1, lastVersionTimestamp);
				}
			} else {
				VaultTrace.println("  INFO: not a Vault Cache.");
			}
		} finally {
			VaultTrace.endMethod("VSDataSource::openRead(byte[], byte[], VaultTimestamp)");
		}
	}

	public String	openWrite(byte[] userSessionOid,
							  int size,
							  boolean isCommited,
							  IVSDocument document,
							  String md5CheckSum,
							  String prefix,			// need to be forwarded to getTmpStorageLocation
							  String lockOwner,			// need to be forwarded to getTmpStorageLocation
							  int overWriteMode,
							  int lockSessionId,		// need to be forwarded to getTmpStorageLocation
							  byte[] lockSessionOid,	// need to be forwarded to getTmpStorageLocation
							  String lockSessionLabel)	// need to be forwarded to getTmpStorageLocation
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::openWrite(byte[], int, boolean)");
		
		RandomAccessFile file = null;
		
		File fileTemp = null;
		String pathRetCode = null;

		// force prime input parameter
		int lSize = size;
		String lPrefix = prefix;
		String lLockOwner = lockOwner;
		int lOverWriteMode = overWriteMode;
		int lLockSessionId = lockSessionId;
		byte[] lLockSessionOid = lockSessionOid;
		String lLockSessionLabel = lockSessionLabel;
		
		try {

			pathRetCode = this.getTmpStorageLocation(userSessionOid,
													 md5CheckSum,
													 prefix,
													 lockOwner,
													 lSize,
													 lockSessionId,
													 lockSessionOid,
													 lockSessionLabel);

			fileTemp = new File(pathRetCode);

			VaultTrace.println("  Document new size (b): <"+ String.valueOf(lSize) + ">");

			// Extract the path of the fileTemp without the file name
			String fileName = null;
			fileName = fileTemp.getParent();
			VaultTrace.println("  Target File Directory: <"+ fileName + ">");

			// Extract the free disk space of the filesystem associated to the Vault specified
			long Size64 = 0;
			// Measured on the directory of the temporary file, so the check applies to the
			// filesystem that will hold it.
			Size64 = FILEServices.getFreeDiskSpace(fileName);
				
			long sizeVault64 = 0;
				
			// Minimal Size available in the filesystem before raising an error VAULT_E_MEDIUMFULL
			String sizeVaultMini = null;

			sizeVaultMini = 
				_ENOVIVaultProperties.getProperty("VaultServer_FDSMIN");

			// A missing or empty VaultServer_FDSMIN means no reserve, so only the document size is
			// checked; a non-numeric value throws NumberFormatException.
			if (null != sizeVaultMini)
			{
				if (false == sizeVaultMini.equals(""))
				{
					sizeVault64 = Long.parseLong(sizeVaultMini);
				}
			}
				
			VaultTrace.println("  File system available size (kb): <"+ String.valueOf(Size64) + ">");
				
			// If the freeSpace in the filesystem is less than the necessary then return an error
			if (Size64 - sizeVault64 <= (lSize + 1023) / 1024) {
				String message = "ERROR: VSDataSource.openWrite: <VAULT_E_MEDIUMFULL>";
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: VSDataSource.openWrite failed!");
				VaultTrace.println("  ERROR: ENOVIVaultError: <VAULT_E_MEDIUMFULL>");
				VaultTrace.println("  ===========================================================");
					
				// if True Vault Cache then notify the cache manager threads
				if (true == this.isVaultCacheServer()) {
					// On a full medium a Vault Cache server wakes the cache manager threads before
					// raising the error.
					VSCacheManager.m_VSCacheManager.notifyAllThreads();
				}

				ENOVIVaultError Error = 
					new ENOVIVaultError(message, ENOVIVaultError.VAULT_E_MEDIUMFULL);
				message = null;

				// remove the temporary file, it won't be used
				if (null != fileTemp) {
					// The temporary file is removed on the error paths; on success it stays in
					// place and its path is returned.
					fileTemp.delete();
					fileTemp = null;
				}
				throw Error;
			} else {
				VaultTrace.println("  INFO: Disk space OK.");
			}
			
			try {
				// Opening with "rw" creates the file if it does not exist yet, which is needed
				// before chmod can apply to it.
				file = new RandomAccessFile(fileTemp, "rw");
			} catch (IOException e) {
				VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
				VaultTrace.println("  ERROR: IOException: <"+ e.getMessage() + ">");
			
				ENOVIVaultError Error = 
					new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <"+
										e.getMessage() + ">!!!", 
										ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
			
				if (null != fileTemp) {
					fileTemp.delete();
					fileTemp = null;
				}
				throw Error;
			}
			
			int iPermission = 0;
			int iRetCode = 0;
			String strPermission = _ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights");
			
			if (null != strPermission)
			{
				VaultTrace.println("  Files access rights: <"+ strPermission + ">");
			}
			else
			{
				VaultTrace.println("  WARNING: TmpFilesAccessRights missing!!!");
				_ENOVIVaultProperties.setProperty("VaultServer_TmpFilesAccessRights", "600");
				strPermission = "600";
			}
			
			// set the access rights of the file
			try {
				// Unlike unprepare, a bad octal value here is mapped to VAULT_E_ERROR.
				iPermission = Integer.parseInt(strPermission, 8);
			} catch (NumberFormatException e) {
				VaultTrace.println(" ERROR : <VAULT_E_ERROR>");
				VaultTrace.println(" ERROR : Integer.parseInt failed TmpFileAccessRight");
				throw new ENOVIVaultError(" ERROR : Integer.parseInt failed TmpFileAccessRight", 
										  ENOVIVaultError.VAULT_E_ERROR);
			}
			
			// Applied after the file exists, so the rights land on the new file.
			iRetCode = FILEServices.chmod(pathRetCode, iPermission);
			if (iRetCode < 0) {
				VaultTrace.println("  ERROR: chmod failed.");

				ENOVIVaultError Error = 
					new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>  chmod failed",
										ENOVIVaultError.VAULT_E_IOERROR);
				if (null != file) {
					try {
						// Closed before the delete below, and a close failure here replaces the
						// chmod error.
						file.close();
						file = null;
					} catch (IOException e) {
						VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
						VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");

						throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <"+
																			 e.getMessage() + ">!!!", 
																			 ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
					}
				}
				if (null != fileTemp) {
					fileTemp.delete();
					fileTemp = null;
				}
				throw Error;
			} else {
				VaultTrace.println("  INFO: chmod succeeded.");
			}
		} finally {
			// The file is only opened for creation and rights; it is always closed here, and a
			// close failure replaces any error from the try.
			try {
				if (null != file) {
					file.close();
					file = null;
				}
			} catch (IOException e) {
				VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
				VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
							
				throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <"+
										  e.getMessage() + ">!!!",
										  ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
			} finally {
				fileTemp = null;
				file = null;
				VaultTrace.endMethod("VSDataSource::openWrite(byte[], int, boolean)");
			}
		}
				
		return pathRetCode;
	}

	// only traces the call, nothing else is done here
	public void	OpenReadWrite(
						byte[] documentOid, boolean readOnly)
			throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::OpenReadWrite(byte[], boolean)");
		
		try {
		
		} finally {
			VaultTrace.endMethod("VSDataSource::OpenReadWrite(byte[], boolean)");
		}
	}

}
