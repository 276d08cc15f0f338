/*
 * Runs the vault server process: main builds the environment, starts the dispatcher threads,
 * connects the communication object to the daemon, and then shuts everything down and exits.
 * BuildApplicationEnvironment fills the shared fields that every later method reads: the session
 * and its properties, the license, the communication implementation, the dispatcher list and
 * thread group, and the optional document catcher and cache manager. So it must run first. The
 * class also acts as the I/O callback: an opened connection is only traced, while a closed one has
 * the user sessions stored under its local/remote port key removed. reloadProperties, onLine and
 * offLine change a running server by reloading settings and resizing the dispatcher pool, or by
 * draining requests and closing or reopening the database pool.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import IE.Iona.OrbixWeb.CORBA.BOA;
import IE.Iona.OrbixWeb.Features.ioCallback;

import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import com.lanvebex.enovaultserver.vaultjavacorba_s.IVSCommunication;
import com.lanvebex.enovaultserver.vaultjavacorba_s._tie_IVSCommunication;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.SystemException;

/** VaultServerMain
 *
 *  VaultServerMain class is the main program of the Vault Java server.
 *
 */

public class VaultServerMain implements ioCallback
{
   /**
    * Process-wide instance, set by main only while it is still null; main itself always works
    * through its own local reference.
    */
   public static VaultServerMain _VaultServerMain = null;

   // Class attributes
   private String   m_VaultServerMain_Name       = null;     // Server Name
   /**
    * Kept as a string and passed unchanged to VSComImpl.connect; BuildApplicationEnvironment
    * supplies a built-in default when the property is absent.
    */
   private String   m_VaultServerMain_DaemonPort = null;     // Server Daemon port
   /**
    * Stays -1 until BuildApplicationEnvironment parses VaultServer_TimeOut, which must then be
    * present and numeric.
    */
   private int      m_VaultServerMain_TimeOut    = -1;      // Server time out

   /**
    * After BuildApplicationEnvironment this is the dispatcher count including the commit thread,
    * one more than VaultServer_ThreadNumber. BeginApplication, EndApplication and reloadProperties
    * treat it as the number of live entries at the front of m_VSDispatcherList.
    */
   private int      m_ThreadNumber 	= 0;     // Thread Number

   /**
    * Starts true, so a first onLine call does nothing. offLine sets it false only after the full
    * drain and pool close, and onLine sets it true only after every reopening step has succeeded.
    */
   private boolean  m_isOnLine		= true;	 // Vault Server on/offline flag

   /**
    * Owns the properties, the database connection pool and the user session collections that the
    * other methods fetch. It is cast to VSSession, IVSUserSessionFactory and IVSDocumentInSession,
    * so the object stored here must implement all of them.
    */
   private IVSSession      m_IVSSession         = null;
   /**
    * Gates commit and standard requests through the allow and disallow calls used by onLine and
    * offLine, and its simultaneous-request counters are polled by offLine.
    */
   public  VSComImpl       m_VSComImpl          = null;
   /**
    * Created in RunApplication by wrapping m_VSComImpl in the generated tie class, after the
    * server name has been set on the BOA.
    */
   public  IVSCommunication m_IVSComm           = null;

   /**
    * Shared by every dispatcher. Its notifyAllThreads call is how EndApplication and
    * reloadProperties wake waiting dispatchers after changing their continue or stop flags.
    */
   private VSThreadFilter  m_VSThreadFilter     = null;
   /**
    * Index 0 holds the commit/undo thread and later indices hold the standard request threads.
    * Only the first m_ThreadNumber entries are started, joined or trimmed.
    */
   public Vector           m_VSDispatcherList   = null;

   /**
    * SyncCloseCallBack finds the dispatchers by enumerating this group and casts each entry, so
    * every thread in it is expected to be a VSDispatcher.
    */
   public ThreadGroup      m_VSThreadGroup      = null;

   /**
    * Non-null only when VaultServer_Cache is exactly "true"; EndApplication and reloadProperties
    * test it for null before use.
    */
   public VSCacheManager   m_VSCacheManager     = null;
   public VSCCommunityManager m_VSCCommunityManager= null;
   public VSCCommunityScout m_VSCCommunityScout = null;

   /**
    * Created before the license settings are read; EndApplication releases the license only when
    * this field is non-null.
    */
   public VSLicensing      m_VSLicensing        = null;


  /**
   * Main method
   *
   */
  public static void main(String[] args)
  {
    VaultTrace.beginMethod("VaultServerMain::main");
    boolean l_IsMainOk = true;
    VaultServerMain l_VaultServerMain = null;

    try
    {
       l_VaultServerMain = new VaultServerMain();
       // Only the first instance becomes the shared one; a second construction leaves the existing
       // reference unchanged.
       if (null == VaultServerMain._VaultServerMain)
       {
          VaultServerMain._VaultServerMain = l_VaultServerMain; 
       } // End if
    } 
    catch(Throwable exception)
    {
        // A failure here leaves l_IsMainOk false, so the three startup steps below are skipped,
        // but EndApplication is still attempted.
        System.err.println("  ERROR: new VaultServerMain failed!");
	System.err.println  ("  ERROR: Exception: <" + exception.getMessage() + ">");
	exception.printStackTrace(System.err);
        l_IsMainOk = false;
    }

    try
    {
       // Each startup step runs only if every earlier step succeeded. Any exception is printed to
       // stderr and turns l_IsMainOk false, which skips the remaining startup steps.
       if (true == l_IsMainOk)
       {       
	  l_VaultServerMain.BuildApplicationEnvironment(args);
       } // End if
    }
    catch (ENOVIVaultError vaultError)
    {
        System.err.println("  ERROR: BuildApplicationEnvironment failed!");
        System.err.println  ("  ERROR: ENOVIVaultError exception: <" + vaultError.getMessage() + ">");
	vaultError.printStackTrace(System.err);
	l_IsMainOk = false;
    }
    catch(Throwable exception)
    {
        System.err.println("  ERROR: BuildApplicationEnvironment failed!");
	System.err.println  ("  ERROR: Exception: <" + exception.getMessage() + ">");
	exception.printStackTrace(System.err);
	l_IsMainOk = false;
    }

    try
    {
       if (true == l_IsMainOk)
       {       
	  l_VaultServerMain.BeginApplication();
       } // End if
    }
    catch (ENOVIVaultError vaultError)
    {
        System.err.println("  ERROR: BeginApplication failed!");
        System.err.println  ("  ERROR: ENOVIVaultError exception: <" + vaultError.getMessage() + ">");
	vaultError.printStackTrace(System.err);
	l_IsMainOk = false;
    }
    catch(Throwable exception)
    {
        System.err.println("  ERROR: BeginApplication failed!");
	System.err.println  ("  ERROR: Exception: <" + exception.getMessage() + ">");
	exception.printStackTrace(System.err);
	l_IsMainOk = false;
    }


    try
    {
       if (true == l_IsMainOk)
       {       
	  l_VaultServerMain.RunApplication();
       } // End if
    }
    catch (ENOVIVaultError vaultError)
    {
        System.err.println("  ERROR: RunApplication failed!");
        System.err.println  ("  ERROR: ENOVIVaultError exception: <" + vaultError.getMessage() + ">");
	vaultError.printStackTrace(System.err);
	l_IsMainOk = false;
    }
    catch(Throwable exception)
    {
        System.err.println("  ERROR: RunApplication failed!");
	System.err.println  ("  ERROR: Exception: <" + exception.getMessage() + ">");
	exception.printStackTrace(System.err);
	l_IsMainOk = false;
    }

    try
    {
       // Runs whatever happened before, so that threads, the session and the license are released.
       // EndApplication ends by calling System.exit(0), so the process exit status is 0 even after
       // a failed startup.
       l_VaultServerMain.EndApplication();
    }
    catch (ENOVIVaultError vaultError)
    {
        System.err.println("  ERROR: EndApplication failed!");
        System.err.println  ("  ERROR: ENOVIVaultError exception: <" + vaultError.getMessage() + ">");
	vaultError.printStackTrace(System.err);
	l_IsMainOk = false;
    }
    catch(Throwable exception)
    {
        System.err.println("  ERROR: EndApplication failed!");
	System.err.println  ("  ERROR: Exception: <" + exception.getMessage() + ">");
	exception.printStackTrace(System.err);
	l_IsMainOk = false;
    }
    
    VaultTrace.endMethod("VaultServerMain::EndOfmain");
  } // End main method


  /**
   *  VaultServerMain method
   *
   */
  public VaultServerMain()
  {
     // Construction only traces entry and exit; all state is filled in later by
     // BuildApplicationEnvironment.
     VaultTrace.beginMethod("VaultServerMain::VaultServerMain");
     VaultTrace.endMethod("VaultServerMain::VaultServerMain");
  }


  /**
   * BuildApplicationEnvironment method
   *
   */
  public void BuildApplicationEnvironment(String[] args) throws ENOVIVaultError
  {
     VaultTrace.beginMethod("VaultServerMain::BuildApplicationEnvironment");

     String l_ID        = null;             // User ID       to use in  IVSSession
     String l_Password  = null;             // User Password to use in  IVSSession
     ENOVIVaultProperties l_VaultPrpts = null;

     // These JVM and OS properties are only traced, leaving a startup record of the runtime, class
     // path and native library path in use.
     String l_CAT_JVERSION   = System.getProperty("java.version");
     String l_CAT_JVENDOR    = System.getProperty("java.vendor");
     String l_CAT_JHOME      = System.getProperty("java.home");
     String l_CAT_JOS        = System.getProperty("os.name");
     String l_CAT_JOSARCHI   = System.getProperty("os.arch");
     String l_CAT_JOSVERSION = System.getProperty("os.version");
     String l_CAT_JOSUSER    = System.getProperty("user.name");
     String l_CAT_JCLASSPATH = System.getProperty("java.class.path");
     String l_CAT_JLIBPATH   = System.getProperty("java.library.path");
     
     
     VaultTrace.println("  Java version     : <"+ l_CAT_JVERSION    +">");
     VaultTrace.println("  Java vendor      : <"+ l_CAT_JVENDOR     +">");
     VaultTrace.println("  Java home        : <"+ l_CAT_JHOME       +">");
     VaultTrace.println("  OS name          : <"+ l_CAT_JOS         +">");
     VaultTrace.println("  OS architecture  : <"+ l_CAT_JOSARCHI    +">");
     VaultTrace.println("  OS version       : <"+ l_CAT_JOSVERSION  +">");
     VaultTrace.println("  User name        : <"+ l_CAT_JOSUSER     +">");
     VaultTrace.println("  Java class path  : <"+ l_CAT_JCLASSPATH  +">");
     VaultTrace.println("  Java library path: <"+ l_CAT_JLIBPATH    +">");
     VaultTrace.println("");
     VaultTrace.println("  Start Time     : <"+ VaultTrace.getStringTimestamp() +">");
     VaultTrace.println("");

     try
     {
       // JNI call
       byte[] seq = new byte[16];
       // The first native call fills a 16-byte OID, which checks early that the native library can
       // be linked. If it cannot, the UnsatisfiedLinkError is turned into an ENOVIVaultError with
       // VAULT_E_IOERROR, whose message carries the error text and a library path hint.
       try {
    	  VaultTrace.println("  INFO: before: <OID.getOID>");
	  OID.getOID(seq);
    	  VaultTrace.println("  INFO: after: <OID.getOID>");
       } catch (UnsatisfiedLinkError e) {
	  e.printStackTrace();
	  String errMsg = e.toString();
	  errMsg = errMsg.concat(" : ");
	  errMsg = errMsg.concat(e.getMessage());
	  errMsg = errMsg.concat(" : verify that libVPMOID.xx is in library path");
          e = null;
	  ENOVIVaultError exception = new ENOVIVaultError(errMsg, ENOVIVaultError.VAULT_E_IOERROR);
          errMsg = null;
	  throw exception;
       }

       seq = null;

       // Trace message activation
       VaultTrace._IsInVaultServer = true;
       // Both server flags are set before the session and the communication objects are created
       // below.
       VaultClientComImpl.m_bvIsInServer = true;

       ////////////////////////
       // Create IVSSession
       m_IVSSession = new VSSession(l_ID, l_Password);
       // The session is created with a null ID and password. It is opened before
       // getIVaultProperties is called, and every later configuration read in this method depends
       // on those properties.
       m_IVSSession.open();

       // Recovery IVaultProperties component
       l_VaultPrpts = m_IVSSession.getIVaultProperties();

       // Get Licensing around here
       m_VSLicensing = new VSLicensing();
       
       
       String  CATicenseName = null;
       String LicensingServerName = null;

       // Search the license name needed
       CATicenseName = l_VaultPrpts.getProperty("VaultServer_LicenseName");
       // An absent or empty VaultServer_LicenseName falls back to the default name held by
       // VSLicensing.
       if ( (null ==CATicenseName) || CATicenseName.length() <=0 ) // if license is not specified, use the default one
       {
	CATicenseName = VSLicensing._svVAULTSlt;
       } // end if
       
       // search for licensing server name
       LicensingServerName = l_VaultPrpts.getProperty(VSLicensing._svCATICPath);
	
       // The licensing server path is mandatory; without it startup fails with VAULT_E_ERROR. With
       // it, init and then getLicense run in that order. Any Throwable from either is printed and
       // rethrown as VAULT_E_ERROR, which aborts the build before any dispatcher exists.
       if (null != LicensingServerName)
       {	
        // try to get a license from the license server
	try {
	      m_VSLicensing.init(CATicenseName,LicensingServerName);
	} catch (Throwable e) {
	      System.err.println("ERROR: "+ "VaultServerMain::BuildApplicationEnvironment: init license: <"+ e.toString() +">");
	      throw new ENOVIVaultError("ERROR: "+ "VaultServerMain::BuildApplicationEnvironment: init license: <"+ e.toString() +">",
					ENOVIVaultError.VAULT_E_ERROR);
	}

	try {
	      m_VSLicensing.getLicense();
	} catch (Throwable e) {
	      System.err.println("ERROR: "+ "VaultServerMain::BuildApplicationEnvironment: getLicense: <"+ e.toString() +">");
	      throw new ENOVIVaultError("ERROR: "+ "VaultServerMain::BuildApplicationEnvironment: getLicense: <"+ e.toString() +">",
					ENOVIVaultError.VAULT_E_ERROR);
	}
       } // end if
       else 
       {	
           System.err.println("ERROR: CATICPath environment variable is null!!!");			
	   throw new ENOVIVaultError("ERROR: CATICPath environment variable is null!!!",
					ENOVIVaultError.VAULT_E_ERROR);
       } //end else

       // Getting  VaultServerMain parameters with ENOVIVaultProperties component
       m_VaultServerMain_Name = l_VaultPrpts.getProperty("VaultServer_Name");
       // Name and daemon port fall back to built-in defaults only when the property is absent; an
       // empty string is kept as given.
       if (null == m_VaultServerMain_Name)
       {
          m_VaultServerMain_Name = "ENOVIAVaultServer";
       }

       m_VaultServerMain_DaemonPort = l_VaultPrpts.getProperty("VaultServer_DaemonPort");
       if (null == m_VaultServerMain_DaemonPort)
       {
          m_VaultServerMain_DaemonPort = "1570";
       }
               
       // Unlike name and port, these two settings have no default. An absent or non-numeric value
       // makes Integer.parseInt throw NumberFormatException, which ends the build; main then skips
       // the rest of startup.
       m_VaultServerMain_TimeOut    = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_TimeOut"));
       m_ThreadNumber  = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_ThreadNumber"));

       // l_VaultPrpts not equal to null here
       VSComImpl.initComImpl(args);
       // The static initComImpl receives the command-line arguments and runs before this instance
       // is built; RunApplication later gets the ORB from VSComImpl.getORB(). The instance is then
       // attached to the session so each can reach the other.
       m_VSComImpl = new VSComImpl(m_IVSSession);

       // Associate VSComImpl with VSSession
       m_IVSSession.setIVSCom(m_VSComImpl);
          
       ////////////////////////
       // Register the IO callback
       String registerIOCallback = null;
       registerIOCallback = l_VaultPrpts.getProperty("VaultServer_registerIOCallback");
       // When the property is missing, "true" is both used and written back into the properties,
       // so reloadProperties later finds an explicit value to preserve. Only the exact string
       // "true" registers this object as the I/O callback; any other value leaves OpenCallBack and
       // CloseCallBack unregistered.
       if (null == registerIOCallback)
       {
         // registerIOCallback property is not specified, the default value will be TRUE
         registerIOCallback = "true";
         l_VaultPrpts.setProperty("VaultServer_registerIOCallback", "true");
       }

       if (registerIOCallback.equals("true") == true)
       {
         m_VSComImpl.registerIOCallback(this);
       }

       // The filter, the list and the group are created before any dispatcher, because each
       // dispatcher constructor receives the group and the filter.
       m_VSThreadFilter= new VSThreadFilter(m_VSComImpl);
       m_VSDispatcherList =  new Vector(m_ThreadNumber);
       m_VSThreadGroup = new ThreadGroup("VSThreadGroup");
       
       ////////////////////////
       // Create dispatcher threads
       VSDispatcher thread = null;

       // An aditional thread is dedicated to commit and undo requests
       thread = new VSDispatcher(m_VSThreadGroup, "VSCommitThread", m_VSThreadFilter, m_VSComImpl);
       // The commit/undo dispatcher is added first, so it always sits at index 0. It is a daemon
       // thread and gets a priority field of 0.
       thread.setDaemon(true);
       thread._nvPriority = 0;
       m_VSDispatcherList.addElement(thread);
       // Counting the commit thread here makes m_ThreadNumber the full dispatcher count. Example:
       // VaultServer_ThreadNumber 4 gives 5, and the loop below creates VSThread-1 to VSThread-4
       // at indices 1 to 4.
       m_ThreadNumber++;	
       VaultTrace.println("Commit Thread created.");
       
       // The other threads manage the standard requests
       String l_ThreadName = null;
       for (int iThreadNumber = 1; iThreadNumber < m_ThreadNumber; iThreadNumber++)
       {
          l_ThreadName = "VSThread-"+ Integer.toString(iThreadNumber);
          thread = new VSDispatcher(m_VSThreadGroup, l_ThreadName, m_VSThreadFilter, m_VSComImpl);
          // Threads are only created and marked daemon here; BeginApplication starts them in list
          // order.
          thread.setDaemon(true);
          m_VSDispatcherList.addElement(thread);
          VaultTrace.println("Thread number: <"+ iThreadNumber +"> created.");
       }

       // Reattribute ThreadGroup to VSSession
       ((VSSession) m_IVSSession).setThreadGroup(m_VSThreadGroup);

		/////////////////////////////
		//Create WCDocsCatcher Thread
	
	       boolean l_VSForWCV = false;
	       // Only the exact, case-sensitive value "true" enables the document catcher; an absent
	       // property or any other value leaves it off.
	       String VSForWCV = l_VaultPrpts.getProperty("VaultServer_VSForWCV");
	       if (null == VSForWCV)
	       {
		  l_VSForWCV = false;
	       }
	       else
	       {
		  if (VSForWCV.equals("true") == true)
		  {
		     l_VSForWCV =true;
		  }
	       }

	    // This VaultServer is configured with the Vault Web Client visualisation property
	    if (true == l_VSForWCV)
	    {
	      // Create temporary oid
	      byte[] l_TmpVaultId = new byte[16];
	      // A fresh 16-byte OID from the native library is passed to a VSDataSource of the
	      // catcher's own, built over the session's connection pool.
	      OID.getOID(l_TmpVaultId);
	      
	      IVSUserSessionFactory i_IVSFactory = (IVSUserSessionFactory) m_IVSSession; 

	      VSDataSource l_VSDatSrc= null;
	      IVSDBCnxPool l_VSCnxPool= null;
	      l_VSCnxPool	= m_IVSSession.getIVSDBCnxPool();
	      l_VSDatSrc=new VSDataSource(l_VSCnxPool, m_IVSSession, l_TmpVaultId);
	      
	      // The catcher is kept in a static field of VSWCDocsCatcher. offLine later finds it there
	      // to stop it, and onLine replaces it with a new instance.
	      VSWCDocsCatcher.m_VSWCDocsCatcher = 
		  new VSWCDocsCatcher(l_VaultPrpts, m_IVSSession, i_IVSFactory, l_VSDatSrc);

          VSWCDocsCatcher.m_VSWCDocsCatcher.setDaemon(true);
          VSWCDocsCatcher.m_VSWCDocsCatcher.start();
	    }

	    /////////////////////////////
	    //Create Cache Manager
	    boolean l_Cache = false;
	    // As with the catcher, only the exact value "true" enables the cache. The cache manager
	    // also gets its own data source with a fresh OID.
	    String Cache = l_VaultPrpts.getProperty("VaultServer_Cache");
	    if (null == Cache)
	    {
	       l_Cache = false;
	    }
	    else
	    {
	       if (Cache.equals("true") == true)
	       {
	          l_Cache =true;
	       }
	    } 


	    // This VaultServer is configured with the Vault File Cache property
	    if (true == l_Cache)
	    {
	      VaultTrace.println("  INFO: true Vault Cache.");
	      
	      // Create temporary oid
	      byte[] l_TmpVaultId = new byte[16];
	      OID.getOID(l_TmpVaultId);

	      IVSUserSessionFactory i_IVSFactory = null;
	      i_IVSFactory = (IVSUserSessionFactory) m_IVSSession; 

	      VSDataSource l_VSDatSrc= null;
	      IVSDBCnxPool l_VSCnxPool= null;
	      l_VSCnxPool	= m_IVSSession.getIVSDBCnxPool();
	      l_VSDatSrc=new VSDataSource(l_VSCnxPool, m_IVSSession, l_TmpVaultId);
	      
	      m_VSCacheManager = new VSCacheManager(l_VaultPrpts, m_IVSSession, i_IVSFactory, (IVSDocumentInSession) m_IVSSession, l_VSDatSrc);
		
	      // Default value : clean enabled
	      boolean l_CleanEnabled = true;
	      // Cleaning stays enabled unless the property is exactly "false". In that case the
	      // manager is disabled before its thread is started.
	      String cleanEnabled = l_VaultPrpts.getProperty("VaultServer_Cache_CleanEnabled");
	      if (null == cleanEnabled)
	      {
		 l_CleanEnabled = true;
	      }
	      else
	      {
		 if (cleanEnabled.equals("false") == true)
		 {
		    l_CleanEnabled =false;
		    m_VSCacheManager.disable();
		 }
	      } 
		  
	      m_VSCacheManager.setDaemon(true);
	      m_VSCacheManager.start();

		  // Create community manager and scout
		  m_VSCCommunityManager = new VSCCommunityManager();
		  // The community manager and its scout exist only in a cache-enabled server; the scout
		  // runs as a daemon thread over the shared manager.
		  m_VSCCommunityScout = new VSCCommunityScout("VSCCommunityScout", m_VSCCommunityManager, l_VaultPrpts);		  
		  m_VSCCommunityScout.setDaemon(true);		  
		  m_VSCCommunityScout.start();

	    } // Cache processsing

	    else
	    {
	      VaultTrace.println("  INFO: not a Vault Cache.");
	    }

	    return;
	} // end try
	finally
	{
    		VaultTrace.endMethod("VaultServerMain::BuildApplicationEnvironment");
	} // end finally
  } // End BuilApplicationEnvironment method


  /**
   * BeginApplication method
   *
   */
  public void BeginApplication() throws ENOVIVaultError
  {
     VaultTrace.beginMethod("VaultServerMain::BeginApplication");
     
     Thread thread = null;

     try
     {
        // Starts the first m_ThreadNumber dispatchers, beginning with the commit thread. A CORBA
        // SystemException is printed and swallowed, so main goes on to RunApplication even if only
        // some threads started. Other exceptions propagate to main.
        for (int iThreadNumber = 0; iThreadNumber < m_ThreadNumber; iThreadNumber++)
        {
          thread = (VSDispatcher) m_VSDispatcherList.elementAt(iThreadNumber);
          thread.start();         
          VaultTrace.println("Thread: <"+ thread.getName() +"> started.");
        } // End for
        return;
     } // End try

     catch (SystemException e)
     {
       System.err.println("ERROR: <SystemException>: <"+ e.toString() +">");
       return;
     } // End catch
     finally
     {
       VaultTrace.endMethod("VaultServerMain::BeginApplication");
     } // End finally

  } // End BeginApplication method


  /**
   * RunApplication method
   *
   */
  public void RunApplication() throws ENOVIVaultError
  {
    VaultTrace.beginMethod("Begin of VaultServerMain::RunApplication");

    try
    {
        ////////////////////////
        // Make the BOA listen for request from Client
     	((BOA) VSComImpl.getORB()).setServerName(m_VaultServerMain_Name);

        // The tie object is created only after the server name has been set on the BOA, and it
        // delegates to the m_VSComImpl built during startup.
        m_IVSComm = new _tie_IVSCommunication(m_VSComImpl);

        ////////////////////////      
        // Start the communication with the VaultCommDaemon
        VaultTrace.println("  Try to connect communication Object to Daemon.");  

	// set trace level according to active properties file
	ENOVIVaultProperties l_VaultPrpts;
    	l_VaultPrpts = m_IVSSession.getIVaultProperties();
        // Trace level follows VaultServer_Trace: exactly "ON" gives level 1, and an absent
        // property or any other value gives level 0. It is applied just before connecting, after
        // all startup tracing.
        String trace = l_VaultPrpts.getProperty("VaultServer_Trace");
        if (null == trace) {
           VaultTrace.setTraceLevel(0);
        }
        else {
           if (trace.equals("ON") == true) {
              VaultTrace.setTraceLevel(1);
           }
           else {
              VaultTrace.setTraceLevel(0);
           }
        } 

        // Connects using the configured name, daemon port and timeout. Any Throwable inside the
        // try is printed and swallowed, so this method returns normally and main proceeds to
        // EndApplication even when the connection fails.
        VSComImpl.connect(m_VaultServerMain_Name, m_VaultServerMain_DaemonPort, m_VaultServerMain_TimeOut);
        return;
    } // End try
    catch(Throwable exception)
    {
       System.err.println("ERROR: VaultServerMain::RunApplication: <Exception>: <"+ exception.toString() +">");
       return;
    } // End catch
    finally
    {
       VaultTrace.println("End of VaultServerMain::RunApplication");
       VaultTrace.endMethod("VaultServerMain::RunApplication");
    } // End finnaly

  } // End RunApplication method


  //
  // Terminate application
  //
  public void EndApplication() throws ENOVIVaultError
  {
     VaultTrace.beginMethod("Begin of VaultServerMain::EndApplication");
     Thread thread = null;


     try
     {
        // The continue flag is cleared before the filter wakes waiting dispatchers, so any
        // dispatcher woken by notifyAllThreads already finds the flag off. Only then is each
        // dispatcher joined.
        VSDispatcher.setContinueFlagOff();

        m_VSThreadFilter.notifyAllThreads();

        for (int iThreadNumber = 0; iThreadNumber < m_ThreadNumber; iThreadNumber++)
        {
          thread = (VSDispatcher) m_VSDispatcherList.elementAt(iThreadNumber);
          // Each dispatcher is joined before stop is called on it. Thread.join returns at once for
          // a thread that was never started, as after a failed startup.
          thread.join();
          VaultTrace.println("Thread: <"+ thread.getName() +"> join done.");

          thread = (VSDispatcher) m_VSDispatcherList.elementAt(iThreadNumber);
          thread.stop();
          VaultTrace.println("Thread: <"+ thread.getName() +"> stop done.");   
        } // End for
        
        // The cache manager is stopped in the same order as the dispatchers: it is disabled and
        // woken first, then joined, then stopped.
        if (null != m_VSCacheManager)
        {
           m_VSCacheManager.disable();	
           m_VSCacheManager.notifyAllThreads();
        
           m_VSCacheManager.join() ;
           m_VSCacheManager.stop();
        }

        return;
     } // End try

     catch (SystemException e)
     {
       // Each failure is printed and the method returns normally, and the finally block below
       // still runs.
       System.err.println("ERROR: VaultServerMain::EndApplication: <SystemException>: <"+ e.toString() +">");
       return;
     } // End catch

     catch (InterruptedException e)
     {
       System.err.println("ERROR: VaultServerMain::EndApplication: <InterruptedException>: <"+ e.toString() +">");
       return;
     } // End catch

     catch (Throwable e)
     {
       System.err.println("ERROR: VaultServerMain::EndApplication: <ThrowableException>: <"+ e.toString() +">");
       return;
     } // End catch

     finally
     {
	// attempt to close DB session always.
	m_IVSSession.close();

        // The license is released only if licensing was set up. A failure there is printed rather
        // than thrown, so the exit below is still reached.
        if (null != m_VSLicensing) {
             try {
                   m_VSLicensing.releaseLicense();
             } catch (Throwable e) {
	         System.err.println("ERROR: VaultServerMain::EndApplication: release license:"+
		                    "<ThrowableException>: <"+ e.toString() +">");
             } 
        }
	VaultTrace.println("End of VaultServerMain::EndApplication");
	VaultTrace.endMethod("VaultServerMain::EndApplication");
	
	// Exits the JVM with status 0 from inside the finally block, so control does not return to
	// main after a normal shutdown.
	System.exit(0) ;
     	  
     } // End finnaly

  } // End EndApplication method


    /**
     * I/O callback for a newly opened connection, active only when BuildApplicationEnvironment
     * registered this object. It only traces the connection and changes no state.
     */
    public void OpenCallBack(String name,Object connection) throws SystemException
    {
        VaultTrace.println("==========================================================================");
        VaultTrace.println("Begin of VaultServerMain::OpenCallBack: <"+ VaultTrace.getStringTimestamp() +">");
	String RemoteHostAddress = null;
	String RemoteHostName    = null;
	String LocalHostAddress  = null;
	String LocalHostName     = null;
	String LocalRemotePort   = null;
	String LocalPort         = null;
	String RemotePort        = null;
	long   lLocalPort        = -1;
	int    iRemotePort       = -1;

	if (null != name)
	{
	  VaultTrace.println("  serverName          : <"+ name +">");
	}
	else
	{
	  VaultTrace.println("  serverName parameter not valuated.");
	}

	// The connection object is cast to a Socket. InetAddress.getHostName may do a reverse name
	// lookup, so tracing each connection can take noticeable time.
	Socket l_Socket = (Socket) connection;
	InetAddress l_LocalInetAddress = l_Socket.getLocalAddress();
	InetAddress l_RemoteInetAddress = l_Socket.getInetAddress();

	LocalHostAddress = l_LocalInetAddress.getHostAddress();
	LocalHostName    = l_LocalInetAddress.getHostName();
	RemoteHostAddress= l_RemoteInetAddress.getHostAddress();
	RemoteHostName   = l_RemoteInetAddress.getHostName();

	lLocalPort = l_Socket.getLocalPort();
	iRemotePort = l_Socket.getPort();

	LocalPort = String.valueOf(lLocalPort);
	RemotePort = String.valueOf(iRemotePort);
	// The key joins the local port, the remote port and the remote address with no separators.
	// Example: local port 4000, remote port 52311 and remote address R give "400052311" followed
	// by R. SyncCloseCallBack builds the same key when the connection closes.
	LocalRemotePort = LocalPort + RemotePort + RemoteHostAddress;
	
	VaultTrace.println("  RemoteHostAddress   : <"+ RemoteHostAddress +">");
	VaultTrace.println("  RemoteHostName      : <"+ RemoteHostName +">");
	VaultTrace.println("  LocalHostAddress    : <"+ LocalHostAddress +">");
	VaultTrace.println("  LocalHostName       : <"+ LocalHostName +">");

	if (null != LocalPort)
	{
	  VaultTrace.println("  Local port          : <"+ LocalPort +">");
	}
	else
	{
	  VaultTrace.println("  Local port not valuated!");
	}

	if (null != RemotePort)
	{
	  VaultTrace.println("  Remote port         : <"+ RemotePort +">");
	}
	else
	{
	  VaultTrace.println("  Remote port not valuated!");
	}

	if (null != LocalRemotePort)
	{
	  VaultTrace.println("  LocalRemote port    : <"+ LocalRemotePort +">");
	}
	else
	{
	  VaultTrace.println("  LocalRemote port not valuated!");
	}
        l_Socket = null;
        l_LocalInetAddress = null;
        l_RemoteInetAddress = null;
        LocalHostAddress = null;
        LocalHostName = null;
        RemoteHostAddress = null;
        RemoteHostName = null;
        LocalRemotePort = null;
        LocalPort = null;
        RemotePort  = null;	

        VaultTrace.println("End of VaultServerMain::OpenCallBack: <"+ VaultTrace.getStringTimestamp() +">");
        VaultTrace.println("==========================================================================");
    }


    /**
     * Synchronized on this object, so closes are handled one at a time and never overlap
     * reloadProperties, which locks the same object. Removes every user session stored under the
     * closing connection's key, between dispatcher notifications made before and after that work.
     */
    public synchronized void SyncCloseCallBack(String name,Object connection) throws SystemException
    {
        VaultTrace.println("==========================================================================");
        VaultTrace.println("Begin of VaultServerMain::SyncCloseCallBack");

	String LocalRemotePort = null;
	String RemoteHostAddress = null;
	String RemoteHostName    = null;
	String LocalHostAddress  = null;
	String LocalHostName     = null;
	String LocalPort         = null;
	String RemotePort        = null;
        long   lLocalPort        = -1;
	int    iRemotePort       = -1;
	
        VSDispatcher            l_VSDispatcher    = null;

	int i_ThreadNumber = 0;
	Thread l_ThreadArray[] = null;
	ThreadGroup l_ThreadGroup = null;
        int         i  = 0;

	if (null != name)
	{
	  VaultTrace.println("  serverName          : <"+ name +">");
	}
	else
	{
	  VaultTrace.println("  serverName parameter not valuated.");
	}

	Socket l_Socket = (Socket) connection;
	InetAddress l_LocalInetAddress = l_Socket.getLocalAddress();
	InetAddress l_RemoteInetAddress = l_Socket.getInetAddress();

	LocalHostAddress = l_LocalInetAddress.getHostAddress();
	LocalHostName    = l_LocalInetAddress.getHostName();
	RemoteHostAddress= l_RemoteInetAddress.getHostAddress();
	RemoteHostName   = l_RemoteInetAddress.getHostName();

	lLocalPort = l_Socket.getLocalPort();
	iRemotePort = l_Socket.getPort(); 

	LocalPort = String.valueOf(lLocalPort);
	RemotePort = String.valueOf(iRemotePort);
	// Must match the key under which _USVersusLocalRemotePort holds this connection's user
	// sessions, as built the same way in OpenCallBack.
	LocalRemotePort = LocalPort + RemotePort + RemoteHostAddress;
	
	VaultTrace.println("  RemoteHostAddress   : <"+ RemoteHostAddress +">");
	VaultTrace.println("  RemoteHostName      : <"+ RemoteHostName +">");
	VaultTrace.println("  LocalHostAddress    : <"+ LocalHostAddress +">");
	VaultTrace.println("  LocalHostName       : <"+ LocalHostName +">");

	if (null != LocalPort)
	{
	  VaultTrace.println("  Local port          : <"+ LocalPort +">");
	}
	else
	{
	  VaultTrace.println("  Local port not valuated!");
	}

	if (null != RemotePort)
	{
	  VaultTrace.println("  Remote port         : <"+ RemotePort +">");
	}
	else
	{
	  VaultTrace.println("  Remote port not valuated!");
	}

	if (null != LocalRemotePort)
	{
	  VaultTrace.println("  LocalRemote port    : <"+ LocalRemotePort +">");
	}
	else
	{
	  VaultTrace.println("  LocalRemote port not valuated!");
	}

	// Extract each VSDispatcher thread
	ENOVIVaultProperties l_VaultPrpts;
    	l_VaultPrpts = m_IVSSession.getIVaultProperties();

	try
	{
	   // The property excludes the commit thread, so one is added for it. If parsing fails the
	   // count stays 0, the array below is empty and no dispatcher is visited.
	   i_ThreadNumber = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_ThreadNumber")) + 1;
	}
	catch (Exception e)
	{
	      VaultTrace.println("ERROR: Exception!!!");
	      VaultTrace.println("ERROR message: <"+ e.getMessage() +">"); 
	}

        l_ThreadGroup = m_VSThreadGroup;
	if (null != l_ThreadGroup)
	{
	  // ThreadGroup.enumerate copies at most as many active threads as the array has slots,
	  // subgroups included. Extra threads are left out and unfilled slots stay null. With a
	  // property of 4 the array has 5 slots, one for each dispatcher.
	  l_ThreadArray = new Thread[i_ThreadNumber];
	  if (null == l_ThreadArray)
	  {
	     VaultTrace.println("ERROR: <null == l_ThreadArray>!!!");
	  }
	  else
	  {
	     l_ThreadGroup.enumerate(l_ThreadArray);
	  }
	}
	else
	{
	   VaultTrace.println("ERROR: <null == l_ThreadGroup>!!!");
	}

   	VaultTrace.println("  INFO: Thread array length: <"+ l_ThreadArray.length +">");
        
	i = 0;
        try
        {
      	   // Update a LocalRemotePort table for each Dispatcher thread
      	   for (i = 0; i < l_ThreadArray.length; i++)
      	   {
      	     VaultTrace.println("Before getCurrentLocalRemotePort");
             // Each enumerated thread is cast to VSDispatcher and given the closing key before any
             // session is removed. An InterruptedException ends the remaining notifications and is
             // only traced.
             l_VSDispatcher = (VSDispatcher) l_ThreadArray[i];
      	     l_VSDispatcher.getCurrentLocalRemotePort(LocalRemotePort);
      	     VaultTrace.println("After getCurrentLocalRemotePort");
      	   }
        }
        catch(InterruptedException exception)
        {
          VaultTrace.println("ERROR: java.lang.InterruptedException!!!");
          VaultTrace.println("ERROR message: <"+ exception.getMessage() +">"); 
        }
        
        l_ThreadGroup = null;
        l_VSDispatcher = null;
	
	VaultTrace.println("Number of User Session Vector in USVersusLocalRemotePort collection: <"+ ((VSSession) m_IVSSession)._USVersusLocalRemotePort.size() +">");

      	VSHTable l_LRToUserSession = null;
	IVSUserSession l_IVSUserSession = null;
      	// Get a UserSession vector when the LocalRemotePort matched the local variable
	l_LRToUserSession =  (VSHTable) (((VSSession) m_IVSSession)._USVersusLocalRemotePort.get(LocalRemotePort));
       
    	// A missing entry means no user session is stored for this connection, so nothing is
    	// removed.
    	if (null != l_LRToUserSession)
    	{
	  VaultTrace.println("  User Session VSHTable size: <"+ l_LRToUserSession.size() +">");
          Enumeration enumeration = l_LRToUserSession.elements();
 	  if (null != enumeration)
	  {
	  while(true == enumeration.hasMoreElements()) //There is mor elements in the vector
	  {
	    l_IVSUserSession = (IVSUserSession) enumeration.nextElement(); //Chose the next UserSession
	    if(null != l_IVSUserSession)
	    {
	    	VaultTrace.println("");
	    	try
            	{
  
	 		// Each pending session's OID is traced and the session is removed through VSSession. A
	 		// failure on one session is traced and the loop moves on to the next.
	 		byte[] userSessionSeqOId = l_IVSUserSession.getOId();
	 		String userSessionOId = VaultServices.seqToString(userSessionSeqOId);
        		VaultTrace.println("  Pending UserSession OID: <"+ userSessionOId +">");
			// force removal of user session		 
        		((VSSession) m_IVSSession).removeIVSUserSession(userSessionSeqOId);
        		userSessionOId = null;
	 		userSessionSeqOId = null;
        		userSessionOId = null;

            	}
	    	catch(ENOVIVaultError vaultError)
        	{
           	   VaultTrace.println("  ERROR: CloseCallBack failed!");
        	   VaultTrace.println("  ERROR: ENOVIVaultError exception: <"+ vaultError.getMessage() +">");
        	}
	    	catch(Throwable exception)
        	{
           	   VaultTrace.println("  ERROR: CloseCallBack failed!");
        	   VaultTrace.println("  ERROR: Throwable exception: <"+ exception.getMessage() +">");
        	}
	   }
	   else
	   {
		VaultTrace.println("  No UserSession pending.");
           }
	 } // End while
	 enumeration = null;
	 } //end if collection not empty
       } //end if Htable!= null
       // Multi-user sessions lose this connection's references and go with their last one.
       try
       {
         ((VSSession) m_IVSSession).releaseCnxRef(connection);
       }
       catch(Throwable exception)
       {
         VaultTrace.println("ERROR: VaultServerMain::SyncCloseCallBack: releaseCnxRef: <" + exception.toString() + ">");
       }

       i=0;
       // Update an AllowedLocalRemotePort table for each Dispatcher thread
       for (i = 0; i < l_ThreadArray.length; i++)
       {
         // After the cleanup, every dispatcher's callback key is reset, in the same array order
         // used for getCurrentLocalRemotePort above.
         VaultTrace.println("Before resetCallBackLocalRemotePort");
         l_VSDispatcher = (VSDispatcher) l_ThreadArray[i];
   	   l_VSDispatcher.resetCallBackLocalRemotePort();
   	   VaultTrace.println("After resetCallBackLocalRemotePort");
       }
     
       l_Socket = null;
       l_LocalInetAddress = null;
       l_RemoteInetAddress = null;
       l_LRToUserSession = null;
       l_IVSUserSession = null;       
       LocalHostAddress = null;
       LocalHostName = null;
       RemoteHostAddress = null;
       RemoteHostName = null;
	LocalRemotePort = null;
	LocalPort = null;
	RemotePort  = null;	

    VaultTrace.println("End of VaultServerMain::SyncCloseCallBack");
    VaultTrace.println("==========================================================================");
    }


    /**
     * Not synchronized itself: delegating to SyncCloseCallBack makes concurrent close
     * notifications wait on this object's lock, and only the outer trace lines run without it.
     */
    public void CloseCallBack(String s, Object o) throws SystemException
    {
	VaultTrace.println("==========================================================================");
        VaultTrace.println("Begin of VaultServerMain::CloseCallBack: <"+ VaultTrace.getStringTimestamp() +">");

	SyncCloseCallBack(s,o);

	VaultTrace.println("End of VaultServerMain::CloseCallBack: <"+ VaultTrace.getStringTimestamp() +">");
        VaultTrace.println("==========================================================================");
    }

    /**
     * Synchronized on this object and, inside, on the properties object, so a reload never
     * overlaps another reload or a close callback.
     */
    public synchronized void reloadProperties()  throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VaultServerMain::reloadProperties()");

        ENOVIVaultProperties l_VaultPrpts;
        IVSDBCnxPool         l_VaultCnxPool;

        l_VaultPrpts = m_IVSSession.getIVaultProperties();
        l_VaultCnxPool = m_IVSSession.getIVSDBCnxPool();

        try {
          String oldCache = null;
          String oldCacheSize = null;
          
          String oldDB2DATALINK = null;
          String oldDLFMHostServerName = null;
          
          String oldDBName = null;
          String oldDBVendor = null;
          String oldDBUser   = null;
          String oldIsDBPasswordEncrypted = null;
          String oldDBPassword = null;
          String oldDBURL = null;
          String oldDBDriver = null;
          String oldDBTransIsoLevel = null;
          
          String oldServerName = null;
          String oldServerDaemonPort = null;
          String oldServerTimeOut = null;
          
          String oldTZRawOffset   = null;
          String oldTZId          = null;
          String oldMsTS          = null;
          
          String oldRegisterIOCallback = null;
          
          int    newThreadNumber;
          
          synchronized(l_VaultPrpts)
          {
              
            // These settings are captured before the reload and written back after it, so changes
            // to them in the file take effect only after a restart. A key that was absent
            // beforehand is not restored and keeps whatever value the reload produced.
            oldCache = l_VaultPrpts.getProperty("VaultServer_Cache");
            oldCacheSize = l_VaultPrpts.getProperty("VaultServer_Cache_Size");
            
            oldDB2DATALINK = l_VaultPrpts.getProperty("VaultServer_DB2DATALINK");
            oldDLFMHostServerName = l_VaultPrpts.getProperty("VaultServer_DLFMHostServerName");
          
            oldDBName = l_VaultPrpts.getProperty("VaultServer_DBName");
            oldDBVendor = l_VaultPrpts.getProperty("VaultServer_DBVendor");
            oldDBUser   = l_VaultPrpts.getProperty("VaultServer_DBUser");
            oldIsDBPasswordEncrypted = l_VaultPrpts.getProperty("VaultServer_IsDBPasswordEncrypted");
            oldDBPassword = l_VaultPrpts.getProperty("VaultServer_DBPassword");
            oldDBURL = l_VaultPrpts.getProperty("VaultServer_DBURL");
            oldDBDriver = l_VaultPrpts.getProperty("VaultServer_DBDriver");
            oldDBTransIsoLevel = l_VaultPrpts.getProperty("VaultServer_DBTransIsoLevel");
          
            oldServerName = l_VaultPrpts.getProperty("VaultServer_Name");
            oldServerDaemonPort = l_VaultPrpts.getProperty("VaultServer_DaemonPort");
            oldServerTimeOut = l_VaultPrpts.getProperty("VaultServer_TimeOut");
          
            oldTZRawOffset = l_VaultPrpts.getProperty("VaultServer_TimeZoneRawOffset");
            oldTZId        = l_VaultPrpts.getProperty("VaultServer_TimeZoneID");
            oldMsTS        = l_VaultPrpts.getProperty("VaultServer_MilliSecondTimestamp");
          
            oldRegisterIOCallback = l_VaultPrpts.getProperty("VaultServer_registerIOCallback");
            
            l_VaultPrpts.reload(null, null, "server");
          
            if(null != oldCache)
              l_VaultPrpts.setProperty("VaultServer_Cache", oldCache);
          
            if(null != oldCacheSize)
              l_VaultPrpts.setProperty("VaultServer_Cache_Size", oldCacheSize);
          
            if(null != oldDB2DATALINK)
              l_VaultPrpts.setProperty("VaultServer_DB2DATALINK", oldDB2DATALINK);
          
            if(null != oldDLFMHostServerName)
              l_VaultPrpts.setProperty("VaultServer_DLFMHostServerName", oldDLFMHostServerName);
          
            if(null != oldDBName)
              l_VaultPrpts.setProperty("VaultServer_DBName", oldDBName);
           
            if(null != oldDBVendor)
              l_VaultPrpts.setProperty("VaultServer_DBVendor", oldDBVendor);
           
            if(null != oldDBUser)
              l_VaultPrpts.setProperty("VaultServer_DBUser", oldDBUser);
          
            if(null != oldIsDBPasswordEncrypted)
              l_VaultPrpts.setProperty("VaultServer_IsDBPasswordEncrypted", oldIsDBPasswordEncrypted);
          
            if(null != oldDBPassword)
              l_VaultPrpts.setProperty("VaultServer_DBPassword", oldDBPassword);
          
            if(null != oldDBURL)
              l_VaultPrpts.setProperty("VaultServer_DBURL", oldDBURL);
          
            if(null != oldDBDriver)
              l_VaultPrpts.setProperty("VaultServer_DBDriver", oldDBDriver);
          
            if(null != oldDBTransIsoLevel)
              l_VaultPrpts.setProperty("VaultServer_DBTransIsoLevel", oldDBTransIsoLevel);
           
            if(null != oldServerName)
              l_VaultPrpts.setProperty("VaultServer_Name", oldServerName);
          
            if(null != oldServerDaemonPort)
              l_VaultPrpts.setProperty("VaultServer_DaemonPort", oldServerDaemonPort);
          
            if(null != oldServerTimeOut)
              l_VaultPrpts.setProperty("VaultServer_TimeOut", oldServerTimeOut);
         
            if(null != oldTZRawOffset)
              l_VaultPrpts.setProperty("VaultServer_TimeZoneRawOffset", oldTZRawOffset);
          
            if(null != oldTZId)
              l_VaultPrpts.setProperty("VaultServer_TimeZoneID", oldTZId);
          
            if(null != oldMsTS)
              l_VaultPrpts.setProperty("VaultServer_MilliSecondTimestamp", oldMsTS);
          
            if(null != oldRegisterIOCallback)
              l_VaultPrpts.setProperty("VaultServer_registerIOCallback", oldRegisterIOCallback);
          
            // Pool bounds are read again and applied on every reload. Both properties must be
            // present and numeric; otherwise NumberFormatException propagates and every later step
            // of the reload is skipped.
            int minPoolSize   = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_DBMINPoolSize"));
            int maxPoolSize   = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_DBMAXPoolSize")); 
              
            l_VaultCnxPool.setMINPoolSize(minPoolSize);
            l_VaultCnxPool.setMAXPoolSize(maxPoolSize);
              
            
              
            // initVSRepoColl receives the properties as they stand after the reload and the
            // restores above.
            VSRepo.initVSRepoColl(l_VaultPrpts);     
              
              
              
            // As at startup, one is added for the commit thread, so the comparisons below are
            // between full dispatcher counts; equal counts change nothing.
            newThreadNumber = Integer.parseInt(l_VaultPrpts.getProperty("VaultServer_ThreadNumber"));
            newThreadNumber++; // the commit/undo thread is an additionnal thread
              
            VaultTrace.println("INFO: old Thread number: <"+ m_ThreadNumber +">");
            VaultTrace.println("INFO: new Thread number: <"+ newThreadNumber +">");
              
            int idx          = 0;
            int dthreadToAdd = 0;
            int dthreadToStop = 0;
          
            if(newThreadNumber > m_ThreadNumber)
            {
              // Growing appends and then starts the new dispatchers. Example: old count 5 and
              // property 6 give 7. Threads named VSThread-6 and VSThread-7 are appended at indices
              // 5 and 6, and the second loop starts exactly those two indices.
              dthreadToAdd = newThreadNumber - m_ThreadNumber;
              VaultTrace.println("INFO: Number of thread to add: <"+ dthreadToAdd +">");
              
              Thread thread = null;
                String threadName = null;
          
              for (idx = m_ThreadNumber+1 ; idx <= newThreadNumber ; idx++)
              {
                threadName = "VSThread-"+ Integer.toString(idx);
                thread = new VSDispatcher(m_VSThreadGroup, threadName, m_VSThreadFilter, m_VSComImpl);                      
                m_VSDispatcherList.addElement(thread);
                VaultTrace.println("Thread: <"+ thread.getName() +"> created.");
              }
          
              for (idx = m_ThreadNumber ; idx < newThreadNumber; idx++)
              {
                thread = (VSDispatcher) m_VSDispatcherList.elementAt(idx);
                thread.start();
                VaultTrace.println("Thread: <"+ thread.getName() +"> started.");
              } // End for
              m_ThreadNumber = newThreadNumber;
              thread = null;
              threadName = null;   
            } // End if
              
            // Shrinking requires at least two dispatchers to remain, so the commit thread at index
            // 0 and one standard thread always stay; a property of 0 gives 1 and leaves the pool
            // unchanged. Example: old 7 and new 5 flag indices 6 and 5, then remove them.
            if((newThreadNumber < m_ThreadNumber) && (newThreadNumber > 1))
            {
            
              dthreadToStop = m_ThreadNumber - newThreadNumber;
              VaultTrace.println("INFO: Number of thread to stop: <"+ dthreadToStop +">");
              
              Thread thread = null;
              
              for (idx = m_ThreadNumber-1 ; idx > newThreadNumber-1; idx--)
              {
                thread = (Thread) m_VSDispatcherList.elementAt(idx);
                ((VSDispatcher) thread).setStopFlagOn();
              } 
          
              for (idx = m_ThreadNumber-1 ; idx > newThreadNumber-1; idx--)
              {
                m_VSDispatcherList.removeElementAt(idx);
              } 
          
              m_ThreadNumber = newThreadNumber;
              thread = null;
          
              // Wakes all waiting dispatchers so the flagged ones can notice their stop flag. The
              // removed threads are not joined here.
              m_VSThreadFilter.notifyAllThreads();
                
            } // End if
              
            // If the VaultServer_Cache_CleanEnabled property has been removed from the property file or set to true,
            // enable the VSCacheManager and restart its thread
            String oldCleanEnabled = l_VaultPrpts.getProperty("VaultServer_Cache_CleanEnabled");
            // Cleaning follows the reloaded VaultServer_Cache_CleanEnabled. When it is absent or
            // anything other than exactly "false", the manager is enabled, woken and its thread
            // start attempted; "false" disables and wakes it. Without a cache manager nothing
            // happens.
            if (null == oldCleanEnabled)
            {
              if (null != m_VSCacheManager)
              {
                m_VSCacheManager.enable();  
                m_VSCacheManager.notifyAllThreads();
                try
                {
                  // Thread.start throws IllegalThreadStateException for a thread that has already
                  // been started, which is the usual case here and is only traced.
                  m_VSCacheManager.start();
                } // end try
                // if thread is already started, this exception will be raised
                catch (IllegalThreadStateException exp)
                {
                  VaultTrace.println("  INFO: VSCacheManager Thread already started.");
                } // end catch
              } // end if
            }
            else if (null != m_VSCacheManager)
            {
              if (oldCleanEnabled.equals("false") == true)
              {
                m_VSCacheManager.disable();
                m_VSCacheManager.notifyAllThreads();
              }
              else
              {
                m_VSCacheManager.enable();  
                m_VSCacheManager.notifyAllThreads();
                try
                {
                  m_VSCacheManager.start();
                } // end try
                // if thread is already started, this exception will be raised
                catch (IllegalThreadStateException exp)
                {
                  VaultTrace.println("  INFO: VSCacheManager Thread already started.");
                } // end catch
              }
            } // end else
            
            
            // The trace level is recomputed from the reloaded properties with the same rule
            // RunApplication uses.
            String l_trace = l_VaultPrpts.getProperty("VaultServer_Trace");
            if (null == l_trace)
            {
              VaultTrace.setTraceLevel(0);
            }
            else 
            {
              if ((l_trace.equals("ON")) == true)
                VaultTrace.setTraceLevel(1);
              else
                VaultTrace.setTraceLevel(0);    
            } // end else  
          
          } // End synchronized
        } // End try
        finally
        {
            VaultTrace.endMethod("VaultServerMain::reloadProperties()");
        } // End finnaly
      
    } // End Reload property

    public void onLine()  throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VaultServerMain::onLine()");

        try
        {

          // Acts only when offline. The pool is reopened first, then commit requests and then
          // standard requests are allowed, the reverse of the order offLine uses. m_isOnLine is
          // set only at the end, so an exception leaves the server marked offline and a later call
          // retries every step.
          if(false == m_isOnLine)
          {
            /////////////////////////
            // Open Database pool
            IVSDBCnxPool l_Cnxpool = null;
        
            l_Cnxpool = m_IVSSession.getIVSDBCnxPool();
          
            // A missing pool aborts with VAULT_E_ERROR before either kind of request is allowed.
            if (null == l_Cnxpool)
            {
              VaultTrace.println("ERROR: Connection pool reference is null!!!");
              throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>!!!", ENOVIVaultError.VAULT_E_ERROR);
            }

              l_Cnxpool.openPool();
              VaultTrace.println("  Database connection pool open.");
        
              ///////////////////////////////
              // Allow Commit/Undo requests
              m_VSComImpl.allowCommitReq();
              VaultTrace.println("  Commit request allowed.");

              ///////////////////////////////////
              // Allow Standard requests
              m_VSComImpl.allowStdReq();
              VaultTrace.println("  Standard request allowed.");

    		/////////////////////////////
    		//Create WCDocsCatcher Thread
	
	         boolean l_VSForWCV = false;

		  ENOVIVaultProperties l_VaultPrpts =  m_IVSSession.getIVaultProperties();
		   
	          // A new catcher instance is built instead of restarting the old one, because offLine
	          // joined the old thread and a finished Java thread cannot be started again. The same
	          // exact "true" rule as at startup applies, read from the current properties.
	          String VSForWCV = l_VaultPrpts.getProperty("VaultServer_VSForWCV");
	          if (null == VSForWCV)
	          {
	    	    l_VSForWCV = false;
	          }
	          else
	          {
	    	    if (VSForWCV.equals("true") == true)
	    	    {
	    	         l_VSForWCV =true;
	    	    }
	          }

	          // This VaultServer is configured with the Vault Web Client visualisation property
	          if (true == l_VSForWCV)
	          {
                    // Create temporary oid
	            byte[] l_TmpVaultId = new byte[16];
	            OID.getOID(l_TmpVaultId);
		  
	            IVSUserSessionFactory i_IVSFactory = (IVSUserSessionFactory) m_IVSSession; 

	            VSDataSource l_VSDatSrc= null;
	            IVSDBCnxPool l_VSCnxPool= null;

	            l_VSCnxPool	= m_IVSSession.getIVSDBCnxPool();
	            l_VSDatSrc = new VSDataSource(l_VSCnxPool, m_IVSSession, l_TmpVaultId);
		  
	            VSWCDocsCatcher.m_VSWCDocsCatcher = 
	    	       new VSWCDocsCatcher(l_VaultPrpts, m_IVSSession, i_IVSFactory, l_VSDatSrc);

                    VSWCDocsCatcher.m_VSWCDocsCatcher.setDaemon(true);
                    VSWCDocsCatcher.m_VSWCDocsCatcher.start();

                    VaultTrace.println("  Doc catcher thread re-started");
	          }        


              m_isOnLine = true;
          } 
          else
          {
            VaultTrace.println("  VaultServer already online.");
          } // End else
      } // End try
      finally
      {
          VaultTrace.endMethod("VaultServerMain::onLine()");
      } // End finnaly
    
    } // End onLine


    public void offLine()  throws ENOVIVaultError
    {
    
        VaultTrace.beginMethod("VaultServerMain::offLine()");

        try
        {
    
          // Acts only when online. The drain order is: refuse standard requests, wait until no
          // user session is prepared, refuse commit requests, wait for running requests to finish,
          // stop the document catcher, wait for pooled connections to return, then close the pool.
          if(true == m_isOnLine)
          {
            ///////////////////////////////////////////////
            // Disallowed all standard request
            m_VSComImpl.disallowStdReq();
            VaultTrace.println("  Standard request disallowed on VaultServer.");
          
            ///////////////////////////////////////////////
            // Test if there are some prepared UserSession
            Hashtable          l_IVSUserSessionColl = null;
            Enumeration        l_Enum               = null;
            IVSUserSession     l_IVSUserSession     = null;
            byte[]             l_oid;
            String             l_sOid;
            boolean            l_bPreparedUserSession = true;
            boolean            l_bValue               = true;

	    l_sOid = null;

            // Commit requests stay allowed during this wait. Each pass rescans the whole
            // collection and traces every prepared session. If any is found it sleeps 1.5 seconds
            // and scans again, with no upper limit on the number of passes.
            l_IVSUserSessionColl = m_IVSSession.getIVSUserSessionColl();
            if (null != l_IVSUserSessionColl)
            {
              while(true == l_bPreparedUserSession)
              {
                l_IVSUserSession     = null;
                // set when at least one UserSession is prepared
                l_bValue             = false;
                l_Enum               = l_IVSUserSessionColl.elements();
                if(null != l_Enum)
                {
                  while(l_Enum.hasMoreElements())
                  {
                    l_IVSUserSession = (IVSUserSession) l_Enum.nextElement();
                    if(true == l_IVSUserSession.isPrepared())
                    {
                      l_bValue = true;
                      l_bPreparedUserSession = true;
                      l_oid  = l_IVSUserSession.getOId();
                      l_sOid = VaultServices.seqToString(l_oid);
                      VaultTrace.println("  Prepared UserSession OID: <"+ l_sOid +">");
		      l_oid = null;
                    } 
                  } 
                } 
                else
                {
                  VaultTrace.println("  UserSession enumeration is null.");
                } 
                if (false == l_bValue)
                {
                  l_bPreparedUserSession = false;
                }
                else
                {
                  VaultTrace.println("  Still some prepared USerSession remaining.");
                  try
                  {
                     Thread.sleep(1500); // Wait 1.5 seconds
                  } // End try
                  catch (InterruptedException l_InterExcept)
                  {
                    VaultTrace.println("WARNING: l_InterExcept");
                  } // End catch
                } // End else
              } 
              VaultTrace.println("  No more prepared USerSession remaining.");   
	      l_Enum = null;           
	      l_IVSUserSession = null;           
            } // End if
            else
            {
              VaultTrace.println("  UserSession collection is null.");    
            } // End else
          
            ///////////////////////////////////////////////
            // Disallowed all Commit request
            m_VSComImpl.disallowCommitReq();
            VaultTrace.println("  Commit request disallowed on VaultServer.");
        
            ///////////////////////////////////////////////
            // Test if there are some commit request in execution
            boolean  l_bValueCmt = true;

            while(l_bValueCmt)
            {
              // Polls every 1.5 seconds until neither commit nor standard requests are counted as
              // running. An interrupt during the sleep is traced and the polling continues.
              if((0 < m_VSComImpl.getNbSimCommitReq()) || (0 < m_VSComImpl.getNbSimStdReq()))
              {
                l_bValueCmt = true;
                VaultTrace.println("  Still some request under execution.");
                try
                {
                   Thread.sleep(1500); // Wait 1.5 seconds
                } // End try
                catch (InterruptedException l_InterExcept)
                {
                   VaultTrace.println("WARNING: l_InterExcept");
                } // End catch
              } // End if
              else
              {
                l_bValueCmt = false;
              } // End else
            } 

            VaultTrace.println("  No more request under execution.");       
          
        	  ///////////////////////////////////////////////
        	  // destroy doc catcher thread 
        	
	          if (null !=  VSWCDocsCatcher.m_VSWCDocsCatcher)
	          {	  	      
	    	        // The catcher is disabled, interrupted (which ends any sleep or wait it is in)
	    	        // and then joined. An InterruptedException from join is traced with its stack
	    	        // and the shutdown continues.
	    	        VSWCDocsCatcher.m_VSWCDocsCatcher.disable();
        	    	VSWCDocsCatcher.m_VSWCDocsCatcher.interrupt();      
        	     
        	    	try 
	    	  	  {
		  	        VSWCDocsCatcher.m_VSWCDocsCatcher.join();
	         	  }
	    	   	  catch (java.lang.InterruptedException e)	 
        	    	{					        
				VaultTrace.println("-----  EXCEPTION BEGIN -----");
				VaultTrace.println("InterruptedException in VaultServerMain::offline  : <"+ e.toString() +">");
				VaultTrace.println("ERROR: error message                     : <"+ e.getMessage() +">");
                                VaultTrace.println("  --------------------------");
				e.printStackTrace(VaultTrace._ps);
                                VaultTrace.println("-----  EXCEPTION END   -----");
	    	  	} // End catch
	          }          
                
        
            ///////////////////////////////////
            // Close Database pool
            IVSDBCnxPool l_Cnxpool = m_IVSSession.getIVSDBCnxPool();
            if (null != l_Cnxpool)
            {
        
              // Test if all connection in the pool are free
              while((l_Cnxpool.getPoolSize()) != l_Cnxpool.getMINPoolSize())
              {
                VaultTrace.println("  Still some DB connection out of the connection pool.");
                try
                {
                   Thread.sleep(1500); // Wait 1.5 seconds
                } // End try
                catch (InterruptedException l_InterExcept)
                {
                   VaultTrace.println("WARNING: l_InterExcept");
                } // End catch
              } // End while
  
              VaultTrace.println("  No more DB connection out of the connection pool."); 
              l_Cnxpool.closePool();
              VaultTrace.println("  Database connection pool closed."); 
            } 
            else
            {
              VaultTrace.println("  Connection pool is null."); 
            } 

            // m_isOnLine stays true for the whole drain and turns false only here, after the pool
            // has been closed or found missing.
            m_isOnLine = false;
          } 
          else
          {
            VaultTrace.println("  VaultServer already offline.");
          } 
        } 
        finally
        {
    	   VaultTrace.endMethod("VaultServerMain::offLine()");
        } 
    
    } // End offLine
   
} // End VaultServerMain Class
