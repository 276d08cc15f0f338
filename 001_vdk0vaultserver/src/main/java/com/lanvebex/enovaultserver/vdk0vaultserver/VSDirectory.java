/*
 * Wraps a vault server directory: the constructor checks that the path exists, is a directory, and
 * is readable and writable, then stores its absolute path and an initial entry count. The count
 * comes from a single directory listing and is then kept in memory through the synchronized
 * increment, set and get methods, without re-reading the disk. Every method opens and closes its
 * trace in a finally block, so begin and end stay paired on early returns and exceptions.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;

public class VSDirectory 
{
	/**
	 * Holds the absolute form of the constructor argument, so a relative path resolves against the
	 * process working directory at construction time.
	 */
	String _svPath = null;
	String _svAccessRights = null;
	/**
	 * A value of -1 means there is no usable count, because getNumberOfFile returns -1 for a bad
	 * path or leaves it at -1 when listing fails.
	 */
	long _nvNumberOfFile = -1;

	public VSDirectory(String ivPath) throws ENOVIVaultError 
	{
		VaultTrace.beginMethod("VSDirectory::VSDirectory(String)");
		try 
		{
			if (null == ivPath)
			{
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Directory Path not valuated!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Directory Path not valuated!!!", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			}
			
			// Every instance gets the default "600"; no method here changes it.
			_svAccessRights = _svDefaultAccessRights;

			// The path is validated before anything is stored, so a failed check throws
			// VAULT_E_INVALIDPROPERTY and no instance is created.
			if (!isDirVSComplient(ivPath))
			{
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> path <" + ivPath + "> is not VaultServer complient!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> path <" + ivPath + "> is not VaultServer complient!!!", ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
			}

			File theDir = null;
			String theAbsPath = null;

			if (null != ivPath) 
			{
				theDir = new File(ivPath);
				if (null != theDir) 
				{
					theAbsPath = theDir.getAbsolutePath();
					if (null != theAbsPath) 
					{
						_svPath = theAbsPath;
					}
				}
			}

			// Counts every entry that list() returns, subdirectories included, so a directory with
			// 3 files and 1 subfolder starts at 4.
			_nvNumberOfFile = VSDirectory.getNumberOfFile(_svPath);
			VaultTrace.println("  Number of file: <" + _nvNumberOfFile + ">");
		} 
		finally 
		{
			VaultTrace.endMethod("VSDirectory::VSDirectory(String)");
		}
	}

	//-----------------------------------------------------------
	// Public attributes
	//-----------------------------------------------------------
	public static final String _svDefaultAccessRights = "600";

	//-----------------------------------------------------------
	// Public methods
	//-----------------------------------------------------------
	public static boolean isDirVSComplient(String ivStrPath) {
		// Checks run in order: exists, is a directory, readable, writable, and the first failure
		// returns false. For example, an existing regular file fails at the directory check.
		VaultTrace.beginMethod("VSDirectory::isDirVSComplient(String)");
		try {

			VaultTrace.println("  Checking path compliency for: <" + ivStrPath + ">");

			if (null != ivStrPath) 
			{
				File theDir = new File(ivStrPath);
				if (null != theDir) 
				{
					if (true != theDir.exists()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " does not exist!");
						return false;
					}

					if (true != theDir.isDirectory()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " is not a directory!");
						return false;
					}

					if (true != theDir.canRead()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " is not readable!");
						return false;
					}

					if (true != theDir.canWrite()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " is not writable!");
						return false;
					}

					VaultTrace.println("  Path: <" + ivStrPath + "> OK.");
				} 
				else 
				{
					VaultTrace.println("  ERROR: new File failed!");
					return false;
				}
			} 
			else 
			{
				VaultTrace.println("  ERROR: No path given!");
				return false;
			}

			return true;
		} finally {
			VaultTrace.endMethod("VSDirectory::isDirVSComplient(String)");
		}
	}
	
	/**
	 * Returns -1 for a null, missing or non-directory path, and also when list() yields null. An
	 * empty directory gives 0.
	 */
	public static long getNumberOfFile(String ivStrPath) {
		VaultTrace.beginMethod("VSDirectory::getNumberOfFile(String)");
		try {
			long nvNumberOfFile = -1;
			File theDir = null;
			if (null != ivStrPath) 
			{
				theDir = new File(ivStrPath);
				if (null != theDir) 
				{
					if (true != theDir.exists()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " does not exist!");
						return -1;
					}

					if (true != theDir.isDirectory()) 
					{
						VaultTrace.println("  ERROR: Path <" + ivStrPath + ">" + " is not a directory!");
						return -1;
					}

					// list() yields null when the directory cannot be read
					String[] tabFiles = theDir.list();
					if (null != tabFiles)
					{
						nvNumberOfFile = tabFiles.length;
					}
				} 
				else 
				{
					VaultTrace.println("  ERROR: new File failed!");
					return -1;
				}
			} 
			else 
			{
				VaultTrace.println("  ERROR: No path given!");
				return -1;
			}
			
			return nvNumberOfFile;
		} finally {
			VaultTrace.endMethod("VSDirectory::getNumberOfFile(String)");
		}
	}

	/**
	 * Synchronized so that concurrent increments are not lost. The disk is not re-checked, and a
	 * count of -1 becomes 0.
	 */
	public synchronized void IncreaseNumOfFile() 
	{
		VaultTrace.beginMethod("VSDirectory::IncreaseNumOfFile()");
		try 
		{
			_nvNumberOfFile++;
		} 
		finally 
		{
			VaultTrace.endMethod("VSDirectory::IncreaseNumOfFile()");
		}
	}

	/**
	 * Accepts any value, including -1, without validation.
	 */
	public synchronized void setNumOfFile(long ivNumerOfFile) 
	{
		VaultTrace.beginMethod("VSDirectory::setNumOfFile(long)");
		try 
		{
			_nvNumberOfFile = ivNumerOfFile;
		} 
		finally 
		{
			VaultTrace.endMethod("VSDirectory::setNumOfFile(long)");
		}
	}

	/**
	 * Synchronized with the writers, so a reader sees the latest increment or set.
	 */
	public synchronized long getNumOfFile() {
		VaultTrace.beginMethod("VSDirectory::getNumOfFile()");
		try 			{
			return _nvNumberOfFile;
		} finally {
			VaultTrace.endMethod("VSDirectory::getNumOfFile()");
		}
	}

	/**
	 * Not synchronized; _svPath is only assigned during construction.
	 */
	public String getPath() {
		VaultTrace.beginMethod("VSDirectory::getPath()");
		try 			{
			return _svPath;
		} finally {
			VaultTrace.endMethod("VSDirectory::getPath()");
		}
	}
}
