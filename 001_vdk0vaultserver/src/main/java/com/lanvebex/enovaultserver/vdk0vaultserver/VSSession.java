/*
 * Keeps the server-wide state of a vault server: a table of user sessions keyed by the string form
 * of their OIds, a per-connection index of single-user sessions, a table of connection references,
 * and one document table shared by all sessions. open() reads the properties file to set client
 * timeouts, the JVM default time zone, timestamp precision and the database pool settings, then
 * builds and opens the pool. It must run before createIVSUserSession, which gives that pool to
 * each new data source, and before close(). Removing a session aborts and closes it, drops every
 * key it was stored under, prunes the per-connection index and then sweeps out documents that no
 * user session still uses. addCnxRef and releaseCnxRef tie sessions to a connection key built from
 * local port, remote port and remote address, and releasing a connection removes each session
 * whose reference count then drops to zero.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultSessionFactory;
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
 * Vault server session.
 *
 * @see IVSSession
 * @see IVSUserSessionFactory
 * @see IVSDocumentInSession
 */
public class VSSession implements IVSSession, IVSUserSessionFactory, IVSDocumentInSession, IVSAdmin
{

	// Members
	
	protected static VSSession m_IVSSession	= null;
	/**
	 * Maps the seqToString form of an OId to its VSUserSession. A session created with a CATlet
	 * context OId is stored twice, once under each key, so size() counts keys, not sessions.
	 */
	protected	VSHTable					_AllIVSUserSession		= null;
	/**
	 * Maps a LocalRemote key to an inner VSHTable of OId string to session. It is filled only for
	 * single-user sessions on a non-cache server that have a connection, and an inner table is
	 * dropped once it becomes empty.
	 */
	protected	VSHTable					_USVersusLocalRemotePort= null;
	/**
	 * Maps the same kind of LocalRemote key to an inner table of the sessions registered through
	 * addCnxRef on that connection. releaseCnxRef drops the whole entry when that connection goes
	 * away.
	 */
	protected	VSHTable					_AllRemoteCnxRef		= null;
	/**
	 * Maps a document OId string to an IVSDocument shared across user sessions. Entries are
	 * dropped only when getNumberOfUS reports 0.
	 */
	protected	VSHTable					_AllIVSDocument			= null;
	/**
	 * Set only at the end of open(), so it stays null until the pool has been initialised and
	 * opened.
	 */
	protected	IVSDBCnxPool				_IVSDBCnxPool			= null;
	/**
	 * When this is set, its socket and ports give the connection key used by createIVSUserSession
	 * and addCnxRef. When it is null, both skip all connection bookkeeping.
	 */
	protected	IVSCom						_IVSCom					= null;
	protected	ThreadGroup					_VSThreadGroup			= null;
	protected	String						_PropertiesFilePath     = null;
	protected	String						_PropertiesFileName     = null;
	/**
	 * Built once in the constructor. For example, directory "conf" and name "server.props" give
	 * "conf/server.props" on a system whose separator is "/".
	 */
	protected	String						_PropertiesFileFullPathName= null;
	/**
	 * Loaded by open() and null before it, so getIVaultProperties and setVSTraceLevel see null
	 * until then.
	 */
	protected	ENOVIVaultProperties		_ENOVIVaultProperties	= null;
	/**
	 * Decides which branches createIVSUserSession and removeIVSUserSession take. It is set only
	 * from the VaultServer_Cache property in open().
	 */
	public		boolean						_isVaultCacheServer		= false;
	
	
	// Methods
	
	/**
	  * Constructor.
	 */
	public VSSession(String PropertiesFilePathName, String PropertiesFileName)
	{
		// Only records the file location and creates the tables; nothing is read from disk until
		// open() is called.
		VaultTrace.beginMethod("VSSession::VSSession(String, String)");
		
		try
		{
			_PropertiesFilePath = PropertiesFilePathName;
			_PropertiesFileName = PropertiesFileName;
			// The directory and file name are joined with the platform's file separator rather
			// than a fixed character.
			_PropertiesFileFullPathName = _PropertiesFilePath+ System.getProperty("file.separator")+_PropertiesFileName;
						
			// Field initialisers run before the constructor body, so each of these checks finds
			// null and a fresh table is created for this instance.
			if(	null == _AllIVSUserSession)
				_AllIVSUserSession = new VSHTable();
				
			if(	null == _USVersusLocalRemotePort)
				_USVersusLocalRemotePort = new VSHTable();
				
			if(	null == _AllRemoteCnxRef)
				_AllRemoteCnxRef = new VSHTable();
			
			if(	null == _AllIVSDocument)		
				_AllIVSDocument	= new VSHTable();
			
			// The static field always holds the most recently constructed instance; each new
			// construction overwrites it.
			m_IVSSession = this;
		}
		finally 
		{
			VaultTrace.endMethod("VSSession::VSSession(String, String)");
		}
	}
	

	/**
	  * Set IVSCom.
	 */
	public synchronized void		setIVSCom(IVSCom InComObj)
						throws ENOVIVaultError
	{
		// Synchronized like getIVSCom, so a reader never sees the connection object halfway
		// through being replaced by another thread.
		VaultTrace.beginMethod("VSSession::setIVSCom(IVSCom)");
			try
			{
				_IVSCom = InComObj;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::setIVSCom(IVSCom)");
			}
	}

	
	/**
	  * Get IVSCom.
	 */
	public synchronized IVSCom		getIVSCom()
						throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::getIVSCom");
			try
			{
				return _IVSCom;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSCom");
			}
	}

	
	/**
	  * Set Thread Group.
	 */
	public synchronized void setThreadGroup(ThreadGroup InThreadGroup)
						throws ENOVIVaultError
	{
		// Only stores the group; nothing in this class starts threads in it.
		VaultTrace.beginMethod("VSSession::setThreadGroup(ThreadGroup)");
			try
			{
				_VSThreadGroup = InThreadGroup;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::setThreadGroup(ThreadGroup)");
			}
	}
	
	
	/**
	  * Get Thread Group.
	 */
	public synchronized ThreadGroup getThreadGroup()
	{
		VaultTrace.beginMethod("VSSession::getThreadGroup()");
			try
			{
				return _VSThreadGroup;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getThreadGroup()");
			}
	}
	

	/**
	  * Open method.
	 */
	public synchronized void open() 
						throws ENOVIVaultError
	{
		// Runs its steps in a fixed order: server type, client timeouts, pool sizes, time zone,
		// timestamp precision, database settings, repository parameters, then the pool. Any
		// exception stops open() before the pool field is set.
		VaultTrace.beginMethod("VSSession::open()");
		
			// Local variables
			int					DBMINPoolSize		= 0;
			int					DBMAXPoolSize		= 0;
			String				DBName				= null; 
			String				DBVendor			= null; 
			String				DBUser				= null; 
			String				DBServerName		= null;
			String				DBServerPort		= null;
			String				DBPassword			= null;
			String				DBSchema			= null;
			String				DBUrl				= null;
			String				DBDriver			= null;
			String				DBTransIsoLevel		= null;
			
			int					CurrentRequestTimeout		= VaultClientComImpl.getRequestTimeout();
			int					CurrentUltraMinRequestTimeout	= VaultClientComImpl.getUltraMinRequestTimeout();
			int					CurrentMaxConnectRetries	= VaultClientComImpl.getMaxConnectRetries();
			// Both pool-size keys must be present and numeric: Integer.parseInt throws
			// NumberFormatException on null or non-digits, which ends open() here.
			String				CStrDBMINPoolSize	= "VaultServer_DBMINPoolSize";
			String				CStrDBMAXPoolSize	= "VaultServer_DBMAXPoolSize";
			String				InstallationLevel	= null; 
			String				TimeZoneID			= null;
			String				RawOffset			= null;
			String				MilliSecondPrecision= null;
			String				IsDBPasswordEncrypted= null;
			String				VaultServerCache	= null;
			String				VCMultiUser			= null;
			String				RequestTimeout		= null;
			String				UltraMinRequestTimeout= null;
			String				MaxConnectRetries	= null;
			int					StartIndex			= -1;
			String				Level				= null;
			boolean				BoolMultiUser		= true;
			boolean				BoolMilliSecondPrecision = true;
			String[]			AvailableIDs		= null;
			TimeZone			tz					= null;
			int					IPoolSize			= -1;


			try
			{
				// Get needed parameters from the properties file, e.g. needed for VSDBConnectionPool
				_ENOVIVaultProperties	= new VaultProperties(_PropertiesFileFullPathName,_PropertiesFileFullPathName,"server");
				
				// Vault Server type
				VaultServerCache = _ENOVIVaultProperties.getProperty("VaultServer_Cache");
				
				// Only the exact string "true" enables cache mode; an absent key or a value such
				// as "TRUE" or "yes" leaves it off.
				if(null == VaultServerCache)
				{
					_isVaultCacheServer = false;
				}
				else
				{
					if(VaultServerCache.equals("true"))
						_isVaultCacheServer = true;
					else
						_isVaultCacheServer = false;
				}
									
				// Each of the three client timeout and retry overrides is applied only when its
				// key is present. A non-numeric value throws NumberFormatException and stops
				// open() before the pool is built.
				RequestTimeout = _ENOVIVaultProperties.getProperty("VaultServer_ClientRequestTimeout");
				
				if(null != RequestTimeout)
					VaultClientComImpl.setRequestTimeout(Integer.parseInt(RequestTimeout));
				
				UltraMinRequestTimeout = _ENOVIVaultProperties.getProperty("VaultServer_ClientCriticalRequestTimeout");
				
				if(null != UltraMinRequestTimeout)
					VaultClientComImpl.setUltraMinRequestTimeout(Integer.parseInt(UltraMinRequestTimeout));
				
				MaxConnectRetries = _ENOVIVaultProperties.getProperty("VaultServer_ClientMaxConnectRetries");
				
				if(null != MaxConnectRetries)
					VaultClientComImpl.setMaxConnectRetries(Integer.parseInt(MaxConnectRetries));
				
				// DB Pool size
				DBMINPoolSize = Integer.parseInt(_ENOVIVaultProperties.getProperty(CStrDBMINPoolSize));
				DBMAXPoolSize = Integer.parseInt(_ENOVIVaultProperties.getProperty(CStrDBMAXPoolSize));
						
				// TimeZone
				RawOffset	= _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneRawOffset");
				// The raw offset is in milliseconds, as TimeZone.getAvailableIDs(int) expects, and
				// defaults to 0 when the key is absent. For example, 3600000 selects zones one
				// hour ahead of UTC.
				int Offset	=0;
				if(null != RawOffset)
					Offset = Integer.parseInt(RawOffset);
					
				TimeZoneID	= _ENOVIVaultProperties.getProperty("VaultServer_TimeZoneID");
				
				// Without an explicit ID, the first zone ID sharing the offset is chosen, made the
				// JVM default and written back into the properties. Later readers then see a
				// concrete ID.
				if(null == TimeZoneID)
				{
					AvailableIDs = null;
					AvailableIDs= TimeZone.getAvailableIDs(Offset);
					
					// If no zone uses the given offset, the array is empty. Neither the default
					// time zone nor the properties change in that case.
					if((null != AvailableIDs) && (0 < AvailableIDs.length) && (null != AvailableIDs[0]))
					{
						// Set TimeZone in the Properties
						tz = TimeZone.getTimeZone(AvailableIDs[0]);
						_ENOVIVaultProperties.setProperty("VaultServer_TimeZoneID", AvailableIDs[0]);	
						// Set default Java TimeZone
						TimeZone.setDefault(tz);
					}
				}
				else
				{
					// Set default Java TimeZone
					tz = TimeZone.getTimeZone(TimeZoneID);
					// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a
					// misspelled ID makes GMT the default. The explicit ID is not written back
					// because it is already in the properties.
					TimeZone.setDefault(tz);
				}
							
				// Timestamp Milliseconds precision
				MilliSecondPrecision = _ENOVIVaultProperties.getProperty("VaultServer_MilliSecondTimestamp");
				// Absent key: precision is enabled and "true" is recorded. Exactly "false":
				// precision is disabled. Any other value, including "true", leaves
				// VaultTimestamp's setting as it was and only sets the local flag.
				if(null == MilliSecondPrecision)
				{
					BoolMilliSecondPrecision = true;
					VaultTimestamp.enableMilliSecPrec();
					// Sets the milliseconds precision ON in the Properties
					_ENOVIVaultProperties.setProperty("VaultServer_MilliSecondTimestamp","true");	
				}
				else
				{
					if(MilliSecondPrecision.equals("false"))
					{
						BoolMilliSecondPrecision = false;
						VaultTimestamp.disableMilliSecPrec();
					}
					else
					{
						BoolMilliSecondPrecision = true;
					}
				}
				
				
				// DB Name
				DBName = _ENOVIVaultProperties.getProperty("VaultServer_DBName");
								
				// DB Vendor
				DBVendor = _ENOVIVaultProperties.getProperty("VaultServer_DBVendor");

				// DB User
				DBUser = _ENOVIVaultProperties.getProperty("VaultServer_DBUser");
								
				// DB Server Name
				DBServerName = _ENOVIVaultProperties.getProperty("VaultServer_DBServerName");

				// DB Server Port
				DBServerPort = _ENOVIVaultProperties.getProperty("VaultServer_DBServerPort");

			
				// DB User name verification
				if(DBUser.length()< 2)
				{
					// A user name shorter than two characters, for example an empty one, is
					// rejected with VAULT_E_ERROR before any password handling or pool creation.
					VaultTrace.println("  ERROR: DB user name length < 2");
					throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR> DB user name length < 2", ENOVIVaultError.VAULT_E_ERROR);
				}
				
				// Vault database verification
				if(DBVendor.toUpperCase().equalsIgnoreCase("ORACLE"))
				{
					// The vendor comparison ignores case, so "oracle" and "Oracle" both match.
					// This runs after the precision block, so it overrides whatever
					// VaultServer_MilliSecondTimestamp said and records "false".
					BoolMilliSecondPrecision = false;
					VaultTimestamp.disableMilliSecPrec();
					_ENOVIVaultProperties.setProperty("VaultServer_MilliSecondTimestamp","false");
				}
							
				// Plain text password
				DBPassword = null;
				
				// Database password encrypted ?
				IsDBPasswordEncrypted = _ENOVIVaultProperties.getProperty("VaultServer_IsDBPasswordEncrypted");
				
				// Only the exact value "false" reads the password as plain text. An absent key or
				// any other value passes the stored value through VaultServices.decrypt together
				// with DBUser.
				if((null != IsDBPasswordEncrypted) && IsDBPasswordEncrypted.equals("false"))
				{
					VaultTrace.println("  DB passwd is not encrypted.");
					DBPassword = _ENOVIVaultProperties.getProperty("VaultServer_DBPassword");
				}
				else	/* by default, password is encrypted !*/
				{
					VaultTrace.println("  DB passwd is encrypted.");
					DBPassword = VaultServices.decrypt(DBUser,_ENOVIVaultProperties.getProperty("VaultServer_DBPassword"));
				}
									
				// DB Schema
				DBSchema = _ENOVIVaultProperties.getProperty("VaultServer_DBSchema");					
				// An empty schema is turned into null, and the URL, driver and isolation level
				// below get the same treatment. An empty property and an absent one therefore
				// reach initVSDBCnxPool in the same way.
				if((null != DBSchema) && DBSchema.equals(""))
					DBSchema = null;						

				// DB Url
				DBUrl = _ENOVIVaultProperties.getProperty("VaultServer_DBURL");					
				// DB Driver
				DBDriver = _ENOVIVaultProperties.getProperty("VaultServer_DBDriver");					
				// DB TransIso level
				DBTransIsoLevel = _ENOVIVaultProperties.getProperty("VaultServer_DBTransIsoLevel");					
				
				if((null != DBUrl) && DBUrl.equals(""))
					DBUrl = null;						
				
				if((null != DBDriver) && DBDriver.equals(""))
					DBDriver = null;						

				if((null != DBTransIsoLevel) && DBTransIsoLevel.equals(""))
					DBTransIsoLevel = null;						

				// Init Vault Repository parameters collection
				VSRepo.initVSRepoColl(_ENOVIVaultProperties);
				
				// Repository parameters are initialised first, then the pool is configured through
				// static state. The instance is taken from VSDBCnxPool.getIVSDBCnxPool rather than
				// created here.
				VSDBCnxPool.initVSDBCnxPool(DBMINPoolSize,DBMAXPoolSize,DBName,DBVendor,DBUser,DBPassword,DBSchema,DBServerName,DBServerPort,DBUrl,DBDriver,DBTransIsoLevel);
				_IVSDBCnxPool = VSDBCnxPool.getIVSDBCnxPool();
				
				// The pool is opened inside open(), so createIVSUserSession can hand a ready pool
				// to each VSDataSource.
				_IVSDBCnxPool.openPool();

				// Retrieves DB Cnx Pool size
				IPoolSize = _IVSDBCnxPool.getPoolSize();
				// Reports the size the pool returns after opening, which may differ from the
				// configured minimum and maximum.
				VaultTrace.println("  Database connexion pool size: <"+IPoolSize+">");
			}
			finally
			{
				VaultTrace.endMethod("VSSession::open()");
			}
	}
	
	/**
	  * Close method.
	 */
	public synchronized void close()
						throws ENOVIVaultError
	{
		// Must follow a successful open(), because the pool field is only set there. Sessions are
		// not touched here; only the pool is closed.
		VaultTrace.beginMethod("Begin of VSSession::close()");
			try
			{
				// Close DB connexion pool
				_IVSDBCnxPool.closePool();
			}
			finally
			{
				VaultTrace.println("End of VSSession::close()");
				VaultTrace.endMethod("VSSession::close()");
			}
	}
	
	
	/**
	  * get IVSProperties method.
	 */
	public ENOVIVaultProperties getIVaultProperties() throws ENOVIVaultError
	{
		// Returns the properties object held by this session, including the values open() wrote
		// back, such as the chosen time zone ID and the precision flag.
		VaultTrace.beginMethod("VSSession::getIVaultProperties()");
		
			try
			{
				return _ENOVIVaultProperties;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVaultProperties()");
			}
	}
	
		
	/**
	  * Get IVSDBCnxPool.
	 */
	public IVSDBCnxPool getIVSDBCnxPool()
						throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::getIVSDBCnxPool()");
		
			try
			{
				return _IVSDBCnxPool;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSDBCnxPool()");
			}
	}

	
	/**
	  * Get Object method.
	 */
	public Object getObject(String ObjectName, byte[] OId, byte[] DocOId)
						throws ENOVIVaultError
	{
		// The four accepted names are distinct, so at most one branch matches. Factory and admin
		// requests return this object, and any other name yields null. ObjectName must not be
		// null.
		VaultTrace.beginMethod("VSSession::getObject(String, byte[]; byte[]) begin");
			Object		ReturnValue	= null;
			String		StrUSOId	= null;
			String		StrDocOID	= null;
			
			try
			{
				VaultTrace.println("  INFO: interface name: <"+ObjectName+">");
				
				if(ObjectName.equals("IVSUserSessionFactory")
					|| ObjectName.equals("IVSAdmin"))
				{
					ReturnValue = this;
				}
				
				if(ObjectName.equals("IVSUserSession"))
				{
					// Retrieves the user session
					StrUSOId = VaultServices.seqToString(OId);
					VaultTrace.println("  INFO: Wanted User Session OId: <"+StrUSOId+">");
					// Uses getIVSUserSession, so an unknown or null OId raises an error instead of
					// returning null. The OId may be either a session OId or a CATlet context OId.
					ReturnValue = getIVSUserSession(OId);
				}
				
				if(ObjectName.equals("IVSDocument"))
				{
					// Retrieves the user session
					StrUSOId = VaultServices.seqToString(OId);
					StrDocOID = VaultServices.seqToString(DocOId);
					VaultTrace.println("  INFO: Wanted User Session OId: <"+StrUSOId+">");
					VaultTrace.println("  INFO: Wanted Document     OId: <"+StrDocOID+">");
					// The session lookup throws VAULT_E_NOUSERSESSION_FOUND when the session is
					// unknown, so a document request for a missing session fails instead of
					// returning null.
					ReturnValue = getIVSUserSession(OId).getDocumentByOId(DocOId);
				}
				
				return ReturnValue;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getObject(String, byte[]; byte[]) end");
			}
	}
	
	
	
	/**
	  * Get all User Session collection.
	 */
	public VSHTable getIVSUserSessionColl()
						throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::getIVSUserSessionColl()");
		
			try
			{
				// Returns the field itself, so changes made through the returned table show up in
				// this session's registry.
				return _AllIVSUserSession;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSUserSessionColl");
			}
	}
	

	/**
	  * Create IVSUserSession method.
	 */
	public synchronized IVSUserSession	
						createIVSUserSession(byte[]		NewIVSUserSessionOId,
											 byte[]		CATletCtxtOId,
											 String		V6VaultName,
											 boolean	MultiUser)
						throws ENOVIVaultError
	{
		// Creates a session without transaction master information: null marker and host, port -1
		// and IsTMServer false.
		return createIVSUserSession(NewIVSUserSessionOId, CATletCtxtOId, V6VaultName, MultiUser, null, null, -1, false);
	}
	

	/**
	  * Create IVSUserSession method with Vault Transaction master server information.
	 */
	public synchronized IVSUserSession	
						createIVSUserSession(byte[]		NewIVSUserSessionOId,
											 byte[]		CATletCtxtOId,
											 String		V6VaultName,
											 boolean	MultiUser,
											 String		TMServerMarker,
											 String		TMServerHostName,
											 int		TMServerPort,
											 boolean	IsTMServer)
						throws ENOVIVaultError
	{
		// Builds the data source and session, optionally attaches a remote cached session on a
		// cache server, and registers the result under its OId and CATlet context OId. On a
		// non-cache server, single-user sessions are also indexed by connection.
		IVSUserSession IVSUserSessionObj 	= null;
		IVSDataSource 	NewIVSDataSource	= null;
		String			StringUSOId			= null;
		String			SCATletCtxt			= null;
		String			CurrentHostAddress	= null;
		String			CurrentHostName		= null;
		String			RemoteHostAddress	= null;
		String			RemoteHostName		= null;
		IVSCom			CurrentIVSCom		= null;
		long			LocalPort			= -1;
		long			RemotePort			= -1;
		String			SLocalPort			= null;
		String			SRemotePort			= null;
		String			LocalRemote			= null;
		String			MAInetAddress		= null;
		String			UserName			= null;
		
		VaultTrace.beginMethod("VSSession::createIVSUserSession(byte[], byte[], String)");
		
			try
			{				
				StringUSOId = VaultServices.seqToString(NewIVSUserSessionOId);
				VaultTrace.println("  New UserSession to create OID: <"+StringUSOId+">");	
				
				if(null != CATletCtxtOId)
				{
					SCATletCtxt	= VaultServices.seqToString(CATletCtxtOId);

					VaultTrace.println("  New UserSession to create CATlet context OId: <"+SCATletCtxt+">");	
				}
				else
				{
					VaultTrace.println("  New UserSession to create CATlet context OId is null.");	
				}
				
				// The master-server flag and details are only traced here. They take effect only
				// on a cache server, where they are passed to ENOVIVaultSessionFactory.
				if(true == IsTMServer)
					VaultTrace.println("  Vault Transaction master server marker   : true");
				else
					VaultTrace.println("  Vault Transaction master server marker   : false");
				
				VaultTrace.println("  Vault Transaction master server marker   : <"+TMServerMarker+">");
				VaultTrace.println("  Vault Transaction master server host name: <"+TMServerHostName+">");
				VaultTrace.println("  Vault Transaction master server port     : <"+TMServerPort+">");
				
				// Retrieves the local address and name
			
				CurrentIVSCom = getIVSCom();
				
				// Without a communication object, both ports stay -1 and LocalRemote stays null.
				// The session then carries no connection key and is left out of the per-connection
				// index.
				if(null != CurrentIVSCom)
				{
					Socket CurrentConnectionSocket = CurrentIVSCom.getSocketConnection();
		
					InetAddress CurrentInetAddress =  CurrentConnectionSocket.getLocalAddress();
					InetAddress RemoteInetAddress =  CurrentConnectionSocket.getInetAddress();
				
					
					CurrentHostAddress	= CurrentInetAddress.getHostAddress();
					CurrentHostName		= CurrentInetAddress.getHostName();

					RemoteHostAddress	= RemoteInetAddress.getHostAddress();
					RemoteHostName		= RemoteInetAddress.getHostName();

					LocalPort	= CurrentIVSCom.getLocalPort();
					RemotePort	= CurrentIVSCom.getRemotePort();

					SLocalPort	= String.valueOf(LocalPort);
					SRemotePort	= String.valueOf(RemotePort);

					// The key concatenates the numbers and address with no separator. For example,
					// local port 5000, remote port 41234 and remote address A give "500041234"
					// followed by A. addCnxRef builds its key the same way.
					LocalRemote = SLocalPort+SRemotePort+RemoteHostAddress;

					VaultTrace.println("  INFO: RemoteHostAddress        : <"+RemoteHostAddress+">");
					VaultTrace.println("  INFO: RemoteHostName           : <"+RemoteHostName+">");
					VaultTrace.println("  INFO: LocalHostAddress         : <"+CurrentHostAddress+">");
					VaultTrace.println("  INFO: LocalHostName            : <"+CurrentHostName+">");
					VaultTrace.println("  INFO: Local  communication port: <"+SLocalPort+">");	
					VaultTrace.println("  INFO: Remote communication port: <"+SRemotePort+">");	
					VaultTrace.println("  INFO: LocalRemote          port: <"+LocalRemote+">");	
				}
				
				// Creates a User Session
										
				NewIVSDataSource = new VSDataSource(_IVSDBCnxPool,this,NewIVSUserSessionOId);
				VaultTrace.println("  INFO: New datasource created.");
				
				// The ports and LocalRemote are handed to the session. removeIVSUserSession later
				// reads the key back through getTMInetAddressLocalRemotePort to find the
				// per-connection entry.
				IVSUserSessionObj = new VSUserSession(NewIVSUserSessionOId,CATletCtxtOId,NewIVSDataSource,this,LocalPort,RemotePort,LocalRemote);

				// The data source and session refer to each other, so the session has to exist
				// before it can be set on the data source created just above.
				NewIVSDataSource.setIVSUserSession(IVSUserSessionObj);
				
				((VSUserSession)IVSUserSessionObj).setMultiUser(MultiUser);
				
				// On a cache server with a non-empty alias, a client vault session is obtained for
				// this OId and the master-server details, and a remote user session is requested
				// from it. The server name, host name and daemon port come from the properties,
				// and the port must be numeric.
				if(_isVaultCacheServer == true)
				{
					VaultTrace.println("  Vault Cache Server session.");
					VaultTrace.println("  Vault Alias Name: <"+V6VaultName+">");
					if((null != V6VaultName) && (false == V6VaultName.equals("")))
					{
						ENOVIVaultSession _Localbject = ENOVIVaultSessionFactory.getVaultSession(StringUSOId, TMServerMarker, TMServerHostName, TMServerPort, IsTMServer);
						((VSUserSession)IVSUserSessionObj).setCachedUserSession(_Localbject.getUserSession(NewIVSUserSessionOId, V6VaultName,CATletCtxtOId,null,MultiUser==true?"true":"false",_ENOVIVaultProperties.getProperty("VaultServer_Name"),_ENOVIVaultProperties.getProperty("VaultServer_HostName"),Integer.parseInt(_ENOVIVaultProperties.getProperty("VaultServer_DaemonPort"))));
						((VSUserSession)IVSUserSessionObj).setAliasName(V6VaultName);
					}
					else
						VaultTrace.println("  No Vault Alias Name given.");	
				}
				else
				{
					VaultTrace.println("  Not a Vault Cache Server session.");
					if(null == V6VaultName)
						VaultTrace.println("  No Vault Alias Name given.");	
				}
				
				// Adds it to the collection
				_AllIVSUserSession.put(StringUSOId,(VSUserSession)IVSUserSessionObj);
				
				// A second entry under the CATlet context OId lets callers find the same session
				// with either identifier. removeIVSUserSession deletes both entries.
				if(null!= SCATletCtxt)
				{
					_AllIVSUserSession.put(SCATletCtxt,(VSUserSession)IVSUserSessionObj);
				}
				
				// Only a single-user session on a non-cache server that has a connection key gets
				// an entry in the per-connection index.
				if(_isVaultCacheServer == false)
				{
					if(MultiUser == false)
					{
						if(null!= LocalRemote)
						{
							// Retrieves the local remote port
							VSHTable LocalRemoteUserSessionVector 	= null;
							LocalRemoteUserSessionVector	= (VSHTable)_USVersusLocalRemotePort.get(LocalRemote);
							
							if(null == LocalRemoteUserSessionVector)
							{
								LocalRemoteUserSessionVector = new VSHTable();
							}
							
							LocalRemoteUserSessionVector.put(StringUSOId,(VSUserSession)IVSUserSessionObj);
							// Putting the inner table back is needed when it was just created. For
							// an existing table it stores the same object again.
							_USVersusLocalRemotePort.put(LocalRemote,LocalRemoteUserSessionVector);
						}
					}
					else
					{
						VaultTrace.println("INFO: VaultClient_MultiUser is true.");
					}
				}
				else
				{
					VaultTrace.println("INFO: Cache Vault Server.");
				}
				
				// Returns the IVSUserSession
				return (VSUserSession)IVSUserSessionObj;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::createIVSUserSession(byte[], byte[], String)");
			}
	}
	
	
	
	/**
	  * Get IVSUserSession method.
	 */
	public IVSUserSession getIVSUserSession(byte[] OIdToGet)
						throws ENOVIVaultError
	{
		// The key may be the session's own OId or its CATlet context OId, since both are
		// registered. A null key gives VAULT_E_INVALIDMETHODUSE and an unknown key gives
		// VAULT_E_NOUSERSESSION_FOUND.
		IVSUserSession IVSUserSessionObj 	= null;
		String StringReceivedOId			= null;
		String StringReceivedOIdInOId		= null;
		String StringReceivedOIdInCATletCtxtOId	= null;
		byte[] ReceivedOId					= null;
		byte[] ReceivedOIdInOId				= null;
		byte[] ReceivedOIdInCATletCtxtOId	= null;
		
	
		VaultTrace.beginMethod("VSSession::getIVSUserSession(byte[])");
					
			try
			{
				if(null== OIdToGet)
				{
					VaultTrace.println("  ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!");
					throw new ENOVIVaultError("ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);	
				}
				
				// Transform the byte[] into a String.
				StringReceivedOId = VaultServices.seqToString(OIdToGet);
				
				VaultTrace.println("  INFO: Vault User Session to get KEY: <"+StringReceivedOId+">");	
				
				// Try to retrieve the IVSUserSession by the given OId
				IVSUserSessionObj = (IVSUserSession)_AllIVSUserSession.get(StringReceivedOId);
			
				if(null!= IVSUserSessionObj)
				{
					VaultTrace.println("  IVSUserSession found.");
				}
				else
				{
					VaultTrace.println("  ERROR: IVSUserSession NOT found!!!");
					throw new ENOVIVaultError("ERROR: IVSUserSession NOT found!!!", ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND);	
				}
				
				// Given key is OId ?
				ReceivedOIdInOId = IVSUserSessionObj.getOId();
				// Given key is CATlet context OId ?
				ReceivedOIdInCATletCtxtOId = IVSUserSessionObj.getCATletCtxtOId();
				
				if(null!= ReceivedOIdInOId)
				{
					StringReceivedOIdInOId	= VaultServices.seqToString(ReceivedOIdInOId);
					VaultTrace.println("  INFO: Vault User Session OId: <"+StringReceivedOIdInOId+">");
					
					// These comparisons only trace which of the two identifiers the caller used.
					// The returned session is the same either way.
					if(StringReceivedOId.equals(StringReceivedOIdInOId))
					{
						VaultTrace.println("  INFO: Vault User Session found by OId.");
					}
				}
				else
				{
					VaultTrace.println("  INFO: Vault User Session OId is null.");	
				}

				if(null!= ReceivedOIdInCATletCtxtOId)
				{
					StringReceivedOIdInCATletCtxtOId	= VaultServices.seqToString(ReceivedOIdInCATletCtxtOId);
					VaultTrace.println("  INFO: Vault User Session CATlet context OId: <"+StringReceivedOIdInCATletCtxtOId+">");
					
					if(StringReceivedOId.equals(StringReceivedOIdInCATletCtxtOId))
					{
						VaultTrace.println("  INFO: Vault User Session found by CATlet context OId.");
					}
				}
				else
				{
					VaultTrace.println("  INFO: Vault User Session CATlet context OId is null.");	
				}
				
				// Returns the IVSUserSession
				return IVSUserSessionObj;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSUserSession(byte[])");
			}
	}
	
	
	/**
	  * Remove IVSUserSession method.
	 */
	public void removeIVSUserSession(byte[] OIdToRemove)
						throws ENOVIVaultError
	{
		// The single-argument form always aborts pending document transactions. releaseCnxRef uses
		// this form.
		removeIVSUserSession(OIdToRemove, true);
	}
	
	
	/**
	  * Remove IVSUserSession method.
	 */
	public synchronized void removeIVSUserSession(byte[] OIdToRemove, boolean IsAborted)
						throws ENOVIVaultError
	{
		// Found by either identifier, the session is aborted and then closed before any table is
		// touched. If abort or close throws, the session stays registered.
		IVSUserSession IVSUserSessionObj	= null;
		String StringReceivedOId			= null;
		String StringReceivedOIdInOId		= null;
		String StringReceivedOIdInCATletCtxtOId	= null;
		byte[] ReceivedOId					= null;
		byte[] ReceivedOIdInOId				= null;
		byte[] ReceivedOIdInCATletCtxtOId	= null;
		long 			LocalPort			= -1;
		long 			RemotePort			= -1;
		String			LocalRemote			= null;
		IVSUserSession LocalRemoteIVSUserSession= null;
		String			SLocalPort			= null;
		String			SRemotePort			= null;
			
		VaultTrace.beginMethod("VSSession::removeIVSUserSession(byte[], boolean) begin");
					
			try
			{
				if(null== OIdToRemove)
				{
					VaultTrace.println("  ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!");
					throw new ENOVIVaultError("ERROR: VSSession::getIVSUserSession: Key parameter is null: <VAULT_E_INVALIDMETHODUSE>!!!", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);	
				}
				
				// Transform the byte[] into a String.
				StringReceivedOId = VaultServices.seqToString(OIdToRemove);
				
				VaultTrace.println("  INFO: Vault User Session to remove KEY: <"+StringReceivedOId+">");	
				
				// Try to retrieve the IVSUserSession by the given key
				IVSUserSessionObj = (IVSUserSession)_AllIVSUserSession.get(StringReceivedOId);
				
				if(null == IVSUserSessionObj)
				{
					VaultTrace.println("  ERROR: IVSUserSession NOT found!!!");
					throw new ENOVIVaultError("ERROR: IVSUserSession NOT found!!!", ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND);	
				}
				// Aborts pending Documents transaction
				IVSUserSessionObj.abort(IsAborted);
				
				// Ends User session
				IVSUserSessionObj.close();
				
				// Given key is OId ?
				ReceivedOIdInOId = IVSUserSessionObj.getOId();
				// Given key is CATlet context OId ?
				ReceivedOIdInCATletCtxtOId = IVSUserSessionObj.getCATletCtxtOId();
				
				if(null!= ReceivedOIdInOId)
				{
					StringReceivedOIdInOId	= VaultServices.seqToString(ReceivedOIdInOId);
					VaultTrace.println("  INFO: Vault User Session to remove OId: <"+StringReceivedOIdInOId+">");
					
					if(StringReceivedOId.equals(StringReceivedOIdInOId))
					{
						VaultTrace.println("  INFO: Vault User Session Key is OId.");
					}
					else
					{
						VaultTrace.println("  INFO: Vault User Session Key is not OId.");
					}
					// Remove interface by given OId
					_AllIVSUserSession.remove(StringReceivedOIdInOId);
				}
				else
				{
					VaultTrace.println("  INFO: Vault User Session OId is null.");	
				}

				if(null!= ReceivedOIdInCATletCtxtOId)
				{
					StringReceivedOIdInCATletCtxtOId	= VaultServices.seqToString(ReceivedOIdInCATletCtxtOId);
					VaultTrace.println("  INFO: Vault User Session to remove CATlet context OId: <"+StringReceivedOIdInCATletCtxtOId+">");
					
					if(StringReceivedOId.equals(StringReceivedOIdInCATletCtxtOId))
					{
						VaultTrace.println("  INFO: Vault User Session Key is CATlet context OId.");
					}
					else
					{
						VaultTrace.println("  INFO: Vault User Session Key is not CATlet context OId.");
					}
					// Remove interface by given CATlet Context OId
					_AllIVSUserSession.remove(StringReceivedOIdInCATletCtxtOId);
				}
				else
				{
					VaultTrace.println("  INFO: Vault User Session CATlet context OId is null.");	
				}
				
				VaultTrace.println("  IVSUserSession removed from _AllIVSUserSession collection.");	
							
				// Remove the session from the Local/Remote ports table
				// Have to calculate the local remote port of the connection
				LocalRemote = null;
				// The ports are only traced. The per-connection key is read from the session
				// rather than rebuilt from the current socket, because the connection may have
				// changed since creation.
				LocalPort = IVSUserSessionObj.getTMLocalPort();
				RemotePort = IVSUserSessionObj.getTMRemotePort();
				
				SLocalPort	= String.valueOf(LocalPort);
				SRemotePort	= String.valueOf(RemotePort);

				LocalRemote = IVSUserSessionObj.getTMInetAddressLocalRemotePort();

				VaultTrace.println("  INFO: Local  communication port: <"+SLocalPort+">");	
				VaultTrace.println("  INFO: Remote communication port: <"+SRemotePort+">");	
				VaultTrace.println("  INFO: LocalRemote          port: <"+LocalRemote+">");	
				
				if(null!= LocalRemote)
				{
					// Retrieves the local remote port
					VSHTable LocalRemoteUserSessionVector 	= null;
					LocalRemoteUserSessionVector	= (VSHTable)_USVersusLocalRemotePort.get(LocalRemote);
					
					if(null!= LocalRemoteUserSessionVector)
					{
						if(null!= StringReceivedOIdInOId)
							LocalRemoteUserSessionVector.remove(StringReceivedOIdInOId);	// Remove it from the LocalRemotePort IVSUserSession Vector by the given OId.
						
						if(null!= StringReceivedOIdInCATletCtxtOId)
							LocalRemoteUserSessionVector.remove(StringReceivedOIdInCATletCtxtOId);	// Remove it from the LocalRemotePort IVSUserSession Vector by the given CATlet Context OId.
						
						VaultTrace.println("  IVSUserSession removed from _USVersusLocalRemotePort collection.");	
						VaultTrace.println("    LocalRemotePort User Session Vector size: <"+LocalRemoteUserSessionVector.size()+">");	
						
						// An inner table left empty is removed, so the index keeps no keys for
						// connections without sessions.
						if(0 == LocalRemoteUserSessionVector.size())
						{
							// Remove it from the HashTable
							_USVersusLocalRemotePort.remove(LocalRemote);
						}
					}
				}
				
				// On a cache server, the client vault session for this OId is looked up without
				// master-server details. The cached remote session is ended only when aborting,
				// while endVaultSession runs whenever a client session is found and receives the
				// abort flag.
				if(true == _isVaultCacheServer)
				{
					VaultTrace.println("  Vault Cache Server session.");
					ENOVIVaultSession cnxRef = ENOVIVaultSessionFactory.getVaultSession(StringReceivedOIdInOId, null, null, -1, false);
					
					if(null !=cnxRef)
					{
						// Ends the cached user session only when aborting
						if(null != IVSUserSessionObj.getCachedUserSession() && true == IsAborted)
						{
							cnxRef.endUserSession(IVSUserSessionObj.getCachedUserSession(), false);
						}

						ENOVIVaultSessionFactory.endVaultSession(cnxRef,IsAborted);
					}
				}
				else
				{
					VaultTrace.println("  Not a Vault Cache Server session.");
				}
				
				// Remove documents in session from to-delete collection
				// If no session has a reference on the document
				IVSDocument IVDocument = null;
				byte[] AnOIdToDelete = null;
				int DocNumberOfUS = -1;
				// Every document in the shared table is checked, and those whose user-session
				// count is 0 are removed. This can drop documents left unused by sessions other
				// than the one just removed.
				Enumeration theCollElements = _AllIVSDocument.elements();
                   				
				// Loops on all Document to find out which one has to be deleted.
				while(theCollElements.hasMoreElements())
				{
					IVDocument = (IVSDocument) theCollElements.nextElement();
					DocNumberOfUS =  IVDocument.getNumberOfUS();
					if(0 == DocNumberOfUS)
					{
						AnOIdToDelete = IVDocument.getOId();
						// Converts byte array in String.
						StringReceivedOIdInOId = VaultServices.seqToString(AnOIdToDelete);
																		
						_AllIVSDocument.remove(StringReceivedOIdInOId);			
						VaultTrace.println("  Object Vault document <"+StringReceivedOIdInOId+"> removed from _AllIVSDocument collection.");	
					}
				}
				
				VaultTrace.println("  Dump of VSSession collection state:");	
				// This count includes both keys of each session that has a CATlet context OId, so
				// it can exceed the number of live sessions.
				VaultTrace.println("    Number of elements in IVSUserSession collection: <"+_AllIVSUserSession.size()+">");
				VaultTrace.println("    Number of elements in IVSDocument    collection: <"+_AllIVSDocument.size()+">");
			}
			finally
			{
				VaultTrace.endMethod("VSSession::removeIVSUserSession(byte[]) end");
			}
	}
	
	
	/**
	  * Get a boolean if the provided OId is a User Session OId method.
	 */
	public boolean isUserSession(byte[] OIdToTest)
						throws ENOVIVaultError
	{
		// Returns true for either identifier a session was registered under. Unlike
		// getIVSUserSession, it throws no error for an unknown key and does no null check of its
		// own.
		IVSUserSession IVSUserSessionObj 	= null;
		String StringReceivedOId			= null;
		boolean ItIsAUserSession			= false;
						
		VaultTrace.beginMethod("VSSession::isUserSession(byte[])");
		
			try
			{				
				// Transform the byte[] into a String.
				StringReceivedOId = VaultServices.seqToString(OIdToTest);
				VaultTrace.println("  OID to test: <"+StringReceivedOId+">");	
				
				// Try to retrieve the IVSUserSession by the given OId.
				IVSUserSessionObj = (IVSUserSession)_AllIVSUserSession.get(StringReceivedOId);
			
				if(null!= IVSUserSessionObj)
				{
					VaultTrace.println("  It is a User Session");
					ItIsAUserSession = true;
				}
				else
				{
					VaultTrace.println("  Not a User Session");
					ItIsAUserSession = false;
				}
				
				return ItIsAUserSession;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::isUserSession(byte[])");
			}
	}
	
	
	/**
	  * Get all IVSDocumentInSession collection.
	 */
	public VSHTable getIVSDocInSessionColl()
	{
	VaultTrace.beginMethod("VSSession::getIVSDocInSessionColl()");
	
			try
			{
				// Returns the shared document table itself, so additions made through it are seen
				// by the sweep in removeIVSUserSession.
				return _AllIVSDocument;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSDocInSessionColl");
			}
	}
	
	
	/**
	  * Adds a IVSDocument method.
	 */
	public IVSDocument addIVSDocument(byte[] NewIVSDocOId, IVSDocument NewIVSDocument)
							throws ENOVIVaultError 
	{
		// Returns whatever VSHTable.put gives back for that key, not NewIVSDocument. Callers
		// should not treat the result as the document they just added.
		String StringIVSDocOId = null;
		
		IVSDocument IVSDocumentObj = null;
		
		VaultTrace.beginMethod("VSSession::addIVSDocument(byte[]) begin.");
		
			try
			{	
				// Transform the byte[] into a String.
				StringIVSDocOId = VaultServices.seqToString(NewIVSDocOId);
				
				VaultTrace.println("  Document to add OID: <"+StringIVSDocOId+">");	
				
				//  Adds it to the collection
				IVSDocumentObj = (IVSDocument)_AllIVSDocument.put(StringIVSDocOId,NewIVSDocument);
				
				return IVSDocumentObj;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::addIVSDocument(byte[]) end.");
			}
	}
	
	
	/**
	  * Get IVSDocument method.
	 */
	public IVSDocument getIVSDocument(byte[] OIdToGet)
						throws ENOVIVaultError
	{
		// Unlike getIVSUserSession, a missing document returns null instead of throwing, so
		// callers must check the result.
		IVSDocument	IVSDocumentObj 	= null;
		String StringReceivedOId	= null;
		String StringDocOId			= null;
				
		VaultTrace.beginMethod("VSSession::getIVSDocument(byte[])");
					
			try
			{
				// Transform the byte[] into a String.
				StringReceivedOId = VaultServices.seqToString(OIdToGet);
				
				VaultTrace.println("  Document to get OID: <"+StringReceivedOId+">");	
				
				// Try to retrieve the IVSDoc in Session by the given key
				IVSDocumentObj = (IVSDocument)_AllIVSDocument.get(StringReceivedOId);
			
				if(null!= IVSDocumentObj)
				{
					VaultTrace.println("  IVSDocument found.");
				}
				else
				{
					VaultTrace.println("  Document not found in AllIVSDocument HashTable.");
				}
				
				return IVSDocumentObj;
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getIVSDocument(byte[])");
			}
	}
	
	
	/**
	  * Remove IVSDocument method.
	 */
	public void removeIVSDocument(byte[] DocOIdToRemove)
						throws ENOVIVaultError
	{
		// An unknown OId is treated as a count of 0, so a removal is attempted and a warning
		// traced. A document still used by sessions, for example with a count of 2, stays in the
		// table.
		IVSDocument IVDocument 		= null;
		byte[]	AnOIdToDelete		= null;
		String StringReceivedOId	= null;
		IVSDocument IVSDocumentObj 	= null;
		int DocNumberOfUS =  -1;
			
		VaultTrace.beginMethod("VSSession::removeIVSDocument(byte[])");
					
			try
			{
				// Transform the byte[] into a String.
				StringReceivedOId = VaultServices.seqToString(DocOIdToRemove);
				
				VaultTrace.println("  Document to remove OID: <"+StringReceivedOId+">");	
				
				// Try to retrieve the IVSDocument by the given key
				IVDocument = (IVSDocument)_AllIVSDocument.get(StringReceivedOId);
				
				if(null!= IVDocument)
					DocNumberOfUS =  IVDocument.getNumberOfUS();
				else
					DocNumberOfUS = 0;
				
				if(0 == DocNumberOfUS)
				{
					VaultTrace.println("  No other User Session are accessing the document. It can be removed.");	
					
					// Removes it from the collection
					IVSDocumentObj = (IVSDocument)_AllIVSDocument.remove(StringReceivedOId);
						
					if(null!= IVSDocumentObj)
					{
						VaultTrace.println("  IVSDocument removed.");
					}
					else
					{
						VaultTrace.println("  WARNING: <VAULT_E_NOVAULTDOC_FOUND> IVSDocument NOT found!!!");
					}
				}
				else
				{
					VaultTrace.println("  Others User Session are accessing the document. It cannot be removed.");
				}
					
				VaultTrace.println("  _AllIVSDocument.size(): <"+_AllIVSDocument.size()+">");
			}
			finally
			{
				VaultTrace.endMethod("VSSession::removeIVSDocument(byte[])");
			}
	}
	
							
	/**
	  * Shutdown method.
	 */
	public void shutdown(int SleepTime) throws ENOVIVaultError
	{
		// Releases the license if licensing was set up, then ends the JVM. Nothing runs after
		// System.exit, so the trace end is written before it.
		VaultTrace.beginMethod("VSSession::shutdown(int)");
		
		if(null!= VaultServerMain._VaultServerMain.m_VSLicensing)
		{
			try
			{
				// Any Throwable from the release is caught and printed to standard error, so a
				// licensing failure cannot stop the exit.
				VaultServerMain._VaultServerMain.m_VSLicensing.releaseLicense();
			}
			catch(Throwable ThrowableException)
			{
				System.err.println("ERROR: VaultServerMain::EndApplication: release license:<ThrowableException>: <"+ThrowableException.toString()+">");	
			}
		}
				
		VaultTrace.endMethod("VSSession::shutdown(int)");
				
		// Exits with status 0 whether or not the license release succeeded.
		System.exit(0);
	}
	
	
	/**
	  * Set Vault trace level method.
	 */
	public int setVSTraceLevel(int NewTraceLevel) throws ENOVIVaultError
	{
		// Returns whatever VaultTrace.setTraceLevel returns, and records "ON" for levels above 0
		// and "OFF" for 0 or below. Before open(), the properties are null and only the trace
		// level changes.
		int ReturnValue	= 0;
		
		VaultTrace.beginMethod("VSSession::setVSTraceLevel(int)");

			try
			{
				ReturnValue = VaultTrace.setTraceLevel(NewTraceLevel);
				
				// 	Sets the trace status in the properties
				ENOVIVaultProperties LVaultProperties 	= getIVaultProperties();
				
				if(null!= LVaultProperties)
				{
					if(0 < NewTraceLevel)
						LVaultProperties.setProperty("VaultServer_Trace","ON");
					else
						LVaultProperties.setProperty("VaultServer_Trace","OFF");
				}
			}
			finally
			{
				VaultTrace.endMethod("VSSession::setVSTraceLevel(int)");
			}
			
			return ReturnValue;
	}

	
	/**
	  * Get Vault trace level method.
	 */
	public int getVSTraceLevel() throws ENOVIVaultError
	{
		int CurrentTraceLevel	= 0;
		
		VaultTrace.beginMethod("VSSession::getVSTraceLevel(int)");

			try
			{
				// Reads the level straight from VaultTrace, so a level set elsewhere is also
				// reported here.
				CurrentTraceLevel = VaultTrace.getTraceLevel();
			}
			finally
			{
				VaultTrace.endMethod("VSSession::getVSTraceLevel(int)");
			}
			
			return CurrentTraceLevel;
	}
	
	/**
	  * Reload properties method.
	 */
	public void reloadProperties() throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::reloadProperties()");

			try
			{	
				// Delegates to the server main instance, so these properties reflect only what
				// that object reloads, not this session's pool or time settings.
				VaultServerMain._VaultServerMain.reloadProperties();
			}
			finally
			{
				VaultTrace.endMethod("VSSession::reloadProperties()");
			}
			
			return;
	}
	
	
	/**
	  * Set server on line.
	 */
	public void onLine() throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::onLine()");

			try
			{	
				// Like offLine(), only forwards to the server main instance without touching
				// sessions or the pool.
				VaultServerMain._VaultServerMain.onLine();
			}
			finally
			{
				VaultTrace.endMethod("VSSession::onLine()");
			}
			
			return;
	}


	/**
	  * Set server off line.
	 */
	public void offLine() throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSSession::offLine()");

			try
			{	
				VaultServerMain._VaultServerMain.offLine();
			}
			finally
			{
				VaultTrace.endMethod("VSSession::offLine()");
			}
			
			return;
	}	
		
		
	/**
	  * Add Connexion Reference.
	 */
	public void addCnxRef(IVSUserSession InIVSUserSession) throws ENOVIVaultError
	{
		// Links the session to the current connection so that releaseCnxRef can drop it when that
		// connection closes. addRef is called only when the session is newly added under this
		// connection key, so repeated calls on one connection count once.
		VaultTrace.beginMethod("VSSession::addCnxRef()");

			try
			{	
				Socket CurrentConnectionSocket = null; 
				String HostAddress = null;
				String HostName = null;
				long LPort = -1L;
				long RPort = -1L;
				String RHostAddress = null;
				String RHostName = null;
				String SLocalPort = null;
				String SRemotePort = null;
				String LocalRemote = null;
				VSHTable	TheTable = null;
				String StrSessionOId = null;
				IVSUserSession	TheSession = null;
				
				IVSCom			CurrentIVSCom		= getIVSCom();
				
				// With no communication object or a null session, nothing is recorded and no
				// reference is taken.
				if((null != CurrentIVSCom) && (null != InIVSUserSession))
				{
					// Retrieves the local address and name
					CurrentConnectionSocket = CurrentIVSCom.getSocketConnection();
				
					InetAddress CurrentInetAddress =  CurrentConnectionSocket.getLocalAddress();
					InetAddress RemoteInetAddress =  CurrentConnectionSocket.getInetAddress();
					
					HostAddress	= CurrentInetAddress.getHostAddress();
					HostName		= CurrentInetAddress.getHostName();
					RHostAddress	= RemoteInetAddress.getHostAddress();
					RHostName		= RemoteInetAddress.getHostName();
					LPort	= CurrentIVSCom.getLocalPort();
					RPort	= CurrentIVSCom.getRemotePort();
					SLocalPort	= String.valueOf(LPort);
					SRemotePort	= String.valueOf(RPort);
					// Same key shape as in createIVSUserSession: local port, remote port and
					// remote address joined with no separator.
					LocalRemote = SLocalPort+SRemotePort+RHostAddress;

					VaultTrace.println("  INFO: RemoteHostAddress        : <"+RHostAddress+">");
					VaultTrace.println("  INFO: RemoteHostName           : <"+RHostName+">");
					VaultTrace.println("  INFO: LocalHostAddress         : <"+HostAddress+">");
					VaultTrace.println("  INFO: LocalHostName            : <"+HostName+">");
					VaultTrace.println("  INFO: Local  communication port: <"+SLocalPort+">");	
					VaultTrace.println("  INFO: Remote communication port: <"+SRemotePort+">");	
					VaultTrace.println("  INFO: LocalRemote          port: <"+LocalRemote+">");	

					// Retrieves the session			
					// Transform the byte[] into a String.
					StrSessionOId = VaultServices.seqToString(InIVSUserSession.getOId());
					
					VaultTrace.println("  INFO: Vault User Session to addRef OId: <"+StrSessionOId+">");	
					
					// Retrieves the remote port user session list
					TheTable =(VSHTable) _AllRemoteCnxRef.get(LocalRemote);
					
					// If the session is already in this connection's table, the call changes
					// nothing and its reference count is not raised again.
					if(null != TheTable)
					{
						// check whether the session is a known one
						TheSession =(IVSUserSession) TheTable.get(StrSessionOId);
						
						// the session is not known, OK to add it
						if(null == TheSession)
						{
							VaultTrace.println("  INFO: Vault User Session added to VSHTable.");	
							TheTable.put(StrSessionOId,InIVSUserSession);
							// ADD REF on user session
							InIVSUserSession.addRef();
						}
						else
						{
							VaultTrace.println("  INFO: Vault User Session already in VSHTable.");	
						}
					}
					else
					{
						// There is no entry on this local remote port
						VaultTrace.println("  INFO: new VSHTable creation for LocalRemotePort: <"+LocalRemote+">");
						
						TheTable = new VSHTable();						
						TheTable.put(StrSessionOId,InIVSUserSession);
						_AllRemoteCnxRef.put(LocalRemote,TheTable);
						
						// ADD REF on user session
						InIVSUserSession.addRef();
					}
				}
			}
			finally
			{
				VaultTrace.endMethod("VSSession::addCnxRef()");
			}
			
			return;
	}
	
	
	/**
	  * Release Connexion Reference.
	 */
	@SuppressWarnings("unchecked")
	public void releaseCnxRef(Object InRemoteConnectionObject) throws ENOVIVaultError
	{
		// The argument must be a Socket, because it is cast directly. The key is built from the
		// socket's own local port, remote port and remote address, so it matches addCnxRef's key
		// only when IVSCom reported the same ports.
		VaultTrace.beginMethod("VSSession::releaseCnxRef()");

			try
			{	
				if(null != InRemoteConnectionObject)
				{
					IVSUserSession	TheSession = null;
					String			StrSessionOId = null;
					byte[]			SessionOId = null;
					Socket RemoteConnectionSocket = (Socket) InRemoteConnectionObject; 											
					InetAddress ToCloseInetAddress		=  RemoteConnectionSocket.getLocalAddress();
					InetAddress RemoteToCloseInetAddress=  RemoteConnectionSocket.getInetAddress();
					String		ToCloseHostAddress		= ToCloseInetAddress.getHostAddress();
					String		ToCloseHostName			= ToCloseInetAddress.getHostName();
					String		ToCloseRHostAddress		= RemoteToCloseInetAddress.getHostAddress();
					String		ToCloseRHostName		= RemoteToCloseInetAddress.getHostName();
					long		ToCloseLPort			= RemoteConnectionSocket.getLocalPort();
					long		ToCloseRPort			= RemoteConnectionSocket.getPort();
					String		SToCloseLocalPort		= String.valueOf(ToCloseLPort);
					String		SToCloseRemotePort		= String.valueOf(ToCloseRPort);
					String		ToCloseLocalRemote 		= SToCloseLocalPort+SToCloseRemotePort+ToCloseRHostAddress;
					VSHTable	TheTable = null;
						
					VaultTrace.println("  INFO: RemoteHostAddress        : <"+ToCloseRHostAddress+">");
					VaultTrace.println("  INFO: RemoteHostName           : <"+ToCloseRHostName+">");
					VaultTrace.println("  INFO: LocalHostAddress         : <"+ToCloseHostAddress+">");
					VaultTrace.println("  INFO: LocalHostName            : <"+ToCloseHostName+">");
					VaultTrace.println("  INFO: Local  communication port: <"+SToCloseLocalPort+">");	
					VaultTrace.println("  INFO: Remote communication port: <"+SToCloseRemotePort+">");	
					VaultTrace.println("  INFO: LocalRemote          port: <"+ToCloseLocalRemote+">");	
									
					// Retrieves the remote port user session list
					TheTable =(VSHTable) _AllRemoteCnxRef.get(ToCloseLocalRemote);

					if(null != TheTable)
					{
						Enumeration theCollElements = TheTable.elements();
						
						while(theCollElements.hasMoreElements())
						{
							TheSession = (IVSUserSession) theCollElements.nextElement();
							
							if(null != TheSession)
							{
								// REMOVE REF on IVSUserSession if any
								SessionOId = TheSession.getOId();
								StrSessionOId = VaultServices.seqToString(SessionOId);
								// Remove ref from the user session
								TheSession.release();
								// clean the table
								TheTable.remove(StrSessionOId);
								// no ref on user session and session still known ?
								if((0 == TheSession.getRefCount()) && isUserSession(SessionOId))
								{
									VaultTrace.println("  INFO: Vault User Session to remove OId: <"+StrSessionOId+">");
									// Removes the user session
									removeIVSUserSession(SessionOId);
								}
							}
						}
						// The whole entry for this connection is dropped after the loop, even if
						// some sessions in it are still referenced by other connections.
						_AllRemoteCnxRef.remove(ToCloseLocalRemote);
					}
				}
			}
			finally
			{
				VaultTrace.endMethod("VSSession::releaseCnxRef()");
			}
			
			return;
	}

}
