package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.omg.CORBA.Request;

/**
 * Connection Pool
 * A singleton :
 * - Minimum pool size. The number of database connections that is maintained when the connection pooling manager starts.
 * - Maximum pool size. The maximum number of database connections the pool maintains.
 * - Connection number. The actual number of database connections in the pool.
 * - Database name. The name of the default database.
 * - Database vendor. The vendor of the default database.
 * - Database user. The database user login.
 * - Database user password. The database user password.
 * - Database schema. The database schema.
 * It allows the number of database connections to exceed the minimum, but not to exceed the maximum, pool size.
 * Connections are rolled back when they are released, so they are handed out free of any transaction.
 **/
public class  VSDBCnxPool implements IVSDBCnxPool 
{
/**
 * Set by initVSDBCnxPool; getIVSDBCnxPool returns null until then.
 */
protected static VSDBCnxPool m_VSDBCnxPool=null;

// DBConnList is where the connections are kept.
protected Vector _DBConnList = null;

/**
 * openPool opens _MINPoolSize connections at once. getConnection opens more only while _CnxNumber
 * is below _MAXPoolSize. releaseConnection closes returned connections while _CnxNumber is above
 * _MINPoolSize.
 */
protected int _MINPoolSize = 2;   // a reasonable default
protected int _MAXPoolSize = 4;   // a reasonable default
/**
 * Compared to _MINPoolSize on release and to _MAXPoolSize when the list is empty.
 */
protected int _CnxNumber = 0;

/**
 * Defaults kept when the constructor gets null. They are read only when openPool builds a SQL
 * Server URL.
 */
protected String _DBServerName = "localhost";
protected String _DBServerPort = "1433";
/**
 * Appended as selectMethod= to the SQL Server URL built in openPool.
 */
private final String _DBselectMethod   =  "cursor";
protected String _DBName = null;
protected String _DBVendor = null;
protected String _DBUser = null;
protected String _DBPassword = null;
protected String _DBSchema = null;
/**
 * _DBURL, _DBDriver and _DBTransIsoLevel act as one switch. Only when all three are non-null are
 * the configured URL and driver used; otherwise openPool derives the URL from _DBVendor and
 * overwrites this field.
 */
protected String _DBURL = null;
protected String _DBDriver = null;
protected String _DBTransIsoLevel = null;



/**
 * Creates and publishes the pool but opens no connection; openPool must be called next. A second
 * call replaces the published instance without touching the previous one's connections.
 */
public static void initVSDBCnxPool(int minPoolSize,
	    						   int maxPoolSize,
							 	   String dbName,
								   String dbVendor,
					    		   String dbUser,
					       		   String dbPassword,
					               String dbSchema,
		     					   String dbServerName,
		     					   String dbServerPort,
					               String dbURL, 
					               String dbDriver, 
					               String dbTransIsoLevel)
{
	VaultTrace.beginMethod("VSDBCnxPool::initVSDBCnxPool");
	try {
		m_VSDBCnxPool = new VSDBCnxPool(minPoolSize,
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
	} finally {
		VaultTrace.endMethod("VSDBCnxPool::initVSDBCnxPool");
	}
}

public static IVSDBCnxPool getIVSDBCnxPool()
{
	VaultTrace.beginMethod("VSDBCnxPool::getIVSDBCnxPool");
	try {
		return m_VSDBCnxPool;
	} finally {
		VaultTrace.endMethod("VSDBCnxPool::getIVSDBCnxPool");
	}
}


/**
 * Leaves every field at its default, and _DBConnList stays null until openPool.
 */
public VSDBCnxPool()
{
	VaultTrace.beginMethod("VSDBCnxPool::VSDBCnxPool");

	
	VaultTrace.endMethod("VSDBCnxPool::VSDBCnxPool");
}

public VSDBCnxPool(int minPoolSize,
				   int maxPoolSize,
				   String dbName, 
				   String dbVendor, 
				   String dbUser, 
				   String dbPassword,
				   String dbSchema,
     			   String dbServerName,
     			   String dbServerPort,
				   String dbURL, 
				   String dbDriver, 
				   String dbTransIsoLevel )
{
        VaultTrace.beginMethod("VSDBCnxPool::VSDBCnxPool(int, int, String, String, String, String)");

		_MINPoolSize = minPoolSize;
		_MAXPoolSize = maxPoolSize;
	    _DBName=dbName;

	    if ( null != dbServerName)
		{
			_DBServerName = dbServerName;
		}
	    if ( null != dbServerPort)
		{
			_DBServerPort = dbServerPort;
		}

	    _DBVendor=dbVendor;

	    _DBUser=dbUser;
	    _DBPassword=dbPassword;
	    // A null schema falls back to the database user name.
	    if (null != dbSchema)
		{
	    	_DBSchema=dbSchema;
		}
	    else
		{
	    	_DBSchema=_DBUser;
		}
	    _DBURL = dbURL;
	    _DBDriver = dbDriver;
	    _DBTransIsoLevel = dbTransIsoLevel;

	    VaultTrace.endMethod("VSDBCnxPool::VSDBCnxPool(int, int, String, String, String, String)");
}

/**
 * Errors are printed and swallowed, so this method never throws. The connection is opened directly
 * rather than taken from the list, and is then closed directly.
 */
public void displayDbProperties()
{
    VaultTrace.beginMethod("VSDBCnxPool::displayDbProperties");
    
    Connection l_conn=null;
    ResultSet rs = null;
    DatabaseMetaData dbmd = null;

    try
	{
        l_conn=this.getNewDBConn();

		if (null != l_conn)
		{
			try
			{
			    dbmd = l_conn.getMetaData();  // get MetaData to confirm connection
		        VaultTrace.println("Driver Information");
		        VaultTrace.println("\tDriver Name: "    + dbmd.getDriverName());
		        VaultTrace.println("\tDriver Version: " + dbmd.getDriverVersion());

		        VaultTrace.println("\nDatabase Information ");
		        VaultTrace.println("\tDatabase Name: "    + dbmd.getDatabaseProductName());
		        VaultTrace.println("\tDatabase Version: " + dbmd.getDatabaseProductVersion());

		        VaultTrace.println("Available Catalogs ");
		        rs = dbmd.getCatalogs();
		        // getCatalogs is checked for null before iterating, so a driver that returns none
		        // just prints no catalogs.
		        while(null != rs && rs.next())
				{
		        	VaultTrace.println("\tcatalog: "+ rs.getString(1));
				}
			}
			finally
			{
				// The result set is closed before the connection, which the pool does not count
				// and so is closed here.
				if (null != rs)
				{
					rs.close();
					rs = null;
				}
				l_conn.close();
				l_conn=null;
			}
		}
		else
		{
		   	VaultTrace.println("Error: No active Connection");
		}
	}
	catch(Throwable th)
	{
		System.err.println("ERROR: "+th.getMessage());
		th.printStackTrace();
	}
    VaultTrace.endMethod("VSDBCnxPool::displayDbProperties");
}

	/**
	* getNewDBConn:
	* @param none.
	* @return Connection object.
	* @exception ENOVIVaultError if error occurs when building the connection.
	*/
	public synchronized Connection getNewDBConn() throws ENOVIVaultError
	{
		// Synchronized on the pool, so opening a connection blocks getConnection and
		// releaseConnection for every thread. _DBURL, _DBUser and _DBPassword are read on each
		// call, so the setters affect only connections opened later. The result is a connection or
		// an exception; this method neither adds to the list nor changes _CnxNumber.
		VaultTrace.beginMethod("VSDBCnxPool::getNewDBConn");
		try {
			Connection NewDBConn=null;

			try
			{
				VaultTrace.println("  INFO: DBURL     : <"+_DBURL+">");
				VaultTrace.println("  INFO: DBUser    : <"+_DBUser+">");

				NewDBConn=DriverManager.getConnection(_DBURL,_DBUser,_DBPassword);
				VaultTrace.println("  Vault Server Connected to: <"+_DBName+">");
				// With auto-commit off, nothing is committed until a caller commits. The rollback
				// in releaseConnection and fireConnection then discards any uncommitted work.
				NewDBConn.setAutoCommit(false);

				// This is the same three-field test as in openPool, so isolation follows the same
				// configuration path as the URL and the driver.
				if (null != _DBURL && null != _DBDriver && null != _DBTransIsoLevel)
				{
					// Only these two names are recognised; any other value leaves the driver's
					// default isolation.
					if (_DBTransIsoLevel.equals("TRANSACTION_READ_COMMITTED"))
					{
						NewDBConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}
					if (_DBTransIsoLevel.equals("TRANSACTION_READ_UNCOMMITTED"))
					{
						NewDBConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
					}
				}
				else
				{
					// Each vendor accepts exactly three spellings. A name in any other case, or an
					// unknown vendor, leaves the driver's default isolation. A null _DBVendor
					// throws NullPointerException here, which the catch below turns into
					// VAULT_E_DBCONNECTIONERROR.
					if (_DBVendor.equals("db2") || _DBVendor.equals("Db2") || _DBVendor.equals("DB2"))
					{
						NewDBConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}
					// Under Oracle, a transaction implicitly accesses data as of the time 
				    // it begins, known as the transaction's read-consistent point (or just consistent point for short). 
					// This means it can see only changes committed at the time the transaction began. 
					// It also can see changes it made but are not yet committed -- if there are any.
				    if (_DBVendor.equals("oracle") || _DBVendor.equals("Oracle") || _DBVendor.equals("ORACLE"))
					{
					    NewDBConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}
					if (_DBVendor.equals("sqlserver") || _DBVendor.equals("SQLServer") || _DBVendor.equals("SQLSERVER"))
					{
						NewDBConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
					}
				}
			}
			catch (SQLException e)
			{
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: SQLException: <"+_DBVendor+">: <VAULT_E_DBCONNECTIONERROR>");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+e.getSQLState()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+e.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+e.getErrorCode()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_DBCONNECTIONERROR);
			}
			catch (Exception e)
			{
				// Non-SQL exceptions map to the same error code. Errors are not caught and
				// propagate unchanged.
				System.out.println(Thread.currentThread().getName()+"  ERROR: <"+_DBVendor+">: <VAULT_E_DBCONNECTIONERROR>");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR:         <"+e.getMessage()+">");
				e.printStackTrace(System.err);
				throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_DBCONNECTIONERROR);
			}
			return NewDBConn;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getNewDBConn");
		}
	} // end of getNewDBConn()

	  /**
	   * openPool:
	   * Create min number of connection and store them in memory.
	   * Load the database driver.
	   * @param nothing.
	   * @return nothing.
	   * @exception ENOVIVaultError if the driver could not be loaded or the minimum number of connection could not be created.
	   */
	public synchronized void openPool() throws ENOVIVaultError
	{
		// Must run before getConnection, releaseConnection, closePool or getPoolSize, which all
		// use _DBConnList. It resets the list and the count, so connections held in an earlier
		// list are no longer tracked. Class.forName loads the driver class so that it registers
		// with DriverManager before the first connection is opened.
		VaultTrace.beginMethod("VSDBCnxPool::openPool");
		try {
			_CnxNumber=0;
			_DBConnList = new Vector();

			if (null != _DBURL && null != _DBDriver && null != _DBTransIsoLevel)
			{
				try
				{
					Class.forName(_DBDriver);
				}
				catch(Exception e) {
					VaultTrace.println("  ERROR: " +_DBVendor+": <VAULT_E_JDBCDRIVERLOADFAILED>");
					VaultTrace.println("  ERROR:         <"+e.getMessage()+">");
					e.printStackTrace();
					throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_JDBCDRIVERLOADFAILED);
				}
				VaultTrace.println("  INFO: "+_DBVendor+" Database driver loaded");
			}
			else
			{
				// With no explicit configuration, the vendor picks the URL and the driver. A
				// vendor matching none of the spellings leaves _DBURL as configured and loads no
				// driver, so the first getNewDBConn fails. A null _DBVendor throws
				// NullPointerException here, not ENOVIVaultError.
				if (_DBVendor.equals("db2") || _DBVendor.equals("Db2") || _DBVendor.equals("DB2"))
				{
					// For example, _DBName "VAULT" gives "jdbc:db2:VAULT".
					_DBURL = "jdbc:db2:"+_DBName;

					try
					{
						Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
					}
					catch(Exception e) {
						VaultTrace.println("  ERROR: DB2: <VAULT_E_JDBCDRIVERLOADFAILED>");
						VaultTrace.println("  ERROR:      <"+e.getMessage()+">");
						e.printStackTrace();
						throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_JDBCDRIVERLOADFAILED);
					}
					VaultTrace.println("  INFO: DB2 Database driver loaded");
				}
				if (_DBVendor.equals("oracle") || _DBVendor.equals("Oracle") || _DBVendor.equals("ORACLE"))
				{
					// For example, _DBName "VAULT" gives "jdbc:oracle:oci8:@VAULT", with the name
					// placed after the @ of the OCI form.
					_DBURL = "jdbc:oracle:oci8:@"+_DBName;

					try
					{
						Class.forName("oracle.jdbc.driver.OracleDriver");
					}
					catch(Exception e) {
						VaultTrace.println("  ERROR: ORACLE: <VAULT_E_JDBCDRIVERLOADFAILED>");
						VaultTrace.println("  ERROR:         <"+e.getMessage()+">");
						e.printStackTrace();
						throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_JDBCDRIVERLOADFAILED);
					}
					VaultTrace.println("  INFO: ORACLE Database driver loaded");
				}
				if (_DBVendor.equals("sqlserver") || _DBVendor.equals("SQLServer") || _DBVendor.equals("SQLSERVER"))
				{
					_DBURL = "jdbc:microsoft:sqlserver://" + _DBServerName + ":"+ _DBServerPort + ";databaseName="+_DBName+";selectMethod="+ _DBselectMethod + ";";

					try
					{
						Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
					}
					catch(Exception e) {
						VaultTrace.println("  ERROR: SQLServer: <VAULT_E_JDBCDRIVERLOADFAILED>");
						VaultTrace.println("  ERROR:            <"+e.getMessage()+">");
						e.printStackTrace();
						throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_JDBCDRIVERLOADFAILED);
					}
					VaultTrace.println("  INFO: SQLServer Database driver loaded");
				}
			}

			// Opens _MINPoolSize connections; zero or a negative size opens none. If one fails,
			// those already opened stay in the list and are counted, and the error propagates.
			for (int i = 1; i <= _MINPoolSize; i++)
			{
				insertAtTail(getNewDBConn());
				_CnxNumber++;
				VaultTrace.println("  INFO: Database connection number: <"+_CnxNumber+">");
			}
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::openPool");
		}
	} // end of openPool()

	  /**
	   * insertAtTail:
	   * Insert a database connection at the end of the vector.
	   * @param j Connection to be inserted
	   * @return nothing.
	   * @exception ENOVIVaultError if an error occur.
	   */
	protected synchronized void insertAtTail(Connection j) throws ENOVIVaultError
	{
		// Inserting at index size() is the same as appending at the tail; getConnection takes from
		// the head.
		VaultTrace.beginMethod("VSDBCnxPool::insertAtTail");
		try {
			// Insert at the end
			int len = _DBConnList.size();
			try
			{
				_DBConnList.insertElementAt(j,len);
				VaultTrace.println("  DBConnlist size : <"+(len+1)+">");
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Element does not exist [DBConnList.insertElement]");
				System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
				throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
			}
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::insertAtTail");
		}
	} // end of insertAtTail()

	/**
	* getConnection:
	* retrieve a connection from the vector list and the pool
	* if the vector is empty, either increase the size of the pool or wait for a connection to be released.
	* @param nothing.
	* @return Connection object.
	* @exception ENOVIVaultError if no connection is found.
	*/
	public synchronized Connection getConnection() throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDBCnxPool::getConnection begin");
		try {
			Connection cn = null;
			int len = 0;
			String l_localRemotePort = null;

			len = _DBConnList.size();
			VaultTrace.println("  DBConnlist size: <"+len+">");

			if (len > 0)
			{
				try
				{
					// Connections leave from the head and come back at the tail through
					// insertAtTail, so idle connections are reused in turn.
					cn = (Connection)_DBConnList.firstElement();
				}
				catch (NoSuchElementException ex) {
					System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Element does not exist [DBConnList.firstElement]");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
					throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
				}

				try
				{
					_DBConnList.removeElementAt(0);
				}
				catch (ArrayIndexOutOfBoundsException ex) {
					System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Element does not exist [DBConnList.removeElement(1)]");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
					throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
				}
			}
			else
			{
				VaultTrace.println("  DBConnlist empty");

				// _CnxNumber counts every connection the pool has opened and not closed, whether
				// idle in the list or handed out. Only this branch and openPool raise it.
				VaultTrace.println("  INFO: Database connection number       : <"+_CnxNumber+">");
				VaultTrace.println("  INFO: Database connection max pool size: <"+_MAXPoolSize+">");
				// If the pool size is below the max, increase it by 1
				if (_CnxNumber < _MAXPoolSize)
				{
					VaultTrace.println("  Create a new database connection");

					try
					{
						// The increment comes after the connection exists, so a failure here
						// leaves _CnxNumber unchanged. The error is rethrown as VAULT_E_ERROR, not
						// VAULT_E_DBCONNECTIONERROR.
						cn = getNewDBConn();
						_CnxNumber++;
						VaultTrace.println("  INFO: Database connection number: <"+_CnxNumber+">");
					}
					catch (Exception ex) {
						System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
						System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
						System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
						ex.printStackTrace();
						throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
					}
				}

				// Otherwise, check the DB Connection List.
				// If its empty, wait until there is a connection on the list.
				else
				{
					// The loop also ends when releaseConnection or fireConnection closed a
					// connection instead of pooling it. That lowers _CnxNumber below _MAXPoolSize
					// while the list stays empty, so this path opens a new connection below.
					while ((len <= 0) && (_CnxNumber >= _MAXPoolSize))
					{
						try
						{
							VaultTrace.println("  INFO: Max number of allowed database connection reached!");
							VaultTrace.println("  ----> Thread <"+ Thread.currentThread().getName() + "> will wait for database connection release ...");

							// Only VSDispatcher threads carry a local remote port
							try {
								// Get local remote port number
								l_localRemotePort = ((VSDispatcher)Thread.currentThread()).getCurrentLocalRemotePort();
								// While the thread waits, its port reads "0". A thread that is not
								// a VSDispatcher throws ClassCastException at the cast and waits
								// without this marker.
								VaultTrace.println("  INFO: local remote port: <"+l_localRemotePort+">");

								// Set local remote port number to 0 while waiting is in progress
								((VSDispatcher)Thread.currentThread()).setCurrentLocalRemotePort("0");
							}
							catch (java.lang.ClassCastException cce) {
								VaultTrace.println("  INFO: ClassCastException in VSDBCnxPool due to VSWCDocsCatcher before wait");
							}
							
							// wait() gives up the pool monitor, so releaseConnection and
							// fireConnection can run and call notifyAll(), which wakes every
							// waiting thread.
							wait();
							
							// After the wait, abort if the client connection is gone or its close call back is running
							try {							
								// After waking, a VSDispatcher thread aborts with VAULT_E_ERROR
								// unless three things hold: its request is a CORBA Request, the
								// client socket is still present, and no close call back is
								// running. The local remote port is restored only on the path with
								// a client socket. Threads of other types throw ClassCastException
								// at the first cast and skip the whole check.
								Object l_req = ((VSDispatcher)Thread.currentThread())._request;
								boolean l_closeCallBackRunning;
								if ( (null != l_req) && (l_req instanceof Request) ) {
									// The instanceof test is against org.omg.CORBA.Request, but
									// the cast is to the OrbixWeb type. A request of another
									// Request class throws ClassCastException here, and the catch
									// below then treats the thread like one that is not a
									// VSDispatcher.
									Socket l_socketConnection = (Socket)((IE.Iona.OrbixWeb.CORBA.Request)l_req).getClientConnection();
									if (null != l_socketConnection) {
										// recover localRemotePort
										((VSDispatcher)Thread.currentThread()).setCurrentLocalRemotePort(l_localRemotePort);

										l_closeCallBackRunning = ((VSDispatcher)Thread.currentThread()).isCloseCallBackRunning();
									}
									else {
										System.out.println(Thread.currentThread().getName() + "ERROR: null != l_socketConnection");
										l_closeCallBackRunning = true;
									}
								}
								else {
									VaultTrace.println("ERROR: (null == l_req) || (false == ( instanceof Request))");
									l_closeCallBackRunning = true;
								}

								if(l_closeCallBackRunning){
									System.out.println(Thread.currentThread().getName() + "===========================================================");
									System.out.println(Thread.currentThread().getName() + "== ERROR: Client connection failure!!!");
									System.out.println(Thread.currentThread().getName() + "==      : Close call back is running.");
									System.out.println(Thread.currentThread().getName() + "==      :        Abort in progress.");
									System.out.println(Thread.currentThread().getName() + "== Time : <"+VSDBCnxPool.getStringTimestamp()+">");
									System.out.println(Thread.currentThread().getName() + "===========================================================");
									throw new ENOVIVaultError("ERROR: Client connection failure!!!",ENOVIVaultError.VAULT_E_ERROR);
								} else {
									VaultTrace.println("  INFO: no Close call back running for this thread.");
								}
							}
							catch (java.lang.ClassCastException cce) {
								VaultTrace.println("  INFO: ClassCastException in VSDBCnxPool due to VSWCDocsCatcher after wait");
							}
							
							len = _DBConnList.size();
							VaultTrace.println("  INFO: a database connection release occurred.");
							VaultTrace.println("  ----> new DBConnlist size: <"+len+">");
						} catch (InterruptedException e) {
							// An interrupt is logged, the interrupted status is restored and the
							// wait is abandoned.
							System.out.println(Thread.currentThread().getName() + "Exception: <InterruptedException>.");
							Thread.currentThread().interrupt();
							throw new ENOVIVaultError("ERROR: <"+e.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
						}
					}
					if (len > 0)
					{
						try {
							cn = (Connection)_DBConnList.firstElement();
						}
						catch (NoSuchElementException ex) {
							System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
							System.out.println(Thread.currentThread().getName()+"  ERROR: Element dos not exist [DBConnList.firstElement]");
							System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
							System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
							throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
						}
						try
						{
							_DBConnList.removeElementAt(0);
						}
						catch (ArrayIndexOutOfBoundsException ex) {
							System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
							System.out.println(Thread.currentThread().getName()+"  ERROR: Element does not exist [DBConnList.removeElement(1)]");
							System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
							System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
							throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
						}
					}
					else
					{
						// Reached only in the case above, where the count dropped below the
						// maximum but no connection came back to the list; a new connection is
						// opened in its place.
						VaultTrace.println("ERROR: DBConnlist empty!!!");
						cn = getNewDBConn();
						_CnxNumber++;
					}
				}
			}
			return cn;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getConnection end");
		}
	}

	  /**
	   * releaseConnection:
	   * Release a database connection and notify the thread.
	   * Insert a database connection at the end of the vector or close it.
	   * Pool is hereby notified that the connection has been returned.
	   * @param c Connection to release.
	   * @return nothing.
	   * @exception ENOVIVaultError if the connection could not be closed or inserted.
	   */
	public synchronized void releaseConnection(Connection c) throws ENOVIVaultError
	{
		// The connection is either appended for reuse or closed, never both. Rollback failures are
		// logged and do not stop the release.
		VaultTrace.beginMethod("VSDBCnxPool::releaseConnection");
		try {
			try
			{
				// to make sure the connection is clean free of any transaction.
				c.rollback();
			}
			catch (SQLException ex) {
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: releaseConnection: Database rollback failed!!!");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+ex.getSQLState()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+ex.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+ex.getErrorCode()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				ex.printStackTrace(VaultTrace._ps);
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
			} 
			catch (Throwable th) { // Catch Throwable to avoid server crash
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: releaseConnection: Database rollback failed!!!");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+th.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				th.printStackTrace(VaultTrace._ps);
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
			}


			// If the Current number of Connections is greater than the
			// minimum, then close only one else put it back on the Pool
			if (_CnxNumber > _MINPoolSize)
			{
				// For example, with minimum 2 and count 3, the connection is closed and the count
				// becomes 2. The next release, at count 2, goes back to the list.
				VaultTrace.println("  Close a database connection");
				VaultTrace.println("  Number of database connection opened: <"+_CnxNumber+">");
				try
				{
					// Decremented before close, so the count drops even when close throws.
					_CnxNumber--;
					c.close();
					c=null;
					VaultTrace.println("  Database connection closed.");
				}
				catch (SQLException ex)
				{
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: releaseConnection: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+ex.getSQLState()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+ex.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+ex.getErrorCode()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					ex.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+ex.toString()+">", ENOVIVaultError.VAULT_E_DBERROR);
				}
				catch (Throwable th) { // Catch Throwable to avoid server crash
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: releaseConnection: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+th.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					th.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+th.toString()+">",ENOVIVaultError.VAULT_E_ERROR);
				}
			} else {
				// Insert at the end
				insertAtTail(c);
			}
		} finally {
			// Runs on every exit, including thrown errors, so threads waiting in getConnection are
			// woken.
			notifyAll();
			VaultTrace.endMethod("VSDBCnxPool::releaseConnection");
		}
	} // end of releaseConnection(Connection)



	  /**
	   * fireConnection:
	   * Fire a database connection and notify the thread.
	   * Close the connection without inserting it on the vector.
	   * Pool is hereby notified that the connection has been returned.
	   * @param c Connection to fire.
	   * @return nothing.
	   * @exception ENOVIVaultError if the connection could not be closed.
	   */
	public synchronized void fireConnection(Connection c) throws ENOVIVaultError
	{
		// For a connection that must not be reused. While _CnxNumber > 0 it is always closed, even
		// if that leaves fewer than _MINPoolSize; getConnection later opens replacements up to
		// _MAXPoolSize. When _CnxNumber is 0, the connection is neither closed nor pooled.
		VaultTrace.beginMethod("VSDBCnxPool::fireConnection");
		try {
			try
			{
				// to make sure the connection is clean free of any transaction.
				c.rollback();
			}
			catch (SQLException ex) {
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: fireConnection: Database rollback failed!!!");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+ex.getSQLState()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+ex.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+ex.getErrorCode()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				ex.printStackTrace(VaultTrace._ps);
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
			} 
			catch (Throwable th) { // Catch Throwable to avoid server crash
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: fireConnection: Database rollback failed!!!");
				System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+th.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				th.printStackTrace(VaultTrace._ps);
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
			}


			// If the Current number of Connections is greater than zero
			// then close the connection.
			if (_CnxNumber > 0)
			{
				VaultTrace.println("  Close a database connection");
				VaultTrace.println("  Number of database connection opened: <"+_CnxNumber+">");
				try
				{
					_CnxNumber--;
					c.close();
					c=null;
					VaultTrace.println("  Database connection closed.");
				}
				catch (SQLException ex)
				{
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: fireConnection: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+ex.getSQLState()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+ex.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+ex.getErrorCode()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					ex.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+ex.toString()+">", ENOVIVaultError.VAULT_E_DBERROR);
				}
				catch (Throwable th) { // Catch Throwable to avoid server crash
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: fireConnection: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+th.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					th.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+th.toString()+">",ENOVIVaultError.VAULT_E_ERROR);
				}
			}
		} finally {
			// A woken waiter sees the count below the maximum and opens a new connection.
			notifyAll();
			VaultTrace.endMethod("VSDBCnxPool::fireConnection");
		}
	} // end of fireConnection(Connection)


	/**
	* closePool
	* Close all the connections in the pool.
	*/
	public synchronized void closePool() throws ENOVIVaultError
	{
		// Closes only the idle connections in the list. Connections that were handed out stay
		// open, yet _CnxNumber is still forced to 0 in the finally.
		VaultTrace.beginMethod("Begin of VSDBCnxPool::closePool");
		try {
			Connection cn = null;
			int len = 0;

			len = _DBConnList.size();
			VaultTrace.println("  DBConnlist size: <"+len+">");

			for (int i = 0; i < len; i++) {
				try
				{
					cn = (Connection)_DBConnList.firstElement();
				}
				catch (NoSuchElementException ex) {
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Element dos not exist [DBConnList.firstElement]");
					System.out.println(Thread.currentThread().getName()+"  ERROR: <"+ex.toString()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					ex.printStackTrace();
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
				}

				try
				{
					// Decremented first. If close throws, the connection stays at the head, the
					// loop stops and the exception propagates, with _CnxNumber still reset to 0.
					_CnxNumber--;
					cn.close();
					cn = null;
					VaultTrace.println("  Database connection closed.");
				}
				catch (SQLException ex)
				{
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+ex.getSQLState()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+ex.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+ex.getErrorCode()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					ex.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+ex.toString()+">",ENOVIVaultError.VAULT_E_DBERROR);
				}
				catch (Throwable th) { // Catch Throwable to avoid server crash
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: close connection failed!!!");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+th.getMessage()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					th.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+th.toString()+">",ENOVIVaultError.VAULT_E_ERROR);
				}

				try
				{
					_DBConnList.removeElementAt(0);
				}
				catch (ArrayIndexOutOfBoundsException ex) {
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					System.out.println(Thread.currentThread().getName()+"  ERROR: <VAULT_E_ERROR>");
					System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
					System.out.println(Thread.currentThread().getName()+"  ERROR: Element does not exist [DBConnList.removeElement(1)]");
					System.out.println(Thread.currentThread().getName()+"  ERROR: "+ex.toString());
					System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
					System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
					ex.printStackTrace(VaultTrace._ps);
					System.out.println(Thread.currentThread().getName()+"  ===========================================================");
					throw new ENOVIVaultError("ERROR: <"+ex.getMessage()+">",ENOVIVaultError.VAULT_E_ERROR);
				}
			}
		} finally {
			_CnxNumber=0;
			VaultTrace.println("End of VSDBCnxPool::closePool");
			VaultTrace.endMethod("VSDBCnxPool::closePool");
		}
	} // end of closePool()


	  /**
	   * getPoolSize:
	   * Return current pool size.
	   * @param nothing.
	   * @return pool size
	   */
	public int getPoolSize()
	{
		// Returns the number of idle connections in the list, not _CnxNumber. It is not
		// synchronized.
		VaultTrace.beginMethod("VSDBCnxPool::getPoolSize");
		try {
			int val = _DBConnList.size();
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getPoolSize");
		}
	}

	  /**
	   * getMINPoolSize:
	   * Return current minimum pool size.
	   * @param nothing.
	   * @return minimum pool size
	   */
	public int getMINPoolSize()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getMINPoolSize");
		try {
			int val = _MINPoolSize;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getMINPoolSize");
		}
	}

	  /**
	   * setMINPoolSize:
	   * Sets the minimum pool size for the pool connection.
	   * @param size minimum pool size
	   */
	public void setMINPoolSize(int size)
	{
		// Not synchronized. The new minimum applies to the next release and the next openPool.
		// Lowering it makes later releases close connections until _CnxNumber reaches it.
		VaultTrace.beginMethod("VSDBCnxPool::setMINPoolSize");
		try {
			_MINPoolSize = size;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setMINPoolSize");
		}
	}


	  /**
	   * getMAXPoolSize:
	   * Return current max pool size.
	   * @param nothing.
	   * @return max pool size
	   */
	public int getMAXPoolSize()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getMAXPoolSize");
		try {
			int val = _MAXPoolSize;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getMAXPoolSize");
		}
	}

	  /**
	   * setMAXPoolSize:
	   * Sets the maximum pool size for the pool connection.
	   * @param size maximum pool size
	   */
	public void setMAXPoolSize(int size)
	{
		// Applies the next time getConnection finds the list empty. Connections already open are
		// not closed when it is lowered.
		VaultTrace.beginMethod("VSDBCnxPool::setMAXPoolSize");
		try {
			_MAXPoolSize = size;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setMAXPoolSize");
		}
	}

	  /**
	   * getDBName:
	   * Returns the current DB Name.
	   * @param nothing.
	   * @return the current DB Name.
	   */
	public synchronized String getDBName()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getDBName");
		try {
			String val = _DBName;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getDBName");
		}
	}

	  /**
	   * setDBName:
	   * Sets the DB Name for the pool connection.
	   * @param dbName the DB Name
	   */
	public synchronized void setDBName(String dbName)
	{
		VaultTrace.beginMethod("VSDBCnxPool::setDBName");
		try {
			// Used only when openPool derives a URL from the vendor. It has no effect on open
			// connections, or when an explicit URL, driver and isolation level are configured.
			_DBName = dbName;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setDBName");
		}
	}

	  /**
	   * getDBVendor:
	   * Returns the current DB Vendor.
	   * @param nothing.
	   * @return DB Vendor.
	   */
	public synchronized String getDBVendor()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getDBVendor");
		try {
			String val = _DBVendor;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getDBVendor");
		}
	}

	  /**
	   * setDBVendor:
	   * Sets the DB Vendor for the pool connection.
	   * @param dbVendor DB Vendor
	   */
	public synchronized void setDBVendor(String dbVendor)
	{
		VaultTrace.beginMethod("VSDBCnxPool::setDBVendor");
		try {
			// Read by getNewDBConn to choose isolation and by openPool to choose URL and driver.
			_DBVendor = dbVendor;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setDBVendor");
		}
	}

	  /**
	   * getDBUser:
	   * Returns the current DB User Id.
	   * @param nothing.
	   * @return the current DB User Id.
	   */
	public synchronized String getDBUser()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getDBUser");
		try {
			String val = _DBUser;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getDBUser");
		}
	}

	  /**
	   * setDBUser:
	   * Sets the DB User Id for the pool connection.
	   * @param dbUser DB User Id
	   */
	public synchronized void setDBUser(String dbUser)
	{
		VaultTrace.beginMethod("VSDBCnxPool::setDBUser");
		try {
			// Read by every later getNewDBConn; open connections keep their login.
			_DBUser = dbUser;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setDBUser");
		}
	}


	  /**
	   * getDBPassword:
	   * Returns the current DB User Id Password.
	   * @param nothing.
	   * @return the current DB User Id Password.
	   */
	public synchronized String getDBPassword()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getDBPassword");
		try {
			String val = _DBPassword;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getDBPassword");
		}
	}

	  /**
	   * setDBPassword:
	   * Sets the DB User Id Password for the pool connection.
	   * @param dbPassword DB User Id Password
	   */
	public synchronized void setDBPassword(String dbPassword)
	{
		VaultTrace.beginMethod("VSDBCnxPool::setDBPassword");
		try {
			_DBPassword = dbPassword;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setDBPassword");
		}
	}

	  /**
	   * getDBSchema:
	   * Returns the current DB Schema.
	   * @param nothing.
	   * @return the current DB Schema.
	   */
	public synchronized String getDBSchema()
	{
		VaultTrace.beginMethod("VSDBCnxPool::getDBSchema");
		try {
			String val = _DBSchema;
		
			return val;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::getDBSchema");
		}
	}

	  /**
	   * setDBSchema:
	   * Sets the DB Schema for the pool connection.
	   * @param dbSchema DB Schema
	   */
	public synchronized void setDBSchema(String dbSchema)
	{
		VaultTrace.beginMethod("VSDBCnxPool::setDBSchema");
		try {
			// Stored only; within this class, nothing but getDBSchema reads _DBSchema.
			_DBSchema = dbSchema;
		} finally {
			VaultTrace.endMethod("VSDBCnxPool::setDBSchema");
		}
	}

	  /**
	   * getStringTimestamp:
	   * @param  none.
	   * @return a string corresponding to a timestamp.
	   */
	public static final String getStringTimestamp()
	{
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff. The result is null only
		// if building the Timestamp throws.
		Timestamp ts = null;
		try {
			ts = new Timestamp(System.currentTimeMillis());
		} catch (java.lang.Throwable e) {
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
				System.out.println(Thread.currentThread().getName()+"  ERROR: VSDBCnxPool.getStringTimestamp failed!!!");
				System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <Throwable>");
				System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+e.getMessage()+">");
				System.out.println(Thread.currentThread().getName()+"  ===========================================================");
		}

		// java.sql.Timestamp
		if (null != ts)
		{
			return ts.toString();
		}
		else
		{
			return null;
		}
	}
} // End of class
