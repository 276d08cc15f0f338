package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * <b>VSRepo</b> : This class represents a VaultServer repository
 *                 where vault objects are stored.<br>
 *                 A repository holds a tmp directory and a collection
 *                 of secured directories. Every created repository is
 *                 registered in a static collection of repositories.
 *
 * Luck distribution: each repository gets a luck value computed as
 *
 *       luck_i = 100 * (UserLuck_i * FreeDiskSpace_i) / Sigma
 *
 * where Sigma is the sum of (UserLuck * FreeDiskSpace) over all repositories.
 * A repository is then chosen by drawing a random value in (0..100)
 * over the cumulated luck values.
 */
public class VSRepo implements ENOVIVSRepo
{

  /*
   * Default names
   */
  public static final String  _svDefaultRepoName       = "DefaultRepo";
  public static final String  _svDefaultTmpDirName     = "tmp";
  public static final String  _svDefaultSecDirName     = "secured0";
  public static final String  _svDefaultSecDirNameBase = "secured";

  /*
   * Static collection of repositories
   */
  public static Vector         _CollOfVSRepo = null;

  /*
   * Inner members
   */
  String       _svRepoName         = null;
  String       _svRepoPath         = null;
  VSDirectory  _svTmpDir           = null;
  long         _nvFreeDiskSpace    = -1L;
  long         _nvFreeDiskSpaceMIN = 0L;
  double       _nvUserLuckFactor   = 1.0;
  double       _nvLuckFactor       = -1.0;
  boolean      _bvIsReadOnly       = false;
  Vector       _CollOfVSDirectory  = null;

  /**
   * Builds a repository from a full tmp directory path and a full secured directory path.
   * The repository has no repository path.
   */
  public VSRepo(final String strReposName, final String strTmpDirPath, final String strSecDirPath,
                final double userLuck, final long fdsmin, final boolean bReadOnly) throws ENOVIVaultError
  {
	VaultTrace.beginMethod("VSRepo::VSRepo(String, String, String)");

	try
	{
	  if (null == strReposName)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (null == strTmpDirPath)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Default Tmp Dir not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Default Tmp Dir Name not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (null == strSecDirPath)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Default Sec Dir not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Default Sec Dir not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }

	  _svRepoName = strReposName;
	  _svRepoPath = null;

	  _svTmpDir = new VSDirectory(strTmpDirPath);

	  VSDirectory d = new VSDirectory(strSecDirPath);
	  _CollOfVSDirectory = new Vector();
	  _CollOfVSDirectory.addElement(d);

	  /*
	   * Check Tmp Directory
	   */
	  if (true != isDirVSComplient(strTmpDirPath))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+strTmpDirPath+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+strTmpDirPath+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  /*
	   * Check Secured Directory
	   */
	  if (true != isDirVSComplient(strSecDirPath))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+strSecDirPath+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+strSecDirPath+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  /*
	   * Gather disk space information for new repository
	   */
	  _nvFreeDiskSpace    = FILEServices.getFreeDiskSpace( strTmpDirPath );
	  // The free space just read was taken on the tmp path, since this form has no repository
	  // path.
	  _nvUserLuckFactor   = userLuck;
	  _nvFreeDiskSpaceMIN = fdsmin;
	  _bvIsReadOnly       = bReadOnly;

	  /*
	   * A read only or full repository gets no luck
	   */
	  if (true == _bvIsReadOnly || _nvFreeDiskSpace <= _nvFreeDiskSpaceMIN)
	  {
		  VaultTrace.println("  _bvIsReadOnly      : <"+_bvIsReadOnly+">");
		  VaultTrace.println("  _nvFreeDiskSpace   : <"+_nvFreeDiskSpace+">");
		  VaultTrace.println("  _nvFreeDiskSpaceMIN: <"+_nvFreeDiskSpaceMIN+">");

		  // The user luck passed in is overridden. A read-only repository, or one whose free space
		  // is at or below the minimum, is never drawn; for example, fdsmin 500 with 500 kb free
		  // gives luck 0.
		  _nvUserLuckFactor = 0;
	  }

	  /*
	   * Trace free disk space
	   */
	  VaultTrace.println("  Repo free disk space in kb: <"+_nvFreeDiskSpace+">");

	  /*
	   * Add new repository to static collection of Repositories
	   */
	  if (null == _CollOfVSRepo)
	  {
		  _CollOfVSRepo = new Vector();
	  }
	  // Registration comes last, so a repository that failed any check is never added to the
	  // static collection.
	  _CollOfVSRepo.addElement(this);
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::VSRepo(String, String, String)");
	}
  }



  /**
   * Builds a repository with default tmp and secured directory names under the given repository path.
   */
  public VSRepo(final String strReposName, final String strReposPath,
                final double userLuck, final long fdsmin, final boolean bReadOnly) throws ENOVIVaultError
  {
	VaultTrace.beginMethod("VSRepo::VSRepo(String, String)");

	String svTmpDirName    = null;
	String svSecDirName    = null;

	try
	{
	  if (null == strReposName)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (null == strReposPath)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }

	  /*
	   * <Path canonicalization> is upper level responsability.
	   * Client shall present a canonical path to the constructor.
	   */
	  _svRepoName = strReposName;
	  _svRepoPath = strReposPath;

	  /*
	   * Construct Repo tmp dir.
	   */
	  svTmpDirName  = _svRepoPath
	                  + System.getProperty("file.separator")
	                  + _svDefaultTmpDirName;
	  _svTmpDir = new VSDirectory(svTmpDirName);

	  /*
	   * Construct Repo secured directory.
	   */
	  svSecDirName  = _svRepoPath
	                  + System.getProperty("file.separator")
	                  + _svDefaultSecDirName;

	  VSDirectory d = new VSDirectory(svSecDirName);

	  _CollOfVSDirectory = new Vector();
	  _CollOfVSDirectory.addElement(d);

	  /*
	   * Check Tmp Directory
	   */
	  if (true != isDirVSComplient(svTmpDirName))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  /*
	   * Check Secured Directory
	   */
	  if (true != isDirVSComplient(svSecDirName))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+svSecDirName+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+svSecDirName+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  _nvFreeDiskSpace    = FILEServices.getFreeDiskSpace( _svRepoPath );
	  _nvUserLuckFactor   = userLuck;
	  _nvFreeDiskSpaceMIN = fdsmin;
	  _bvIsReadOnly       = bReadOnly;

	  if (true == _bvIsReadOnly || _nvFreeDiskSpace <= _nvFreeDiskSpaceMIN)
	  {
		  VaultTrace.println("  _bvIsReadOnly      : <"+_bvIsReadOnly+">");
		  VaultTrace.println("  _nvFreeDiskSpace   : <"+_nvFreeDiskSpace+">");
		  VaultTrace.println("  _nvFreeDiskSpaceMIN: <"+_nvFreeDiskSpaceMIN+">");

		  _nvUserLuckFactor = 0;
	  }

	  /*
	   * Trace free disk space
	   */
	  VaultTrace.println("  Repo free disk space in kb: <"+_nvFreeDiskSpace+">");

	  /*
	   * Add new repository to static collection of Repositories
	   */
	  if (null == _CollOfVSRepo)
	  {
		  _CollOfVSRepo = new Vector();
	  }
	  _CollOfVSRepo.addElement(this);
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::VSRepo(String, String)");
	}
  }



  /**
   * Builds a repository with the given tmp directory name and the given collection of secured directories.
   * An empty tmp directory name means the repository path itself.
   */
  public VSRepo(final String strReposName, final String strReposPath, final String strTmpDirName, Vector collOfSecDir,
                final double userLuck, final long fdsmin, final boolean bReadOnly) throws ENOVIVaultError
  {
	VaultTrace.beginMethod("VSRepo::VSRepo(String, String, String, Vector)");

	String svTmpDirName    = null;
	String svSecDirName    = null;

	try
	{
	  if (null == strReposName)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (null == strReposPath)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }

	  _svRepoName = strReposName;
	  _svRepoPath = strReposPath;

	  /*
	   * Construct Repo tmp dir.
	   */
	  if (null != strTmpDirName)
	  {
		  // An empty tmp name means the repository path itself, while a null one means the default
		  // "tmp" below it.
		  if (strTmpDirName.equals(""))
		  {
			  svTmpDirName = _svRepoPath;
		  }
		  else
		  {
			  svTmpDirName = _svRepoPath
			                 + System.getProperty("file.separator")
			                 + strTmpDirName;
		  }
	  }
	  else
	  {
		  svTmpDirName = _svRepoPath
		                 + System.getProperty("file.separator")
		                 + _svDefaultTmpDirName;
	  }

	  _svTmpDir = new VSDirectory(svTmpDirName);

	  /*
	   * Secured directories are given with full paths.
	   * The default secured directory is used when none is given.
	   */
	  if (null != collOfSecDir)
	  {
		  // The caller's vector is kept, not copied. Later changes to it, and the default entry
		  // added below when it is empty, are shared with the caller.
		  _CollOfVSDirectory = collOfSecDir;

		  if (_CollOfVSDirectory.size() <= 0)
		  {
			  svSecDirName  = _svRepoPath
			                  + System.getProperty("file.separator")
			                  + _svDefaultSecDirName;

			  VSDirectory d = new VSDirectory(svSecDirName);
			  _CollOfVSDirectory.addElement(d);
		  }
	  }
	  else
	  {
		  svSecDirName = _svRepoPath
		                 + System.getProperty("file.separator")
		                 + _svDefaultSecDirName;

		  VSDirectory d = new VSDirectory(svSecDirName);

		  _CollOfVSDirectory = new Vector();
		  _CollOfVSDirectory.addElement(d);
	  }

	  /*
	   * Check Tmp Directory
	   */
	  if (true != isDirVSComplient(svTmpDirName))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  /*
	   * Check Secured Directories
	   */
	  Enumeration e = _CollOfVSDirectory.elements();
	  while(e.hasMoreElements())
	  {
		  // Elements must be VSDirectory; any other type throws ClassCastException here.
		  VSDirectory dir    = (VSDirectory)e.nextElement();
		  String      secDir = dir.getPath();

		  if (true != isDirVSComplient(secDir))
		  {
			  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+secDir+"> is not VaultServer complient!!!");
			  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+secDir+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
		  }
	  }

	  /*
	   * Gather disk space information for new repository
	   */
	  _nvFreeDiskSpace    = FILEServices.getFreeDiskSpace( _svRepoPath );
	  _nvUserLuckFactor   = userLuck;
	  _nvFreeDiskSpaceMIN = fdsmin;
	  _bvIsReadOnly       = bReadOnly;

	  if (true == _bvIsReadOnly || _nvFreeDiskSpace <= _nvFreeDiskSpaceMIN)
	  {
		  VaultTrace.println("  _bvIsReadOnly      : <"+_bvIsReadOnly+">");
		  VaultTrace.println("  _nvFreeDiskSpace   : <"+_nvFreeDiskSpace+">");
		  VaultTrace.println("  _nvFreeDiskSpaceMIN: <"+_nvFreeDiskSpaceMIN+">");

		  _nvUserLuckFactor = 0;
	  }

	  /*
	   * Trace free disk space
	   */
	  VaultTrace.println("  Repo free disk space in kb: <"+_nvFreeDiskSpace+">");

	  /*
	   * Add new repository to static collection of Repositories
	   */
	  if (null == _CollOfVSRepo)
	  {
		  _CollOfVSRepo = new Vector();
	  }
	  _CollOfVSRepo.addElement(this);
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::VSRepo(String, String, String, Vector)");
	}
  }



  /**
   * Builds a repository with the given tmp directory name and the given number
   * of automatically numbered secured directories.
   */
  public VSRepo(final String strReposName, final String strReposPath, final String strTmpDirName, final int intNumOfSecDir,
                final double userLuck, final long fdsmin, final boolean bReadOnly) throws ENOVIVaultError
  {
	VaultTrace.beginMethod("VSRepo::VSRepo(String, String, String, int)");

	String svTmpDirName   = null;
	String svSecDirName   = null;

	try
	{
	  if (null == strReposName)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Name not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (null == strReposPath)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Path not valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }

	  _svRepoName = strReposName;
	  _svRepoPath = strReposPath;

	  /*
	   * Construct Repo tmp dir.
	   */
	  if (null != strTmpDirName)
	  {
		  // Unlike the Vector form, an empty tmp name here still appends a separator to the
		  // repository path.
		  svTmpDirName = _svRepoPath + System.getProperty("file.separator") + strTmpDirName;
	  }
	  else
	  {
		  svTmpDirName = _svRepoPath + System.getProperty("file.separator") + _svDefaultTmpDirName;
	  }

	  _svTmpDir = new VSDirectory(svTmpDirName);

	  /*
	   * Construct Repo secured directories.
	   */
	  if (intNumOfSecDir <= 0)
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Num of Sec Dir badly valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo Num of Sec Dir badly valuated!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }
	  if (intNumOfSecDir > 0)
	  {
		  /*
		   * Construction of the automatically numbered secured system directories
		   */
		  _CollOfVSDirectory = new Vector(intNumOfSecDir);

		  // Numbering starts at 1 here (secured1 to securedN), while the two-path constructor uses
		  // secured0 and initVSRepoColl names defaults from secured0.
		  for (int i = 1; i <= intNumOfSecDir; i++)
		  {
			  svSecDirName  = _svRepoPath + System.getProperty("file.separator") + _svDefaultSecDirName + i;
			  VSDirectory d = new VSDirectory(svSecDirName);
			  _CollOfVSDirectory.addElement(d);
		  }
	  }

	  /*
	   * Check Tmp Directory
	   */
	  if (true != isDirVSComplient(svTmpDirName))
	  {
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Tmp path <"+svTmpDirName+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
	  }

	  /*
	   * Check Secured Directories
	   */
	  Enumeration e = _CollOfVSDirectory.elements();
	  while(e.hasMoreElements())
	  {
		  VSDirectory dir    = (VSDirectory)e.nextElement();
		  String      secDir = dir.getPath();

		  if (true != isDirVSComplient(secDir))
		  {
			  VaultTrace.println("  ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+secDir+"> is not VaultServer complient!!!");
			  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDPROPERTY> Secured path <"+secDir+"> is not VaultServer complient!!!" ,ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
		  }
	  }

	  _nvFreeDiskSpace    = FILEServices.getFreeDiskSpace( _svRepoPath );
	  _nvUserLuckFactor   = userLuck;
	  _nvFreeDiskSpaceMIN = fdsmin;
	  _bvIsReadOnly       = bReadOnly;

	  if (true == _bvIsReadOnly || _nvFreeDiskSpace <= _nvFreeDiskSpaceMIN)
	  {
		  VaultTrace.println("  _bvIsReadOnly      : <"+_bvIsReadOnly+">");
		  VaultTrace.println("  _nvFreeDiskSpace   : <"+_nvFreeDiskSpace+">");
		  VaultTrace.println("  _nvFreeDiskSpaceMIN: <"+_nvFreeDiskSpaceMIN+">");

		  _nvUserLuckFactor = 0;
	  }

	  /*
	   * Trace free disk space
	   */
	  VaultTrace.println("  Repo free disk space in kb: <"+_nvFreeDiskSpace+">");

	  /*
	   * Add new repository to static collection of Repositories
	   */
	  if (null == _CollOfVSRepo)
	  {
		  _CollOfVSRepo = new Vector();
	  }
	  _CollOfVSRepo.addElement(this);
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::VSRepo(String, String, String, int)");
	}
  }




  /**
   * Checks that the given path is an existing, readable and writable directory.
   */
  public static boolean isDirVSComplient(final String dirPath)
  {
	VaultTrace.beginMethod("VSRepo::isDirVSComplient(String)");

	try
	{
	  VaultTrace.println("  Checking path compliency for: <"+dirPath+">");

	  // Checks run in order: existence, directory, readable, writable. The first failure is traced
	  // and gives false, and a null path gives false without throwing.
	  if (null != dirPath)
	  {
		  File f = new File(dirPath);

		  if (null != f)
		  {
			  if (true != f.exists())
			  {
				  VaultTrace.println("  ERROR: Path <"+dirPath+"> does not exist!");
				  return false;
			  }
			  if (true != f.isDirectory())
			  {
				  VaultTrace.println("  ERROR: Path <"+dirPath+"> is not a directory!");
				  return false;
			  }
			  if (true != f.canRead())
			  {
				  VaultTrace.println("  ERROR: Path <"+dirPath+"> is not readable!");
				  return false;
			  }
			  if (true != f.canWrite())
			  {
				  VaultTrace.println("  ERROR: Path <"+dirPath+"> is not writable!");
				  return false;
			  }
			  VaultTrace.println("  Path: <"+dirPath+"> OK.");
			  return true;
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
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::isDirVSComplient(String)");
	}
  }




  public String getTmpDir()
  {
	VaultTrace.beginMethod("VSRepo::getTmpDir()");

	try
	{
	  return _svTmpDir.getPath();
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getTmpDir()");
	}
  }


  public String getRandomSecDir()
  {
	VaultTrace.beginMethod("VSRepo::getRandomSecDir()");

	try
	{
	  /*
	   * Take a random index in the secured directories collection
	   */
	  int itemsInColl = _CollOfVSDirectory.size();
	  // Math.random() is in [0, 1), so the index runs from 0 to size-1, e.g. 0, 1 or 2 for three
	  // directories. Every constructor leaves at least one entry; an emptied vector would make
	  // elementAt throw.
	  int randomIndex = (int)Math.floor(Math.random() * itemsInColl);

	  VSDirectory dir = (VSDirectory)(_CollOfVSDirectory.elementAt(randomIndex));

	  return dir.getPath();
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getRandomSecDir()");
	}
  }



  /**
   * Get repository name
   */
  public String getRepoName()
  {
	VaultTrace.beginMethod("VSRepo::getRepoName()");

	try
	{
	  return _svRepoName;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getRepoName()");
	}
  }


  /**
   * Is repository Read-Only?
   */
  public boolean isReadOnly()
  {
	VaultTrace.beginMethod("VSRepo::isReadOnly()");

	try
	{
	  return _bvIsReadOnly;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::isReadOnly()");
	}
  }


  /**
   * Get repository path
   */
  public String getRepoPath()
  {
	VaultTrace.beginMethod("VSRepo::getRepoPath()");

	try
	{
	  return _svRepoPath;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getRepoPath()");
	}
  }


  /**
   * get Repo free Disk Space value (unit is kbyte)
   */
  public long getFreeDiskSpace()
  {
	VaultTrace.beginMethod("VSRepo::getFreeDiskSpace()");

	try
	{
	  return this._nvFreeDiskSpace;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getFreeDiskSpace()");
	}
  }


  /**
   * set Repo free Disk Space value (unit is kbyte)
   * @param kbyte
   */
  public void setFreeDiskSpace(final long kbyte)
  {
	VaultTrace.beginMethod("VSRepo::setFreeDiskSpace()");

	try
	{
	  _nvFreeDiskSpace = kbyte;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::setFreeDiskSpace()");
	}
  }



  /**
   * get current Repo free Disk Space MINimum value (unit is kbyte)
   */
  public long getFDSMIN()
  {
	VaultTrace.beginMethod("VSRepo::getFDSMIN()");

	try
	{
	  return _nvFreeDiskSpaceMIN;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getFDSMIN()");
	}
  }




  /**
   * get current Repo User Luck Factor
   */
  public double getUserLuck()
  {
	VaultTrace.beginMethod("VSRepo::getUserLuck()");

	try
	{
	  return _nvUserLuckFactor;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getUserLuck()");
	}
  }



  /**
   * Set current Repo User Luck Factor
   */
  public void setUserLuck(final double userLuck)
  {
	VaultTrace.beginMethod("VSRepo::setUserLuck()");

	try
	{
	  _nvUserLuckFactor = userLuck;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::setUserLuck()");
	}
  }


  /**
   * Get current computed luck factor
   */
  public double getLuck()
  {
	VaultTrace.beginMethod("VSRepo::getLuck()");

	try
	{
	  // Stays -1.0 until getRandomVSRepo has computed a value for this repository.
	  return _nvLuckFactor;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getLuck()");
	}
  }


  /**
   * Set current computed luck factor
   */
  public void setLuck(final double luck)
  {
	VaultTrace.beginMethod("VSRepo::setLuck()");

	try
	{
	  _nvLuckFactor = luck;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::setLuck()");
	}
  }



  /**
   * Returns the live vector, not a copy. Changes through it alter this repository's secured
   * directories and what getVSRepoFromLocation matches.
   */
  public Vector getSecDirColl()
  {
	VaultTrace.beginMethod("VSRepo::getSecDirColl()");

	try
	{
	  return _CollOfVSDirectory;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getSecDirColl()");
	}
  }



  /**
   * Randomly chooses a repository, weighted by user luck and free disk space.
   * Returns null when no repository could be chosen.
   */
  public static synchronized VSRepo getRandomVSRepo()
  {
	VaultTrace.beginMethod("VSRepo::getRandomVSRepo()");

	VSRepo repo = null;
	VSRepo selectedRepo = null;
	double Sigma = 0.0;
	double randomValue = 0;
	double luckSum = 0;
	int selectedRepoIndex = 0;
	long FreeDiskSpace = -1;
	double userLuckFactor = 1;
	double luckFactor = -1;

	try
	{
	  /*
	   * Compute the weighted sum over all repositories
	   */
	  Enumeration e = _CollOfVSRepo.elements();
	  while(e.hasMoreElements())
	  {
		  repo          = (VSRepo)e.nextElement();
		  FreeDiskSpace = repo.getFreeDiskSpace();

		  // Only Sigma uses this clamped value. The per-repository luck below reads free disk
		  // space again without clamping, and a negative luck is then counted as zero when
		  // cumulating.
		  if (FreeDiskSpace < 0)
		  {
			  /* if no free disk space,
			   * forces free disk space to 0.
			   */
			  FreeDiskSpace = 0;
		  }
		  userLuckFactor = repo.getUserLuck();

		  // Read-only and below-minimum repositories have user luck 0, so they add nothing to
		  // Sigma. When every repository is in that state, Sigma stays 0.
		  Sigma = Sigma + (FreeDiskSpace * userLuckFactor);
	  }

	  /*
	   * Compute each repository luck in percent
	   */
	  e = _CollOfVSRepo.elements();
	  // Example: two repositories with 1000 and 3000 kb free and user luck 1.0 each give Sigma
	  // 4000 and lucks 25 and 75. A draw of 30 passes the first (25 < 30) and selects the second
	  // (100 >= 30).
	  while(e.hasMoreElements())
	  {
		  repo = (VSRepo)e.nextElement();
		  FreeDiskSpace = repo.getFreeDiskSpace();
		  userLuckFactor = repo.getUserLuck();

		  // With Sigma 0 every luck is 0, so no cumulated sum can reach a draw above 0 and the
		  // method returns null.
		  if (0 != Sigma)
		  {
			  luckFactor = 100 * (FreeDiskSpace * userLuckFactor ) / Sigma;
		  }
		  else
		  {
			  VaultTrace.println("WARNING: GlobalSigma == 0!");
			  luckFactor = 0;
		  }

		  // Set computed luck value to VSRepo.
		  repo.setLuck(luckFactor);

		  VaultTrace.println("  Repo name : <"+repo.getRepoName()+">");
		  VaultTrace.println("  Luck value: <"+luckFactor+">");
	  }

	  randomValue = 0;
	  // A draw of exactly 0 is rejected because the selection test is randomValue <= luckSum. With
	  // 0, a leading repository of luck 0 would pass 0 <= 0 and be chosen, though a zero-luck
	  // repository must never be drawn.
	  while (0 == randomValue)
	  {
		  randomValue = Math.random() * (100); // randomized in (0..100)
	  }
	  VaultTrace.println("  Random value: <"+randomValue+">");

	  selectedRepoIndex = 0;
	  luckSum     = 0;
	  luckFactor  = 0;

	  /*
	   * Choose the first repository whose cumulated luck reaches the random value
	   */
	  e = _CollOfVSRepo.elements();
	  // selectedRepoIndex acts as a found flag (0 or 1). The loop stops at the first repository
	  // whose cumulated luck reaches the draw, so collection order decides which of two neighbours
	  // wins.
	  while(e.hasMoreElements() && 0 == selectedRepoIndex)
	  {
		  repo        = (VSRepo)e.nextElement();
		  luckFactor  = repo.getLuck();

		  if (luckFactor < 0)
		  {
			  // Negative luck counts as zero.
			  luckFactor = 0;
		  }

		  luckSum = luckSum + luckFactor;

		  if (randomValue <= luckSum)
		  {
			  selectedRepoIndex = 1;
			  selectedRepo = repo;

			  VaultTrace.println("  Luck Sum value     : <"+luckSum+">");
			  VaultTrace.println("  Choosen VSRepo name: <"+repo.getRepoName()+">");
		  }
	  }

	  // Null when no cumulated sum reached the draw, as when Sigma is 0 or the collection is
	  // empty.
	  return selectedRepo;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getRandomVSRepo()");
	}
  }



  /**
   * Callers get the shared vector itself, and the class lock is released on return.
   */
  public static synchronized Vector getVSRepoColl()
  {
	VaultTrace.beginMethod("VSRepo::getVSRepoColl()");

	try
	{
	  return _CollOfVSRepo;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getVSRepoColl()");
	}
  }


  /**
   * Parse the given vault properties for initialising a set of VSRepo objects.
   * @param props the properties object to be parsed.
   * @throws ENOVIVaultError
   */
  public static synchronized void initVSRepoColl(ENOVIVaultProperties props) throws ENOVIVaultError
  {
	VaultTrace.beginMethod("VSRepo::initVSRepoColl()");

	String key = "";
	String numOfRepoFromIni   = null;

	String strRepoName      = null;
	String strRepoPath      = null;
	Vector secDirs          = null;
	String strRepoReadOnly  = null;
	boolean bvIsReadOnly    = false;
	String strTmpDirName    = null;
	String strSecDirName    = null;
	String numOfSecDirStr   = null;
	int    numOfSecDirs     = -1;

	String strPriority = null;
	double priority = 1.0;

	String defaultSecPath = null;
	String defaultTmpPath = null;

	long fdsmin = 0;
	String value = "";
	try
	{
	  if (_CollOfVSRepo != null)
	  {
		  // The collection is emptied first, so each call rebuilds it. Repositories created before
		  // a later throw in this method stay registered.
		  _CollOfVSRepo.removeAllElements();
	  }

	  /**
	   * Get FDSmin minimum free disk space value
	   */
	  key = "VaultServer_FDSMIN";
	  value = props.getProperty(key);
	  // A missing or empty minimum leaves 0, so only repositories reporting zero or negative free
	  // space lose their luck.
	  if(null != value && false == value.equals(""))
	  {
		  // A non-numeric value throws NumberFormatException, which is not an ENOVIVaultError. The
		  // same holds for the repository count, the secured directory count and the priority
		  // below.
		  fdsmin = Long.parseLong(value);
	  }

	  /*
	   * ------
	   * Step 1
	   * ------
	   *
	   * Get number of repositories declared in properties.
	   */
	  key = "VaultServer_NumOfRepo";
	  value = props.getProperty(key);
	  numOfRepoFromIni = value;
	  if(null != numOfRepoFromIni && false == numOfRepoFromIni.equals(""))
	  {
		  // A count of 0 or less skips the loop, yet the count still counts as declared for the
		  // checks in step 4.
		  int numOfRepos = Integer.parseInt(numOfRepoFromIni);

		  /*
		   * ------
		   * Step 2
		   * ------
		   *
		   * For each repository declared in properties.
		   */
		  for (int r=1; r <= numOfRepos; r++)
		  {
			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_Name");
			  strRepoName = value;

			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_Path");
			  strRepoPath = value;

			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_ReadOnly");
			  strRepoReadOnly = value;
			  /**
			   * If boolean String value is null set it to false.
			   */
			  if (null == strRepoReadOnly)
			  {
				  strRepoReadOnly = "false";
			  }
			  // Only the exact lowercase string "true" makes a repository read-only; "TRUE" or
			  // "yes" give false.
			  if (true == strRepoReadOnly.equals("true"))
			  {
				  bvIsReadOnly = true;
			  }
			  else
			  {
				  bvIsReadOnly = false;
			  }

			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_TmpDirName");
			  strTmpDirName = value;

			  /*
			   * If number of secured directories is not set, set it to 1.
			   */
			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_NumOfSecDir");
			  numOfSecDirStr = value;
			  // A missing count means one secured directory.
			  if (null == numOfSecDirStr)
			  {
				  numOfSecDirStr = "1";
			  }
			  /**
			   * The repository cannot be created without name and path.
			   */
			  if ( (null == strRepoName) || (null == strRepoPath) || (null == numOfSecDirStr))
			  {
				  VaultTrace.println("  ERROR: Repo Name, Repo Path or number of secured directory not valuated!!!");
				  throw new ENOVIVaultError("ERROR: <VAULT_E_MISSINGPROPERTY> Repo Name or Repo Path directory not valuated!!!",ENOVIVaultError.VAULT_E_MISSINGPROPERTY);
			  }

			  if (null == strTmpDirName)
			  {
				  // A null tmp dir name becomes "tmp". An empty value is kept, and the constructor
				  // then uses the repository path itself as tmp directory.
				  strTmpDirName = _svDefaultTmpDirName;
			  }

			  numOfSecDirs = (Integer.parseInt(numOfSecDirStr));
			  if ( numOfSecDirs <= 0 )
			  {
				  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> invalid number of secured directory!!!");
				  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> invalid number of secured directory!!!",ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			  }

			  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_Priority");
			  strPriority = value;
			  if (null == strPriority)
			  {
				  /* If priority is not set, it is 1.
				   */
				  strPriority = "1.0";
			  }

			  // Priority becomes the user luck factor, so 2.0 doubles the weight of this
			  // repository's free space in the draw. The constructor still forces it to 0 for
			  // read-only or full repositories.
			  priority = Double.valueOf(strPriority).doubleValue();

			  /*
			   * -------
			   * Step 2.5
			   * -------
			   *
			   * Secured directories
			   */
			  boolean anyNamedSecDir = false;
			  secDirs = new Vector(numOfSecDirs);
			  for (int i=1; i <= numOfSecDirs; i++)
			  {
				  value = props.getProperty("VaultServer_Repo_" + (r-1) + "_SecDirName_" + (i-1));
				  // Secured directory i reads key _SecDirName_(i-1). An empty value maps to the
				  // repository path itself.
				  if (null != value)
				  {
					  if (value.equals(""))
					  {
						  /* Value is set but empty
						   * and thus path = root repo path.
						   */
						  strSecDirName = strRepoPath;
					  }
					  else
					  {
						  strSecDirName = strRepoPath + System.getProperty("file.separator") + value;
					  }
					  // From here on, any later index without a name throws. Unnamed entries are
					  // only allowed before the first named one: SecDirName_0 missing with
					  // SecDirName_1 = "x" gives secured0 and x, while the reverse order throws.
					  anyNamedSecDir = true;
				  }
				  else
				  {
					  /* Once a secured dir name has been
					   * given, every secured dir must be named!!!
					   */
					  if (true == anyNamedSecDir)
					  {
						  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> properties declaration error!!!");
						  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> properties declaration error!!!",ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
					  }
					  // Default names are 0-based, secured0 to secured(N-1), unlike the int
					  // constructor, which numbers from 1.
					  strSecDirName = strRepoPath + System.getProperty("file.separator") + _svDefaultSecDirNameBase + (i-1);
				  }
				  VSDirectory d = new VSDirectory(strSecDirName);
				  secDirs.addElement(d);
			  }

			  /*
			   * ------
			   * Step 3
			   * ------
			   *
			   * Construct and add to collection list a new repository.
			   */
			  new VSRepo(strRepoName, strRepoPath, strTmpDirName, secDirs, priority, fdsmin, bvIsReadOnly);
		  }
	  }

	  /*
	   * -----
	   * Step 4
	   * -----
	   *
	   * Check if default tmp and secured locations are well set.
	   */
	  value          = props.getProperty("VaultServer_Default_Secured_StorageLocation");
	  // Default locations are read only after the declared repositories exist. A conflict found
	  // below therefore throws with those repositories already in the collection.
	  defaultSecPath = value;
	  value          = props.getProperty("VaultServer_Default_Tmp_StorageLocation");
	  defaultTmpPath = value;

	  /*
	   * Default locations and declared repositories exclude each other
	   */
	  if ( (null != defaultSecPath)
	       &&
	       (null != defaultTmpPath)
	       &&
	       (false == defaultSecPath.equals(""))
	       &&
	       (false == defaultTmpPath.equals(""))
	       &&
	       (null != numOfRepoFromIni)
	       &&
	       (false == numOfRepoFromIni.equals(""))
	     )
	  {
		  // NumOfRepo is tested as a string, so "0" still counts as declared repositories and
		  // conflicts with complete default locations.
		  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Repo properties declaration error!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Repo properties declaration error!!!" ,ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
	  }

	  /*
	   * Either default locations or declared repositories are required
	   */
	  if ( ( (null == defaultSecPath) || (null == defaultTmpPath) || (defaultSecPath.equals("")) || (defaultTmpPath.equals("")))
	       && ( (null == numOfRepoFromIni) || (numOfRepoFromIni.equals("")) )
	     )
	  {
		  // Reached when neither both default locations nor a non-empty NumOfRepo are given. A
		  // NumOfRepo of "0" passes this check and leaves the collection empty.
		  VaultTrace.println("  ERROR: default Secured or/and Tmp storage location not valuated!!!");
		  throw new ENOVIVaultError("ERROR: <VAULT_E_MISSINGPROPERTY> default secured/tmp storage location not valuated!!!" ,ENOVIVaultError.VAULT_E_MISSINGPROPERTY);
	  }

	  /*
	   * Default locations will be used.
	   */
	  if ( ( (null != defaultSecPath) && (null != defaultTmpPath) && (false == defaultSecPath.equals("")) && (false == defaultTmpPath.equals("")) ) )
	  {
		  /*
		   * Check that given paths are usable
		   */
		  if ( (false == isDirVSComplient(defaultSecPath)) || (false == isDirVSComplient(defaultTmpPath)) )
		  {
			  VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> default secured/tmp storage location error!!!");
			  throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> default secured/tmp storage location error!!!",ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
		  }
		  // The three-path constructor takes name, then tmp path, then secured path. The default
		  // repository has priority 1.0, is never read-only and has no repository path, so its
		  // free space is measured on the tmp path.
		  new VSRepo(_svDefaultRepoName, defaultTmpPath, defaultSecPath, 1.0, fdsmin, false);
	  }
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::initVSRepoColl()");
	}
  }




  /**
   * Returns the repository whose tmp directory or one of whose secured
   * directories is the parent directory of the given location, or null.
   */
  public static synchronized VSRepo getVSRepoFromLocation(final String location)
  {
	VaultTrace.beginMethod("VSRepo::getVSRepoFromLocation(String)");

	VSRepo vsRepo     = null;
	String path       = null;

	try
	{
	  VaultTrace.println("  Location: <"+location+">");

	  if (null != location)
	  {
		  /*
		   * Parent directory to current path.
		   */
		  path = new File(location).getParent();

		  VaultTrace.println("  Parent directory: <"+path+">");

		  // Only the direct parent is compared, by exact string equality. A file in a subdirectory
		  // of a secured directory, or a path spelled differently (relative form, other
		  // separators), finds no repository. A location with no parent gives null.
		  if (null != path && null != _CollOfVSRepo)
		  {
			  /*
			   * Iterate over repository collection
			   */
			  Enumeration er = _CollOfVSRepo.elements();
			  while(er.hasMoreElements())
			  {
				  vsRepo = (VSRepo)er.nextElement();

				  if (null != vsRepo)
				  {
					  /*
					   * Test if is the tmp directory
					   */
					  String tmpRootDir = vsRepo.getTmpDir();

					  VaultTrace.println("  VSRepo tmp directory: <"+tmpRootDir+">");

					  // The tmp directory is tested before the secured ones, and the first
					  // repository in collection order that matches wins.
					  if (true == path.equals(tmpRootDir))
					  {
						  return vsRepo;
					  }

					  /*
					   * Test if is a secured directory
					   */
					  Vector svSecDirColl = vsRepo.getSecDirColl();
					  Enumeration e1 = svSecDirColl.elements();

					  while (e1.hasMoreElements())
					  {
						  VSDirectory dir = (VSDirectory)e1.nextElement();
						  String secDir = dir.getPath();

						  VaultTrace.println("  VSRepo secured directory: <"+secDir+">");

						  if (null != secDir)
						  {
							  if (true == path.equals(secDir))
							  {
								  return vsRepo;
							  }
						  }
					  }
				  }
			  }
		  }
		  return null;
	  }
	  else
	  {
		  VaultTrace.println("WARNING:  Location parameter is null!!!");
	  }
	  return null;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getVSRepoFromLocation(String)");
	}
  }


  /**
   * Refresh the FDS for each repository in the static collection eventually
   * triggering the luck override.
   */
  public static synchronized void refreshVSRepoCollFDS()
  {
	VaultTrace.beginMethod("VSRepo::refreshVSRepoCollFDS()");

	VSRepo repo = null;
	long freeDiskSpace = -1;
	long fdsmin = 0;

	try
	{
	  if (null != _CollOfVSRepo)
	  {
		  Enumeration e = _CollOfVSRepo.elements();

		  while(e.hasMoreElements())
		  {
			  repo = (VSRepo)e.nextElement();
			  if (null != repo)
			  {
				  String repoPath = repo.getRepoPath();

				  if (null != repoPath)
				  {
					  freeDiskSpace = FILEServices.getFreeDiskSpace( repoPath );

					  // Zero and negative readings both trigger an access test on the tmp
					  // directory followed by a second reading. The test's result is ignored; only
					  // the second reading is kept.
					  if (0 >= freeDiskSpace)
					  {
						  VaultTrace.println("WARNING: FreeDiskSpace == 0 on repo: "+ repoPath);
						  VaultTrace.println("    ==>  Access test on path: "+ repo.getTmpDir());

						  VSDirectory.isDirVSComplient(repo.getTmpDir());

						  freeDiskSpace = FILEServices.getFreeDiskSpace( repoPath );
						  if (0 >= freeDiskSpace)
						  {
							  VaultTrace.println("WARNING: FreeDiskSpace  == 0 after access test on repo: "+ repoPath);
						  }
					  }

					  // The new value is stored even when it is still zero or negative;
					  // getRandomVSRepo then counts it as zero.
					  repo.setFreeDiskSpace(freeDiskSpace);

					  /**
					   * A repository below its minimum
					   * free disk space gets no luck.
					   */
					  fdsmin = repo.getFDSMIN();

					  // This method only ever lowers user luck to 0 and never restores it. A
					  // repository that dropped to its minimum stays out of the draw after space
					  // is freed, unless setUserLuck is called. Equal to the minimum already
					  // counts as full.
					  if (freeDiskSpace <= fdsmin )
					  {
						  VaultTrace.println("  FreeDiskSpace   : <"+freeDiskSpace+">");
						  VaultTrace.println("  FreeDiskSpaceMIN: <"+fdsmin+">");

						  repo.setUserLuck(0);
					  }
				  }
				  else
				  {
					  /* No repository path:
					   * the tmp directory is used instead.
					   */
					  String tmpDirPath = repo.getTmpDir();
					  // Repositories built from full tmp and secured paths have no repository
					  // path. Their space is measured on the tmp path, as their constructor did.
					  if (null != tmpDirPath)
					  {
						  freeDiskSpace = FILEServices.getFreeDiskSpace(tmpDirPath);

						  if (0 >= freeDiskSpace)
						  {
							  VaultTrace.println("WARNING: FreeDiskSpace == 0 on repo: "+ tmpDirPath);
							  VaultTrace.println("    ==>  Access test on path: "+ repo.getTmpDir());

							  VSDirectory.isDirVSComplient(repo.getTmpDir());

							  freeDiskSpace = FILEServices.getFreeDiskSpace(tmpDirPath);
							  if (0 >= freeDiskSpace)
							  {
								  VaultTrace.println("WARNING: FreeDiskSpace  == 0 after access test on repo: "+ tmpDirPath);
							  }
						  }

						  repo.setFreeDiskSpace(freeDiskSpace);

						  /**
						   * A repository below its minimum
						   * free disk space gets no luck.
						   */
						  fdsmin = repo.getFDSMIN();

						  if (freeDiskSpace <= fdsmin )
						  {
							  VaultTrace.println("  FreeDiskSpace   : <"+freeDiskSpace+">");
							  VaultTrace.println("  FreeDiskSpaceMIN: <"+fdsmin+">");

							  repo.setUserLuck(0);
						  }
					  }
				  }
			  }
		  }
	  }
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::refreshVSRepoCollFDS()");
	}
  }



  /**
   * Get the VaultServer total free disk space (FDS) expressed as kbytes.
   * @return the summed free disk space of all non read-only repositories
   */
  public static synchronized long getVSRepoCollFDS()
  {
	VaultTrace.beginMethod("VSRepo::getVSRepoCollFDS()");

	VSRepo repo = null;
	long freeDiskSpace = 0;
	long cumulatedDiskSpace = 0;

	try
	{
	  if (null != _CollOfVSRepo)
	  {
		  Enumeration e = _CollOfVSRepo.elements();
		  while(e.hasMoreElements())
		  {
			  repo = (VSRepo)e.nextElement();
			  if (null != repo)
			  {
				  freeDiskSpace = repo.getFreeDiskSpace();
				  // Read-only repositories are left out, but repositories at or below their
				  // minimum are still added. Values are the last stored readings, changed only by
				  // refreshVSRepoCollFDS or setFreeDiskSpace.
				  if (false == repo.isReadOnly())
				  {
					  cumulatedDiskSpace =  cumulatedDiskSpace + freeDiskSpace;
				  }
			  }
		  }
	  }
	  return cumulatedDiskSpace;
	}
	finally
	{
	  VaultTrace.endMethod("VSRepo::getVSRepoCollFDS()");
	}
  }
}
