package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSessionFactory;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultUserSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;

/*
 * Class VSSession implements IVSSession, IVSUserSessionFactory,
 *       IVSDocumentInSession, IVSAdmin
 */

public class VSSession implements IVSSession,
                           IVSUserSessionFactory,
                           IVSDocumentInSession,
                           IVSAdmin
{
  // protected variable
  protected static VSSession      m_IVSSession = null;
  /**
   * Pool taken from VSDBCnxPool at the end of open(). It stays null until then, and close(),
   * getIVSDBCnxPool() and every data source built in createIVSUserSession depend on it.
   */
  protected IVSDBCnxPool          _IVSDBCnxPool = null ;
  /**
   * Set through setIVSCom. createIVSUserSession and addCnxRef read its socket and ports to build
   * the connection key, and both skip that work when it is null.
   */
  protected IVSCom                _IVSCom  = null;
  protected ThreadGroup           _VSThreadGroup = null;
  /**
   * Loaded by open(), which also writes effective values back into it (the chosen time zone ID and
   * the millisecond timestamp flag) so that later readers see what was actually applied. It is
   * null before open().
   */
  protected ENOVIVaultProperties   _ENOVIVaultProperties = null;
  protected String                _PropertiesFilePath = null;
  protected String                _PropertiesFileName = null;
  /**
   * Full path built by the constructor and passed as both file arguments to VaultProperties in
   * open().
   */
  protected String                _PropertiesFileFullPathName = null;
  /**
   * Maps an OId string to its user session. A session created with a context OId is stored under
   * both strings, so size() can count one session twice.
   */
  protected VSHTable              _AllIVSUserSession = null;
  /**
   * Maps a connection key to an inner VSHTable of the single-user sessions created on that
   * connection, keyed by session OId string. It is filled only when the server is not a cache
   * server.
   */
  protected VSHTable              _USVersusLocalRemotePort = null;
  /**
   * Maps the same kind of connection key to the sessions referenced through addCnxRef.
   * releaseCnxRef drains the inner table and then removes the whole entry.
   */
  protected VSHTable              _AllRemoteCnxRef = null;
  /**
   * Documents shared between user sessions, keyed by document OId string. An entry is dropped once
   * its getNumberOfUS() count is zero.
   */
  protected VSHTable              _AllIVSDocument = null;
  /**
   * MIME types read from VaultServer_UnMutable_MimeType, each stored as both key and value, and
   * queried by isMimeTypeNotVersionable.
   */
  protected VSHTable              _NotVersionableMimeTypeHT = null;

  /**
   * Becomes true only when VaultServer_Cache is exactly "true". It makes session creation and
   * removal attach and end client-side sessions, and skips the per-connection grouping.
   */
  public boolean                  _isVaultCacheServer = false;


  // public methods
  public VSSession(String propertiesFilePath, String propertiesFileName)
  {
    // Every traced method pairs beginMethod with endMethod inside a finally block, so the trace
    // stays balanced even when an exception leaves the method.
    VaultTrace.beginMethod("VSSession::VSSession(String, String)");
    try {
      _PropertiesFilePath = propertiesFilePath;
      _PropertiesFileName = propertiesFileName;
      // Example: path "/opt/vault" and name "vs.properties" give "/opt/vault/vs.properties" where
      // the file separator is "/".
      _PropertiesFileFullPathName =
        new StringBuffer().
        append(_PropertiesFilePath).
        append(System.getProperty("file.separator")).
        append(_PropertiesFileName).toString();

      // The fields are declared null, so each of these tables is freshly created here, before
      // open() or any registration can use them.
      if (null == _AllIVSUserSession)  _AllIVSUserSession = new VSHTable();
      if (null == _USVersusLocalRemotePort)  _USVersusLocalRemotePort = new VSHTable();
      if (null == _AllRemoteCnxRef)  _AllRemoteCnxRef = new VSHTable();
      if (null == _AllIVSDocument) _AllIVSDocument = new VSHTable();
      if (null == _NotVersionableMimeTypeHT) _NotVersionableMimeTypeHT = new VSHTable();
      // The static reference points at the most recently constructed instance, so building a
      // second VSSession replaces it.
      m_IVSSession = this;
    }
    finally {
      VaultTrace.endMethod("VSSession::VSSession(String, String)");
    }
  }

  //----
  // IVSSession
  //----

  /*
   * methods to work with the class
   */

  /*
   * setIVSCom(IVSCom)
   */

  public synchronized void setIVSCom(IVSCom ivsCom) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSSession::setIVSCom(IVSCom)");
    try {
      // Synchronized on the same monitor as getIVSCom and createIVSUserSession, so a session being
      // created reads a communication object that is not being replaced at the same moment.
      _IVSCom = ivsCom;
    }
    finally {
      VaultTrace.endMethod("VSSession::setIVSCom(IVSCom)");
    }
  }

  /*
   * getIVSCom()
   */

  public synchronized IVSCom getIVSCom() throws ENOVIVaultError
  {
    // May return null if setIVSCom was never called; the callers in this class check for that.
    return (_IVSCom);
  }

  /*
   * setThreadGroup()
   */

  public synchronized void setThreadGroup (ThreadGroup threadGroup) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSSession::setThreadGroup(ThreadGroup)");
    try {
      _VSThreadGroup = threadGroup;
    }
    finally {
      VaultTrace.endMethod("VSSession::setThreadGroup(ThreadGroup)");
    }
  }

  /*
   * getThreadGroup
   */

  public synchronized ThreadGroup getThreadGroup () 
  {
    VaultTrace.beginMethod("VSSession::getThreadGroup()");
    try {
      return (_VSThreadGroup);
    }
    finally {
      VaultTrace.endMethod("VSSession::getThreadGroup()");
    }
  }

  /*
   * open()
   */

  public synchronized void open() throws ENOVIVaultError
  {
    // Only the trace start sits outside the try. The finally block always closes the trace, but
    // the pool is left unopened if any property is missing or malformed.
    VaultTrace.beginMethod("VSSession::open()");

    int            minPoolSize = 0;
    int            maxPoolSize = 0;
    String         dbName = null;
    String         dbVendor = "";
    String         dbUser = "";
    String         dbPassword = "";
    String         dbSchema = "";
    String         dbServerName = "";
    String         dbServerPort = "";
    String         dbURL = null;
    String         dbDriver = null;
    String         dbTransIsoLevel = null;
    String         cstrTemp = null;
    String[]       avialableIDs = null;
    String         unMutableMimeTypes;

    int            rc = -1;
    int            iTimeZoneRawOffset;
    //-----
    VaultClientComImpl.getRequestTimeout();
    VaultClientComImpl.getUltraMinRequestTimeout();
    VaultClientComImpl.getMaxConnectRetries();
    //-----

    try
    {
      // The same full path is given for both file arguments, and "server" is the third argument.
      _ENOVIVaultProperties = new VaultProperties(
                                _PropertiesFileFullPathName,
                                _PropertiesFileFullPathName,
                                "server");

      // Only the exact lowercase "true" enables cache mode. An absent key, "TRUE" or any other
      // text leaves it false.
      cstrTemp = _ENOVIVaultProperties.getProperty("VaultServer_Cache");
      if (null == cstrTemp)
      {
        _isVaultCacheServer = false;
      }
      else
      {
        if (cstrTemp.equals("true"))
        {
          _isVaultCacheServer = true;
        }
        else
        {
          _isVaultCacheServer = false;
        }
      }

      //-----
      // Client communication timeouts and retries

      cstrTemp =
        _ENOVIVaultProperties.getProperty("VaultServer_ClientRequestTimeout");
      // Each timeout or retry key is optional. When a key is present, its value must parse as an
      // int, or Integer.parseInt throws NumberFormatException out of open().
      if (null != cstrTemp)
      {
        VaultClientComImpl.setRequestTimeout(Integer.parseInt(cstrTemp));
      }

      cstrTemp =
         _ENOVIVaultProperties.getProperty("VaultServer_ClientCriticalRequestTimeout");
      if (null != cstrTemp)
      {
        VaultClientComImpl.setUltraMinRequestTimeout(Integer.parseInt(cstrTemp));
      }

      cstrTemp =
         _ENOVIVaultProperties.getProperty("VaultServer_ClientMaxConnectRetries");
      if (null != cstrTemp)
      {
        VaultClientComImpl.setMaxConnectRetries(Integer.parseInt(cstrTemp));
      }
      //-----

      cstrTemp = _ENOVIVaultProperties.getProperty("VaultServer_DBMINPoolSize");
      // Both pool sizes are mandatory. A missing key yields null, and Integer.parseInt(null)
      // throws NumberFormatException before the pool is built.
      minPoolSize = Integer.parseInt(cstrTemp);

      cstrTemp = _ENOVIVaultProperties.getProperty("VaultServer_DBMAXPoolSize");
      maxPoolSize = Integer.parseInt(cstrTemp);

      // The raw offset defaults to 0 and is consulted only when no VaultServer_TimeZoneID is
      // configured. TimeZone.getAvailableIDs(int) expects the offset in milliseconds.
      cstrTemp =
         _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneRawOffset");
      if (null != cstrTemp)
      {
        iTimeZoneRawOffset = Integer.parseInt(cstrTemp);
      }
      else
      {
        iTimeZoneRawOffset = 0;
      }

      cstrTemp =
         _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneID");
      if (null == cstrTemp)
      {
        TimeZone    tz = null;

        // Example: offset 3600000 (one hour) asks the JDK for the IDs at UTC+1, and the first ID
        // returned is used. If the array is empty, the default time zone and the property are both
        // left unchanged.
        avialableIDs = TimeZone.getAvailableIDs(iTimeZoneRawOffset);
        if (null != avialableIDs)
        {
          if (0 < avialableIDs.length && null != avialableIDs[0])
          {
            tz = TimeZone.getTimeZone(avialableIDs[0]);
            _ENOVIVaultProperties.
                        setProperty("VaultServer_TimeZoneID" ,
                                    avialableIDs[0]);
            // TimeZone.setDefault changes the default for the whole JVM, so every thread's date
            // handling follows this choice.
            TimeZone.setDefault(tz);
          }
        }
      }
      else
      {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown value
        // sets the JVM default to GMT.
        TimeZone.setDefault(TimeZone.getTimeZone(cstrTemp));
      }

      cstrTemp = _ENOVIVaultProperties.
                         getProperty("VaultServer_MilliSecondTimestamp");
      // An absent key turns millisecond precision on and records "true". "false" turns it off, and
      // "true" or any other text leaves VaultTimestamp as it is.
      if (null == cstrTemp)
      {
        boolean milliSec = true;

        VaultTimestamp.enableMilliSecPrec();
        _ENOVIVaultProperties.
                         setProperty("VaultServer_MilliSecondTimestamp",
                                     "true");
      }
      else
      {
        if (cstrTemp.equals("false"))
        {
          boolean milliSec = false;

          VaultTimestamp.disableMilliSecPrec();
        }
        else if (true == cstrTemp.equals("true"))
        {
          boolean milliSec = true;
        }
      }

      unMutableMimeTypes =
        _ENOVIVaultProperties.
         getProperty("VaultServer_UnMutable_MimeType");
      if (null != unMutableMimeTypes)
      {
        String   tempUnMuTable = null;
        StringTokenizer unMutableMimeTypesST = null;

        // The default StringTokenizer delimiters are whitespace, so "application/pdf image/png"
        // yields two entries. A repeated type is stored under the same key again.
        unMutableMimeTypesST = new StringTokenizer(unMutableMimeTypes);
        if (null != unMutableMimeTypesST)
        {
          while (unMutableMimeTypesST.hasMoreTokens())
          {
            tempUnMuTable = unMutableMimeTypesST.nextToken();
            if (null != tempUnMuTable)
            {
              VaultTrace.println("Unmutable MimeType: " + tempUnMuTable);
              _NotVersionableMimeTypeHT.put(tempUnMuTable, tempUnMuTable);
            }
          }
        }
      }

      dbName = _ENOVIVaultProperties.
                 getProperty("VaultServer_DBName");

      dbVendor = _ENOVIVaultProperties.
                  getProperty("VaultServer_DBVendor");

      dbUser = _ENOVIVaultProperties.
                 getProperty("VaultServer_DBUser");

      dbServerName = _ENOVIVaultProperties.
                       getProperty("VaultServer_DBServerName");

      dbServerPort = _ENOVIVaultProperties.
                       getProperty("VaultServer_DBServerPort");

      // User names shorter than two characters are rejected with VAULT_E_ERROR before the password
      // is read or the pool is built.
      if (dbUser.length() < 2)
      {
        VaultTrace.println("  ERROR: DB user name length < 2");
        throw(new ENOVIVaultError(
                  "ERROR: <VAULT_E_ERROR> DB user name length < 2",
                  ENOVIVaultError.VAULT_E_ERROR));
      }

      // Any letter case of "oracle" matches. This block runs after the millisecond settings, so
      // for this vendor it overrides them: it forces second precision and rewrites the property to
      // "false" even if the file said "true".
      if (true == dbVendor.toUpperCase().equalsIgnoreCase("ORACLE"))
      {
        // With Oracle, timestamps are kept at second precision.
        boolean milliSec = false;

        VaultTimestamp.disableMilliSecPrec();
        _ENOVIVaultProperties.
                         setProperty("VaultServer_MilliSecondTimestamp",
                                     "false");
      }

      // Check if the database password is encrypted
      String isDBPasswdEncrypted =
        _ENOVIVaultProperties.getProperty("VaultServer_IsDBPasswordEncrypted");

      // Only the exact value "false" selects a clear-text password. An absent key or any other
      // value makes the stored text go through VaultServices.decrypt, with the database user name
      // as its first argument.
      if(null != isDBPasswdEncrypted && isDBPasswdEncrypted.equals("false"))
      {
        // Keep the password in clear text
        VaultTrace.println("  DB passwd is not encrypted.");
        dbPassword =
          _ENOVIVaultProperties.getProperty("VaultServer_DBPassword");
      }
      else {
        // The password in the config file is encrypted: decrypt it
        VaultTrace.println("  DB passwd is encrypted.");
        dbPassword =
          VaultServices.decrypt(dbUser,
                                _ENOVIVaultProperties.
                                   getProperty("VaultServer_DBPassword"));
      }

      dbSchema = _ENOVIVaultProperties.
                   getProperty("VaultServer_DBSchema");
      // An empty schema becomes null, and the URL, driver and isolation level below get the same
      // treatment, so the pool receives a single "not set" value for each.
      if (null != dbSchema)
      {
        if (dbSchema.equals(""))
        {
          dbSchema = null;
        }
      }

      dbURL = _ENOVIVaultProperties.
                getProperty("VaultServer_DBURL");

      dbDriver = _ENOVIVaultProperties.
                   getProperty("VaultServer_DBDriver");

      dbTransIsoLevel = _ENOVIVaultProperties.
                          getProperty("VaultServer_DBTransIsoLevel");
      // Beware, VaultServer_DBURL can be 'null'
      if (null != dbURL)
      {
        if (dbURL.equals(""))
        {
          dbURL = null;
        }
      }
      // Beware, VaultServer_DBDriver can be 'null'
      if (null != dbDriver)
      {
        if (dbDriver.equals(""))
        {
          dbDriver = null;
        }
      }

      if (null != dbTransIsoLevel)
      {
        if (dbTransIsoLevel.equals(""))
        {
          dbTransIsoLevel = null;
        }
      }

      // Initialize VSRepo from the properties
      VSRepo.initVSRepoColl(_ENOVIVaultProperties);

      // Initialises the pool with every collected setting, then fetches it and opens it. If
      // openPool throws, the field already holds the pool even though it was not opened.
      VSDBCnxPool.initVSDBCnxPool(minPoolSize,
                                  maxPoolSize,
                                  dbName,
                                  dbVendor,
                                  dbUser,
                                  dbPassword,
                                  dbSchema,
                                  dbServerName,
                                  dbServerPort,
                                  dbURL,
                                  dbDriver,
                                  dbTransIsoLevel);

      _IVSDBCnxPool = VSDBCnxPool.getIVSDBCnxPool();
      _IVSDBCnxPool.openPool();
      rc = -1;
      // The pool size is read only to trace it after opening.
      rc = _IVSDBCnxPool.getPoolSize();
      VaultTrace.println(
        "  Database connexion pool size: <" +
         rc + ">");
    }
    finally
    {
      VaultTrace.endMethod("VSSession::open()");
    }
  } // VSSession::open()

  /*
   * close()
   */

  public synchronized void close() throws ENOVIVaultError
  {
    VaultTrace.beginMethod("Begin of VSSession::close()");
    try {
      // Requires a prior successful open(), since that is what sets the pool field.
      _IVSDBCnxPool.closePool();
    }
    finally {
      VaultTrace.println("End of VSSession::close()");
      VaultTrace.endMethod("VSSession::close()");
    }
  }// IVSSession::close()

  /*
   * getIVaultProperties()
   */

  public ENOVIVaultProperties getIVaultProperties() throws ENOVIVaultError
  {
    // Returns null before open() has loaded the properties.
    return (_ENOVIVaultProperties);
  }// IVSSession::getIVaultProperties()


  /*
   * getIVSDBCnxPool()
   */

  public IVSDBCnxPool getIVSDBCnxPool() throws ENOVIVaultError
  {
    // Returns null before open() has fetched the pool.
    return (_IVSDBCnxPool);
  }// IVSSession::getIVSDBCnxPool()


  //----
  // IVSUserSessionFactory
  //----

  /*
   ** IVSUserSessionFactory methods
   */

  public Object getObject(String itfcName,
                          byte[] userSessionOid,
                          byte[] documentOid)
                          throws ENOVIVaultError
  {
    Object        userSession = null;
    IVSDocument   document = null;
    String        userSessionOidStr = null;
    String        documentOidStr = null;

    // Dispatches on the interface name. Each branch handles a single name, and a name that matches
    // none of them returns null.
    VaultTrace.println("VSSession::getObject: interface name: <" +
                        itfcName + ">");

    /*
     * Object in interface IVSUserSessionFactory and IVSAdmin
     */

    if (itfcName.equals("IVSUserSessionFactory") ||
                        itfcName.equals("IVSAdmin"))
    {
      // The factory and admin interfaces are both implemented by this object, so the caller gets
      // the session object itself and the OIds are not looked at.
      return (this);
    }

    /*
     * Object in interface IVSUserSession
     */

    if (itfcName.equals("IVSUserSession"))
    {
       userSessionOidStr =
         VaultServices.seqToString(userSessionOid);

      // getIVSUserSession throws VAULT_E_INVALIDMETHODUSE for a null OId and
      // VAULT_E_NOUSERSESSION_FOUND for an unknown one, so this branch yields a session or an
      // exception.
      userSession = getIVSUserSession(userSessionOid);
    }

    /*
     * Object in interface IVSDocument
     */

    if (itfcName.equals("IVSDocument"))
    {
       userSessionOidStr =
         VaultServices.seqToString(userSessionOid);

       documentOidStr =
         VaultServices.seqToString(documentOid);

       VaultTrace.println(
         "  INFO: Wanted User Session OId: <" + userSessionOidStr + ">");

       VaultTrace.println(
         "  INFO: Wanted Document     OId: <" + documentOidStr + ">");

       // The user session is resolved first and then asked for the document with a false second
       // argument. A missing session surfaces as the lookup's exception rather than as null.
       document =
         getIVSUserSession(userSessionOid).getDocumentByOId(documentOid, false);
       userSession = document;
    }

    // Holds the session or document from the matching branch, and null for any other interface
    // name.
    return (userSession);
  }// VSSession::getObject(...)


  /**
   * Returns the live table itself, so callers see later additions and removals and the double
   * entries stored under context OIds.
   */
  public VSHTable getIVSUserSessionColl() throws ENOVIVaultError
  {
    return  _AllIVSUserSession;
  }// VSSession::getIVSUserSessionColl()

  /**
   * Short form without master-server transaction data: null marker and host, port -1 and flag
   * false are passed to the full form.
   */
  public synchronized IVSUserSession createIVSUserSession
                      (byte[] u, byte[] ctlg, String aliasName, boolean multiUser)
                      throws ENOVIVaultError
  {
    return createIVSUserSession(u,
                                ctlg,
                                aliasName,
                                multiUser,
                                null,
                                null,
                                -1,
                                false);
  }

  /*
   ** IVSUserSessionFactory create, get and remove UserSession methods
   */

  public synchronized IVSUserSession createIVSUserSession
                      (byte[] u,
                       byte[] ctlg,
                       String aliasName,
                       boolean multiUser,
                       String masterMarker,
                       String masterHost,
                       int    masterPort,
                       boolean masterMarkerFlag)
                      throws ENOVIVaultError
  {
     VaultTrace.beginMethod(
                  "VSSession::createIVSUserSession(byte[], byte[], String)");
     String         userSessionOidStr = null;
     String         catletCtxtOidStr =null;
     String         localRemotePortStr = null;
     String         localPortStr = null;
     String         remotePortStr = null;

     IVSCom         tmIVSCom = null;
     Socket         tmSocket = null;
     InetAddress    tmLocalAddr = null;
     InetAddress    tmInetAddr = null;
     String         tmLocalAddrHostAddr = null;
     String         tmLocalAddrHostName = null;
     String         tmInetAddrHostAddr = null;
     String         tmInetAddrHostName = null;
     long           tmLocalPort = -1;
     long           tmRemotePort = -1;
     IVSDataSource  dataSource = null;
     IVSUserSession newIVSUserSession = null;

     try {
       // This OId string is the session's key in every table that holds it.
       userSessionOidStr = VaultServices.seqToString(u);
       VaultTrace.println (
         "  New UserSession to create OID: <" + userSessionOidStr + ">");

       // The context OId is optional. When it is given, the session is also registered under its
       // string.
       if (null != ctlg)
       {
         catletCtxtOidStr = VaultServices.seqToString(ctlg);
         VaultTrace.println (
           "  New UserSession to create CATlet context OId: <" +
            catletCtxtOidStr + ">");
       }
       else
       {
         VaultTrace.println (
           "  New UserSession to create CATlet context OId is null.");
       }

       // Transaction management logging
       if (true == masterMarkerFlag) {
         VaultTrace.println("  Vault Transaction master server marker   : true");
       }
       else {
         VaultTrace.println("  Vault Transaction master server marker   : false");
       }

       // Master transaction values are only traced here. They are used again only when an alias is
       // given in cache mode.
       VaultTrace.println(
                  "  Vault Transaction master server marker   : <" +
                   masterMarker + ">");

       VaultTrace.println(
                  "  Vault Transaction master server host name: <" +
                   masterHost + ">");
 
        VaultTrace.println(
                  "  Vault Transaction master server port     : <" +
                   masterPort + ">");

       // Transaction management logging

       // Build the connection key from the current socket connection
       tmIVSCom = getIVSCom();
       // Without a communication object, the ports stay -1 and the connection key stays null, so
       // the session is never grouped per connection.
       if (null != tmIVSCom)
       {
         tmSocket = tmIVSCom.getSocketConnection();
         tmLocalAddr = tmSocket.getLocalAddress();
         tmInetAddr = tmSocket.getInetAddress();

         tmLocalAddrHostAddr = tmLocalAddr.getHostAddress();
         tmLocalAddrHostName = tmLocalAddr.getHostName();
         tmInetAddrHostAddr = tmInetAddr.getHostAddress();
         tmInetAddrHostName = tmInetAddr.getHostName();

         tmLocalPort = tmIVSCom.getLocalPort();
         tmRemotePort = tmIVSCom.getRemotePort();

         localPortStr = String.valueOf(tmLocalPort);
         remotePortStr = String.valueOf(tmRemotePort);

         // The key is made of the local port, the remote port and
         // the remote host address
         localRemotePortStr = new StringBuffer().
                                   append(localPortStr).
                                   append(remotePortStr).
                                   append(tmInetAddrHostAddr).
                                   toString();

         VaultTrace.println(
           "  INFO: RemoteHostAddress        : <" + tmInetAddrHostAddr + ">");

         VaultTrace.println(
           "  INFO: RemoteHostName           : <" + tmInetAddrHostName + ">");

         VaultTrace.println(
           "  INFO: LocalHostAddress         : <" + tmLocalAddrHostAddr + ">");

         VaultTrace.println(
           "  INFO: LocalHostName            : <" + tmLocalAddrHostName + ">");

         VaultTrace.println(
           "  INFO: Local  communication port: <" +
            localPortStr + ">");

         VaultTrace.println(
           "  INFO: Remote communication port: <" +
            remotePortStr + ">");

         VaultTrace.println(
           "  INFO: LocalRemote          port: <" +
           localRemotePortStr + ">");
       }// if (null != tmIVSCom)

       // The data source receives the pool opened by open(), this object and the user OId, so
       // open() must have succeeded first.
       dataSource = 
         (IVSDataSource)new VSDataSource(_IVSDBCnxPool, this, u);
       VaultTrace.println("  INFO: New datasource created.");
       // The session is built with the ports and key so that removeIVSUserSession can later find
       // its per-connection table. The data source is linked back to it on the next step, because
       // each object needs the other.
       newIVSUserSession =
         new VSUserSession(u,
                           ctlg,
                           dataSource,
                           this,
                           tmLocalPort,
                           tmRemotePort,
                           localRemotePortStr);

       // Set the session in the data source, so that the data source 
       // can call the session when needed.
       dataSource.setIVSUserSession(newIVSUserSession);


       // Set 'true/false' value for multi user mode.
       newIVSUserSession.setMultiUser(multiUser);

       // For the Vault Cache Server, attach to the new session the
       // user session obtained from the Vault Java client.

       if (true == _isVaultCacheServer)
       { // Get a ENOVIVaultUserSession object
         String         multiUserStr = null;
         ENOVIVaultSession compagnonVaultSession = null;

         VaultTrace.println("  Vault Cache Server session.");
         VaultTrace.println("  Vault Alias Name: <" + aliasName + ">");

         // In cache mode, a non-empty alias is needed to attach a client-side session. A vault
         // session is fetched with the OId string and master values, and its getUserSession
         // receives the multi-user flag as "true" or "false" text plus this server's name, host
         // name and daemon port.
         if (null != aliasName && false == aliasName.equals(""))
         {
           compagnonVaultSession =
             ENOVIVaultSessionFactory.getVaultSession(userSessionOidStr,
                                                      masterMarker,
                                                      masterHost,
                                                      masterPort,
                                                      masterMarkerFlag);
           if (true == multiUser)
           {
             multiUserStr = "true";
           }
           else
           {
             multiUserStr = "false";
           }
           // VaultServer_DaemonPort must parse as an int. If it does not, or the client call
           // fails, the exception leaves before the session is registered anywhere.
           newIVSUserSession.setCachedUserSession(
             compagnonVaultSession.getUserSession(
               u,
               aliasName,
               ctlg,
               null,
               multiUserStr,
               _ENOVIVaultProperties.getProperty("VaultServer_Name"),
               _ENOVIVaultProperties.getProperty("VaultServer_HostName"),
               Integer.parseInt(_ENOVIVaultProperties.
                                  getProperty("VaultServer_DaemonPort"))));
           newIVSUserSession.setAliasName(aliasName);
         }
         else
         {
           VaultTrace.println("  No Vault Alias Name given.");
         }
       }
       else
       {
         VaultTrace.println("  Not a Vault Cache Server session.");
         if (null == aliasName)
         {
           VaultTrace.println("  No Vault Alias Name given.");
         }
       }

       // Registration happens only after the session is fully set up. The same object goes in
       // under its OId and, when present, its context OId.
       _AllIVSUserSession.put(userSessionOidStr, newIVSUserSession);
       if (null != catletCtxtOidStr)
       {
         _AllIVSUserSession.put(catletCtxtOidStr, newIVSUserSession);
       }

       // The Vault Cache server does not track the user sessions
       // per connection in _USVersusLocalRemotePort.
       if (false == _isVaultCacheServer)
       {
         // Only single-user sessions on a non-cache server that have a connection key are grouped
         // per connection. Multi-user sessions are left out.
         if (false == multiUser)
         {
           if (null != localRemotePortStr)
           {
             // The existing inner table is fetched or a new one is created, the session is added
             // by OId, and the table is stored back under the key. Storing it back is what makes a
             // newly created table visible.
             VSHTable userSessionHashtable =
                         (VSHTable)_USVersusLocalRemotePort.get(localRemotePortStr);
             if (null == userSessionHashtable)
             {
               userSessionHashtable = new VSHTable();
             }
             userSessionHashtable.put(
                                    userSessionOidStr,
                                    newIVSUserSession);
             _USVersusLocalRemotePort.
                    put(
                      localRemotePortStr,
                      userSessionHashtable);
           }
         }
         else {
           VaultTrace.println("INFO: VaultClient_MultiUser is true.");
         }
       }
       else {
         VaultTrace.println("INFO: Cache Vault Server.");
       }
       return newIVSUserSession;
     }
     finally {
       VaultTrace.endMethod("VSSession::createIVSUserSession(byte[], byte[], String)");
     }
  }// createIVSUserSession(byte[], byte[], String, boolean, String, String, int, boolean)

  /**
   * Not synchronized. Because sessions are stored under both strings, either the session OId or
   * the context OId finds the session. The checks after a hit only trace which key matched, and
   * the session is returned either way.
   */
  public IVSUserSession getIVSUserSession (byte[] sessionOid)
                                           throws ENOVIVaultError
  {
    String            userSessionOidStr = null;
    IVSUserSession    newIVSUserSession = null;
    byte[]            userSessionOid = null;
    byte[]            catletCtxtOid = null;
    String            catletCtxtOidStr = null;

    // A null OId is rejected with VAULT_E_INVALIDMETHODUSE before any conversion.
    if (null == sessionOid)
    {
      VaultTrace.println(
        "  ERROR: VSSession::getIVSUserSession: OId parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!");
      throw(new ENOVIVaultError(
        "ERROR: VSSession::getIVSUserSession: OId parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!",
        ENOVIVaultError.VAULT_E_INVALIDMETHODUSE));
    }

    // OId represented as a String
    userSessionOidStr = VaultServices.seqToString(sessionOid);

    VaultTrace.println (
        "VSSession::getIVSUserSession: Vault User Session to get OId: <"+
        userSessionOidStr + ">");

    // Find 'IVSUserSession' by OId in the 'All User Session' hashtable
    newIVSUserSession = (IVSUserSession)
            _AllIVSUserSession.get(userSessionOidStr);
    if (null != newIVSUserSession)
    {
      // Check 'IVSUserSession' by OId

      VaultTrace.println("  IVSUserSession found.");
      userSessionOid = newIVSUserSession.getOId();
      catletCtxtOid = newIVSUserSession.getCATletCtxtOId();
      if (null != userSessionOid)
      {
        if (userSessionOidStr.
              equals(VaultServices.seqToString(userSessionOid))) {
          VaultTrace.println("  INFO: Vault User Session found by OId.");
        }
      }
      else
      {
        VaultTrace.println("  INFO: Vault User Session OId is null.");
      }

      if (null != catletCtxtOid)
      {
        catletCtxtOidStr = VaultServices.seqToString(catletCtxtOid);
        VaultTrace.println(
        "  INFO: Vault User Session CATlet context OId: <"+
         catletCtxtOidStr + ">");
        if (userSessionOidStr.equals(catletCtxtOidStr)) {
          VaultTrace.println("  INFO: Vault User Session found by CATlet context OId.");
        }
      }

      return newIVSUserSession;
    }
    VaultTrace.println("  ERROR: IVSUserSession NOT found!!!");
    // An unknown key throws VAULT_E_NOUSERSESSION_FOUND instead of returning null, unlike
    // getIVSDocument.
    throw(new ENOVIVaultError(
      "ERROR: IVSUserSession NOT found!!!",
      ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND));
  } // IVSUserSessionFactory::getIVSUserSession(byte[])

  /**
   * Not synchronized itself; it delegates to the synchronized overload with abort set to true.
   */
  public void removeIVSUserSession ( byte[] key )
                throws ENOVIVaultError
  {
    // Default behaviour: abort the transaction started by the client.
    removeIVSUserSession(key, true);
  } // removeIVSUserSession(byte[])

  /**
   * Steps in order: find the session by key, abort and close it, drop both of its keys from
   * _AllIVSUserSession, leave its connection group, end the client-side session in cache mode,
   * then purge documents no session uses.
   */
  public synchronized void removeIVSUserSession (byte[] key , 
                                                 boolean abort)
                throws ENOVIVaultError
  {
    IVSUserSession    userSession = null;
    VSHTable          userSessionHashtable = null;
    String            localRemotePortStr = null;
    long              localPort = -1;
    long              remotePort = -1;
    String            localPortStr = null;
    String            remotePortStr = null;
    String            userSessionOidStr = null;
    String            keyStr = null;
    byte[]            userSessionOid = null;
    byte[]            catletCtxtOid = null;
    String            catletCtxtOidStr = null;
    ENOVIVaultSession compagnonVaultSession = null;
    ENOVIVaultUserSession cachedUserSession = null;
    Enumeration       myEnum = null;
    IVSDocument       document = null;
    String            documentOidStr = null;

    VaultTrace.beginMethod("VSSession::removeIVSUserSession(byte[], boolean) begin");
    try {
      // A null key is rejected with VAULT_E_INVALIDMETHODUSE.
      if (null == key)
      {
        VaultTrace.println(
          "  ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!");
        throw(new ENOVIVaultError(
          "ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!",
          ENOVIVaultError.VAULT_E_INVALIDMETHODUSE));
      }

      // Extract the Oid represented as a String
      keyStr = VaultServices.seqToString(key);

      VaultTrace.println (
          "  INFO: Vault User Session to remove KEY: <"+
           keyStr + ">");

      // Find 'IVSUserSession' by Key in the 'All User Session' hashtable
      userSession = (IVSUserSession)
              _AllIVSUserSession.get(keyStr);
      // An unknown key throws VAULT_E_NOUSERSESSION_FOUND before anything is changed.
      if (null == userSession)
      {
        VaultTrace.println("  ERROR: IVSUserSession NOT found!!!");
        throw(new ENOVIVaultError(
          "ERROR: IVSUserSession NOT found!!!",
          ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND));
      }
      // abort(abort) runs before close(). If either throws, the session stays in every table,
      // because the removals below are skipped.
      userSession.abort(abort);
      userSession.close();
      userSessionOid = userSession.getOId();
      catletCtxtOid = userSession.getCATletCtxtOId();
      if (null != userSessionOid)
      {
        userSessionOidStr = VaultServices.seqToString(userSessionOid);
        VaultTrace.println (
          "  INFO: Vault User Session to remove OId: <"+
           userSessionOidStr + ">");
        if (keyStr.equals(userSessionOidStr)) {
          VaultTrace.println("  INFO: Vault User Session Key is OId.");
        }
        else {
          VaultTrace.println("  INFO: Vault User Session Key is not OId.");
        }
        // Removal uses the session's own OId and context OId, not the key passed in. Whichever key
        // found the session, both entries disappear.
        _AllIVSUserSession.remove(userSessionOidStr);
      }
      else
      {
        VaultTrace.println("  INFO: Vault User Session OId is null.");
      }

      if (null != catletCtxtOid)
      {
        catletCtxtOidStr = VaultServices.seqToString(catletCtxtOid);
        VaultTrace.println (
          "  INFO: Vault User Session to remove CATlet context OId: <"+
           catletCtxtOidStr + ">");
        if (keyStr.equals(catletCtxtOidStr)) {
          VaultTrace.println("  INFO: Vault User Session Key is CATlet context OId.");
        }
        else {
          VaultTrace.println("  INFO: Vault User Session Key is not CATlet context OId.");
        }
        _AllIVSUserSession.remove(catletCtxtOidStr);
      }
      else
      {
        VaultTrace.println("  INFO: Vault User Session CATlet context OId is null.");
      }

      VaultTrace.println(
        "  IVSUserSession removed from _AllIVSUserSession collection.");

      // These are the ports and key recorded when the session was created; the key is null if
      // there was no communication object then.
      localPort = userSession.getTMLocalPort();
      remotePort = userSession.getTMRemotePort();
      localPortStr = String.valueOf(localPort);
      remotePortStr = String.valueOf(remotePort);
      localRemotePortStr = userSession.getTMInetAddressLocalRemotePort();

      VaultTrace.println(
        "  INFO: Local  communication port: <" + localPortStr+ ">");

      VaultTrace.println(
        "  INFO: Remote communication port: <" + remotePortStr + ">");

      VaultTrace.println(
        "  INFO: LocalRemote          port: <" +
        localRemotePortStr + ">");

      if (null != localRemotePortStr)
      {
        userSessionHashtable = (VSHTable)
                             _USVersusLocalRemotePort.get(localRemotePortStr);
        if (null != userSessionHashtable)
        {
          if (null != userSessionOidStr)
          {
            // The session is removed from the inner table under both of its strings, since either
            // may have been used.
            userSessionHashtable.remove(userSessionOidStr);
          }
          if (null != catletCtxtOidStr)
          {
            userSessionHashtable.remove(catletCtxtOidStr);
          }

          VaultTrace.println(
            "  IVSUserSession removed from _USVersusLocalRemotePort collection.");

          VaultTrace.println(
            "    LocalRemotePort User Session Vector size: <" +
             userSessionHashtable.size() + ">");

          // An empty inner table is removed, so closed connections do not leave stale keys behind.
          if (0 == userSessionHashtable.size())
          {
            _USVersusLocalRemotePort.remove(localRemotePortStr);
          }
        }
      }

      if (true == _isVaultCacheServer)
      { // endUserSession for Java Vault Client
        VaultTrace.println("  Vault Cache Server session.");
        // Cache mode only. The vault session is fetched by the OId string with no master values.
        // The cached user session is ended only when abort is true, and endVaultSession always
        // receives the abort flag when a vault session was returned.
        compagnonVaultSession =
                 ENOVIVaultSessionFactory.getVaultSession(userSessionOidStr,
                                                           null,
                                                           null,
                                                           -1,
                                                           false);
        if (null != compagnonVaultSession)
        {
          // Get first the corresponding 'ENOVIVaultUserSession' object returned
          // by Vault Java client
          cachedUserSession = userSession.getCachedUserSession();
          if (null != cachedUserSession && true == abort)
          {
            compagnonVaultSession.endUserSession(cachedUserSession, false);
          }

          ENOVIVaultSessionFactory.endVaultSession(compagnonVaultSession, abort);
        }
      }
      else
      {
        VaultTrace.println("  Not a Vault Cache Server session.");
      }

      // Remove the Vault documents no longer used by any user session.
      myEnum = null;
      document = null;
      documentOidStr = null;

      // Scans every shared document and removes each one whose user-session count is zero,
      // including documents the removed session never used.
      myEnum = _AllIVSDocument.elements();

      while (myEnum.hasMoreElements() == true)
      {
        document = (IVSDocument)myEnum.nextElement();
        if (0 == document.getNumberOfUS())
        {
          documentOidStr = VaultServices.seqToString(document.getOId());
          _AllIVSDocument.remove(documentOidStr);
          VaultTrace.println("  Object Vault document <"  +
                documentOidStr +
                "> removed from _AllIVSDocument collection.");
        }
      }
      VaultTrace.println("  Dump of VSSession collection state:");
      // This count includes both entries of sessions that have a context OId.
      VaultTrace.println(
        "    Number of elements in IVSUserSession collection: <" +
         _AllIVSUserSession.size() + ">");
      VaultTrace.println(
        "    Number of elements in IVSDocument    collection: <" +
         _AllIVSDocument.size() + ">");
    }
    finally {
      VaultTrace.endMethod("VSSession::removeIVSUserSession(byte[]) end");
    }
  } // removeIVSUserSession(byte[], boolean)

  /**
   * Returns true when the string matches either a session OId or a context OId, because both are
   * keys in the same table.
   */
  public boolean isUserSession(byte[] oId) throws ENOVIVaultError
  {
    boolean    isUserSession = false;
    String     oIdStr = null;
    IVSUserSession   userSession = null;

    VaultTrace.beginMethod("VSSession::isUserSession(byte[])");
    try {
      oIdStr = VaultServices.seqToString(oId);
      VaultTrace.println("  OID to test: <" + oIdStr + ">");

      userSession = (IVSUserSession)_AllIVSUserSession.get(oIdStr);

      if (null != userSession) {
        VaultTrace.println("  It is a User Session");
        isUserSession = true;
      }
      else {
        VaultTrace.println("  Not a User Session");
      }
      return (isUserSession);
    }
    finally {
      VaultTrace.endMethod("VSSession::isUserSession(byte[])");
    }
  }

  //----
  //IVSDocumentInSession
  //----

  /*
   ** IVSDocumentInSession methods
   */

  public VSHTable getIVSDocInSessionColl()
  {
    // Returns the live document table rather than a copy.
    return _AllIVSDocument;
  }

  /**
   * Stores the document under the string of k. Nothing checks that k matches the document's own
   * OId, so the caller must pass a matching key.
   */
  public IVSDocument addIVSDocument (byte[] k, IVSDocument doc )
                                      throws ENOVIVaultError
  {
    String            documentOidStr = null;
    IVSDocument       document = null;

    documentOidStr = VaultServices.seqToString(k);

    VaultTrace.println (
      "VSSession::addIVSDocument: Document to add OID: <"+
        documentOidStr + ">");

    // Returns the document previously stored under this OId, if any
    document = (IVSDocument)
                   _AllIVSDocument.put(documentOidStr, doc);
    return (document);
  }// addIVSDocument

  /**
   * Returns null for an unknown OId rather than throwing, so callers must check the result.
   */
  public IVSDocument getIVSDocument (byte[] k) throws ENOVIVaultError
  {
    String            documentOidStr = null;
    IVSDocument       document = null;

    documentOidStr = VaultServices.seqToString(k);

    VaultTrace.println (
      "VSSession::getIVSDocument: Document to get OID: <"+
        documentOidStr + ">");

    document = (IVSDocument)
              _AllIVSDocument.get(documentOidStr);

    if (null != document)
    {
      VaultTrace.println("  Document found in AllIVSDocument.");
    }
    else {
      VaultTrace.println("  Document not found in AllIVSDocument.");
    }
    return (document);
  } // getIVSDocument

  /**
   * A document is removed only when no user session holds it. An unknown OId counts as zero, so
   * the removal is attempted and only a warning is traced.
   */
  public void removeIVSDocument (byte[] k) throws ENOVIVaultError
  {
    String            documentOidStr = null;
    int               rc = -1;
    IVSDocument       document = null;
    Object            doc = null;

    VaultTrace.beginMethod("VSSession::removeIVSDocument(byte[])");
    try {
      documentOidStr = VaultServices.seqToString(k);

      VaultTrace.println (
        "  Document to remove OID: <"+
          documentOidStr + ">");

      document = (IVSDocument)
        _AllIVSDocument.get(documentOidStr);

      if (null != document)
      {
        rc = document.getNumberOfUS();
      }
      else
      {
        rc = 0;
      }

      // Example: a document held by two sessions gives a count of 2 and is kept. Once its count
      // drops to 0, the next call removes it.
      if (0 == rc)
      {
        VaultTrace.println(
          "  No other User Session are accessing the document. It can be removed.");
        doc = _AllIVSDocument.remove(documentOidStr);
        if (null != doc )
        {
          VaultTrace.println("  IVSDocument removed.");
        }
        else
        {
          VaultTrace.println("  WARNING: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
        }
      }
      else {
        VaultTrace.println(
          "  Others User Session are accessing the document. It cannot be removed.");
      }
      VaultTrace.println (
        "  _AllIVSDocument.size(): <"+
          _AllIVSDocument.size() + ">");
    }
    finally {
      VaultTrace.endMethod("VSSession::removeIVSDocument(byte[])");
    }
  } // removeIVSDocument


  //----
  //IVSAdmin
  //----

  /*
   ** IVSAdmin methods
   */

  public void shutdown (int i) throws ENOVIVaultError
  {
    // The license is released first, and any Throwable from that release is only printed to
    // stderr, so the exit still happens. endMethod is called explicitly because System.exit does
    // not return.
    VaultTrace.beginMethod("VSSession::shutdown(int)");

    if (null != VaultServerMain._VaultServerMain.m_VSLicensing)
    {
      try {
        VaultServerMain._VaultServerMain.m_VSLicensing.releaseLicense();
      }
      catch (Throwable e1) {
        System.err.println(
          "ERROR: VaultServerMain::EndApplication: release license:" +
          "<ThrowableException>: <" + e1.toString() + ">");
      }
    }
    VaultTrace.endMethod("VSSession::shutdown(int)");
    System.exit(0); 
  } // shutdown(int)

  public int setVSTraceLevel (int level) throws ENOVIVaultError
  {
    int       previousLevel = 0;

    VaultTrace.beginMethod("VSSession::setVSTraceLevel(int)");

    try {
      // Returns the previous level from VaultTrace. Example: setting 3 records "ON", and setting 0
      // or a negative level records "OFF". Before open() the properties are null, so only the
      // trace level changes.
      previousLevel = VaultTrace.setTraceLevel(level);
      ENOVIVaultProperties vaultProp = getIVaultProperties();
      if (null != vaultProp)
      {
        if (0 < level)
        {
          vaultProp.setProperty("VaultServer_Trace", "ON");
        }
        else
        {
          vaultProp.setProperty("VaultServer_Trace", "OFF");
        }
      }
      return (previousLevel);
    }
    finally {
      VaultTrace.endMethod("VSSession::setVSTraceLevel(int)");
    }
  }// setVSTraceLevel

  public int getVSTraceLevel () throws ENOVIVaultError
  {
    int level = 0;

    // Read straight from VaultTrace and not from the VaultServer_Trace property, so it reflects
    // the last level that was set.
    level = VaultTrace.getTraceLevel();

    return (level);
  }// getVSTraceLevel

  public void reloadProperties () throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSSession::reloadProperties()");
    try {
      // Delegates to the server main object, which must already be assigned.
      VaultServerMain._VaultServerMain.reloadProperties();
    }
    finally {
      VaultTrace.endMethod("VSSession::reloadProperties()");
    }
  }// reloadProperties

  public void onLine() throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSSession::onLine()");
    try {
      // Delegates the on-line switch to the server main object.
      VaultServerMain._VaultServerMain.onLine();
    }
    finally {
      VaultTrace.endMethod("VSSession::onLine()");
    }
  }// onLine

  public void offLine() throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSSession::offLine()");
    try {
      // Delegates the off-line switch to the server main object.
      VaultServerMain._VaultServerMain.offLine();
    }
    finally {
      VaultTrace.endMethod("VSSession::offLine()");
    }
  }// offLine

  ////

  public void addCnxRef(IVSUserSession userSession) throws ENOVIVaultError
  {
    IVSCom         tmIVSCom = null;
    Socket         tmSocket = null;
    InetAddress    tmLocalAddr = null;
    InetAddress    tmInetAddr = null;
    String         tmLocalAddrHostAddr = null;
    String         tmLocalAddrHostName = null;
    String         tmInetAddrHostAddr = null;
    String         tmInetAddrHostName = null;
    long           tmLocalPort = -1;
    long           tmRemotePort = -1;
    String         localPortStr = null;
    String         remotePortStr = null;
    String         remoteCnxRacine = null;
    VSHTable       tmHTable    = null;
    String         userSessionOidStr = null;

    VaultTrace.beginMethod("VSSession::addCnxRef()");

    try {
      // Does nothing unless both a communication object and a session are present.
      tmIVSCom = getIVSCom();
      if (null != tmIVSCom && null != userSession)
      {
        tmSocket = tmIVSCom.getSocketConnection();
        tmLocalAddr = tmSocket.getLocalAddress();
        tmInetAddr = tmSocket.getInetAddress();

        tmLocalAddrHostAddr = tmLocalAddr.getHostAddress();
        tmLocalAddrHostName = tmLocalAddr.getHostName();
        tmInetAddrHostAddr = tmInetAddr.getHostAddress();
        tmInetAddrHostName = tmInetAddr.getHostName();

        tmLocalPort = tmIVSCom.getLocalPort();
        tmRemotePort = tmIVSCom.getRemotePort();

        // Same key layout as in createIVSUserSession. releaseCnxRef rebuilds the key from the
        // Socket's own local and remote ports, so it finds this table only if they equal the ports
        // reported here.
        localPortStr = String.valueOf(tmLocalPort);
        remotePortStr = String.valueOf(tmRemotePort);

        // The key is made of the local port, the remote port and
        // the remote host address
        remoteCnxRacine = new StringBuffer().
                              append(localPortStr).
                              append(remotePortStr).
                              append(tmInetAddrHostAddr).
                              toString();

        VaultTrace.println(
          "  INFO: RemoteHostAddress        : <" + tmInetAddrHostAddr + ">");

        VaultTrace.println(
          "  INFO: RemoteHostName           : <" + tmInetAddrHostName + ">");

        VaultTrace.println(
          "  INFO: LocalHostAddress         : <" + tmLocalAddrHostAddr + ">");

        VaultTrace.println(
          "  INFO: LocalHostName            : <" + tmLocalAddrHostName + ">");

        VaultTrace.println(
          "  INFO: Local  communication port: <" +
           localPortStr + ">");

        VaultTrace.println(
          "  INFO: Remote communication port: <" +
           remotePortStr + ">");

        VaultTrace.println(
          "  INFO: LocalRemote          port: <" +
          remoteCnxRacine + ">");

        // Now, find the User Session and increase its reference count

        userSessionOidStr = VaultServices.seqToString(userSession.getOId());

        VaultTrace.println (
          "  INFO: Vault User Session to addRef OId: <"+
           userSessionOidStr + ">");

        // Check if it is the first UserSession of the remote host
        tmHTable = (VSHTable)_AllRemoteCnxRef.
                     get(remoteCnxRacine);
        // A session is counted at most once per connection. addRef runs only when the session is
        // newly added to that connection's table, so repeated calls on the same connection leave
        // the count unchanged.
        if (null != tmHTable)
        {
          if (null == (IVSUserSession)tmHTable.get(userSessionOidStr))
          {
            // Increase reference counter for the User Session itself
            // and add it to the table
            VaultTrace.println(
              "  INFO: Vault User Session added to VSHTable.");
            tmHTable.put(userSessionOidStr, userSession);
            userSession.addRef();
          }
          else
          {
            VaultTrace.println(
              "  INFO: Vault User Session already in VSHTable.");
          }
        }
        else
        {
          // First User Session for this connection: create its table
          VaultTrace.println(
            "  INFO: new VSHTable creation for LocalRemotePort: <" +
            remoteCnxRacine + ">");
          // This is the first reference for this connection: its table is created, the session
          // added, and the table registered before the count is raised.
          tmHTable = new VSHTable();
          tmHTable.put(userSessionOidStr, userSession);
          _AllRemoteCnxRef.put(remoteCnxRacine, tmHTable);
          // Finally, increase reference counter for the User Session
          userSession.addRef();
        }
      }// if null != ivsCom && null != userSession
    }
    finally {
      VaultTrace.endMethod("VSSession::addCnxRef()");
    }
  } // addCnxRef(IVSUserSession)

  /**
   * The argument must be a Socket, or the cast throws ClassCastException. A null argument does
   * nothing.
   */
  public void releaseCnxRef(Object so) throws ENOVIVaultError
  {
    Socket         tmSocket = null;
    InetAddress    tmLocalAddr = null;
    InetAddress    tmInetAddr = null;
    String         tmLocalAddrHostAddr = null;
    String         tmLocalAddrHostName = null;
    String         tmInetAddrHostAddr = null;
    String         tmInetAddrHostName = null;
    long           tmLocalPort = -1;
    long           tmRemotePort = -1;
    String         localPortStr = null;
    String         remotePortStr = null;
    String         remoteCnxRacine = null;
    VSHTable       tmHTable    = null;
    Enumeration    tmEnumereHTableElements = null;
    IVSUserSession tmIVSUserSession = null;
    byte[]         tmByteArray = null;
    String         userSessionOidStr = null;
    
    VaultTrace.beginMethod("VSSession::releaseCnxRef()");

    try {
      if (null != so)
      {
        tmSocket = (Socket)so;
        tmLocalAddr = tmSocket.getLocalAddress();
        tmInetAddr = tmSocket.getInetAddress();

        tmLocalAddrHostAddr = tmLocalAddr.getHostAddress();
        tmLocalAddrHostName = tmLocalAddr.getHostName();
        tmInetAddrHostAddr = tmInetAddr.getHostAddress();
        tmInetAddrHostName = tmInetAddr.getHostName();

        // The key uses the socket's local port and its remote port, which must match the values
        // addCnxRef used on the same connection.
        tmLocalPort = tmSocket.getLocalPort();
        tmRemotePort = tmSocket.getPort();

        localPortStr = String.valueOf(tmLocalPort);
        remotePortStr = String.valueOf(tmRemotePort);

        // The key is made of the local port, the remote port and
        // the remote host address
        remoteCnxRacine = new StringBuffer().
                              append(localPortStr).
                              append(remotePortStr).
                              append(tmInetAddrHostAddr).
                              toString();

        VaultTrace.println(
          "  INFO: RemoteHostAddress        : <" + tmInetAddrHostAddr + ">");

        VaultTrace.println(
          "  INFO: RemoteHostName           : <" + tmInetAddrHostName + ">");

        VaultTrace.println(
          "  INFO: LocalHostAddress         : <" + tmLocalAddrHostAddr + ">");

        VaultTrace.println(
          "  INFO: LocalHostName            : <" + tmLocalAddrHostName + ">");

        VaultTrace.println(
          "  INFO: Local  communication port: <" +
           localPortStr + ">");

        VaultTrace.println(
          "  INFO: Remote communication port: <" +
           remotePortStr + ">");

        VaultTrace.println(
          "  INFO: LocalRemote          port: <" +
          remoteCnxRacine + ">");

        // Now, find all the User Sessions and decrease each
        // one reference count
        tmHTable = (VSHTable)_AllRemoteCnxRef.get(remoteCnxRacine);
        // Each session on this connection is released once and taken out of the inner table. The
        // connection's whole entry is then removed, so a second release on the same socket finds
        // nothing.
        if (null != tmHTable)
        {
          // Now, release the reference on all User Sessions
          tmEnumereHTableElements = tmHTable.elements();
          while ((tmEnumereHTableElements.hasMoreElements() == true))
          {
            tmIVSUserSession =
               (IVSUserSession)tmEnumereHTableElements.nextElement();
            if (null != tmIVSUserSession)
            {
              tmByteArray = tmIVSUserSession.getOId();
              userSessionOidStr = VaultServices.seqToString(tmByteArray);
              tmIVSUserSession.release();
              tmHTable.remove(userSessionOidStr);
              // Example: a session referenced from two connections has a count of 2. Releasing the
              // first leaves 1 and keeps it, and releasing the second reaches 0 and removes it.
              // The table check skips sessions already removed elsewhere.
              if (0 == tmIVSUserSession.getRefCount() &&
                  null != _AllIVSUserSession.get(userSessionOidStr))
              {
                // No more references: remove the User Session
                VaultTrace.println (
                  "  INFO: Vault User Session to remove OId: <"+
                   userSessionOidStr + ">");
                // The one-argument form aborts the client's transaction before closing the
                // session.
                removeIVSUserSession(tmByteArray);
              }
            }
          } // while
          _AllRemoteCnxRef.remove(remoteCnxRacine);
        }// if null != tmHTable
      }// if null != so
    }
    finally {
      VaultTrace.endMethod("VSSession::releaseCnxRef()");
    }
  } // releaseCnxRef(Object)

  /**
   * True only when the type appears in the list loaded by open(). A null type, no configured list,
   * or a call before open() all give false.
   */
  public boolean isMimeTypeNotVersionable(String mimeType)
  {
    boolean unmutable = false;

    if (null != _NotVersionableMimeTypeHT)
    {
      if (null != mimeType)
      {
        if (null != _NotVersionableMimeTypeHT.get(mimeType))
        {
          unmutable = true;
        }
      }
    }
    return unmutable;
  }
} // VSSession
