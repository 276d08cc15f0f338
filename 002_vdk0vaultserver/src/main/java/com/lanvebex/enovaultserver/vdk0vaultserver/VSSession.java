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
import java.util.TimeZone;

/**
 *    VSSession Object Vault Serveur class.
 *
 * The VSSession is the entry point into the Object Vault.
 * Its purpose is to control the Object Vault context it represents
 * and to give access to Vault User Sessions and Vault Documents.
 **/
public class VSSession
      implements IVSSession, IVSUserSessionFactory, IVSDocumentInSession, IVSAdmin {

   //===============================
   //    Class Instance Variable
   //===============================
   // Default instance of VSSession
   protected static VSSession m_IVSSession = null;

   //===============================
   //        Class variable
   //===============================
   // Collection of all opened
   // Vault User Session(s)
   protected VSHTable _AllIVSUserSession;
   // Collection of all opened
   // Vault User Session(s) per local
   // and remote ports
   protected VSHTable _USVersusLocalRemotePort;
   // Collection of all opened Vault User Session(s) per counting ref:
   // VSHTable { K=LocalRemotePort key, V=VSHTable { K=oid, V=IVSUserSession } }
   protected VSHTable _AllRemoteCnxRef;
   // Collection of all IVSDocument concurrently
   // accessed in the VSSession
   protected VSHTable _AllIVSDocument;
   // Connection Pool
   protected IVSDBCnxPool _IVSDBCnxPool;
   // IVSCom
   protected IVSCom _IVSCom = null;
   // Vault Server Thread Group
   protected ThreadGroup _VSThreadGroup = null;
   // Path to properties file
   protected String _PropertiesFilePath = null;
   // Properties file name
   protected String _PropertiesFileName = null;
   // Full path of the properties file
   protected String _PropertiesFileFullPathName = null;
   // Vault properties
   protected ENOVIVaultProperties _ENOVIVaultProperties = null;
   // Cache Vault Server flag
   public boolean _isVaultCacheServer = false;

   //======================================
   // Constructor(s) & Destructor(s)
   //======================================
   /**
    * This is the Object Vault Session abstraction
    * constructor.
    *
    * @param paramFilePath String Properties file path
    * @param paramFileName String Properties file name
    */
   public VSSession(String paramFilePath, String paramFileName) {

      VaultTrace.beginMethod("VSSession::VSSession(String, String)");
      try {
         // Copie the propertie file path and name
         _PropertiesFilePath = paramFilePath;
         _PropertiesFileName = paramFileName;
         // Example: path "/opt/vault" and name "server.properties" give
         // "/opt/vault/server.properties" where the separator is "/".
         _PropertiesFileFullPathName = _PropertiesFilePath + System.getProperty("file.separator") + _PropertiesFileName;

         // On a new instance these fields are always null at this point, so the constructor always
         // creates every table.
         if (null == _AllIVSUserSession) _AllIVSUserSession = new VSHTable();
         if (null == _USVersusLocalRemotePort) _USVersusLocalRemotePort = new VSHTable();
         if (null == _AllRemoteCnxRef) _AllRemoteCnxRef = new VSHTable();
         if (null == _AllIVSDocument) _AllIVSDocument = new VSHTable();

         // Default instance of VSSession
         m_IVSSession = this;
      }
      finally {
         VaultTrace.endMethod("VSSession::VSSession(String, String)");
      }
   }

   //=====================================
   // Public method(s)
   //=====================================
   /**
    * sets the IVSCom class or superclass for this vault session.<br><pre>
    * Requirement
    * 	GIVEN that the IVSCom is set for any<br>
    *       vault session
    * 	WHEN I call setIVSCom
    *       THEN the IVSCom is set</pre>
    *
    * @param paramIVSCom
    * @throws ENOVIVaultError
    **/
   public synchronized void setIVSCom(IVSCom paramIVSCom) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::setIVSCom(IVSCom)");
      try {
         // setIVSCom and createIVSUserSession share this object's lock. The connection used for a
         // session's port key therefore cannot change while that session is being created.
         _IVSCom = paramIVSCom;
      }
      finally {
         VaultTrace.endMethod("VSSession::setIVSCom(IVSCom)");
      }
   }

   /**
    * gets the IVSCom class or superclass comprising the vault session. <pre>
    * Requirement
    * 	GIVEN that an IVSCom is set for any<br>
    * 	vault session
    * 	WHEN I call getIVSCom
    * 	THEN the IVSCom is returned</pre>
    *
    * @return IVSCom : the IVSCom class or superclass
    * @throws ENOVIVaultError
    **/
   public synchronized IVSCom getIVSCom() throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::getIVSCom");
      try {
         return _IVSCom;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSCom");
      }
   }

   /**
    * Sets the Vault Server Thread Group.
    *
    * @param paramVSThreadGroup
    * @throws ENOVIVaultError
    **/
   public synchronized void setThreadGroup(ThreadGroup paramVSThreadGroup) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::setThreadGroup(ThreadGroup)");
      try {
         _VSThreadGroup = paramVSThreadGroup;
      }
      finally {
         VaultTrace.endMethod("VSSession::setThreadGroup(ThreadGroup)");
      }
   }

   /**
    * Gets the Vault Server Thread Group.
    *
    * @return ThreadGroup : Server Thread Group
    */
   public synchronized ThreadGroup getThreadGroup() {
      VaultTrace.beginMethod("VSSession::getThreadGroup()");
      try {
         return _VSThreadGroup;
      }
      finally {
         VaultTrace.endMethod("VSSession::getThreadGroup()");
      }
   }

   /**
    * Opens the Object Vault Session.
    *
    * @exception ENOVIVaultError : Operation failed
    **/
   public synchronized void open()
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::open()");

      int dbMinPoolSize;
      int dbMaxPoolSize;
      int dbPoolSize = 0;

      String dbName = null;
      String dbVendor = null;
      String dbUser = null;
      String dbPassword = null;
      String dbSchema = null;
      String dbServerName = null;
      String dbServerPort = null;
      String dbURL = null;
      String dbDriver = null;
      String dbTransIsoLevel = null;
      String isDBPasswordEncrypted = null;

      // The current process-wide values serve as defaults. They are only replaced when the
      // matching property is present.
      int RequestTimeOut = VaultClientComImpl.getRequestTimeout();
      int UltraMinRequestTimeOut = VaultClientComImpl.getUltraMinRequestTimeout();
      int MaxConnectionRetries = VaultClientComImpl.getMaxConnectRetries();

      TimeZone tz = null;
      int tzro = 0;
      String tzid = "";
      String[] availabletzs = null;

      try {
         // The VSSession open method creates all the necessary fixed objects
         // collection needed by the VaultServer to manage objects and files.
         // It can be considered the start of the VaultServer context.
         // The VaultServer context is for the life of the Vault Server process.
         // From the server configuration point of view :
         //- TZRawOffset for the TimeZoneRawOffset :
         //      Number of milliseconds relatively to the GMT TZ.
         //      If it changes when the repository is populated,
         //      local and VSS timezone/offset disconnect.
         //- TZId for the TimeZoneID :
         //      TimeZoneID value(s) depend(s) on the TZRawOffset.
         //- MsOpt for the MilliSecondOption :
         //      If it changes when the repository is populated,
         //      object modification time precision (seconds or milliseconds) is not consistent.
         // Get Vault Parameter from server property file
         _ENOVIVaultProperties = new VaultProperties(_PropertiesFileFullPathName, _PropertiesFileFullPathName, "server");
         // Only the exact string "true" turns on cache server mode. A missing property, "TRUE" or
         // any other value leaves it off.
         String tmpVaultCacheServerProperty = _ENOVIVaultProperties.getProperty("VaultServer_Cache");
         if (null == tmpVaultCacheServerProperty) {
            _isVaultCacheServer = false;
         }
         else {
            if (tmpVaultCacheServerProperty.equals("true")) {
               _isVaultCacheServer = true;
            }
            else {
               _isVaultCacheServer = false;
            }
         }
         /*
          * Gets vault client request timeout protection <pre>
          * Requirement:
          * WHEN a given vault client application needs to set
          *      the minimum vault client request timeout
          * GIVEN that a set of properties as enumerated above
          *       are available
          * THEN the requested vault client request timeout
          *      is set.</pre>
          */
         String VaultClientRequestTimeoutInSeconds = _ENOVIVaultProperties.getProperty("VaultServer_ClientRequestTimeout");
         if (null != VaultClientRequestTimeoutInSeconds) {
            // These setters are static on VaultClientComImpl, so the values apply to the whole
            // process. A missing property keeps the value read into the local above; a non-numeric
            // one throws NumberFormatException.
            RequestTimeOut = Integer.parseInt(VaultClientRequestTimeoutInSeconds);
            VaultClientComImpl.setRequestTimeout(RequestTimeOut);
         }
         String VaultClientServerCriticalRequestTimeoutInSeconds = _ENOVIVaultProperties.getProperty("VaultServer_ClientCriticalRequestTimeout");
         if (null != VaultClientServerCriticalRequestTimeoutInSeconds) {
            UltraMinRequestTimeOut = Integer.parseInt(VaultClientServerCriticalRequestTimeoutInSeconds);
            VaultClientComImpl.setUltraMinRequestTimeout(UltraMinRequestTimeOut);
         }
         String VaultClientServerMaxConnectRetries = _ENOVIVaultProperties.getProperty("VaultServer_ClientMaxConnectRetries");
         if (null != VaultClientServerMaxConnectRetries) {
            MaxConnectionRetries = Integer.parseInt(VaultClientServerMaxConnectRetries);
            VaultClientComImpl.setMaxConnectRetries(MaxConnectionRetries);
         }
         // Get Connection Pool configuration data
         String tmpPoolMinSize = _ENOVIVaultProperties.getProperty("VaultServer_DBMINPoolSize");
         // The min and max pool sizes have no default. A missing property makes parseInt throw
         // NumberFormatException, and open fails before the pool exists.
         dbMinPoolSize = Integer.parseInt(tmpPoolMinSize);
         String tmpPoolMaxSize = _ENOVIVaultProperties.getProperty("VaultServer_DBMAXPoolSize");
         dbMaxPoolSize = Integer.parseInt(tmpPoolMaxSize);
         String tmpZoneRawOffset = _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneRawOffset");
         // The offset is in milliseconds from GMT and is 0 when absent. For example, 3600000 is
         // one hour east and -18000000 is five hours west. Non-numeric text throws
         // NumberFormatException out of open.
         if (null != tmpZoneRawOffset) tzro = Integer.parseInt(tmpZoneRawOffset);
         // Without a TimeZoneID, the first ID returned for the raw offset is taken, written back
         // into the properties and made the JVM-wide default. If no ID matches the offset, the
         // default time zone is left unchanged.
         tzid = _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneID");
         if (null == tzid) {
            availabletzs = TimeZone.getAvailableIDs(tzro);
            if ((null != availabletzs) && (availabletzs.length > 0) && (null != availabletzs[0])) {
               tz = TimeZone.getTimeZone(availabletzs[0]);
               _ENOVIVaultProperties.setProperty("VaultServer_TimeZoneID", availabletzs[0]);
               TimeZone.setDefault(tz);
            }
         }
         else {
            // TimeZone.setDefault changes the default for the whole JVM. An ID that TimeZone does
            // not recognise yields GMT rather than an error.
            TimeZone.setDefault(TimeZone.getTimeZone(tzid));
         }
         // A missing property means millisecond precision, and "true" is written back so later
         // readers of the properties see the choice made. Only the exact value "false" disables
         // it; any other value leaves VaultTimestamp's current setting as it is.
         String tmpVaultMsOpt = _ENOVIVaultProperties.getProperty("VaultServer_MilliSecondTimestamp");
         if (null == tmpVaultMsOpt) {
            VaultTimestamp.enableMilliSecPrec();
            _ENOVIVaultProperties.setProperty("VaultServer_MilliSecondTimestamp", "true");
         }
         else if (tmpVaultMsOpt.equals("false")) {
            VaultTimestamp.disableMilliSecPrec();
         }

         dbName = _ENOVIVaultProperties.getProperty("VaultServer_DBName");
         dbVendor = _ENOVIVaultProperties.getProperty("VaultServer_DBVendor");
         dbUser = _ENOVIVaultProperties.getProperty("VaultServer_DBUser");
         dbServerName = _ENOVIVaultProperties.getProperty("VaultServer_DBServerName");
         dbServerPort = _ENOVIVaultProperties.getProperty("VaultServer_DBServerPort");

         // dbUser must be present (null throws NullPointerException) and at least two characters
         // long. The check runs before the password is decrypted or the pool is opened.
         if (dbUser.length() < 2) {
            VaultTrace.println("  ERROR: DB user name length < 2");
            throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> DB user name length < 2", ENOVIVaultError.VAULT_E_ERROR);
         }

         // This runs after the MilliSecondTimestamp property is applied. An Oracle vendor
         // therefore always ends with second precision and the property rewritten to "false",
         // whatever the file says. dbVendor is required here; a missing property throws
         // NullPointerException.
         if (dbVendor.toUpperCase().equalsIgnoreCase("ORACLE")) {
            VaultTimestamp.disableMilliSecPrec();
            _ENOVIVaultProperties.setProperty("VaultServer_MilliSecondTimestamp", "false");
         }

         // Get the server property encryption status and decrypt
         // encrypted DB user password if necessary.
         isDBPasswordEncrypted = _ENOVIVaultProperties.getProperty("VaultServer_IsDBPasswordEncrypted");
         // Only an explicit "false" reads the password as plain text. A missing flag or any other
         // value sends the stored value through VaultServices.decrypt together with the DB user
         // name.
         if ((null != isDBPasswordEncrypted) && (isDBPasswordEncrypted.equals("false"))) {
            VaultTrace.println("  DB passwd is not encrypted.");
            dbPassword = _ENOVIVaultProperties.getProperty("VaultServer_DBPassword");
         }
         else {
            VaultTrace.println("  DB passwd is encrypted.");
            dbPassword = VaultServices.decrypt(dbUser, _ENOVIVaultProperties.getProperty("VaultServer_DBPassword"));
         }

         dbSchema = _ENOVIVaultProperties.getProperty("VaultServer_DBSchema");
         // An empty schema is turned into null, as are the URL, driver and isolation level below,
         // so the pool receives a single form for "not set".
         if ((null != dbSchema) && (dbSchema.equals(""))) {
            dbSchema = null;
         }

         dbURL = _ENOVIVaultProperties.getProperty("VaultServer_DBURL");
         dbDriver = _ENOVIVaultProperties.getProperty("VaultServer_DBDriver");
         dbTransIsoLevel = _ENOVIVaultProperties.getProperty("VaultServer_DBTransIsoLevel");
         if ((null != dbURL) && (dbURL.equals(""))) {
            dbURL = null;
         }
         if ((null != dbDriver) && (dbDriver.equals(""))) {
            dbDriver = null;
         }
         if ((null != dbTransIsoLevel) && (dbTransIsoLevel.equals(""))) {
            dbTransIsoLevel = null;
         }

         // Initializes collections that depend on the Vault properties
         VSRepo.initVSRepoColl(_ENOVIVaultProperties);

         // Initialize Vault Session Connection Pool
         VSDBCnxPool.initVSDBCnxPool(dbMinPoolSize, dbMaxPoolSize,
               dbName, dbVendor, dbUser, dbPassword, dbSchema,
               dbServerName, dbServerPort, dbURL, dbDriver, dbTransIsoLevel);
         // Now the Vault can open the Connection Pool
         _IVSDBCnxPool = VSDBCnxPool.getIVSDBCnxPool();
         // open must succeed before close, createIVSUserSession or getIVSDBCnxPool can rely on the
         // pool; until then _IVSDBCnxPool is null.
         _IVSDBCnxPool.openPool();
         dbPoolSize = -1;
         dbPoolSize = _IVSDBCnxPool.getPoolSize();

         VaultTrace.println("  Database connexion pool size: <" + dbPoolSize + ">");

      }
      finally {
         VaultTrace.endMethod("VSSession::open()");
      }
   }

   /**
    * Close the Object Vault Session.
    * @exception ENOVIVaultError : Operation failed
    **/
   public synchronized void close()
         throws ENOVIVaultError {
      VaultTrace.beginMethod("Begin of VSSession::close()");
      try {
         // This requires a prior successful open; otherwise _IVSDBCnxPool is null and the call
         // throws NullPointerException.
         _IVSDBCnxPool.closePool();
      }
      finally {
         VaultTrace.println("End of VSSession::close()");
         VaultTrace.endMethod("VSSession::close()");
      }
   }

   /**
    * Gets the Vault properties object reference.
    * @return ENOVIVaultProperties : Vault Properties
    */
   public ENOVIVaultProperties getIVaultProperties()
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::getIVaultProperties()");
      try {
         return _ENOVIVaultProperties;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVaultProperties()");
      }

   }

   /**
    * Gets the Vault session database connection pool reference.
    * @return IVSDBCnxPool : Vault Database connection pool
    */
   public IVSDBCnxPool getIVSDBCnxPool()
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::getIVSDBCnxPool()");
      try {
         return _IVSDBCnxPool;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSDBCnxPool()");
      }
   }


   /**
    * Returns a reference to the requested Vault Object.
    * This method can be used to both retrieve the
    * VSSession itself and the VSDocumentInSession in a
    * VSSession.
    *
    * @param paramObjectName
    * @param paramUserSessionOId : byte[] User session object id
    * @param paramDocOId : byte[] Vault document object id
    * @return Object : Vault Object
    * @exception ENOVIVaultError : Operation failed
    **/
   public Object getObject(String paramObjectName, byte[] paramUserSessionOId, byte[] paramDocOId)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::getObject(String, byte[]; byte[]) begin");

      Object retobj = null;

      String d_poid = null;
      String u_poid = null;
      String oidstr = null;

      try {

         VaultTrace.println("  INFO: interface name: <" + paramObjectName + ">");

         // A null name throws NullPointerException, and an unknown name returns null.
         // "IVSUserSessionFactory" and "IVSAdmin" both return this session.
         if ((paramObjectName.equals("IVSUserSessionFactory")) ||
               (paramObjectName.equals("IVSAdmin"))) {
            retobj = (Object) this;
         }
         // Returns the Vault User Session for the given OId
         else if (paramObjectName.equals("IVSUserSession")) {

            oidstr = VaultServices.seqToString(paramUserSessionOId);
            VaultTrace.println("  INFO: Wanted User Session OId: <" + oidstr + ">");
            retobj = (Object) getIVSUserSession(paramUserSessionOId);
         }

         // Returns a reference to a Vault Document open in
         // given User Session
         if (paramObjectName.equals("IVSDocument")) {
            // Both ids must be known. getIVSUserSession throws when the user session is missing,
            // so the document lookup never runs on a null session.
            u_poid = VaultServices.seqToString(paramUserSessionOId);
            d_poid = VaultServices.seqToString(paramDocOId);
            VaultTrace.println("  INFO: Wanted User Session OId: <" + u_poid + ">");
            VaultTrace.println("  INFO: Wanted Document     OId: <" + d_poid + ">");
            retobj = (Object) getIVSUserSession(paramUserSessionOId).getDocumentByOId(paramDocOId);
         }

         return retobj;
      }
      finally {
         VaultTrace.endMethod("VSSession::getObject(String, byte[]; byte[]) end");
      } // try
   }

   /**
    * Returns the User Session Collection.
    *
    * @return VSHTable : User Session Collection
    * @throws ENOVIVaultError : Operation failed
    **/
   public VSHTable getIVSUserSessionColl()
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::getIVSUserSessionColl()");
      try {
         return _AllIVSUserSession;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSUserSessionColl");
      }
   }

   /**
    * Creates a Vault User Session.
    * This Vault User Session is identified by its OId.
    *
    * @parameter paramOId : byte[] The User Session object id
    * @parameter paramCATletCtxtOId : byte[] The CATlet context object id
    * @parameter paramAliasName : String The user session alias name for cached user session case.
    * @parameter paramMultiUser : boolean The user session multi-user option.
    */
   public synchronized IVSUserSession createIVSUserSession(byte[] paramOId, byte[] paramCATletCtxtOId, String paramAliasName, boolean paramMultiUser)
         throws ENOVIVaultError {

      // This is the short form without transaction master data: the marker and host are null, the
      // port is -1 and the session is not a master.
      return createIVSUserSession(paramOId, paramCATletCtxtOId, paramAliasName, paramMultiUser, null, null, -1, false);
   }

   //===================================================================
   /** Creates a Vault User Session.
    *
    * The user session object id or OId uniquely identifies a user session
    * throughout its duration.
    *
    * @param paramOId : byte[] The User Session object id
    * @param paramCATletCtxtOId : byte[] The CATlet context object id
    * @param paramAliasName : String The user session alias name (for cached Vault Server case)
    * @param paramMultiUser : boolean The user session multi-user option (true or false)
    * @param paramTransMasterMarker : String The Vault transaction master server marker
    * @param paramTransMasterHost : String The Vault transaction master server host name
    * @param paramTransMasterPort : int The Vault transaction master server port
    * @param paramTransactionMaster : boolean The Vault transaction master flag
    *
    **/
   public synchronized IVSUserSession createIVSUserSession(byte[] paramOId, byte[] paramCATletCtxtOId, String paramAliasName, boolean paramMultiUser, String paramTransMasterMarker, String paramTransMasterHost, int paramTransMasterPort, boolean paramTransactionMaster)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::createIVSUserSession(byte[], byte[], String)");

      IVSUserSession vaultUserSessionRef = null;

      IVSDataSource vaultDataSourceRef = null;

      ENOVIVaultUserSession vaultUserSessionProxy = null;
      ENOVIVaultSession vaultSessionProxy = null;

      VSHTable vaultUserSessionPortTbl = null;

      long localport = -1;
      long remoteport = -1;
      String hotename = null;
      String hoteip = null;
      String localIP = null;
      String localhotename = null;

      String smultiuser = "false";
      String s_poid = null;
      String sl_poid = null;
      String sr_poid = null;
      String cs_poid = null;
      String lr_poid = null;

      try {
         s_poid = VaultServices.seqToString(paramOId);
         VaultTrace.println("  New UserSession to create OID: <" + s_poid + ">");
         if (null != paramCATletCtxtOId) {
            cs_poid = VaultServices.seqToString(paramCATletCtxtOId);
            VaultTrace.println("  New UserSession to create CATlet context OId: <" + cs_poid + ">");
         }
         else VaultTrace.println("  New UserSession to create CATlet context OId is null.");

         if (true==paramTransactionMaster) VaultTrace.println("  Vault Transaction master server marker   : true");
         else VaultTrace.println("  Vault Transaction master server marker   : false");

         VaultTrace.println("  Vault Transaction master server marker   : <" + paramTransMasterMarker + ">");
         VaultTrace.println("  Vault Transaction master server host name: <" + paramTransMasterHost + ">");
         VaultTrace.println("  Vault Transaction master server port     : <" + paramTransMasterPort + ">");

         // Collect client connection information for the new user session
         IVSCom ivscom = getIVSCom();

         if (null != ivscom) {

            Socket cnx = ivscom.getSocketConnection();
            InetAddress localinetaddr = cnx.getLocalAddress();
            InetAddress remoteinetaddr = cnx.getInetAddress();

            localIP = localinetaddr.getHostAddress();
            localhotename = localinetaddr.getHostName();

            hoteip = remoteinetaddr.getHostAddress();
            hotename = remoteinetaddr.getHostName();

            // These ports and the key are handed to the new VSUserSession. Removal later looks up
            // the port table with the key the session returns from
            // getTMInetAddressLocalRemotePort. Without an IVSCom the ports stay -1 and the key
            // stays null, so the session never enters the port table.
            localport = ivscom.getLocalPort();
            remoteport = ivscom.getRemotePort();

            sl_poid = String.valueOf(localport);
            sr_poid = String.valueOf(remoteport);
            /*
             * WARNING: This key must uniquely identify:
             *          - the client instance (host IP address on client side)
             *          - the client session (local port number on client side)
             *          - the client request response socket (server side host IP
             *            address and remote port number)
             */
            lr_poid = sl_poid + sr_poid + hoteip;

            VaultTrace.println("  INFO: RemoteHostAddress        : <" + hoteip + ">");
            VaultTrace.println("  INFO: RemoteHostName           : <" + hotename + ">");
            VaultTrace.println("  INFO: LocalHostAddress         : <" + localIP + ">");
            VaultTrace.println("  INFO: LocalHostName            : <" + localhotename + ">");
            VaultTrace.println("  INFO: Local  communication port: <" + sl_poid + ">");
            VaultTrace.println("  INFO: Remote communication port: <" + sr_poid + ">");
            VaultTrace.println("  INFO: LocalRemote          port: <" + lr_poid + ">");
         }

         //-------------------------------------------------
         // Create new DataSource for the begun transaction
         //-------------------------------------------------
         vaultDataSourceRef = (IVSDataSource) new VSDataSource(_IVSDBCnxPool, (IVSUserSessionFactory) this, paramOId);

         VaultTrace.println("  INFO: New datasource created.");

         //-------------------------------------------------
         // Create new Vault User Session for the begun transaction
         //-------------------------------------------------

         vaultUserSessionRef = (IVSUserSession) new VSUserSession(paramOId, paramCATletCtxtOId, vaultDataSourceRef, (IVSSession) this, localport, remoteport, lr_poid);

         // Set user session object reference in data source
         vaultDataSourceRef.setIVSUserSession(vaultUserSessionRef);

         // set user session clone option
         vaultUserSessionRef.setMultiUser(paramMultiUser);

         if (true == _isVaultCacheServer) {
            VaultTrace.println("  Vault Cache Server session.");
            VaultTrace.println("  Vault Alias Name: <" + paramAliasName + ">");

            // Get Vault Session Proxy object
            vaultSessionProxy = null;

            // A cache server only builds a proxy when a non-empty alias is given.
            // VaultServer_DaemonPort must then be present and numeric; otherwise parseInt throws
            // and the session is never added to the collections.
            if ((null != paramAliasName) && (false == paramAliasName.equals(""))) {
               vaultSessionProxy = (ENOVIVaultSession) ENOVIVaultSessionFactory.getVaultSession(s_poid, paramTransMasterMarker, paramTransMasterHost, paramTransMasterPort, paramTransactionMaster);
               smultiuser = "false";
               if (true == paramMultiUser) smultiuser = "true";

               // Get Vault User Session Proxy object
               vaultUserSessionProxy = (ENOVIVaultUserSession) vaultSessionProxy.getUserSession(paramOId, paramAliasName, paramCATletCtxtOId, null, smultiuser, (String) _ENOVIVaultProperties.getProperty("VaultServer_Name"), (String) _ENOVIVaultProperties.getProperty("VaultServer_HostName"), Integer.parseInt((String) _ENOVIVaultProperties.getProperty("VaultServer_DaemonPort")));

               // Set Vault User Session object reference in Vault cache proxy User Session
               vaultUserSessionRef.setCachedUserSession(vaultUserSessionProxy);

               vaultUserSessionRef.setAliasName(paramAliasName);
            }
            else {
               VaultTrace.println("  No Vault Alias Name given.");
            }
         }
         else {

            VaultTrace.println("  Not a Vault Cache Server session.");

            // Outside cache mode the alias is never stored; a missing alias is only traced.
            if (null == paramAliasName) {
               VaultTrace.println("  No Vault Alias Name given.");
            }
         }
         //-------------------------------------------------
         // Add new User Session Proxy to server collection
         //-------------------------------------------------
         _AllIVSUserSession.put(s_poid, (IVSUserSession) vaultUserSessionRef);
         // The session is stored under both its OId and its CATlet context OId, so
         // getIVSUserSession and getObject find it by either. For the same reason,
         // removeIVSUserSession drops both keys, taking them from the session's own ids.
         if (null != cs_poid) _AllIVSUserSession.put(cs_poid, (IVSUserSession) vaultUserSessionRef);

         if (false == _isVaultCacheServer) {
            // Only single-user sessions on a non-cache server that have a connection key go into
            // the port table. Multi-user and cache sessions are reachable only through
            // _AllIVSUserSession.
            if (false == paramMultiUser) {
               //-------------------------------------------------
               // Add new User Session Proxy to LocalRemotePort VSHTable
               //-------------------------------------------------
               if (null != lr_poid) {
                  //-------------------------------------------------
                  // Get Vault User Session VSHTable for a local and remote port
                  //-------------------------------------------------
                  vaultUserSessionPortTbl = null;
                  vaultUserSessionPortTbl = (VSHTable) _USVersusLocalRemotePort.get(lr_poid);

                  // A table is created on the first use of a key. Later user sessions opened over
                  // the same connection share that table.
                  if (null == vaultUserSessionPortTbl) vaultUserSessionPortTbl = new VSHTable();

                  vaultUserSessionPortTbl.put(s_poid, (IVSUserSession) vaultUserSessionRef);

                  // Store the table
                  _USVersusLocalRemotePort.put(lr_poid, vaultUserSessionPortTbl);
               }
            }
            else {
               VaultTrace.println("INFO: VaultClient_MultiUser is true.");
            }
         }
         else {
            VaultTrace.println("INFO: Cache Vault Server.");
         }

         // returns the created user session
         return vaultUserSessionRef;
      }
      finally {
         VaultTrace.endMethod("VSSession::createIVSUserSession(byte[], byte[], String)");
      }
   }

   /**
    * Returns the requested Vault User Session.
    * @param paramOId : byte[] User Session OId
    * @return IVSUserSession : Vault User Session
    * @exception ENOVIVaultError : Operation failed
    **/
   public IVSUserSession getIVSUserSession(byte[] paramOId)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::getIVSUserSession(byte[])");

      IVSUserSession vaultUserSession = null;
      byte[] oid = null;
      byte[] catiaCtxtId = null;
      String oidstr = null;
      String poid = null;
      String dbgmsg = null;

      try {
         // This method never returns null. A null OId throws VAULT_E_INVALIDMETHODUSE, and an
         // unknown key throws VAULT_E_NOUSERSESSION_FOUND.
         if (null == paramOId) {
            dbgmsg = "ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!";
            VaultTrace.println("  " + dbgmsg);
            throw new ENOVIVaultError(dbgmsg, ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         poid = VaultServices.seqToString(paramOId);

         VaultTrace.println("  INFO: Vault User Session to get KEY: <" + poid + ">");

         // get user session
         vaultUserSession = (IVSUserSession) _AllIVSUserSession.get(poid);
         if (null == vaultUserSession) {
            dbgmsg = "ERROR: IVSUserSession NOT found!!!";
            VaultTrace.println("  " + dbgmsg);
            throw new ENOVIVaultError(dbgmsg, ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND);
         }
         else {
            VaultTrace.println("  IVSUserSession found.");

            // The checks below only trace which of the two registered ids matched the key.
            oid = vaultUserSession.getOId();
            catiaCtxtId = vaultUserSession.getCATletCtxtOId();
            if (null != oid) {
               oidstr = VaultServices.seqToString(oid);
               VaultTrace.println("  INFO: Vault User Session OId: <" + oidstr + ">");
               if (poid.equals(oidstr)) VaultTrace.println("  INFO: Vault User Session found by OId.");
            }
            else {
               VaultTrace.println("  INFO: Vault User Session OId is null.");
            }
            if (null != catiaCtxtId) {
               oidstr = VaultServices.seqToString(catiaCtxtId);
               VaultTrace.println("  INFO: Vault User Session CATlet context OId: <" + oidstr + ">");
               if (poid.equals(oidstr)) VaultTrace.println("  INFO: Vault User Session found by CATlet context OId.");
            }
            else {
               VaultTrace.println("  INFO: Vault User Session CATlet context OId is null.");
            }
         }

         return vaultUserSession;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSUserSession(byte[])");
      }
   }

   /**
    * Removes the requested Vault User Session and all related user data.
    * The caller uses it to request a User Session to release all its ressources.<br><pre>
    * Requirement
    * 	GIVEN that the Vault User Session object id
    * 	WHEN I call removeIVSUserSession with the OId to remove
    * 	THEN the Vault User Session is removed from all
    *         default Vault User Session collection(s)</pre>
    *
    */
   public void removeIVSUserSession(byte[] paramOId)
         throws ENOVIVaultError {
      // The default removal commits: the session is aborted with paramCommitFlag true and, on a
      // cache server, the remote user session is ended.
      removeIVSUserSession(paramOId, true);
   }

   /**
    * Removes the requested Vault User Session and all related user data.
    *
    * The caller uses it to request a User Session to release all its ressources.
    *
    * @param paramOId : byte[] User Session OId
    * @exception ENOVIVaultError : Operation failed
    **/
   public synchronized void removeIVSUserSession(byte[] paramOId, boolean paramCommitFlag)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::removeIVSUserSession(byte[], boolean) begin");

      IVSUserSession vaultUserSession = null;
      IVSDocument vaultDoc = null;
      byte[] oid = null;
      byte[] catiaCtxtId = null;
      String oidstr = null;
      String keystr = null;
      String catiaCtxtIdStr = null;
      String dbgmsg = null;

      long tmlpt = -1L;
      long tmrpt = -1L;
      String sl_poid = null;
      String sr_poid = null;
      VSHTable vaultUserSessionPortTbl = null;
      String tmlirps = null;
      Enumeration ldEnum = null;
      ENOVIVaultUserSession vaultUserSessionProxy = null;
      ENOVIVaultSession vaultSessionProxy = null;
      int nusinstat = -1;
      String datasrcname = null;

      try {
         if (null == paramOId) {
            dbgmsg = "ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!";
            VaultTrace.println("  " + dbgmsg);
            throw new ENOVIVaultError(dbgmsg, ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         keystr = VaultServices.seqToString(paramOId);
         VaultTrace.println("  INFO: Vault User Session to remove KEY: <" + keystr + ">");

         vaultUserSession = (IVSUserSession) _AllIVSUserSession.get(keystr);
         if (null == vaultUserSession) {
            dbgmsg = "ERROR: IVSUserSession NOT found!!!";
            VaultTrace.println("  " + dbgmsg);
            throw new ENOVIVaultError(dbgmsg, ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND);
         }
         else {
            // abort TM.
            vaultUserSession.abort(paramCommitFlag);

            // if a connection is opened from within the user session
            // close the connection it is working with now.
            vaultUserSession.close();

            // Abort and close run before any key is dropped. If either throws, the session stays
            // registered in every collection and can be removed again.
            oid = vaultUserSession.getOId();
            catiaCtxtId = vaultUserSession.getCATletCtxtOId();
            if (null != oid) {
               oidstr = VaultServices.seqToString(oid);
               VaultTrace.println("  INFO: Vault User Session to remove OId: <" + oidstr + ">");
               if (keystr.equals(oidstr)) {
                  VaultTrace.println("  INFO: Vault User Session Key is OId.");
               }
               else {
                  VaultTrace.println("  INFO: Vault User Session Key is not OId.");
               }
               // Removal uses the ids held by the session, not the key passed in. A call made with
               // the CATlet context OId still drops the OId entry, and the other way round.
               _AllIVSUserSession.remove(oidstr);
            }
            else {
               VaultTrace.println("  INFO: Vault User Session OId is null.");
            }
            if (null != catiaCtxtId) {
               catiaCtxtIdStr = VaultServices.seqToString(catiaCtxtId);
               VaultTrace.println("  INFO: Vault User Session to remove CATlet context OId: <" + catiaCtxtIdStr + ">");
               if (keystr.equals(catiaCtxtIdStr)) {
                  VaultTrace.println("  INFO: Vault User Session Key is CATlet context OId.");
               }
               else {
                  VaultTrace.println("  INFO: Vault User Session Key is not CATlet context OId.");
               }
               _AllIVSUserSession.remove(catiaCtxtIdStr);
            }
            else {
               VaultTrace.println("  INFO: Vault User Session CATlet context OId is null.");
            }
            VaultTrace.println("  IVSUserSession removed from _AllIVSUserSession collection.");

            tmlpt = vaultUserSession.getTMLocalPort();
            tmrpt = vaultUserSession.getTMRemotePort();
            // local port
            sl_poid = String.valueOf(tmlpt);
            // remote port
            sr_poid = String.valueOf(tmrpt);
            // local remote port IP address key
            tmlirps = vaultUserSession.getTMInetAddressLocalRemotePort();

            VaultTrace.println("  INFO: Local  communication port: <" + sl_poid + ">");
            VaultTrace.println("  INFO: Remote communication port: <" + sr_poid + ">");
            VaultTrace.println("  INFO: LocalRemote          port: <" + tmlirps + ">");

            if (null != tmlirps) {
               // get user session table for the given local remote "port"
               vaultUserSessionPortTbl = null;
               vaultUserSessionPortTbl = (VSHTable) _USVersusLocalRemotePort.get(tmlirps);
               if (null != vaultUserSessionPortTbl) {
                  // remove user session oid from table
                  if (null != oidstr) vaultUserSessionPortTbl.remove(oidstr);
                  // remove user session catia context oid from table
                  if (null != catiaCtxtIdStr) vaultUserSessionPortTbl.remove(catiaCtxtIdStr);
                  VaultTrace.println("  IVSUserSession removed from _USVersusLocalRemotePort collection.");
                  VaultTrace.println("    LocalRemotePort User Session Vector size: <" + vaultUserSessionPortTbl.size() + ">");
                  // The table for this connection key is dropped once its last session leaves, so
                  // no empty table stays in _USVersusLocalRemotePort.
                  if (0 == vaultUserSessionPortTbl.size()) {
                     _USVersusLocalRemotePort.remove(tmlirps);
                  }
               }
            }
            // if vault cache server
            if (true == _isVaultCacheServer) {
               // notify end of user session to Vault Server
               VaultTrace.println("  Vault Cache Server session.");
               vaultSessionProxy = null;
               // On a cache server the remote session is looked up by the OId string; when the OId
               // is null, null is passed.
               vaultSessionProxy = (ENOVIVaultSession) ENOVIVaultSessionFactory.getVaultSession(oidstr, null, null, -1, false);
               if (null != vaultSessionProxy) {
                  vaultUserSessionProxy = vaultUserSession.getCachedUserSession();
                  if (null != vaultUserSessionProxy) {
                     // The remote user session is only ended when committing. endVaultSession runs
                     // in both cases and receives the flag.
                     if (true==paramCommitFlag) {
                        vaultSessionProxy.endUserSession(vaultUserSessionProxy, false);
                     }
                  }
                  ENOVIVaultSessionFactory.endVaultSession(vaultSessionProxy, paramCommitFlag);
               }
            }
            else {
               VaultTrace.println("  Not a Vault Cache Server session.");
            }
            vaultDoc = null;
            nusinstat = -1;

            // purge useless vault document in VSSession collection
            ldEnum = _AllIVSDocument.elements();
            // The purge covers every document in this VSSession, not only those of the removed
            // user session. Any document whose user session count is 0 is dropped, under the same
            // key form as in addIVSDocument.
            while (ldEnum.hasMoreElements()) {
               vaultDoc = (IVSDocument) ldEnum.nextElement();
               nusinstat = vaultDoc.getNumberOfUS();
               if (nusinstat == 0) {
                  datasrcname = VaultServices.seqToString(vaultDoc.getOId());
                  _AllIVSDocument.remove(datasrcname);
                  VaultTrace.println("  Object Vault document <" + datasrcname + "> removed from _AllIVSDocument collection.");
               }
            }
            VaultTrace.println("  Dump of VSSession collection state:");
            VaultTrace.println("    Number of elements in IVSUserSession collection: <" + _AllIVSUserSession.size() + ">");
            VaultTrace.println("    Number of elements in IVSDocument    collection: <" + _AllIVSDocument.size() + ">");
         } // if
      }
      finally {
         VaultTrace.endMethod("VSSession::removeIVSUserSession(byte[]) end");
      }
   }

   /**
    ** Tests whether the passed OId corresponds to a Vault User Session.
    *
    * This method is to be called when an exception is caught and
    * the cause of the exception is unknown.<br>
    * The tested entry is removed from the User Session collection.
    *
    * @param paramOId : byte[] The OId of the object to be tested
    * @return boolean : True if the passed OId is a User Session, false otherwise
    *
    **/
   public boolean isUserSession(byte[] paramOId)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::isUserSession(byte[])");

      boolean retval = false;

      IVSUserSession o_IVSUserSession = null;
      byte[] u_oid = paramOId;
      String u_poid = null;

      try {

         u_poid = VaultServices.seqToString(u_oid);
         VaultTrace.println("  OID to test: <" + u_poid + ">");

         // get user session
         o_IVSUserSession = (IVSUserSession) _AllIVSUserSession.remove(u_poid);
         if (null != o_IVSUserSession) {

            VaultTrace.println("  It is a User Session");
            retval = true;

         }
         else {
            VaultTrace.println("  Not a User Session");
            retval = false;
         }
         return retval;
      }
      finally {
         VaultTrace.endMethod("VSSession::isUserSession(byte[])");
      }
   }

   /**
    * Returns the VSDocumentInSession Collection.
    * @return VSHTable : VSDocumentInSession Collection
    */
   public VSHTable getIVSDocInSessionColl() {
      // Return VSDocumentInSession   Collection
      VaultTrace.beginMethod("VSSession::getIVSDocInSessionColl()");
      try {
         return _AllIVSDocument;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSDocInSessionColl");
      }
   }

   /**
    * Adds a reference to the requested Vault Object.
    *
    * @param paramOId : byte[] The OId to add
    * @param paramVDoc : IVSDocument The Vault document to add
    * @return IVSDocument : The previous Vault document stored under the OId
    * @exception ENOVIVaultError : Operation failed
    **/
   public IVSDocument addIVSDocument(byte[] paramOId, IVSDocument paramVDoc)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::addIVSDocument(byte[]) begin.");

      IVSDocument retval = null;
      String k_poid = null;

      try {
         k_poid = VaultServices.seqToString(paramOId);
         VaultTrace.println("  Document to add OID: <" + k_poid + ">");
         // This overwrites any document stored under the same OId string and returns the previous
         // one, or null if there was none.
         retval = (IVSDocument) _AllIVSDocument.put(k_poid, paramVDoc);
         return retval;
      }
      finally {
         VaultTrace.endMethod("VSSession::addIVSDocument(byte[]) end.");
      }
   }

   /**
    * Returns a reference to the requested Vault Object.
    * @param paramOId : byte[] The OId to get
    * @return IVSDocument : The got Vault document
    * @exception ENOVIVaultError : Operation failed
    **/
   public IVSDocument getIVSDocument(byte[] paramOId)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::getIVSDocument(byte[])");

      IVSDocument o_IVSDocument = null;
      String u_poid = null;

      try {
         u_poid = VaultServices.seqToString(paramOId);
         VaultTrace.println("  Document to get OID: <" + u_poid + ">");
         // Unlike getIVSUserSession, an unknown OId returns null instead of throwing.
         o_IVSDocument = (IVSDocument) _AllIVSDocument.get(u_poid);
         if (null != o_IVSDocument) {
            VaultTrace.println("  IVSDocument found.");
         }
         else {
            VaultTrace.println("  Document not found in AllIVSDocument HashTable.");
         }
         return o_IVSDocument;
      }
      finally {
         VaultTrace.endMethod("VSSession::getIVSDocument(byte[])");
      }
   }

   /**
    * Removes a reference to the requested Vault Object.
    * @param paramOId : byte[] The OId to remove
    * @exception ENOVIVaultError : Operation failed
    **/
   public void removeIVSDocument(byte[] paramOId)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::removeIVSDocument(byte[])");

      IVSDocument o_IVSDocument = null;
      String u_poid = null;
      int usct = -1;

      try {
         u_poid = VaultServices.seqToString(paramOId);
         VaultTrace.println("  Document to remove OID: <" + u_poid + ">");
         // An unknown OId counts as zero users, so the removal is attempted and only traces a
         // warning. A document still used by a user session is kept.
         o_IVSDocument = (IVSDocument) _AllIVSDocument.get(u_poid);
         if (null != o_IVSDocument) {
            usct = o_IVSDocument.getNumberOfUS();
         }
         else usct = 0;
         if (0 == usct) {
            VaultTrace.println("  No other User Session are accessing the document. It can be removed.");
            o_IVSDocument = null;
            o_IVSDocument = (IVSDocument) _AllIVSDocument.remove(u_poid);
            if (null != o_IVSDocument) {

               VaultTrace.println("  IVSDocument removed.");

            }
            else {
               VaultTrace.println("  WARNING: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
            }
         }
         else {
            VaultTrace.println("  Others User Session are accessing the document. It cannot be removed.");
         }
         VaultTrace.println("  _AllIVSDocument.size(): <" + _AllIVSDocument.size() + ">");
      }
      finally {
         VaultTrace.endMethod("VSSession::removeIVSDocument(byte[])");
      }
   }

   /**
    * Shuts down the Vault Server.
    *
    * Releases the license if any, then exits the process.
    *
    **/
   public void shutdown(int paramPort)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::shutdown(int)");
      // A failure to release the license is only printed, so the process still exits.
      if (null != VaultServerMain._VaultServerMain.m_VSLicensing) {
         try {
            VaultServerMain._VaultServerMain.m_VSLicensing.releaseLicense();
         }
         catch (Throwable thre) {
            System.err.println("ERROR: VaultServerMain::EndApplication: release license:<ThrowableException>: <" + thre.toString() + ">");
         }
      }

      // The trace is ended here because System.exit does not return, and no finally block would
      // run after it.
      VaultTrace.endMethod("VSSession::shutdown(int)");
      System.exit(0);
   }

   /**
    * Sets the internal trace level of the Vault Server.
    * The server default trace level is defined at
    * start up and can be reset any time thereafter by this call.
    *
    * @param paramTraceLevel : int Trace level to set
    * @return int : Trace level set
    * @exception ENOVIVaultError : Operation failed
    */
   public int setVSTraceLevel(int paramTraceLevel)
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::setVSTraceLevel(int)");
      int rc = 0;

      try {
         rc = VaultTrace.setTraceLevel(paramTraceLevel);
         ENOVIVaultProperties vaultProperties = (ENOVIVaultProperties) getIVaultProperties();
         if (null != vaultProperties) {
            // A level above 0 marks the trace "ON", and 0 or a negative level marks it "OFF". The
            // returned value is whatever VaultTrace.setTraceLevel reports.
            if (paramTraceLevel > 0) {
               vaultProperties.setProperty("VaultServer_Trace", "ON");
            }
            else {
               vaultProperties.setProperty("VaultServer_Trace", "OFF");
            }
         }
         return rc;
      }
      finally {
         VaultTrace.endMethod("VSSession::setVSTraceLevel(int)");
      }
   }

   /**
    * Gets the internal trace level of the Vault Server.<br><pre>
    * Requirement
    * 	WHEN a Vault Client application
    * 	needs to retrieve the Vault Server
    * 	trace level
    * 	THEN the Vault Server trace level is returned.</pre>
    *
    * @return int : Trace level set
    * @throws ENOVIVaultError : Operation failed
    */
   public int getVSTraceLevel()
         throws ENOVIVaultError{
      VaultTrace.beginMethod("VSSession::getVSTraceLevel(int)");
      try {
         return VaultTrace.getTraceLevel();
      }
      finally{
         VaultTrace.endMethod("VSSession::getVSTraceLevel(int)");
      }
   }

   /**
    * Reload properties file
    * @throws ENOVIVaultError
    */
   public void reloadProperties() throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::reloadProperties()");
      try {
         VaultServerMain._VaultServerMain.reloadProperties();
      }
      finally {
         VaultTrace.endMethod("VSSession::reloadProperties()");
      }
   }

   /**
    * Server switch on line
    */
   public void onLine() throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::onLine()");
      try {
         VaultServerMain._VaultServerMain.onLine();
      }
      finally {
         VaultTrace.endMethod("VSSession::onLine()");
      }
   }

   /**
    * Server switch off line
    */
   public void offLine() throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::offLine()");
      try {
         VaultServerMain._VaultServerMain.offLine();
      }
      finally {
         VaultTrace.endMethod("VSSession::offLine()");
      }
   }

   /**
    * Enters a User Session
    * and it's socket connection hash<br>
    * @param paramIVSUserSession
    */
   public void addCnxRef(IVSUserSession paramIVSUserSession)
         throws ENOVIVaultError {
      VaultTrace.beginMethod("VSSession::addCnxRef()");

      IVSUserSession o_IVSUserSession = null;

      byte[] u_oid = null;
      String u_poid = null;
      String lr_poid = null;

      String sl_poid = null;
      String sr_poid = null;

      long sclpt = -1L;
      long scrpt = -1L;

      String localIP = null;
      String localhotename = null;
      String hoteip = null;
      String hotename = null;

      VSHTable vaultUserSessionTbl = null;

      try {
         IVSCom ivscom = getIVSCom();
         // Without an IVSCom or a user session, this method does nothing.
         if ((null != ivscom) && (null != paramIVSUserSession)) {

            Socket cnx = ivscom.getSocketConnection();
            InetAddress localinetaddr = cnx.getLocalAddress();
            InetAddress remoteinetaddr = cnx.getInetAddress();

            localIP = localinetaddr.getHostAddress();
            localhotename = localinetaddr.getHostName();

            hoteip = remoteinetaddr.getHostAddress();
            hotename = remoteinetaddr.getHostName();

            sclpt = ivscom.getLocalPort();
            scrpt = ivscom.getRemotePort();

            sl_poid = String.valueOf(sclpt);
            sr_poid = String.valueOf(scrpt);
            /*
             * WARNING: This key must uniquely identify:
             *          - the client instance (host IP address on client side)
             *          - the client session (local port number on client side)
             *          - the client request response socket (server side host IP
             *            address and remote port number)
             */
            lr_poid = sl_poid + sr_poid + hoteip;

            VaultTrace.println("  INFO: RemoteHostAddress        : <" + hoteip + ">");
            VaultTrace.println("  INFO: RemoteHostName           : <" + hotename + ">");
            VaultTrace.println("  INFO: LocalHostAddress         : <" + localIP + ">");
            VaultTrace.println("  INFO: LocalHostName            : <" + localhotename + ">");
            VaultTrace.println("  INFO: Local  communication port: <" + sl_poid + ">");
            VaultTrace.println("  INFO: Remote communication port: <" + sr_poid + ">");
            VaultTrace.println("  INFO: LocalRemote          port: <" + lr_poid + ">");

            o_IVSUserSession = null;
            o_IVSUserSession = (IVSUserSession) paramIVSUserSession;
            u_oid = o_IVSUserSession.getOId();
            u_poid = VaultServices.seqToString(u_oid);
            VaultTrace.println("  INFO: Vault User Session to addRef OId: <" + u_poid + ">");

            vaultUserSessionTbl = (VSHTable) _AllRemoteCnxRef.get(lr_poid);
            // addRef runs once per session per connection key. Adding the same session again on
            // the same connection does not raise its count.
            if (null != vaultUserSessionTbl) {
               o_IVSUserSession = null;
               o_IVSUserSession = (IVSUserSession) vaultUserSessionTbl.get(u_poid);
               if (null == o_IVSUserSession) {
                  VaultTrace.println("  INFO: Vault User Session added to VSHTable.");
                  vaultUserSessionTbl.put(u_poid, paramIVSUserSession);
                  paramIVSUserSession.addRef();
               }
               else {
                  VaultTrace.println("  INFO: Vault User Session already in VSHTable.");
               }
            }
            else {
               VaultTrace.println("  INFO: new VSHTable creation for LocalRemotePort: <" + lr_poid + ">");
               vaultUserSessionTbl = (VSHTable) new VSHTable();
               vaultUserSessionTbl.put(u_poid, paramIVSUserSession);
               _AllRemoteCnxRef.put(lr_poid, vaultUserSessionTbl);
               paramIVSUserSession.addRef();
            }
         }
      }
      finally {
         VaultTrace.endMethod("VSSession::addCnxRef()");
      }
   }

   /**
    * release a User Session
    * and it's socket connection hash<br>
    * @param paramConnection
    */
   public void releaseCnxRef(Object paramConnection)
         throws ENOVIVaultError {

      VaultTrace.beginMethod("VSSession::releaseCnxRef()");

      IVSUserSession o_IVSUserSession = null;
      Socket cnx = null;

      byte[] u_oid = null;
      String u_poid = null;
      String lr_poid = null;

      String sl_poid = null;
      String sr_poid = null;

      long sclpt = -1L;
      long scrpt = -1L;

      String localIP = null;
      String localhotename = null;
      String hoteip = null;
      String hotename = null;

      VSHTable vaultUserSessionTbl = null;
      Enumeration udref = null;

      try {

         if (null != paramConnection) {

            // paramConnection must be a Socket; anything else throws ClassCastException.
            cnx = (Socket) paramConnection;
            InetAddress localinetaddr = cnx.getLocalAddress();
            InetAddress remoteinetaddr = cnx.getInetAddress();

            localIP = localinetaddr.getHostAddress();
            localhotename = localinetaddr.getHostName();

            hoteip = remoteinetaddr.getHostAddress();
            hotename = remoteinetaddr.getHostName();

            // This key comes from the socket's own local and peer ports, while addCnxRef takes
            // them from IVSCom.getLocalPort and getRemotePort. Both must yield the same numbers
            // for the same connection, or the release finds no table and no reference is dropped.
            sclpt = cnx.getLocalPort();
            scrpt = cnx.getPort();

            sl_poid = String.valueOf(sclpt);
            sr_poid = String.valueOf(scrpt);
            /*
             * WARNING: This key must uniquely identify:
             *          - the client instance (host IP address on client side)
             *          - the client session (local port number on client side)
             *          - the client request response socket (server side host IP
             *            address and remote port number)
             */
            lr_poid = sl_poid + sr_poid + hoteip;

            VaultTrace.println("  INFO: RemoteHostAddress        : <" + hoteip + ">");
            VaultTrace.println("  INFO: RemoteHostName           : <" + hotename + ">");
            VaultTrace.println("  INFO: LocalHostAddress         : <" + localIP + ">");
            VaultTrace.println("  INFO: LocalHostName            : <" + localhotename + ">");
            VaultTrace.println("  INFO: Local  communication port: <" + sl_poid + ">");
            VaultTrace.println("  INFO: Remote communication port: <" + sr_poid + ">");
            VaultTrace.println("  INFO: LocalRemote          port: <" + lr_poid + ">");

            vaultUserSessionTbl = null;
            vaultUserSessionTbl = (VSHTable) _AllRemoteCnxRef.get(lr_poid);
            if (null != vaultUserSessionTbl) {

               udref = vaultUserSessionTbl.elements();
               while (udref.hasMoreElements()) {
                  o_IVSUserSession = null;
                  o_IVSUserSession = (IVSUserSession) udref.nextElement();
                  if (null != o_IVSUserSession) {
                     u_oid = o_IVSUserSession.getOId();
                     u_poid = VaultServices.seqToString(u_oid);

                     // Each session linked to this connection loses one reference and leaves the
                     // table. When its count reaches 0 it is fully removed with commit, as
                     // removeIVSUserSession(byte[]) does.
                     o_IVSUserSession.release();
                     vaultUserSessionTbl.remove(u_poid);
                     if ((0 == o_IVSUserSession.getRefCount()) && (null != _AllIVSUserSession.get(u_poid))) {
                        VaultTrace.println("  INFO: Vault User Session to remove OId: <" + u_poid + ">");
                        removeIVSUserSession(u_oid);
                     }
                  }
               }
               _AllRemoteCnxRef.remove(lr_poid);
            }
         }
      }
      finally {
         VaultTrace.endMethod("VSSession::releaseCnxRef()");
      }
   }
}
