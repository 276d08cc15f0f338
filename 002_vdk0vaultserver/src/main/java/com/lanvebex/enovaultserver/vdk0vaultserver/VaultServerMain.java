/*
 * Boots and runs a vault server process. main drives four phases in order:
 * BuildApplicationEnvironment, BeginApplication, RunApplication and EndApplication. Each of the
 * first three is skipped once an earlier step has failed, while the end phase is always attempted
 * and finishes with System.exit(0). The build phase opens the session, takes a license and
 * initialises the ORB. It then creates a pool of dispatcher threads that share one thread filter
 * and one communication object, plus an optional document catcher and cache manager. The ORB's
 * connection callbacks trace each socket and, on close, drop the user sessions keyed to it.
 * reloadProperties, onLine and offLine change a running server: thread count, cache cleaning and
 * trace level, or draining and reopening requests and the connection pool.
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
import java.util.Vector;

/**
 * As an ioCallback, OpenCallBack and CloseCallBack are called per client connection, but only
 * after the build phase has passed this object to registerIOCallback. That happens when
 * VaultServer_registerIOCallback is "true", which is also its default.
 */
public class VaultServerMain
  implements ioCallback
{
  /**
   * JVM singleton reference
   */
  public static VaultServerMain _VaultServerMain = null;

  /**
   * Attributes
   */
  // Vault Server properties
  private String                 m_VaultServerMain_Name       = null;
  /**
   * Kept as text and passed unchanged to VSComImpl.connect. It defaults to "1570" when
   * VaultServer_DaemonPort is absent.
   */
  private String                 m_VaultServerMain_DaemonPort = null;
  /**
   * Stays -1 until the build phase parses VaultServer_TimeOut. It is only read by RunApplication,
   * as the third argument of connect.
   */
  private int                    m_VaultServerMain_TimeOut    = -1;
  /**
   * After the build phase this is the dispatcher count including the commit thread, so a property
   * value of 4 gives 5. The build loop adds exactly that many dispatchers and reloadProperties
   * adds or removes as many as it changes the count by, so it equals the size of
   * m_VSDispatcherList. BeginApplication, EndApplication and SyncCloseCallBack rely on that when
   * they index the list.
   */
  private int                    m_ThreadNumber               =  0; 
  /**
   * Starts true because a freshly built server accepts requests. onLine and offLine flip it and do
   * nothing when the server is already in the requested state.
   */
  private boolean                m_isOnLine                   = true;
  
  //
  private IVSSession             m_IVSSession                 = null; 
  public    VSComImpl            m_VSComImpl                  = null;
  /**
   * Stays null until RunApplication wraps m_VSComImpl in a _tie_IVSCommunication.
   */
  public    IVSCommunication     m_IVSComm                    = null; 
  private   VSThreadFilter       m_VSThreadFilter             = null;
  /**
   * Index 0 always holds the commit thread and higher indices hold the general dispatchers.
   * reloadProperties appends and trims only at the end and never shrinks below two entries, so
   * index 0 is never removed.
   */
  public    Vector               m_VSDispatcherList           = null;
  /**
   * Every dispatcher is created in this group, and SyncCloseCallBack enumerates it to reach the
   * running dispatchers.
   */
  public    ThreadGroup          m_VSThreadGroup              = null;
  /**
   * Stays null unless VaultServer_Cache is "true". EndApplication and reloadProperties check for
   * null before touching it.
   */
  public    VSCacheManager       m_VSCacheManager             = null;
  public    VSCCommunityManager  m_VSCCommunityManager        = null;
  public    VSCCommunityScout    m_VSCCommunityScout          = null;
  public    VSLicensing          m_VSLicensing                = null;
 
  /**
   * static main
   */
  public static void main(String[] p_args)
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::main b12092007");
    
    // begin with trace
    int l_ApplicationBegin = 1;
    
    // local collaborator
    VaultServerMain l_VaultServerMain = null;
    
    // Only the first instance built in this JVM becomes the static singleton. If construction
    // throws, the flag drops to 0, and the build, begin and run phases are all skipped.
    try
    {
      // instanciate object
      l_VaultServerMain = new VaultServerMain();
      
      // jvm singleton reference not yet initialized
      if (null == VaultServerMain._VaultServerMain)
      {
        VaultServerMain._VaultServerMain = l_VaultServerMain;
      }
    }
    catch (Throwable l_Excep)
    {
      // trace
      System.err.println("  ERROR: new VaultServerMain failed!");
      System.err.println("  ERROR: Exception: <" + l_Excep.getMessage() + ">");
      l_Excep.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
        
    /*
     * Initialization phase
     */
    try
    {
      // only if VaultServerMain created
      if (1 == l_ApplicationBegin)
      {
        // Runs only after construction succeeded. Any error here, including a
        // NumberFormatException from a missing numeric property, is printed and clears the flag.
        l_VaultServerMain.BuildApplicationEnvironment(p_args);
      }
    }
    catch (ENOVIVaultError l_VaultErr)
    {
      // trace
      System.err.println("  ERROR: BuildApplicationEnvironment failed!");
      System.err.println("  ERROR: ENOVIVaultError exception: <" +
                           l_VaultErr.getMessage() + ">");
      l_VaultErr.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
    catch (Throwable l_Excep)
    {
      // trace
      System.err.println("  ERROR: BuildApplicationEnvironment failed!");
      System.err.println("  ERROR: Exception: <" + l_Excep.getMessage() + ">");
      l_Excep.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
    
    /*
     * Begin phase
     */
    try
    {
      // only if initialization successful
      if (1 == l_ApplicationBegin)
      {
        // Starts the dispatchers that the build phase created. An IllegalThreadStateException is
        // not caught inside BeginApplication and lands in the Throwable handler below.
        l_VaultServerMain.BeginApplication();
      }
    }
    catch (ENOVIVaultError l_VaultErr)
    {
      // trace
      System.err.println("  ERROR: BeginApplication failed!");
      System.err.println("  ERROR: ENOVIVaultError exception: <" +
                           l_VaultErr.getMessage() + ">");
      l_VaultErr.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
    catch (Throwable l_Excep)
    {
      // trace
      System.err.println("  ERROR: BeginApplication failed!");
      System.err.println("  ERROR: Exception: <" + l_Excep.getMessage() + ">");
      l_Excep.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
        
    /*
     * Run phase
     */
    try
    {
      // only if application began
      if (1 == l_ApplicationBegin)
      {
        // RunApplication catches every Throwable inside its own try and only prints it. Name
        // registration or connect failures therefore do not reach these handlers, and the end
        // phase follows either way.
        l_VaultServerMain.RunApplication();
      }
    }
    catch (ENOVIVaultError l_VaultErr)
    {
      // trace
      System.err.println("  ERROR: RunApplication failed!");
      System.err.println("  ERROR: ENOVIVaultError exception: <" +
                           l_VaultErr.getMessage() + ">");
      l_VaultErr.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
    catch (Throwable l_Excep)
    {
      // trace
      System.err.println("  ERROR: RunApplication failed!");
      System.err.println("  ERROR: Exception: <" + l_Excep.getMessage() + ">");
      l_Excep.printStackTrace(System.err);
      
      // failed
      l_ApplicationBegin = 0;
    }
            
    /*
     * End phase
     */
    try 
    {
      // Runs whatever the flag says. EndApplication's finally calls System.exit(0), so control
      // normally does not come back here and the exit status is 0 even after a failed phase.
      l_VaultServerMain.EndApplication();
    }
    catch (ENOVIVaultError l_VaultErr)
    {
      // trace
      System.err.println("  ERROR: EndApplication failed!");
      System.err.println("  ERROR: ENOVIVaultError exception: <" +
                           l_VaultErr.getMessage() + ">");
      l_VaultErr.printStackTrace(System.err);
    }
    catch (Throwable l_Excep)
    {
      // trace
      System.err.println("  ERROR: EndApplication failed!");
      System.err.println("  ERROR: Exception: <" + l_Excep.getMessage() + ">");
      l_Excep.printStackTrace(System.err);
    }
    
    // end trace
    VaultTrace.endMethod("VaultServerMain::EndOfmain");
  }

  /**
   * Constructor
   */
  public VaultServerMain()
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::VaultServerMain");
      
    // Trace
    VaultTrace.endMethod("VaultServerMain::VaultServerMain");
  }

  /**
   * Opens the session, gets the license, initializes the ORB and creates
   * the dispatcher threads and the optional document catcher and cache manager.
   */
  public void BuildApplicationEnvironment(String[] p_args)
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::BuildApplicationEnvironment");
    
    // Java and OS properties are read only to be written to the trace as a startup record before
    // any real work.
    String    l_Javaversion                  = null;
    
    // get java version
    l_Javaversion = System.getProperty("java.version");

    // get java environment
    String l_Vendor   = System.getProperty("java.vendor");
    String l_JavaHome = System.getProperty("java.home");
    String l_OsName   = System.getProperty("os.name");
    String l_OsArch   = System.getProperty("os.arch");
    String l_OsVers   = System.getProperty("os.version");
    String l_UserName = System.getProperty("user.name");
    String l_Class    = System.getProperty("java.class.path");
    String l_Lib      = System.getProperty("java.library.path");
    
    VaultTrace.println("  Traced server jar 080607");
    
    // trace java version
    VaultTrace.println("  Java version     : <" + l_Javaversion + ">");
    
    // trace java environment
    VaultTrace.println("  Java vendor      : <" + l_Vendor   + ">");
    VaultTrace.println("  Java home        : <" + l_JavaHome + ">");     
    VaultTrace.println("  OS name          : <" + l_OsName   + ">");
    VaultTrace.println("  OS architecture  : <" + l_OsArch   + ">");
    VaultTrace.println("  OS version       : <" + l_OsVers   + ">");
    VaultTrace.println("  User name        : <" + l_UserName + ">");
    VaultTrace.println("  Java class path  : <" + l_Class    + ">");
    VaultTrace.println("  Java library path: <" + l_Lib      + ">");
    
    // blank line 
    VaultTrace.println("");
    
    // start time
    VaultTrace.println("  Start Time     : <" +
                         VaultTrace.getStringTimestamp() + ">");
    
    VaultTrace.println("");    
    
    // The try carries only a finally that closes the trace. Every ENOVIVaultError or runtime error
    // thrown below propagates to main, which aborts the later phases.
    try
    {  
      // build a t_sequence
      byte[] t_sequence = new byte[16];
      try
      {
        VaultTrace.println("  INFO: before: <OID.getOID>");
        // The native call fills the 16-byte array. If its library cannot be linked, the
        // UnsatisfiedLinkError surfaces here before any session or license work and is rethrown as
        // VAULT_E_IOERROR with a library-path hint.
        OID.getOID(t_sequence);
        VaultTrace.println("  INFO: after: <OID.getOID>");
      }
      catch (UnsatisfiedLinkError excLinkError)
      {
        excLinkError.printStackTrace();

        String l_errorMsg = excLinkError.toString();

        l_errorMsg = l_errorMsg.concat(" : ");
        l_errorMsg = l_errorMsg.concat(excLinkError.getMessage());

        l_errorMsg = l_errorMsg.concat(" : verify that ");
        l_errorMsg = l_errorMsg.concat("libVPMOID.xx is in library path");

        throw new ENOVIVaultError(l_errorMsg,
                                  ENOVIVaultError.VAULT_E_IOERROR);
      }
      
   
      // true only in server
      VaultTrace._IsInVaultServer    = true;
      // Both static flags mark this JVM as the server side. They are set before the session is
      // constructed and opened.
      VaultClientComImpl.m_bvIsInServer = true;

      // open session
      String p_a = null;
      String p_b = null;
      
      // The session is constructed with two null arguments. open() must run before
      // getIVaultProperties, because every later setting is read from the properties it returns.
      m_IVSSession = (IVSSession) new VSSession(p_a, p_b);
      
      m_IVSSession.open();

      // get current IVaultProperties
      ENOVIVaultProperties l_IVaultProperties =
                             m_IVSSession.getIVaultProperties();
       
      //SETUP SERVER LICENSING 
      m_VSLicensing = new VSLicensing();
      
      String licensingName = null;
      String catiaPath     = null;
      
      licensingName = l_IVaultProperties.getProperty("VaultServer_LicenseName");
      
      // A null or zero-length VaultServer_LicenseName falls back to VSLicensing._svVAULTSlt.
      if(null == licensingName || licensingName.length()<=0)
      {
        licensingName = VSLicensing._svVAULTSlt;
      }
      
      // The path comes from the property named by VSLicensing._svCATICPath. Unlike the license
      // name it has no default, so a null value aborts the build before any license call.
      catiaPath = l_IVaultProperties.getProperty(VSLicensing._svCATICPath);
      
      // Toss error and stop the application if CATICPath is null    
      if (null == catiaPath)
      {
        
        System.err.println("ERROR: CATICPath environment variable is null!!!");
        
        throw new ENOVIVaultError("ERROR: CATICPath environment variable is null!!!",
                                  ENOVIVaultError.VAULT_E_ERROR);
        
      }
        
      // Toss error and stop the application if failed to init license library   
      try
      {
        // init must succeed before getLicense. Any Throwable from the license library is wrapped
        // as VAULT_E_ERROR, which makes main skip the begin and run phases.
        m_VSLicensing.init(licensingName,catiaPath);
      }
      catch (Throwable t)
      {
        
        System.err.println("ERROR: VaultServerMain::BuildApplicationEnvironment: init license: <" + t.toString() + ">");
        
        throw new ENOVIVaultError("ERROR: VaultServerMain::BuildApplicationEnvironment: init license: <" + t.toString() + ">",
                                  ENOVIVaultError.VAULT_E_ERROR);
      }
      
      // Toss error and stop the application if failed to get license   
      try
      {
        // Acquires the license that EndApplication's finally later hands back through
        // releaseLicense.
        m_VSLicensing.getLicense();
      }
      catch (Throwable t)
      {
        
        System.err.println("ERROR: VaultServerMain::BuildApplicationEnvironment: getLicense: <" + t.toString() + ">");

        throw new ENOVIVaultError("ERROR: VaultServerMain::BuildApplicationEnvironment: getLicense: <" + t.toString() + ">",
                                  ENOVIVaultError.VAULT_E_ERROR);
      }
      
      // set properties

      // first Vault Server Name
      m_VaultServerMain_Name
                  = l_IVaultProperties.getProperty("VaultServer_Name");
      // VaultServer_Name defaults to "ENOVIAVaultServer". RunApplication registers this name with
      // the BOA and passes it to connect.
      if (null == m_VaultServerMain_Name)
      {
        m_VaultServerMain_Name = "ENOVIAVaultServer";
      }
        
      m_VaultServerMain_DaemonPort
                  = l_IVaultProperties.getProperty("VaultServer_DaemonPort");
      // VaultServer_DaemonPort defaults to "1570".
      if (null == m_VaultServerMain_DaemonPort)
      {
        m_VaultServerMain_DaemonPort = "1570";
      }
        
      // get the value
      m_VaultServerMain_TimeOut 
                  = Integer.parseInt(l_IVaultProperties.getProperty( "VaultServer_TimeOut" ));
      // Neither this nor the timeout has a default. A null or non-numeric value makes
      // Integer.parseInt throw NumberFormatException, which main reports as a build failure.
      m_ThreadNumber
                  = Integer.parseInt(l_IVaultProperties.getProperty( "VaultServer_ThreadNumber" ));

      // Init the ORB
      VSComImpl.initComImpl(p_args);

      // The ORB must be initialised from the command-line arguments first. The new VSComImpl is
      // then linked both ways: it receives the session, and the session receives it through
      // setIVSCom.
      m_VSComImpl = new VSComImpl(m_IVSSession);
      m_IVSSession.setIVSCom(m_VSComImpl);
               
      String l_RegisterIoCallback = l_IVaultProperties.getProperty("VaultServer_registerIOCallback");
      
      if (null == l_RegisterIoCallback)
      {
        // The default is written back into the properties. reloadProperties then finds a non-null
        // value to preserve across a reload.
        l_RegisterIoCallback = "true";
        l_IVaultProperties.setProperty("VaultServer_registerIOCallback" , 
                                        l_RegisterIoCallback);
      }
     
      // Only the exact string "true" registers the callbacks; any other value, such as "TRUE" or
      // "false", leaves OpenCallBack and CloseCallBack unregistered.
      if (l_RegisterIoCallback.equals("true"))
        m_VSComImpl.registerIOCallback(this);

      // create thread filter
      m_VSThreadFilter = new VSThreadFilter(m_VSComImpl);

      // create vector of VSDispatcher objects
      m_VSDispatcherList = (Vector) new Vector(m_ThreadNumber);
      
      // create a thread group object
      m_VSThreadGroup = (ThreadGroup) new ThreadGroup("VSThreadGroup" );
      
      // create first VSDispatcher and add it
      String lm_Name = null;
      // The commit thread is created first so that it sits at index 0. All dispatchers share the
      // single m_VSThreadFilter and m_VSComImpl. After this, m_ThreadNumber is incremented to
      // count the commit thread.
      VSDispatcher l_VSDispatcher = (VSDispatcher) new VSDispatcher(m_VSThreadGroup,
                                                                    "VSCommitThread",
                                                                    m_VSThreadFilter,
                                                                    m_VSComImpl);
      l_VSDispatcher.setDaemon(true);
      // Only the commit thread gets _nvPriority set to 0 here; the other dispatchers keep whatever
      // value VSDispatcher gives them.
      l_VSDispatcher._nvPriority = 0;
      
      m_VSDispatcherList.addElement(l_VSDispatcher);
      
      // we inc thread number to take into account the commit thread
      m_ThreadNumber++;
      
      VaultTrace.println("Commit Thread created.");
        
      // now create the VSDispatcher objects and add them
      for ( int l_Index = 1; l_Index < m_ThreadNumber; l_Index++ )
      {
        // ...create a new VSDispatcher
        lm_Name = "VSThread-" + Integer.toString( l_Index );
        
        // The loop starts at 1 because index 0 is taken. With VaultServer_ThreadNumber 4,
        // m_ThreadNumber becomes 5 and the list holds VSCommitThread and VSThread-1 to VSThread-4.
        l_VSDispatcher = (VSDispatcher) new VSDispatcher(m_VSThreadGroup,
                                                         lm_Name,
                                                         m_VSThreadFilter,
                                                         m_VSComImpl);
        // Daemon dispatchers do not keep the JVM alive on their own.
        l_VSDispatcher.setDaemon(true);
          
        // ...add it to vector
        m_VSDispatcherList.addElement(l_VSDispatcher);
      
        VaultTrace.println( "Thread number: <" +
                              l_Index +
                              "> created." );
      }
      
      
      // set the thread group to the local object
      ((VSSession)(m_IVSSession)).setThreadGroup(m_VSThreadGroup);
      
      // WCV side or not for document catcher. Default nothing ie not a WCV side
      int l_IsDocCatcherEnable      = 0;
      
      // document catcher property
      String l_IsDocCatcherEnableProp = null;
      
      // WCV side or not for document catcher property. Default nothing ie not a WCV side
      l_IsDocCatcherEnableProp = l_IVaultProperties.getProperty("VaultServer_VSForWCV");
            
      // no prop then null ie not WCV side
      if (null == l_IsDocCatcherEnableProp)
      {
        // Do nothing
      }
      else if (l_IsDocCatcherEnableProp.equals("true"))
      {
        // The document catcher is enabled only by the exact value "true" of VaultServer_VSForWCV.
        // A missing property or any other value leaves it off.
        l_IsDocCatcherEnable = 1;
      }
      
      // Client is Vault Server, then launch VSWCDocsCatcher if necessary
      if (1 == l_IsDocCatcherEnable)
      {
        // real temporary oid
        byte [] l_TOid = new byte[16];        
        // The catcher gets its own VSDataSource, built on the session's connection pool and tagged
        // with a freshly generated 16-byte OID.
        OID.getOID(l_TOid);
        
        // Get a IVSUserSessionFactory
        IVSUserSessionFactory l_IVSUserSessionFactory = (IVSUserSessionFactory)m_IVSSession;
        
        // get the DB connection
        IVSDBCnxPool l_IVSDBCnxPool = m_IVSSession.getIVSDBCnxPool();
        
        VSDataSource l_VSDataSource = new VSDataSource(l_IVSDBCnxPool, 
                                                       m_IVSSession, 
                                                       l_TOid);
        
      // build singleton
      VSWCDocsCatcher.m_VSWCDocsCatcher
                  = (VSWCDocsCatcher) new VSWCDocsCatcher(l_IVaultProperties,
                                                          m_IVSSession,
                                                          l_IVSUserSessionFactory,
                                                          l_VSDataSource);
      // The catcher is stored in a static field of VSWCDocsCatcher. offLine stops it through that
      // field, and onLine replaces it with a new thread.
      VSWCDocsCatcher.m_VSWCDocsCatcher.setDaemon(true);
      
      // start singleton
      VSWCDocsCatcher.m_VSWCDocsCatcher.start();
      }
      else
      {
        // Nothing
      }
      
      // Does it run the Cache Manager or not
      int l_IsCacheEnabled = 0;
      
      // Cache Manager property
      String l_IsCacheEnabledProp = null;
      
      // get the property for Cache Manager
      l_IsCacheEnabledProp = l_IVaultProperties.getProperty("VaultServer_Cache");
      
      // No property so not a Vault Cache
      if (null == l_IsCacheEnabledProp)
      {
        // Do nothing
      }
      // enable the cache
      else if (l_IsCacheEnabledProp.equals("true"))
      {
        // Cache mode needs the exact value "true". Absent or other values leave m_VSCacheManager
        // null and skip the community scout.
        l_IsCacheEnabled = 1;
      }
      // Not a cache anymore
      else
      {
        // Do nothing
      }
      
      if (1 == l_IsCacheEnabled)
      {
        // trace
        VaultTrace.println("  INFO: true Vault Cache.");
        
        // real temporary oid
        byte [] l_TOid = new byte[16];        
        // The cache manager gets a separate VSDataSource with its own fresh OID, built like the
        // document catcher's.
        OID.getOID(l_TOid);
        
        // Get a IVSUserSessionFactory
        IVSUserSessionFactory l_IVSUserSessionFactory = (IVSUserSessionFactory)m_IVSSession;
        
        // get the DB connection
        IVSDBCnxPool l_IVSDBCnxPool = m_IVSSession.getIVSDBCnxPool();
        VSDataSource l_VSDataSource = new VSDataSource(l_IVSDBCnxPool, 
                                                       m_IVSSession, 
                                                       l_TOid);

        // The session object is passed three times, as the session, as the user session factory
        // and as an IVSDocumentInSession. That cast throws ClassCastException if the session does
        // not implement that interface.
        m_VSCacheManager
                     = (VSCacheManager) new VSCacheManager(l_IVaultProperties,
                                                           m_IVSSession,
                                                           l_IVSUserSessionFactory,
                                                           (IVSDocumentInSession) m_IVSSession,
                                                           l_VSDataSource);
        
        // enabled by default
        int l_IsCacheCleanEnabled = 1;
        
        // get the property for Cache Manager Clean Enabled
        String l_IsCacheCleanEnabledProp = null;
        // Cleaning is on unless the property is exactly "false". Any other value, or none, keeps
        // it enabled.
        l_IsCacheCleanEnabledProp = l_IVaultProperties.getProperty("VaultServer_Cache_CleanEnabled");

        // no property so enabled
        if (null == l_IsCacheCleanEnabledProp)
        {
          l_IsCacheCleanEnabled = 1;
        }
        // in no case clean the cache
        else if (l_IsCacheCleanEnabledProp.equals("false"))
        {
          l_IsCacheCleanEnabled = 0;
            
          // Disabling before start makes the cache manager thread begin in the disabled state. It
          // still starts, and reloadProperties can enable it later.
          m_VSCacheManager.disable();
        }
        // it is enabled
        else
        {
          l_IsCacheCleanEnabled = 1;
        }
        
        // launch the Cache Manager
        m_VSCacheManager.setDaemon(true);
        // Started in both cases, as a daemon, so it cannot hold the JVM open at exit.
        m_VSCacheManager.start();

        ////////////////////////////////////////////////////////////
        
        // Community manager collaborator
        m_VSCCommunityManager  = new VSCCommunityManager();

        // Server is by default registered as a scout
        m_VSCCommunityScout = new VSCCommunityScout("VSCCommunityScout",
                                                    m_VSCCommunityManager,
                                                    l_IVaultProperties);
        // The community manager and its scout exist only in cache mode. The scout is a daemon
        // thread reading its settings from the same properties object.
        m_VSCCommunityScout.setDaemon(true);
        m_VSCCommunityScout.start();
        
        ////////////////////////////////////////////////////////////
      }
      else
      {
        // Trace info
         VaultTrace.println("  INFO: not a Vault Cache.");
      }
    }
    finally
    {
      // Trace
      VaultTrace.endMethod("VaultServerMain::BuildApplicationEnvironment");
    }
  }

  /**
   * Starts the dispatcher threads.
   */
  public void BeginApplication()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::BeginApplication");
    
    // The loop starts indices 0 to m_ThreadNumber - 1, so the commit thread starts before the
    // others.
    VSDispatcher l_VSDispatcher = null;
    
    // Only CORBA SystemException is caught here and merely printed, so the method still returns
    // normally. Other errors, such as starting a thread twice, propagate to main.
    try
    {

      // Start Threads
      for ( int l_Index = 0; l_Index < m_ThreadNumber; l_Index++ )
      {
        // get the VSDispatcher...
        l_VSDispatcher = (VSDispatcher) m_VSDispatcherList.elementAt(l_Index);
        
        // ... and start it
        l_VSDispatcher.start();
      
        // Uses the dispatcher's thread name, so the trace shows VSCommitThread or VSThread-n.
        VaultTrace.println( "Thread: <" +
                              l_VSDispatcher.getName() +
                              "> started." );
      }
    }
    catch (org.omg.CORBA.SystemException l_sysEx)
    {
      // error trace
      System.err.println( "ERROR: <SystemException>: <" +
                            l_sysEx.toString() + ">" );
    }
    finally
    {
      // Trace
      VaultTrace.endMethod("VaultServerMain::BeginApplication");
    }
  }

  /**
   * Registers the server name and connects the communication object to the daemon.
   */
  public void RunApplication()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("Begin of VaultServerMain::RunApplication");
    
    String l_VSTrace = null;
    
    // Registration with the BOA must precede connect, which is called with the server name and the
    // daemon port and timeout read during the build phase.
    try
    {
    ((BOA) VSComImpl.getORB()).setServerName( m_VaultServerMain_Name );
  
    // The tie object wraps m_VSComImpl as the IVSCommunication servant and is kept in a public
    // field.
    m_IVSComm = (IVSCommunication)new _tie_IVSCommunication( m_VSComImpl );

    VaultTrace.println("  Try to connect communication Object to Daemon.");
    
    // get the trace
    l_VSTrace = m_IVSSession.getIVaultProperties().getProperty("VaultServer_Trace");
    
    // Only the exact value "ON" sets trace level 1. A missing property or any other value, such as
    // "on", sets level 0.
    if ( null == l_VSTrace )
    {
      VaultTrace.setTraceLevel(0);
    }
    else if (l_VSTrace.equals("ON"))
    {
      VaultTrace.setTraceLevel(1);
    }
    else
    {
      VaultTrace.setTraceLevel(0);
    }
    
    // connect takes the server name, the port string and the integer timeout from the build phase.
    // Anything it throws is printed by the catch below and not rethrown.
    m_VSComImpl.connect(m_VaultServerMain_Name,
                        m_VaultServerMain_DaemonPort,
                        m_VaultServerMain_TimeOut);
    }
    catch (Throwable p_Throwable)
    {
      // error trace
      System.err.println("ERROR: VaultServerMain::RunApplication: <Exception>: <" +
    		                            p_Throwable.toString() + ">" );
    }
    finally
    {
      VaultTrace.println("End of VaultServerMain::RunApplication");
      VaultTrace.endMethod("VaultServerMain::RunApplication");
    }
  }

  /**
   * Stops the threads, closes the session, releases the license and exits.
   */
  public void EndApplication()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("Begin of VaultServerMain::EndApplication");

    VSDispatcher l_VSDispatcher = null;
    
    try
    {
      // The continue flag is switched off first, and the waiting threads are notified next. A
      // dispatcher woken before the flag changed could go back to waiting, and the join below
      // would then hang.
      VSDispatcher.setContinueFlagOff();
      
      // Wakes the dispatchers waiting on the shared thread filter so each can see the flag and
      // leave its run loop.
      m_VSThreadFilter.notifyAllThreads();
      
      // stop all threads
      for ( int l_Index = 0; l_Index < m_ThreadNumber; l_Index++ )
      {
        // ... join the VSDispatcher

        l_VSDispatcher = (VSDispatcher) m_VSDispatcherList.elementAt( l_Index );
        
        // Each dispatcher is joined before stop is called, in index order starting with the commit
        // thread. An InterruptedException here aborts the loop and is caught below.
        l_VSDispatcher.join();
        
        VaultTrace.println( "Thread: <" +
                              l_VSDispatcher.getName() +
                              "> join done." );

        // ... then stop it
        l_VSDispatcher = (VSDispatcher) m_VSDispatcherList.elementAt( l_Index );

        // The thread has already terminated after the join, so stop acts on a finished thread.
        l_VSDispatcher.stop();
      
        VaultTrace.println( "Thread: <" +
                              l_VSDispatcher.getName() +
                              "> stop done." );
      }  // End of for on VSDispatcher
      
      // The cache manager, present only in cache mode, is shut down the same way: disable, wake
      // its waiters, join, then stop.
      if (null != m_VSCacheManager)
      {
        m_VSCacheManager.disable();
        m_VSCacheManager.notifyAllThreads();
        m_VSCacheManager.join();
        m_VSCacheManager.stop();
      }
    }
    catch (org.omg.CORBA.SystemException l_sysEx)
    {
      // Log
      System.err.println( "ERROR: VaultServerMain::EndApplication: <SystemException>: <" +
                            l_sysEx.toString() + ">" );
    }
    catch (java.lang.InterruptedException p_InterruptedException)
    {
      // Log
      System.err.println( "ERROR: VaultServerMain::EndApplication: <InterruptedException>: <" +
                            p_InterruptedException.toString() + ">" );
    }
    catch (Throwable p_Throwable)
    {
      // Log
      System.err.println( "ERROR: VaultServerMain::EndApplication: <ThrowableException>: <" +
                            p_Throwable.toString() + ">" );
    }
    finally 
    {
      // Runs after any of the catches above. The session is closed before the license is released.
      m_IVSSession.close();
      
      // STOP LICENSE LIBRARY
      if (null != m_VSLicensing)
      {
        try 
        {
          // A failure to release the license is printed only, so the trace and exit below still
          // happen.
          m_VSLicensing.releaseLicense();
        }
        catch (Throwable t)
        {
          
          System.err.println("ERROR: VaultServerMain::EndApplication: release license:<ThrowableException>: <" + t.toString() + ">");
          
        }
      }
      //
      VaultTrace.println("End of VaultServerMain::EndApplication");
      VaultTrace.endMethod("VaultServerMain::EndApplication");
      // Ends the JVM with status 0 whether or not shutdown succeeded. Callers of EndApplication
      // never get control back from this path.
      System.exit(0);
    }
  }

  /**
   * Traces the connection that has been opened.
   */
  public void OpenCallBack( String   p_ServerName,
                            Object   p_Connexion )
    throws org.omg.CORBA.SystemException
  {
    // Trace
    VaultTrace.println("==========================================================================");
    
    // Open and close callbacks may run on ORB threads. The timestamps let the two traces for one
    // connection be matched.
    VaultTrace.println( "Begin of VaultServerMain::OpenCallBack: <" +
                          VaultTrace.getStringTimestamp()           +
                          ">" );
    
    // local collaborator
    Socket        l_Socket         = null;

    InetAddress   l_LocalIPAddress = null;
    InetAddress   l_ClientIPAddress = null;
    
    String  l_LocalHostAddress  = null;
    String  l_LocalHostName     = null;
    String  l_ClientHostAddress = null;
    String  l_ClientHostName    = null;
    long    l_LocalPort         = -1;
    int     l_ClientPort        = -1;
    String  l_StringLocalPort   = null;
    String  l_StringClientPort  = null;
    String  l_LocalRemotePort   = null;

    if ( null != p_ServerName )
    {
      VaultTrace.println( "  serverName          : <" +
                            p_ServerName +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  serverName parameter not valuated." );
    }
    
    // The ORB passes the connection as an Object. It is cast to Socket, and anything else raises
    // ClassCastException.
    l_Socket = (Socket) p_Connexion;

    l_LocalIPAddress  = l_Socket.getLocalAddress();
    l_ClientIPAddress = l_Socket.getInetAddress();

    l_LocalHostAddress  = l_LocalIPAddress.getHostAddress();
    l_LocalHostName     = l_LocalIPAddress.getHostName();  
    l_ClientHostAddress = l_ClientIPAddress.getHostAddress();
    l_ClientHostName    = l_ClientIPAddress.getHostName();  
    l_LocalPort         = l_Socket.getLocalPort();
    l_ClientPort        = l_Socket.getPort();
    l_StringLocalPort   = String.valueOf( l_LocalPort );
    l_StringClientPort  = String.valueOf( l_ClientPort );
    
    // used to identify connected session
    l_LocalRemotePort   = l_StringLocalPort + l_StringClientPort + l_ClientHostAddress;

    VaultTrace.println( "  RemoteHostAddress   : <" +
                            l_ClientHostAddress +
                            ">" );

    VaultTrace.println( "  RemoteHostName      : <" +
                            l_ClientHostName +
                            ">" );

    VaultTrace.println( "  LocalHostAddress    : <" +
                            l_LocalHostAddress +
                            ">" );

    VaultTrace.println( "  LocalHostName       : <" +
                            l_LocalHostName +
                            ">" );

    if (null != l_StringLocalPort)
    {
      VaultTrace.println( "  Local port          : <" +
                            l_StringLocalPort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  Local port not valuated!" );
    }

    if (null != l_StringClientPort)
    {
      VaultTrace.println( "  Remote port         : <" +
                            l_StringClientPort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  Remote port not valuated!" );
    }
    

    if (null != l_LocalRemotePort)
    {
      VaultTrace.println( "  LocalRemote port    : <" +
                            l_LocalRemotePort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  LocalRemote port not valuated!" );
    }
    
    // tracer
    VaultTrace.println( "End of VaultServerMain::OpenCallBack: <" +
                          VaultTrace.getStringTimestamp()         +
                          ">" );       
    VaultTrace.println("==========================================================================");                 
  }
  
  
  /**
   * Removes the user sessions still bound to the closed connection.
   */
  public synchronized void SyncCloseCallBack( String   p_ServerName,
                                              Object   p_Connexion )
    throws org.omg.CORBA.SystemException
  {
    // Trace
    VaultTrace.println("==========================================================================");
    
    // Synchronized, so two connection closes are handled one at a time on this object.
    VaultTrace.println("Begin of VaultServerMain::SyncCloseCallBack");
    
    // local collaborator
    Socket        l_Socket         = null;

    InetAddress   l_LocalIPAddress = null;
    InetAddress   l_ClientIPAddress = null;
    
    String  l_LocalHostAddress  = null;
    String  l_LocalHostName     = null;
    String  l_ClientHostAddress = null;
    String  l_ClientHostName    = null;
    long    l_LocalPort         = -1;
    int     l_ClientPort        = -1;
    String  l_StringLocalPort   = null;
    String  l_StringClientPort  = null;
    
    String                             l_LocalRemotePort          = null;
    
    Thread [] l_ThreadArray = null;

    int l_ThreadNumber = 0;
    
    if ( null != p_ServerName )
    {
      VaultTrace.println( "  serverName          : <" +
                            p_ServerName +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  serverName parameter not valuated." );
    }
    
    // The socket is decoded exactly as in OpenCallBack, so the key matches the one traced when the
    // connection opened.
    l_Socket = (Socket) p_Connexion;

    l_LocalIPAddress  = l_Socket.getLocalAddress();
    l_ClientIPAddress = l_Socket.getInetAddress();

    l_LocalHostAddress  = l_LocalIPAddress.getHostAddress();
    l_LocalHostName     = l_LocalIPAddress.getHostName();
    l_ClientHostAddress = l_ClientIPAddress.getHostAddress();
    l_ClientHostName    = l_ClientIPAddress.getHostName();  
    l_LocalPort         = l_Socket.getLocalPort();
    l_ClientPort        = l_Socket.getPort();
    l_StringLocalPort   = String.valueOf( l_LocalPort );
    l_StringClientPort  = String.valueOf( l_ClientPort );
    
    // used to identify connected session
    l_LocalRemotePort   = l_StringLocalPort + l_StringClientPort + l_ClientHostAddress;
    
    VaultTrace.println( "  RemoteHostAddress   : <" +
                            l_ClientHostAddress +
                            ">" );

    VaultTrace.println( "  RemoteHostName      : <" +
                            l_ClientHostName +
                            ">" );

    VaultTrace.println( "  LocalHostAddress    : <" +
                            l_LocalHostAddress +
                            ">" );

    VaultTrace.println( "  LocalHostName       : <" +
                            l_LocalHostName +
                            ">" );
  
    if (null != l_StringLocalPort)
    {
      VaultTrace.println( "  Local port          : <" +
                            l_StringLocalPort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  Local port not valuated!" );
    }
    
    if (null != l_StringClientPort)
    {
      VaultTrace.println( "  Remote port         : <" +
                            l_StringClientPort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  Remote port not valuated!" );
    }
    

    if (null != l_LocalRemotePort)
    {
      VaultTrace.println( "  LocalRemote port    : <" +
                            l_LocalRemotePort +
                            ">" );
    }
    else
    {
      VaultTrace.println( "  LocalRemote port not valuated!" );
    }


    // Copies the live dispatcher count so the array below can hold every dispatcher in the group.
    try
    {
      // get the thread number
      l_ThreadNumber = m_ThreadNumber;
    }
    catch (Exception p_Exception)
    {
      // Trace
      VaultTrace.println( "ERROR: Exception!!!" );
      
      // trace
      VaultTrace.println( "ERROR message: <" +
                          p_Exception.getMessage() +
                          ">" );  
    }

    // get the thread group
    ThreadGroup l_ThreadGroup = m_VSThreadGroup;

    // The array size comes from m_ThreadNumber. enumerate fills at most that many slots and leaves
    // the rest null, and a null m_VSThreadGroup leaves the array null.
    if (null != l_ThreadGroup)
    {
      // create the array
      l_ThreadArray = new Thread[l_ThreadNumber];

      if (null == l_ThreadArray)
      {
        // error Trace
        VaultTrace.println( "ERROR: <null == l_ThreadArray>!!!" );
      }
      else
      {
        // Fills the array with live threads from the group and its subgroups. A dispatcher that is
        // not running is not listed.
        l_ThreadGroup.enumerate(l_ThreadArray);
      }
    }
    else
    {
      // error Trace
      VaultTrace.println( "ERROR: <null == l_ThreadGroup>!!!" );
    }

    VaultTrace.println( "  INFO: Thread array length: <" +
                            l_ThreadArray.length +
                            ">" );

    try
    {

      // Each dispatcher is handed the closing connection's key before its user sessions are
      // removed. getCurrentLocalRemotePort can throw InterruptedException, which ends this loop
      // early.
      for (int i = 0; i < l_ThreadArray.length; i++)
      {
        VaultTrace.println("Before getCurrentLocalRemotePort");
        
        // The instanceof check skips unfilled null slots and any thread in the group that is not a
        // VSDispatcher.
        if(l_ThreadArray[i] instanceof VSDispatcher)
        {
          ((VSDispatcher)l_ThreadArray[i]).getCurrentLocalRemotePort(l_LocalRemotePort);
        }
        
        VaultTrace.println("After getCurrentLocalRemotePort");
      }
    }
    catch (java.lang.InterruptedException p_InterruptedException)
    {
      // error Trace
      VaultTrace.println( "ERROR: java.lang.InterruptedException!!!" );
      
      // trace
      VaultTrace.println( "ERROR message: <" +
                          p_InterruptedException.getMessage() +
                          ">" );  
    }
    
    // _USVersusLocalRemotePort maps a connection key to a VSHTable of the user sessions opened
    // over it.
    VaultTrace.println( "Number of User Session Vector in USVersusLocalRemotePort collection: <" +
                        ((VSSession)(m_IVSSession))._USVersusLocalRemotePort.size() +
                        ">" );

    // user sessions bound to this connection
    VSHTable l_HTable = (VSHTable) ((VSSession)(m_IVSSession))._USVersusLocalRemotePort.get(l_LocalRemotePort);
    
    Enumeration l_Enumeration = null;

    IVSUserSession l_IVSUserSession = null;

    byte[] t_sequence = null;

    // No table for this key means no user session was bound to the connection, and only the reset
    // loop below runs.
    if ( null != l_HTable ) {
      VaultTrace.println( "  User Session VSHTable size: <" +
                            l_HTable.size() +
                            ">" );

      l_Enumeration = l_HTable.elements();
      
      if ( null != l_Enumeration ) {
        while ( true == l_Enumeration.hasMoreElements() ) {
          // get next
          l_IVSUserSession = (IVSUserSession) l_Enumeration.nextElement();

          // Each user session is removed by its OID, using its own try. A failure is traced and
          // the loop goes on to the next session.
          if ( null != l_IVSUserSession ) {
            VaultTrace.println("");

            try {
              // get the User Session OId
              t_sequence = l_IVSUserSession.getOId();

              String l_StrOId = VaultServices.seqToString(t_sequence);
              VaultTrace.println( "  Pending UserSession OID: <" +
                                  l_StrOId +
                                    ">" );

              // Now close IVSUserSession in IVSSession
              ((VSSession)(m_IVSSession)).removeIVSUserSession(t_sequence);
             }
              catch( ENOVIVaultError l_VaultErr )
              {
              // log
              VaultTrace.println( "  ERROR: CloseCallBack failed!" );
              VaultTrace.println( "  ERROR: ENOVIVaultError exception: <" +
                                      l_VaultErr.getMessage() +
                                      ">" );
            }
            catch( Throwable l_Excep )
            {
              // log
              VaultTrace.println( "  ERROR: CloseCallBack failed!" );
              VaultTrace.println( "  ERROR: Throwable exception: <" +
                                    l_Excep.getMessage() +
                                    ">" );
            }
          }
          else {
            VaultTrace.println( "  No UserSession pending." );
          }
        }
      }
    }
    
    // Runs whether or not sessions were found, so every enumerated dispatcher has its callback key
    // reset after each close.
    for (int i = 0; i < l_ThreadArray.length; i++)
    {
      VaultTrace.println("Before resetCallBackLocalRemotePort");
      
      if(l_ThreadArray[i] instanceof VSDispatcher)
      {
        ((VSDispatcher)l_ThreadArray[i]).resetCallBackLocalRemotePort();
      }
      
      VaultTrace.println("After resetCallBackLocalRemotePort");
    }
   
    // tracer
    VaultTrace.println( "End of VaultServerMain::SyncCloseCallBack" );       
    VaultTrace.println("==========================================================================");
  }
  
  
  /**
   * Handles a closed connection.
   */
  public void CloseCallBack( String   p_ServerName,
                             Object   p_Connexion )
    throws org.omg.CORBA.SystemException

  {
    // Only traces around SyncCloseCallBack, which holds this object's lock while it runs.
    VaultTrace.println("==========================================================================");
    // Trace
    VaultTrace.println( "Begin of VaultServerMain::CloseCallBack: <" +
                          VaultTrace.getStringTimestamp()           +
                          ">" );
    
    // sync close
    SyncCloseCallBack(p_ServerName, p_Connexion);
           
    // tracer
    VaultTrace.println( "End of VaultServerMain::CloseCallBack: <" +
                          VaultTrace.getStringTimestamp()           +
                          ">" );       
    VaultTrace.println("==========================================================================");                 
  }

  /**
   * Reloads the server properties, keeping the startup ones, and applies
   * the new pool sizes, thread number, cache clean and trace settings.
   */
  public synchronized void reloadProperties()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::reloadProperties()");
    
    // Holds the new dispatcher count: VaultServer_ThreadNumber plus one for the commit thread,
    // matching the build phase.
    String Cache            = null;
    int Cache_ThreadNumber  = 0;
    
    VSDispatcher  l_VSDispatcher                   = null;
    
    String                           Cache_Size                  = null;
    String                           DB2DATALINK_Prop            = null;
    String                           DLFMHost_Prop               = null;
    String                           DBName_Prop                 = null;
    String                           DBVendor_Prop               = null;
    String                           DBUser_Prop                 = null;
    String                           DBPasswordEnc_Prop          = null;
    String                           DBPassword_Prop             = null;
    String                           DBURL_Prop                  = null;
    String                           DBDriver_Prop               = null;
    String                           DBTransIsoLevel_Prop        = null;
    
    String                           ServerName_Prop             = null; 
    String                           DaemonPort_Prop             = null;
    String                           TimeOut_Prop                = null;
    String                           RawOffset_value             = null;
    String                           TimeZoneID_value            = null;
      
    String                           MilliSecondTimestamp_value  = null;
    
    String                           RegisterIOCallback_value    = null;
    
    // The pool is fetched once before the lock and later gets the new minimum and maximum sizes.
    IVSDBCnxPool l_IVSDBCnxPool = null;
    
    // get current IVaultProperties
    ENOVIVaultProperties l_IVaultProperties =
                           m_IVSSession.getIVaultProperties();
    
    // get the session connection
    l_IVSDBCnxPool = m_IVSSession.getIVSDBCnxPool(); 

    try
    {
      // Locking the properties object keeps snapshot, reload and write-back in one block for code
      // synchronising on the same object. The values read here are snapshots taken before the
      // reload.
      synchronized (l_IVaultProperties)
      {
        // keep the startup values of these properties
        Cache     = l_IVaultProperties.getProperty( "VaultServer_Cache" );
        Cache_Size = l_IVaultProperties.getProperty("VaultServer_Cache_Size");
        DB2DATALINK_Prop = l_IVaultProperties.getProperty( "VaultServer_DB2DATALINK" );
        
        DLFMHost_Prop     = l_IVaultProperties.getProperty("VaultServer_DLFMHostServerName");
        DBName_Prop       = l_IVaultProperties.getProperty( "VaultServer_DBName");
        DBVendor_Prop     = l_IVaultProperties.getProperty( "VaultServer_DBVendor");
        
        DBUser_Prop          = l_IVaultProperties.getProperty( "VaultServer_DBUser" );
        DBPasswordEnc_Prop   = l_IVaultProperties.getProperty( "VaultServer_IsDBPasswordEncrypted");
        DBPassword_Prop      = l_IVaultProperties.getProperty( "VaultServer_DBPassword" );
        DBURL_Prop        = l_IVaultProperties.getProperty( "VaultServer_DBURL" );
        DBDriver_Prop     = l_IVaultProperties.getProperty( "VaultServer_DBDriver"     );
        DBTransIsoLevel_Prop  = l_IVaultProperties.getProperty( "VaultServer_DBTransIsoLevel" );
       
        ServerName_Prop  = l_IVaultProperties.getProperty("VaultServer_Name");
        DaemonPort_Prop  = l_IVaultProperties.getProperty("VaultServer_DaemonPort");
        TimeOut_Prop     = l_IVaultProperties.getProperty("VaultServer_TimeOut");
        RawOffset_value       = l_IVaultProperties.getProperty("VaultServer_TimeZoneRawOffset");
        TimeZoneID_value      = l_IVaultProperties.getProperty("VaultServer_TimeZoneID");
        MilliSecondTimestamp_value = l_IVaultProperties.getProperty("VaultServer_MilliSecondTimestamp");
        
      RegisterIOCallback_value = l_IVaultProperties.getProperty("VaultServer_registerIOCallback");    
        
        /////////////////////////////////
        // Force reload new Properties
        l_IVaultProperties.reload(null, null, "server");
        /////////////////////////////////
         
        if (null != Cache)
          l_IVaultProperties.setProperty("VaultServer_Cache" , Cache);
        
        // Every snapshot that was non-null is written back after the reload. Cache mode, database
        // connection, server name, port, timeout, time zone, timestamp and callback settings
        // therefore keep their startup values, and only other keys take new ones.
        if (null != Cache_Size)
          l_IVaultProperties.setProperty("VaultServer_Cache_Size",
                                         Cache_Size);
        
        if (null != DB2DATALINK_Prop)
          l_IVaultProperties.setProperty("VaultServer_DB2DATALINK",
                                         DB2DATALINK_Prop);
        
        if (null != DLFMHost_Prop)
          l_IVaultProperties.setProperty("VaultServer_DLFMHostServerName",
                  DLFMHost_Prop);

        if (null != DBName_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBName",
                                         DBName_Prop);
        
        if (null != DBVendor_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBVendor",
                                         DBVendor_Prop);
        
        if (null != DBUser_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBUser",
                                           DBUser_Prop);
        
        if (null != DBPasswordEnc_Prop) 
          l_IVaultProperties.setProperty("VaultServer_IsDBPasswordEncrypted",
                                           DBPasswordEnc_Prop);
        
        if (null != DBPassword_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBPassword",
                                           DBPassword_Prop);
        
        if (null != DBURL_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBURL",
                                           DBURL_Prop);
        
        if (null != DBDriver_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBDriver",
                                           DBDriver_Prop);
        
        if (null != DBTransIsoLevel_Prop)
          l_IVaultProperties.setProperty("VaultServer_DBTransIsoLevel",
                                           DBTransIsoLevel_Prop);
        
        // UPDATE SESSION PROPERTIES FOR SERVER NAME, DAEMON PORT, TIME OUT
        if (null != ServerName_Prop) 
          l_IVaultProperties.setProperty("VaultServer_Name", ServerName_Prop);

        if (null != DaemonPort_Prop) 
          l_IVaultProperties.setProperty("VaultServer_DaemonPort", DaemonPort_Prop);
        
        if (null != TimeOut_Prop) 
          l_IVaultProperties.setProperty("VaultServer_TimeOut", TimeOut_Prop);
        
        if (null != RawOffset_value)  
          l_IVaultProperties.setProperty("VaultServer_TimeZoneRawOffset", 
                                                            RawOffset_value);   
        
        if (null != TimeZoneID_value)
          l_IVaultProperties.setProperty("VaultServer_TimeZoneID", TimeZoneID_value);
    
        if (null != MilliSecondTimestamp_value)
          l_IVaultProperties.setProperty("VaultServer_MilliSecondTimestamp", 
                                              MilliSecondTimestamp_value);
        
      if (null != RegisterIOCallback_value)
        l_IVaultProperties.setProperty("VaultServer_registerIOCallback",RegisterIOCallback_value);
        
        // change connection pool capacity
        int l_MinPoolSize = 0;
        int l_MaxPoolSize = 0;
        
        // Pool bounds have no default. A null or non-numeric value throws NumberFormatException
        // out of the method, after the trace is closed.
        l_MinPoolSize 
            = Integer.parseInt(l_IVaultProperties.getProperty( "VaultServer_DBMINPoolSize" ));
    
        l_MaxPoolSize 
            = Integer.parseInt(l_IVaultProperties.getProperty( "VaultServer_DBMAXPoolSize" ));
      
        // The new minimum is applied before the new maximum.
        l_IVSDBCnxPool.setMINPoolSize(l_MinPoolSize);
        l_IVSDBCnxPool.setMAXPoolSize(l_MaxPoolSize);
        
        // Init stuff for repository collection
        VSRepo.initVSRepoColl(l_IVaultProperties);
        
        /////////////////////////////////////
        // Threads reload
        /////////////////////////////////////

        // new number of threads, the commit thread included
        Cache_ThreadNumber
            = Integer.parseInt(l_IVaultProperties.getProperty( "VaultServer_ThreadNumber" )) + 1;
        
        VaultTrace.println("INFO: old Thread number: <" +
                             m_ThreadNumber             +
                           ">" );
        
        VaultTrace.println("INFO: new Thread number: <" +
                             Cache_ThreadNumber         +
                           ">" );
        
        // Example: with 5 dispatchers and a new property of 6, Cache_ThreadNumber is 7. The first
        // loop creates VSThread-6 and VSThread-7, and the second starts list indices 5 and 6.
        if(Cache_ThreadNumber > m_ThreadNumber)
        {
          // the number of threads to add
          int l_nDiff = Cache_ThreadNumber - m_ThreadNumber;

          String lm_Name = null;

          VaultTrace.println("INFO: Number of thread to add: <" +
                               l_nDiff                          +
                             ">" );

          // create the new threads
          for (int i = m_ThreadNumber + 1; i <= Cache_ThreadNumber; i++)
          {
            // Names continue from the current count, so they stay unique among dispatchers created
            // in this process.
            lm_Name = "VSThread-" + Integer.toString(i);

            l_VSDispatcher
                   = (VSDispatcher) new VSDispatcher(m_VSThreadGroup, 
                                                     lm_Name, 
                                                     m_VSThreadFilter, 
                                                     m_VSComImpl);

            // add them to the vector...
            m_VSDispatcherList.addElement(l_VSDispatcher);

            // trace
            VaultTrace.println("Thread: <" +
                                 l_VSDispatcher.getName() +
                               "> created." );
          }
        
          // start the threads
          for (int i = m_ThreadNumber; i < Cache_ThreadNumber; i++) {
          
            // ...get the VSDispatcher from the vector...
            l_VSDispatcher =
                      (VSDispatcher) m_VSDispatcherList.elementAt(i);
            // ...and start it
            l_VSDispatcher.start();

            VaultTrace.println( "Thread: <" +
                                  l_VSDispatcher.getName() +
                                  "> started." );
          }
          
          // Updated only after every new thread has started, so the loops above use the old count
          // as their base.
          m_ThreadNumber = Cache_ThreadNumber;
        }
        else
          
        // Stop threads if necessary, keeping at least the commit thread and one more
        if((Cache_ThreadNumber < m_ThreadNumber) && 
                                (Cache_ThreadNumber > 1))
        {
          // the number of threads to remove
          int l_nDiff = m_ThreadNumber - Cache_ThreadNumber;

          // Shrinking needs a new count above 1, so the commit thread and at least one dispatcher
          // remain. A property of 0 or less leaves the threads unchanged.
          VaultTrace.println("INFO: Number of thread to stop: <" +
                                 l_nDiff                          +
                             ">" );
          
          // Example: with 7 dispatchers and a new count of 4, indices 6, 5 and 4 get their stop
          // flag. The loop runs from the end and never reaches index 0.
          for(int i = m_ThreadNumber - 1; i > Cache_ThreadNumber - 1 ; i--)
          {
            l_VSDispatcher =
                     (VSDispatcher)this.m_VSDispatcherList.elementAt(i);
            // The dispatcher is only flagged here, not joined. It finishes on its own after the
            // notify below.
            l_VSDispatcher.setStopFlagOn();
          }
          
          for(int i = m_ThreadNumber - 1; i > Cache_ThreadNumber - 1 ; i--)
          {
            // Removal also goes from the highest index down, so each removeElementAt leaves the
            // lower indices still to be removed where they were.
            this.m_VSDispatcherList.removeElementAt(i);
          }

          m_ThreadNumber = Cache_ThreadNumber;

          // Wakes dispatchers waiting on the shared filter so the flagged ones can see their stop
          // flag.
          m_VSThreadFilter.notifyAllThreads();
        }
        
        /////////////////////////////////////////////////
        // Enable or not Cache Clean if cache exists  //
        ///////////////////////////////////////////////
        String l_IsCacheCleanEnabledProp = null;
        l_IsCacheCleanEnabledProp
                   = l_IVaultProperties.getProperty("VaultServer_Cache_CleanEnabled");
        // A missing VaultServer_Cache_CleanEnabled means cleaning is on, the same default as in
        // the build phase. This has effect only when the cache manager exists.
        if(null == l_IsCacheCleanEnabledProp)
        {
          if (null != m_VSCacheManager)
          {
            // enabled cache manager
            m_VSCacheManager.enable();
            m_VSCacheManager.notifyAllThreads();
            try
            {
                // start is called on every reload that enables cleaning. The thread was already
                // started in the build phase, so IllegalThreadStateException is expected and only
                // traced.
                m_VSCacheManager.start();
            }
            catch(IllegalThreadStateException l_Except)
            {
                VaultTrace.println("  INFO: VSCacheManager Thread already started.");
            }
          }
        }
        else if(l_IsCacheCleanEnabledProp.equals("false"))
        {
          // Only the exact value "false" disables cleaning. The notify wakes the manager's waiters
          // so they see the new state.
          if (null != m_VSCacheManager)
          {
            // disable cache manager
            m_VSCacheManager.disable();
            m_VSCacheManager.notifyAllThreads();
          }
        }
        else if (null != m_VSCacheManager)
        {
          // enabled cache manager
          m_VSCacheManager.enable();
          m_VSCacheManager.notifyAllThreads();
          try
          {
              // The same enable path serves any value other than "false".
              m_VSCacheManager.start();
          }
          catch(IllegalThreadStateException l_Except)
          {
              VaultTrace.println("  INFO: VSCacheManager Thread already started.");
          }
        }
        /////////////////////////////////////////////////
        // END -- Enable or not Cache Clean if cache exists  //
        ///////////////////////////////////////////////
        
        String l_VSTrace                  = null;
        // The trace level uses the same rule as RunApplication: exactly "ON" gives 1, anything
        // else 0.
        l_VSTrace = l_IVaultProperties.getProperty("VaultServer_Trace");

        // trace level
        if ( null == l_VSTrace )
        {
          VaultTrace.setTraceLevel(0);
        }
        else if (l_VSTrace.equals("ON"))
        {
          VaultTrace.setTraceLevel(1);
        }
        else
        {
          VaultTrace.setTraceLevel(0);
        }
       }     
    }
    finally
    {
      // Trace
      VaultTrace.endMethod("VaultServerMain::reloadProperties()");
    }
  }

  /**
   * Puts the server back online: reopens the connection pool, allows the
   * requests and restarts the document catcher if enabled.
   */
  public void onLine()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::onLine()");
    
    // local collaborator
    IVSDBCnxPool l_IVSDBCnxPool = null;
    
    // Does nothing but trace when the server is already online, so calling onLine twice is
    // harmless.
    try
    {
      // check is offline
      if (false == m_isOnLine)
      {
        // get the DB connection
        l_IVSDBCnxPool = m_IVSSession.getIVSDBCnxPool();
        
        // A null pool throws VAULT_E_ERROR and leaves m_isOnLine false.
        if (null != l_IVSDBCnxPool)
        {
          // open db connection pool
          l_IVSDBCnxPool.openPool();
          // The pool is reopened before any request type is allowed, so requests admitted next
          // find connections.
          VaultTrace.println( "  Database connection pool open." );
          
          // allow commit request on server
          m_VSComImpl.allowCommitReq();
          VaultTrace.println( "  Commit request allowed." );
          
          // allow standard request on server
          m_VSComImpl.allowStdReq();
          VaultTrace.println( "  Standard request allowed." );
          
          // local collaborator
          ENOVIVaultProperties l_IVaultProperties = null;
          // Properties are read again here, so the catcher decision follows the current
          // VaultServer_VSForWCV value.
          l_IVaultProperties = m_IVSSession.getIVaultProperties();
          
          // Does it run the document catcher or not
          int l_IsDocCatcherEnable = 0;
      
          // document catcher property
          String l_IsDocCatcherEnableProp = null;
          
          // get the property for document catcher
          l_IsDocCatcherEnableProp
                = l_IVaultProperties.getProperty("VaultServer_VSForWCV");
      
          // no prop then do not launch it
          if (null == l_IsDocCatcherEnableProp)
          {
            // Do nothing
          }
          // launch it
          else if (l_IsDocCatcherEnableProp.equals("true"))
          {
            l_IsDocCatcherEnable = 1;
          }
          
          // Client migration
          if (1 == l_IsDocCatcherEnable)
          {
            // real temporary oid
            byte [] l_TOid = new byte[16];
            
            // offLine joined the previous catcher thread, and a finished thread cannot be
            // restarted. A new catcher with a fresh OID and data source replaces the static one.
            OID.getOID(l_TOid);
        
            // Get a IVSUserSessionFactory
            IVSUserSessionFactory l_IVSUserSessionFactory
                                       = (IVSUserSessionFactory)m_IVSSession;
        
            // get the DB connection
            IVSDBCnxPool l_WCVIVSDBCnxPool = m_IVSSession.getIVSDBCnxPool();
            
            VSDataSource l_VSDataSource = (VSDataSource) new VSDataSource(l_WCVIVSDBCnxPool, 
                                                                   m_IVSSession, 
                                                                   l_TOid);
            
            // Build up document catcher as single ton
            VSWCDocsCatcher.m_VSWCDocsCatcher
                        = (VSWCDocsCatcher) new VSWCDocsCatcher(l_IVaultProperties
                                                                ,m_IVSSession
                                                                ,l_IVSUserSessionFactory
                                                                ,l_VSDataSource);
                           
            // Enable Catcher Thread
            VSWCDocsCatcher.m_VSWCDocsCatcher.setDaemon(true);
            
            // Re-open stopped document catcher Thread
            VSWCDocsCatcher.m_VSWCDocsCatcher.start();
            
            // Runs only for the exact value "true", the same test as in the build phase.
            VaultTrace.println("  Doc catcher thread re-started");
          }
          
          // The flag is set last, after pool, requests and catcher are back, so a failure above
          // leaves the server marked offline.
          m_isOnLine = true;
        }
        else
        {
          VaultTrace.println("ERROR: Connection pool reference is null!!!");
          
          // Reached only when the session has no connection pool. Nothing has been reopened at
          // this point.
          throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>!!!",
                                    ENOVIVaultError.VAULT_E_ERROR);
        }
      }
      else
      {
        VaultTrace.println("  VaultServer already online." );
      }
    }
    finally
    {
      // Trace
      VaultTrace.endMethod("VaultServerMain::onLine()");
    }
  }
  
  /**
   * Takes the server offline: disallows the requests, waits for the prepared
   * user sessions and running requests, stops the document catcher and
   * closes the connection pool.
   */
  public void offLine()
    throws ENOVIVaultError
  {
    // Trace
    VaultTrace.beginMethod("VaultServerMain::offLine()");
    
    // local collaborator
    IVSDBCnxPool  l_IVSDBCnxPool   = null;
    
    // Does nothing but trace when the server is already offline. The steps below run in a fixed
    // order: standard requests, prepared sessions, commit requests, running requests, catcher,
    // then pool.
    try
    {
      // check is online
      if (true == m_isOnLine)
      {
        // DISALLOW STANDARD REQUESTS 
        m_VSComImpl.disallowStdReq();
        VaultTrace.println("  Standard request disallowed on VaultServer.");

        VSHTable l_HTable                     = null;
        
        boolean  l_RemainingPreparedUserSess  = true;
        
        Enumeration        l_Enumeration       = null;
        
        l_HTable = m_IVSSession.getIVSUserSessionColl();

        // Standard requests are refused first, but commit requests are still allowed while this
        // loop runs. It polls every 1500 ms until no user session reports isPrepared, and a null
        // collection skips the wait.
        if (  null       != l_HTable)
        {
          // Wait if there are some prepared USerSession
          while (true == l_RemainingPreparedUserSess)
          {
            // local coolaborators
            IVSUserSession l_IVSUserSession  = null;
            byte []        t_sequence        = null;
            
            // init flag
            l_RemainingPreparedUserSess = false;
            
            // Get user session enumeration
            l_Enumeration = l_HTable.elements();

            if ( null != l_Enumeration )
            {
              // look if some user session are in prepared state
              while ( true == l_Enumeration.hasMoreElements() )      
              {
                // get next
                l_IVSUserSession = (IVSUserSession) l_Enumeration.nextElement();
                
                // One prepared session keeps the outer loop going for another pass after the
                // sleep, and each pass traces every prepared session's OID.
                if ( true == l_IVSUserSession.isPrepared())
                {
                  l_RemainingPreparedUserSess = true;
                  
                  // get the User Session OId
                  t_sequence = l_IVSUserSession.getOId();
                  
                  // Trace
                  String l_StrOId = VaultServices.seqToString(t_sequence);
                  VaultTrace.println( "  Prepared UserSession OID: <" +
                                        l_StrOId +
                                      ">" );
                  
                }
              }
            }
            else
            {
              VaultTrace.println("  UserSession enumeration is null.");
            }

            // in this case some prepared USerSession remaining
            if ( true == l_RemainingPreparedUserSess )
            {
              VaultTrace.println("  Still some prepared USerSession remaining.");
              try
              {
                // An interrupt only cuts the sleep short and is traced. The loop still waits for
                // the prepared sessions.
                Thread.sleep(1500L);
              }
              catch (InterruptedException l_InterExcept)
              {
                VaultTrace.println("WARNING: l_InterExcept");
              }          
            }
          }
          
          VaultTrace.println("  No more prepared USerSession remaining.");
        }
        else
        {
          VaultTrace.println("  UserSession collection is null.");
        }
        
        
        ////////////////////////////////////////
        // Disallow commit request on VaultServer
        ////////////////////////////////////////
        m_VSComImpl.disallowCommitReq();
        // Commit requests are refused only after no prepared session remains.
        VaultTrace.println("  Commit request disallowed on VaultServer.");
        
        // Wait if there are some pending ?VS request
        while ((m_VSComImpl.getNbSimCommitReq() > 0) ||
               (m_VSComImpl.getNbSimStdReq()    > 0))
        {
          // Waits until the counts of running commit and standard requests both reach 0, polling
          // every 1500 ms.
          VaultTrace.println("  Still some request under execution.");
          try
          {
            Thread.sleep(1500L);
          }
          catch (InterruptedException l_InterExcept)
          {
            VaultTrace.println("WARNING: l_InterExcept");
          }
        }
        VaultTrace.println("  No more request under execution.");
        
        // OFFLINE the document catcher, the ?VS are off right now
        if (null != VSWCDocsCatcher.m_VSWCDocsCatcher)
        {
          // Disabled document catcher
          VSWCDocsCatcher.m_VSWCDocsCatcher.disable();
          
          // Stop document catcher thread by interrupting it
          VSWCDocsCatcher.m_VSWCDocsCatcher.interrupt();
          
          // Wait for the document catcher thread
          try
          {
            // The catcher is disabled, interrupted and then joined, so it has ended before the
            // connection pool is closed. onLine later creates a new one.
            VSWCDocsCatcher.m_VSWCDocsCatcher.join();
          }
          catch (InterruptedException l_InterExcept)
          {
            VaultTrace.println("-----  EXCEPTION BEGIN -----");
   
            VaultTrace.println("InterruptedException in VaultServerMain::offline  : <" +
                       l_InterExcept.toString() + ">");
                       
            // Log the message of the exception.
            VaultTrace.println("ERROR: error message                     : <" +
                       l_InterExcept.getMessage() + ">");
            
            VaultTrace.println("  --------------------------");
            
            // Log the stack
            l_InterExcept.printStackTrace(VaultTrace._ps);
                  
            VaultTrace.println("-----  EXCEPTION END   -----");
          }
        }
        
        l_IVSDBCnxPool = m_IVSSession.getIVSDBCnxPool();
        
        // Waits until the pool size equals its minimum again, which the code uses as the sign that
        // no connection is still checked out. Only then is the pool closed.
        if (null != l_IVSDBCnxPool)
        {
          // wait if there are some active DB connection
          // out of the connection pool
          while (l_IVSDBCnxPool.getPoolSize() != 
                 l_IVSDBCnxPool.getMINPoolSize())
          {
            VaultTrace.println("  Still some DB connection out of the connection pool.");
            try
            {
              // if something stay out of the connection pool, then wait
              Thread.sleep(1500L);
            }
            catch (InterruptedException l_InterExcept)
            {
              VaultTrace.println("WARNING: l_InterExcept");
            }          
          }
          VaultTrace.println("  No more DB connection out of the connection pool.");

          // empty the collection of DB connection
          l_IVSDBCnxPool.closePool();
          VaultTrace.println("  Database connection pool closed." );
        }
        else
        {
          VaultTrace.println("  Connection pool is null.");
        }
        
        // Set only when every drain step above has finished. An exception on the way leaves the
        // server marked online even if requests were already refused.
        m_isOnLine = false;
      }
      else
      {
        VaultTrace.println("  VaultServer already offline.");
      }
    }
    finally 
    {
      // Trace
      VaultTrace.endMethod("VaultServerMain::offLine()");
    }
  }

};
