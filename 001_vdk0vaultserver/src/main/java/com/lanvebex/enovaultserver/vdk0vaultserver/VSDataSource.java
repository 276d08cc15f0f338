package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.jnivault.FILEServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VSDataSource implements IVSDataSource { 
    
  /**
   * This single 1 MiB (1024 * 1024) buffer is static, so every instance shares it.
   */
  public static final byte [] _DummyBuffer         = new byte[1048576];  // 1024 * 1024
  
  protected IVSDBCnxPool     _IVSDBCnxPool         = null;
  protected IVSSession       _IVSSession           = null;
  protected IVSUserSession   _IVSUserSession       = null;
  protected byte []          _USOId                = null;
  
  protected ENOVIVaultProperties _ENOVIVaultProperties = null;
  protected ENOVIStorageLocation _ENOVIStorageLocation = null;
  protected ENOVIVSRepoColl      _ENOVIVSRepoColl      = null;
  protected ENOVIDocIndexation   _ENOVIDocIndexation   = null;
  
  protected Connection _DBConnection               = null;
  protected int        _DBCnxRefCount              = 0;
  protected boolean    _InUnprepare                = false;
  protected boolean    _isVaultCacheServer         = false;
  protected String     _vpmCGIBinPattern           = null;
  
  protected VSHTable _ResultSetColl                = null;
  protected VSHTable _StatementColl                = null;
  protected VSHTable _AllDocLocationForUnprepare   = null;

  public VSDataSource( IVSDBCnxPool p_IVSDBCnxPool, IVSSession p_IVSSession, byte [] p_USOId) throws ENOVIVaultError {
    VaultTrace.beginMethod("VSDataSource::VSDataSource(IVSDBCnxPool, IVSSession, byte[])");
    String l_label = "";
    String l_tmp = "";
    String l_vpmCGIBinPattern = null;
    String l_ImplementationClassName = null;
    String l_ImplementationClassNameENOVIStorageLocation = null;
    String l_ImplementationClassNameENOVIDocIndexation = null;
    String l_vaultDataBufferSize = "262144";  // 256 * 1024
    String l_securedFilesAccessRights = null;
    String l_tmpFilesAccessRights = null;
    String l_logRemovedFiles = null;
    String l_cache = null;
    try{
      _IVSDBCnxPool   = p_IVSDBCnxPool;
      _IVSSession     = p_IVSSession;
      _USOId          = p_USOId;
      
      // The field initializers have already set these tables to null, so all three are always
      // created here.
      if(null == _AllDocLocationForUnprepare) _AllDocLocationForUnprepare = new VSHTable();
      if(null == _ResultSetColl)              _ResultSetColl              = new VSHTable();
      if(null == _StatementColl)              _StatementColl              = new VSHTable();
      
      // p_IVSSession must not be null; the properties are read from it at once.
      _ENOVIVaultProperties = _IVSSession.getIVaultProperties();
      _vpmCGIBinPattern = _ENOVIVaultProperties.getProperty("VaultServer_VPM_CB_Pattern");
      if( (null != _vpmCGIBinPattern) && (_vpmCGIBinPattern.length()>0) ) {
        VaultTrace.println("  property VaultServer_VPM_CB_Pattern activated");
      }
      //-
      // Here the properties are set to a default value only if they are not yet defined.
      //-
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration")         ) _ENOVIVaultProperties.setProperty("VaultServer_V5R11DBMigration"         , "true");
      // Defaults are set only for missing keys, so configured values always win. They are stored
      // in the session's shared properties object, not in a local copy.
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_DataBufferSize")            ) _ENOVIVaultProperties.setProperty("VaultServer_DataBufferSize"           , l_vaultDataBufferSize);
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_SecuredFilesAccessRights") ) _ENOVIVaultProperties.setProperty("VaultServer_SecuredFilesAccessRights", "400");
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_TmpFilesAccessRights")     ) _ENOVIVaultProperties.setProperty("VaultServer_TmpFilesAccessRights"    , "600");
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_LogRemovedFiles")          ) _ENOVIVaultProperties.setProperty("VaultServer_LogRemovedFiles"         , "false");
      if(null == _ENOVIVaultProperties.getProperty("VaultServer_RemoveFiles")              ) _ENOVIVaultProperties.setProperty("VaultServer_RemoveFiles"             , "true");
      
      if(null == _ENOVIVSRepoColl) {
        _ENOVIVSRepoColl = new VSRepoCollAccess();
      }
      
      // whether the Vault server is defined as Cache server or not
      l_cache = _ENOVIVaultProperties.getProperty("VaultServer_Cache");
      // Only the exact, case-sensitive value "true" makes this a cache server. Any other value, or
      // no value, leaves it false.
      if(null == l_cache) {
        _isVaultCacheServer = false;
      }
      else if(l_cache.equals("true")) {
        _isVaultCacheServer = true;
      }
      else {
        _isVaultCacheServer = false;
      }

      // Instanciate the ENOVIStorageLocation implementation (VSStorageLocation by default)
      l_ImplementationClassNameENOVIStorageLocation = _ENOVIVaultProperties.getProperty("VaultServer_ENOVIStorageLocation_Implementation");
      // A null or empty name falls back to VSStorageLocation. The default is written back, so
      // later readers of the properties see the class actually loaded.
      if(null == l_ImplementationClassNameENOVIStorageLocation || l_ImplementationClassNameENOVIStorageLocation.equals( "" )  ) { 
        l_ImplementationClassNameENOVIStorageLocation = "com.lanvebex.enovaultserver.vdk0vaultserver.VSStorageLocation";
        _ENOVIVaultProperties.setProperty("VaultServer_ENOVIStorageLocation_Implementation",l_ImplementationClassNameENOVIStorageLocation);
      }
      VaultTrace.println("  ENOVIStorageLocationImpl: <" + l_ImplementationClassNameENOVIStorageLocation + ">");
      try{
        // The class needs a public no-argument constructor and must implement
        // ENOVIStorageLocation. A missing class, a failed instantiation or a failed cast is
        // reported as ENOVIVaultError with VAULT_E_DBERROR, and the data source is not built.
        _ENOVIStorageLocation = (ENOVIStorageLocation) Class.forName(l_ImplementationClassNameENOVIStorageLocation).newInstance();
      }
      catch(Exception e) {
        VaultTrace.println("  ERROR            : Class.forName failed!");
        VaultTrace.println("  ERROR: Exception : <" + e.getMessage() + ">");
        VaultTrace.println("  ERROR: StackTrace: ");
        e.printStackTrace(VaultTrace._ps);
        l_tmp = "ERROR: <" + e.getMessage() + ">";
        throw new ENOVIVaultError(l_tmp,ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      // Instanciate the ENOVIDocIndexation implementation, if one is configured
      l_ImplementationClassNameENOVIDocIndexation = _ENOVIVaultProperties.getProperty("VaultServer_ENOVIDocIndexation_Implementation");
      // Only null means "no indexer". An empty string still goes to Class.forName, which fails, so
      // the constructor throws.
      if(null != l_ImplementationClassNameENOVIDocIndexation) {
        VaultTrace.println("  ENOVIDocIndexationImpl: <" + l_ImplementationClassNameENOVIDocIndexation + ">");
        try{
          _ENOVIDocIndexation = (ENOVIDocIndexation) Class.forName(l_ImplementationClassNameENOVIDocIndexation).newInstance();
        }
        catch(Exception e) {
          VaultTrace.println("  ERROR            : Class.forName failed!");
          VaultTrace.println("  ERROR: Exception : <" + e.getMessage() + ">");
          VaultTrace.println("  ERROR: StackTrace: ");
          e.printStackTrace(VaultTrace._ps);
          l_tmp = "ERROR: <" + e.getMessage() + ">";
          throw new ENOVIVaultError(l_tmp,ENOVIVaultError.VAULT_E_DBERROR);
        }
      }
      else {
        VaultTrace.println("  INFO: no ENOVIDocIndexation interface implementation.");
        // Callers must handle a null indexer when none is configured.
        _ENOVIDocIndexation = null;
      }
    }
    finally{
      // This runs in finally, so the trace is closed even when construction throws.
      VaultTrace.endMethod("VSDataSource::VSDataSource(IVSDBCnxPool, IVSSession, byte[])");
    }
  }

  /**
   * This is set after construction. Until it is called, _IVSUserSession stays null.
   */
  public void setIVSUserSession( IVSUserSession p_IVSUserSession ) {
    VaultTrace.beginMethod("VSDataSource::setIVSUserSession(IVSUserSession)");
    try {
      _IVSUserSession = p_IVSUserSession;
      
    }
    finally {
      VaultTrace.endMethod("VSDataSource::setIVSUserSession(IVSUserSession)");
    }
  }


/**
 * Serves document metadata from the VAULTDOCUMENT table of the pool's schema. getDocument
 * dereferences _ENOVIVaultProperties and _IVSDBCnxPool without checking them, so both must be set
 * before it is called.
 */

  /**
   * Returns the document whose OID matches vDocOId, or null when no row matches. A malformed id
   * raises VAULT_E_INVALIDMETHODUSE. Any JDBC failure raises VAULT_E_DBERROR after the connection
   * has been fired.
   */
  public IVSDocument getDocument(byte[] vDocOId) throws ENOVIVaultError {
    // Any throwable, checked or not, is passed on unchanged by rethrow$.
    try {
      Connection con = null;
      boolean bCountNull = false;
      IVSDocument vIVSDocument = null;
      VSDocument vVSDocument = null;
      // Default for when CONTENTLMD is not read or is NULL. It ends up as 0 in
      // _nvLastContentModif.
      VaultTimestamp vLastContentModif = new VaultTimestamp(0L);

      VaultTrace.beginMethod("VSDataSource::getDocument");

      String vLocation = null;
      String vName = null;
      String vDescription = null;
      String vMimeType = null;
      String vOriginalHost = null;
      String vOriginalPath = null;
      String vOriginalName = null;
      byte[] vEXTOId = null;

      // Replaced by DOCSIZE once a row is found. It stays -1 only on paths that return or throw
      // before that.
      int vCount = -1;
      try {
        // The OID must be exactly 16 bytes. This check runs before any connection is taken, so
        // there is nothing to release on this path.
        if ((null == vDocOId) || (16 != vDocOId.length)) {
          VaultTrace.println("  ERROR: VSDataSource::getDocument: <VAULT_E_INVALIDMETHODUSE>");
          throw new ENOVIVaultError("ERROR: VSDataSource::getDocument: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
        }
        else {
          VaultTimestamp vCreationTimestamp = null;
          VaultTimestamp vLastModTimestamp = null;
          PreparedStatement prepStat = null;
          String vDBMigrate = null; 
         
          // Read on every call, so a change to this property applies to the next lookup without a
          // restart.
          vDBMigrate =  _ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");
          con = _IVSDBCnxPool.getConnection();
                         
          String vSQLRequest = null;
          // Only the exact, case-sensitive string "true" selects the 12-column query with
          // CONTENTLMD. A missing property or any other value gives the 11-column query, and
          // vLastContentModif stays at 0.
          if ((null != vDBMigrate) && (vDBMigrate.equals("true")))
            vSQLRequest = new StringBuffer().append("SELECT DOCSIZE, NAME, DESCRIPTION, MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, CREATIONDATE, LASTUPDATEDATE, EXTOID , CONTENTLMD FROM ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?").toString();
          else
            vSQLRequest = new StringBuffer().append("SELECT DOCSIZE, NAME, DESCRIPTION, MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, CREATIONDATE, LASTUPDATEDATE, EXTOID FROM ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?").toString();
            
          VaultTrace.println(new StringBuffer().append("  SELECT statement: <").append(vSQLRequest).append(">").toString());
          ResultSet rs = null;
          try {
            // Each JDBC step has its own catch so the log names the step that failed. Every
            // failure path ends the same way: close what is open, fire the connection, null it,
            // and throw VAULT_E_DBERROR.
            prepStat = con.prepareStatement(vSQLRequest);        
          }
          catch (SQLException e1) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: prepareStatement creation failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e1.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e1.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e1.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e1.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            // A connection that failed is handed to fireConnection rather than releaseConnection.
            // Setting con to null afterwards stops the finally block from also releasing it, so
            // the pool gets it back only once.
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e1.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            prepStat.setBytes(1, vDocOId);
          } catch (SQLException ees) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: prepareStatement set parameters failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(ees.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(ees.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(ees.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            ees.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            // A failure while closing is dropped so that the original SQLException is the one
            // reported.
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(ees.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            rs = prepStat.executeQuery();
          } catch (SQLException ees) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: executeQuery failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(ees.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(ees.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(ees.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            ees.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(ees.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          try {
            // A missing row is not a database failure. The connection goes back through
            // releaseConnection, and the caller gets null rather than an exception. Only the first
            // matching row is ever read.
            if (true != rs.next()) {
              VaultTrace.println("  WARNING: Document not found!");
              
              rs.close();
              rs = null; 

              try { prepStat.close(); } catch (SQLException e) { e = null; }

              if (null != con)
                _IVSDBCnxPool.releaseConnection(con);
              con = null;
              
              vIVSDocument = null;
              return vIVSDocument;
            }
            else
              VaultTrace.println("  INFO: Document found in database.");
            
            vCount = rs.getInt(1);
            // a zero size may stand for a NULL column
            if (0 == vCount)
              bCountNull = rs.wasNull();
            vName = rs.getString(2);
            vDescription = rs.getString(3);
            vMimeType = rs.getString(4);
            vLocation = rs.getString(5);
            vOriginalName = rs.getString(6);
            vOriginalPath = rs.getString(7);
            vOriginalHost = rs.getString(8);
            vCreationTimestamp = new VaultTimestamp(rs.getTimestamp(9));
            vLastModTimestamp = new VaultTimestamp(rs.getTimestamp(10));
            vEXTOId = rs.getBytes(11);
            // Column 12 exists only in the query built when the flag is exactly "true". This read
            // must stay behind the same test, or it asks for a column the other query never
            // selects.
            if ((null != vDBMigrate) && (vDBMigrate.equals("true"))) {
              Timestamp timeSt = null;
              timeSt = rs.getTimestamp(12);
              // A NULL CONTENTLMD is stored as timestamp 0, the same value used when the column is
              // not queried.
              if( timeSt != null)
                 vLastContentModif = new VaultTimestamp( timeSt );
              else
                 vLastContentModif = new VaultTimestamp((long)0);

              timeSt = null;
            }

            // The result set is closed here, before the file-size lookup and tracing, so it is not
            // held open while the file system is queried.
            rs.close();
            rs = null; 
            
            // EXTOID may be NULL in the table. That null is passed unchanged to the VSDocument
            // constructor.
            if (null != vEXTOId) {
              VaultTrace.println(new StringBuffer().append("  INFO: Document EXTOId length: <").append(vEXTOId.length).append(">").toString());
              VaultTrace.println(new StringBuffer().append("  INFO: Document EXTOId value : <").append(VaultServices.seqToString(vEXTOId)).append(">").toString());
            } else {
              VaultTrace.println("  INFO: Document EXTOId is NULL.");
            }
            
            // A NULL size is replaced by the length of the file at DOCLOCATION. File.length()
            // returns 0 when the file does not exist, so a missing file gives size 0, not an
            // error. With no location, the size stays 0.
            if (bCountNull) {
              File docFile;
              VaultTrace.println("  INFO: Document size was NULL.");
              VaultTrace.println("        Vault Server computes it from real file.");
              if (null != vLocation) {
                VaultTrace.println(new StringBuffer().append("  INFO: Document location: <").append(vLocation).append(">").toString());
                docFile = new File(vLocation);
                if (null != docFile) {
                  vCount = (int)docFile.length();
                  VaultTrace.println(new StringBuffer().append("  INFO: Document size: <").append(vCount).append(">").toString());
                }
              } else {
                VaultTrace.println("  WARNING: No document location!");
              }
            }
          }
          catch (SQLException e2) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: retrieve data from result set failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e2.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e2.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e2.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e2.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            try { prepStat.close(); } catch (SQLException e) { e = null; }
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }

          // Closing can itself fail. That case is treated like any other JDBC failure, and the
          // connection is fired rather than released.
          try {
            prepStat.close();
            prepStat = null;
          }
          catch (SQLException e3) {
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: close prepared statement failed!!!").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  Time : <").append(VSDBCnxPool.getStringTimestamp()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  DEBUG INFO: connection object reference: <").append(con.toString()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Error type : <SQLException>").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: SQLState   : <").append(e3.getSQLState()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Message    : <").append(e3.getMessage()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Vendor code: <").append(e3.getErrorCode()).append(">").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ERROR: Stack trace: ").toString());
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  -----------------------------------------------------------").toString());
            e3.printStackTrace(VaultTrace._ps);
            System.out.println(new StringBuffer().append(Thread.currentThread().getName()).append("  ===========================================================").toString());
            _IVSDBCnxPool.fireConnection(con);
            con = null;
            throw new ENOVIVaultError(e3.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          
          // Normal path: the connection returns to the pool before the trace dump and object
          // creation, which need no database access.
          if (null != con)
            _IVSDBCnxPool.releaseConnection(con);
          con = null;

          VaultTrace.println("  Data retrieve from database dump: ");
          VaultTrace.println(new StringBuffer().append("    Doc OId              : <").append(VaultServices.seqToString(vDocOId)).append(">").toString());
          if (null != vEXTOId)
            VaultTrace.println(new StringBuffer().append("    Doc Externel OId     : <").append(VaultServices.seqToString(vEXTOId)).append(">").toString());
          else
            VaultTrace.println("    Doc Externel OId     : <null>");
          VaultTrace.println(new StringBuffer().append("    Doc Size             : <").append(vCount).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Name             : <").append(vName).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Description      : <").append(vDescription).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc MimeType         : <").append(vMimeType).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc Location         : <").append(vLocation).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalName     : <").append(vOriginalName).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalPath     : <").append(vOriginalPath).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc OriginalHost     : <").append(vOriginalHost).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc CreationTimestamp: <").append(vCreationTimestamp).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc LastModTimestamp : <").append(vLastModTimestamp).append(">").toString());
          VaultTrace.println(new StringBuffer().append("    Doc LastContentModif : <").append(vLastContentModif).append(">").toString());
          vVSDocument = null;
          vVSDocument  = new VSDocument(vDocOId, vEXTOId, vCount, vName, vDescription, vMimeType,
                                        vLocation, vOriginalName, vOriginalPath, vOriginalHost,
                                        vCreationTimestamp, vLastModTimestamp, _IVSSession,
                                        _IVSUserSession, true, false, 4, -1);
          // Integer division by 1000 truncates, so 1999 becomes 1. A missing CONTENTLMD, or the
          // 11-column query, leaves 0 here.
          vVSDocument._nvLastContentModif  =  vLastContentModif.getTime() /1000;

          vIVSDocument = vVSDocument;
          return vIVSDocument;
        }
      } finally {
          // This covers exits that skipped the explicit handoffs, such as an unchecked exception
          // thrown after getConnection. Every path that already returned or fired the connection
          // has set con to null first.
          if (null != con) {
            _IVSDBCnxPool.releaseConnection(con);
          }
          con = null;
          // Pairs with beginMethod on every exit after it, including the invalid-id throw, the
          // not-found return and every database error.
          VaultTrace.endMethod("VSDataSource::getDocument");
      }
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }

/**
 * Data source for vault documents, backed by the connection pool in _IVSDBCnxPool.
 */

	///////////////////////////////////////////////////////////////////////////
	//  Private constants
	///////////////////////////////////////////////////////////////////////////
	private static final String cDocumentsQuery = "SELECT OID FROM ";

	///////////////////////////////////////////////////////////////////////////
	//  Protected members
	///////////////////////////////////////////////////////////////////////////
	//----------------------------------------------------------------------------

	//        METHODS
	public synchronized Enumeration getDocumentOIds() throws ENOVIVaultError
	{
		Enumeration			documentOIds = null;
		
		VaultTrace.beginMethod("VSDataSource::getDocumentOIds");

		// Step 1: Establish connection
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Vector<Object> vector = null;		
		try
		{
			connection = getDBConnection();

			// Step 2: Create statement
			String statementString = cDocumentsQuery + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT";
			// The query text upper-cases the schema, so a schema "vault" gives "SELECT OID FROM
			// VAULT.VAULTDOCUMENT".
			try
			{
				statement = connection.prepareStatement(statementString);
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 3: Execute the query
			try
			{
				resultSet = statement.executeQuery();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: executeQuery failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				// A failure while closing the statement is ignored, so the query error is the one
				// reported to the caller.
				try
				{
					statement.close();
				}
				catch (SQLException closeException)
				{
				}
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 4: Loop through the result set
			try
			{
				// The vector is created only after the query succeeds. An empty table gives an
				// empty enumeration, not null.
				vector = new Vector<Object>();
				// Each element is the raw byte array of the OID column. A SQL NULL OID adds a null
				// element, since getBytes returns null for it.
				while (true == resultSet.next())
				{
					// Get the current document OID
					vector.addElement(resultSet.getBytes(1));
				}
				// Close the result set
				resultSet.close();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				// A close failure is ignored here as well, so the caller sees the read error.
				try
				{
					statement.close();
				}
				catch (SQLException closeException)
				{
				}
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 5: Close the prepared statement
			try
			{
				statement.close();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: close prepared statement failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Release connection
			releaseDBConnection();
			connection = null;

			// Return the document OIDs
			documentOIds = vector.elements();
		}
		finally
		{
			// Placed in finally so every beginMethod is matched by endMethod, even when an
			// ENOVIVaultError is thrown.
			VaultTrace.endMethod("VSDataSource::getDocumentOIds");
		}

		return documentOIds;
	}

	//----------------------------------------------------------------------------
	public Enumeration getDocumentEnum(Enumeration objectOIds_i) throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::getDocumentEnum");

		/*      the below returning null may provoke exceptions in the caller               */
		Enumeration enumeration = null;

		VaultTrace.endMethod("VSDataSource::getDocumentEnum");

		return enumeration;
	}

	//----------------------------------------------------------------------------
	public synchronized void prepareCREATEDDocs(String transactionId_i, VSHTable SKHTable_i) throws ENOVIVaultError
	{
		// Synchronized like getDocumentOIds, so the two do not run at the same time on one
		// instance.
		VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocs(VSHTable)");

		// The same transaction id and table go to whichever branch is chosen. The choice depends
		// only on isDB2DATALINKUsed().
		try
		{
			// Prepare the documents
			if (false == isDB2DATALINKUsed())
			{
				// ----------------------------------------------------
				// Step 1: Using a regular file server
				// ----------------------------------------------------
				this.prepareCREATEDDocsFile(transactionId_i, SKHTable_i);
			}
			else
			{
				// ---------------------------------------------------
				// Step 2: Using IBM DB2 DATALINK filer
				// ---------------------------------------------------
				this.prepareCREATEDDocsDB2DL(transactionId_i, SKHTable_i);
			}
		}
		finally
		{
			// Closes the trace scope even when either prepare branch throws.
			VaultTrace.endMethod("VSDataSource::prepareCREATEDDocs(VSHTable)");
		}
	} // End of member function prepareCREATEDDocs().

/**
 * Writes vault document rows through the connection pool, taking the target schema and the
 * migration setting from its members.
 */

///////////////////////////////////////////////////////////////////////////////
//  Members
///////////////////////////////////////////////////////////////////////////////

///////////////////////////////////////////////////////////////////////////////
//	PUBLIC METHODS
///////////////////////////////////////////////////////////////////////////////

    public void prepareCREATEDDocsFile( String i_svVaultAliasName, 
                                        VSHTable i_hshTable ) throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocsFile(VSHTable)");
        Connection                  conDBConnection         = null;
        PreparedStatement           psPreparedStatement     = null;
        byte[]                      bvOId                   = null;
        byte[]                      bvEXTOId                = null;
        VaultTimestamp              dvCreationTimestamp     = null;
        VaultTimestamp              dvModificationTimestamp = null;
        VaultTimestamp              dvLastContentDateAtCreationTimestamp = null;
        int                         nvSize                  = -1;
        VSDocMandAttHolder          mahTmp                  = null;
        byte[]                      bvUSOId                 = _USOId;
        String                      svName                  = null;
        String                      svDescription           = null;
        String                      svMimeType              = null;
        String                      svLocation              = null;
        String                      svOriginalName          = null;
        String                      svOriginalPath          = null;
        String                      svOriginalHost          = null;
        long                        lvLastContentModif      = 0;
        String                      svEnableV5R11DBMigration= null;

        try {
            // Loop all over the hash table...
            int iFields = i_hshTable.size();
            // An empty table returns before the associated file is prepared and before a
            // connection is taken. The finally block still closes the trace scope.
            if (0 >= iFields) {
                VaultTrace.println("  INFO: HashTable empty.");
                return;
            }

            // Prepare the files...
            try {
                // The associated file is prepared before any database work, so if it fails, no
                // connection is taken and nothing is inserted.
                prepareAssociatedFile(i_hshTable);
            } catch (ENOVIVaultError enoviErr) {
                // Nothing more to do.
                throw enoviErr;
            }
            VaultTrace.println("  Associated file prepared.");

            // INSERT INTO Docs table...
            Enumeration eEnum                   = null;
            // The flag is read once per call, so every row in this call uses the same column set.
            svEnableV5R11DBMigration    = _ENOVIVaultProperties.
                                        getProperty( "VaultServer_V5R11DBMigration");

            eEnum = i_hshTable.elements();

            // Get DB Connection.
            conDBConnection = getDBConnection();

            // Trace.
            VaultTrace.println("  Vault Alias Name: <" + i_svVaultAliasName + ">");
            // The schema is traced as returned, but the statement uses its upper-cased form.
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

            // INSERT string.
            String svInsertStmt = "";
            // The migration columns are used only when the property is exactly "true", compared
            // case-sensitively. A null or any other value selects the 15-column form. This test
            // must stay identical to the one at the parameter binding, or parameters 16 and 17
            // would be bound against a statement without them, or left unbound.
            if (null != svEnableV5R11DBMigration &&
                        svEnableV5R11DBMigration.equals("true") == true) {
                // INSERT statement with the V5R11 migration fields CONTENTLMD and ALIASNAME.
                svInsertStmt = "INSERT INTO "+
                               _IVSDBCnxPool.getDBSchema().toUpperCase() +
                               ".VAULTDOCUMENT "+
                               "(OID, "+
                               "LOCKSESSION, "+
                               "LOCKDATE, "+
                               "LOCKSTATUS, "+
                               "DOCSIZE, "+
                               "NAME, "+
                               "DESCRIPTION, "+
                               "MIMETYPE, "+
                               "DOCLOCATION, "+
                               "ORIGINALHOST, "+
                               "ORIGINALPATH, "+
                               "ORIGINALNAME, "+
                               "CREATIONDATE, "+
                               "LASTUPDATEDATE, "+
                               "EXTOID, "+
                               "CONTENTLMD, "+
                               "ALIASNAME) "+
                               " VALUES        (  ?,           ?,        ?,          ?,       ?,    ?,           ?,        ?,           ?,            ?,            ?,            ?,            ?,              ?,      ?,          ?,         ?)";
            }
            else {
                // INSERT statement without the V5R11 migration fields.
                svInsertStmt = "INSERT INTO "+
                               _IVSDBCnxPool.getDBSchema().toUpperCase() +
                               ".VAULTDOCUMENT "+
                               "(OID, "+
                               "LOCKSESSION, "+
                               "LOCKDATE, "+
                               "LOCKSTATUS, "+
                               "DOCSIZE, "+
                               "NAME, "+
                               "DESCRIPTION, "+
                               "MIMETYPE, "+
                               "DOCLOCATION, "+
                               "ORIGINALHOST, "+
                               "ORIGINALPATH, "+
                               "ORIGINALNAME, "+
                               "CREATIONDATE, "+
                               "LASTUPDATEDATE, "+
                               "EXTOID) "+
                               " VALUES        (  ?,           ?,        ?,          ?,       ?,    ?,           ?,        ?,           ?,            ?,            ?,            ?,            ?,              ?,      ?)";
            }

            VaultTrace.println("  INSERT statement: <" + svInsertStmt + ">");
            try {
                // The statement is prepared once per call and reused for every document in the
                // table.
                psPreparedStatement = conDBConnection.prepareStatement(svInsertStmt);
                VaultTrace.println("  After prepareStatement");
            } catch (SQLException SQLErr) {
                // Display a standard trace banner as it appears on stdout.
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: prepareStatement creation failed!!!");
                System.out.println(Thread.currentThread().getName()+
                                   "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  DEBUG INFO: connection object reference: <" + 
                                   conDBConnection.toString() + ">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Error type : <SQLException>");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Stack trace: ");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                // The stack trace goes to the trace stream, while the surrounding banner lines go
                // to stdout.
                SQLErr.printStackTrace(VaultTrace._ps);
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");

                // Force physical disconnection of the connection.
                fireDBConnection();
                conDBConnection     = null;
                psPreparedStatement = null;
                throw new ENOVIVaultError(SQLErr.toString(), 
                                          ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Rows are inserted in the table's enumeration order. A failure on one row stops the
            // loop and leaves later rows unwritten.
            for ( ; eEnum.hasMoreElements() == true; ) {
                // Every element of the table must be an IVSDocument. Its mandatory attributes are
                // fetched with this data source's _USOId.
                mahTmp = ((IVSDocument)eEnum.nextElement()).getMandAtt(bvUSOId);

                // Retrieve parameters
                bvOId                   = mahTmp._bvOId;
                bvEXTOId                = mahTmp._bvEXTOId;
                nvSize                  = mahTmp._nvSize;
                svName                  = mahTmp._svName;
                svDescription           = mahTmp._svDescription;
                svMimeType              = mahTmp._svMimeType;
                svLocation              = mahTmp._svLocation;
                svOriginalName          = mahTmp._svOriginalName;
                svOriginalPath          = mahTmp._svOriginalPath;
                svOriginalHost          = mahTmp._svOriginalHost;
                dvCreationTimestamp     = mahTmp._dvCreationTimestamp;
                dvModificationTimestamp = mahTmp._dvLastModTimestamp;
                lvLastContentModif      = mahTmp._nvLastContentModif;

                // Convert in milliseconds...
                dvLastContentDateAtCreationTimestamp = new VaultTimestamp(lvLastContentModif * 1000);

                // Nullify mahTmp reference.
                mahTmp = null;

                // Dump if necessary...
                VaultTrace.println("  Data to Insert dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvOId) + ">");
                // The external OId may be null. The trace and the binding both handle that case.
                if (null != bvEXTOId) {
                    VaultTrace.println("    Doc External OId length: <"+ bvEXTOId.length +">");
                    VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(bvEXTOId) + ">");
                } else {
                    VaultTrace.println("    Doc External OId is null.");
                }
                VaultTrace.println("    Doc Size             : <" + nvSize + ">");
                VaultTrace.println("    Doc Name             : <" + svName + ">");
                VaultTrace.println("    Doc Description      : <" + svDescription + ">");
                VaultTrace.println("    Doc MimeType         : <" + svMimeType + ">");
                VaultTrace.println("    Doc Location         : <" + svLocation + ">");
                VaultTrace.println("    Doc OriginalName     : <" + svOriginalName + ">");
                VaultTrace.println("    Doc OriginalPath     : <" + svOriginalPath + ">");
                VaultTrace.println("    Doc OriginalHost     : <" + svOriginalHost + ">");
                VaultTrace.println("    Doc CreationTimestamp: <" + dvCreationTimestamp + ">");
                VaultTrace.println("    Doc LastModTimestamp : <" + dvModificationTimestamp + ">");
                VaultTrace.println("    Doc LastContentModif : <" + dvLastContentDateAtCreationTimestamp + ">");

                try {
                    // Parameter indexes follow the column list order. Indexes 1 to 15 are common
                    // to both statements; 16 and 17 exist only in the migration form.
                    psPreparedStatement.setBytes(1, bvOId);                         // OID
                    // The lock columns are always written as NULL for a newly created document.
                    psPreparedStatement.setNull(2, Types.BINARY                  ); // LOCKSESSION
                    psPreparedStatement.setNull(3, Types.TIMESTAMP               ); // LOCKDATE
                    psPreparedStatement.setNull(4, Types.INTEGER                 ); // LOCKSTATUS
                    // nvSize starts at -1 but is always overwritten from the attribute holder
                    // before being bound.
                    psPreparedStatement.setInt (5, nvSize                        ); // DOCSIZE

                    // If it is "null string" then set with a null value.
                    // NAME.
                    if (null != svName) {
                        psPreparedStatement.setString(6, svName);
                    } else {
                        psPreparedStatement.setNull(6, Types.VARCHAR);
                    }
                    // DESCRIPTION.
                    if (null != svDescription) {
                        psPreparedStatement.setString(7, svDescription);
                    } else {
                        psPreparedStatement.setNull(7, Types.VARCHAR);
                    }
                    // MIMETYPE.
                    if (null != svMimeType) {
                        psPreparedStatement.setString(8, svMimeType);
                    } else {
                        psPreparedStatement.setNull(8, Types.VARCHAR);
                    }
                    // DOCLOCATION.
                    if (null != svLocation) {
                        psPreparedStatement.setString(9, svLocation);
                    } else {
                        psPreparedStatement.setNull(9, Types.VARCHAR);
                    }
                    // ORIGINALHOST column, bound to the document's original name.
                    if (null != svOriginalName) {
                        psPreparedStatement.setString(10, svOriginalName);
                    } else {
                        psPreparedStatement.setNull(10, Types.VARCHAR);
                    }
                    // ORIGINALPATH.
                    if (null != svOriginalPath) {
                        psPreparedStatement.setString(11, svOriginalPath);
                    } else {
                        psPreparedStatement.setNull(11, Types.VARCHAR);
                    }
                    // ORIGINALNAME column, bound to the document's original host.
                    if (null != svOriginalHost) {
                        psPreparedStatement.setString(12, svOriginalHost);
                    } else {
                        psPreparedStatement.setNull(12, Types.VARCHAR);
                    }

                    // There is no null check on these two timestamps, so each document's creation
                    // and last-modification timestamps must be non-null.
                    psPreparedStatement.setTimestamp(13, dvCreationTimestamp.toTimestamp()); 
                    psPreparedStatement.setTimestamp(14, dvModificationTimestamp.toTimestamp());

                    // Set Ext OId.
                    if (null != bvEXTOId) {
                        psPreparedStatement.setBytes(15, bvEXTOId);
                    } else {
                        psPreparedStatement.setNull(15, Types.BINARY);
                    }

                    // Set additional stuff to deal with V5R11 DB Mig.
                    if ( (null != svEnableV5R11DBMigration) && 
                        (true == svEnableV5R11DBMigration.equals("true")) ) {
                        // This is the value scaled to milliseconds above, bound only in the
                        // migration form.
                        psPreparedStatement.setTimestamp(16, dvLastContentDateAtCreationTimestamp.toTimestamp());
                        // A null alias name is stored as SQL NULL.
                        if (null != i_svVaultAliasName) {
                            psPreparedStatement.setString(17, i_svVaultAliasName);
                        } else {
                            psPreparedStatement.setNull(17, Types.VARCHAR);
                        }
                    }

                } catch (SQLException SQLErr) {
                    // Display a standard trace banner as it appears on stdout.
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: prepareStatement set parameters failed!!!");
                    System.out.println(Thread.currentThread().getName()+
                                       "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  DEBUG INFO: connection object reference: <" + 
                                       conDBConnection.toString() + ">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    SQLErr.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");

                    // Close Prepared Statement.
                    try {
                        // A failure while closing is ignored so that the original SQLException is
                        // the one reported.
                        psPreparedStatement.close();
                    } catch (SQLException SQLCloseErr) {
                        // Swallow error and continue (cleanup based).
                    }
                    psPreparedStatement = null;

                    // Force physical disconnection of the connection.
                    fireDBConnection();
                    conDBConnection = null;
                    // Bind failures use the same error code as prepare failures.
                    throw new ENOVIVaultError(SQLErr.toString(), 
                                              ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try {
                    // Each document is inserted on its own executeUpdate, with no batching. No
                    // commit or rollback is issued in this method, so rows inserted before a
                    // failure are not undone here.
                    psPreparedStatement.executeUpdate();
                } catch (SQLException SQLErr) {
                    // Display a standard trace banner as it appears on stdout.
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: prepareStatement executeUpdate failed!!!");
                    System.out.println(Thread.currentThread().getName()+
                                       "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  DEBUG INFO: connection object reference: <" + 
                                       conDBConnection.toString() + ">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                    System.out.println(Thread.currentThread().getName()+
                                       "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName()+
                                       "  -----------------------------------------------------------");
                    SQLErr.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName()+
                                       "  ===========================================================");

                    // Close Prepared Statement.
                    try {
                        psPreparedStatement.close();
                    } catch (SQLException SQLCloseErr) {
                        // Swallow error and continue (cleanup based).
                    }
                    psPreparedStatement = null;

                    // Force physical disconnection of the connection.
                    fireDBConnection();
                    conDBConnection = null;
                    // Execute failures also report VAULT_E_TRANSPREPAREFAILED, so the code alone
                    // does not tell which step failed.
                    throw new ENOVIVaultError(SQLErr.toString(), 
                                              ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

            } // End of Hash Table loop.
            // Close Prepared Statement.
            try {
                // This close runs only after every row has been executed. Its failure is reported
                // as VAULT_E_DBERROR, unlike the prepare, bind and execute failures.
                psPreparedStatement.close();
            } catch (SQLException SQLErr) {
                // Display a standard trace banner as it appears on stdout.
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: close prepared statement failed!!!");
                System.out.println(Thread.currentThread().getName()+
                                   "  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  DEBUG INFO: connection object reference: <" + 
                                   conDBConnection.toString() + ">");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Error type : <SQLException>");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: SQLState   : <"+SQLErr.getSQLState()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Message    : <"+SQLErr.getMessage()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Vendor code: <"+SQLErr.getErrorCode()+">");
                System.out.println(Thread.currentThread().getName()+
                                   "  ERROR: Stack trace: ");
                System.out.println(Thread.currentThread().getName()+
                                   "  -----------------------------------------------------------");
                SQLErr.printStackTrace(VaultTrace._ps);
                System.out.println(Thread.currentThread().getName()+
                                   "  ===========================================================");

                // Force physical disconnection of the connection.
                fireDBConnection();
                conDBConnection     = null;
                psPreparedStatement = null;
                throw new ENOVIVaultError(SQLErr.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

        } finally {
            // The locals are only cleared here. The connection is not closed or released by this
            // block.
            psPreparedStatement = null;
            conDBConnection     = null;
            // MUST be the last operation before the return:
            VaultTrace.endMethod("VSDataSource::prepareCREATEDDocsFile(VSHTable)");
        }

    }

    /**
     * Chooses the file path or the DB2 DATALINK path according to isDB2DATALINKUsed. The method is
     * synchronized on this instance, so concurrent update calls run one at a time.
     */
    public synchronized void prepareUPDATEDDocs(String      i_svVaultAliasName, 
                                                VSHTable    i_hshTable) throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocs(VSHTable)");
        try {
            // Check if DB2DATALINK is used.
            if (false == isDB2DATALINKUsed()) {
                try {
                    prepareUPDATEDDocsFile(i_svVaultAliasName, i_hshTable);
                } catch (ENOVIVaultError enoviErr) {
                    // Nothing more to do
                    throw enoviErr;
                }
            } else {
                try {
                    prepareUPDATEDDocsDB2DL(i_svVaultAliasName, i_hshTable);
                } catch (ENOVIVaultError enoviErr) {
                    // Nothing more to do
                    throw enoviErr;
                }                
            }
        } finally {
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocs(VSHTable)");
        }
    }


/**
 * Database-backed vault data source. It holds a connection pool, the _USOId passed to each
 * document's getMandAtt, and the vault properties that select the UPDATE layout.
 */



    /**
     * Writes every document in ht to VAULTDOCUMENT with one UPDATE per document, matched by OID.
     * VaultAliasName is bound only when VaultServer_V5R11DBMigration is "true"; in every mode it
     * is written to the trace. On any SQL failure the connection is handed to fireDBConnection and
     * ENOVIVaultError is thrown.
     */
    public void prepareUPDATEDDocsFile(String VaultAliasName, VSHTable ht) throws ENOVIVaultError {
        try {
            VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocsFile(VSHTable)");

            Connection      con         = null;
            Enumeration     enumr       = null;
            byte[]          oid         = null;
            String          szNull      = null;
            int             iNull       = -1;
            byte[]          docOId      = null;
            byte[]          docEOId     = null;
            int             docSize     = iNull;
            String          docName     = szNull;
            String          docDesc     = szNull;
            String          docMimeType = szNull;
            String          docLocation = szNull;
            String          docOrigName = szNull;
            String          docOrigPath = szNull;
            String          docOrigHost = szNull;
            VaultTimestamp  docCreaTS   = null;
            VaultTimestamp  docLMTS     = null;
            long            docLastContentModif = 0x00;
            VaultTimestamp  docContMTS = null ;
            String      statement   = null;

            // An empty table returns at once, before prepareAssociatedFile runs and before a
            // connection is taken.
            if (ht.size() <= 0) {
                // HashTable is empty, nothing to do.
                VaultTrace.println("  INFO: HashTable empty.");
                return;
            }

            // This runs before any connection is obtained, so it has already happened if a later
            // database step fails.
            prepareAssociatedFile(ht);

            enumr = ht.elements();
            oid = _USOId;

            boolean fV5R11DBMigration = false;

            // Only the exact string "true" turns migration mode on. A missing property, "TRUE" or
            // any other value leaves it off.
            String temp = _ENOVIVaultProperties.getProperty( "VaultServer_V5R11DBMigration" );
            if ( null != temp && temp.equals("true") ){
                fV5R11DBMigration = true;
            }
            
            con = getDBConnection();
            
            VaultTrace.println("  Vault Alias Name: <"+ VaultAliasName +">");

            if ( fV5R11DBMigration ){
                
                // The schema name is upper-cased before it is put into the statement text.
                statement = new StringBuffer("UPDATE ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT SET ").
                    append("LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, ").
                    append("NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, ").
                    append("ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, ").
                    append("CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? , CONTENTLMD=?, ALIASNAME=?").
                    append("WHERE OID=?").toString();
            }
            else {
                statement = new StringBuffer("UPDATE ").append(_IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT SET ").
                    append("LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, ").
                    append("NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, ").
                    append("ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, ").
                    append("CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? ").
                    append("WHERE OID=?").toString();
            }
            

            VaultTrace.println("  UPDATE statement: <"+ statement +">" );
        
            PreparedStatement UpdateUPDATEDDocs = null;
        
            try {
                // One prepared statement is reused for all documents. Only its parameters change
                // between rows.
                UpdateUPDATEDDocs = con.prepareStatement(statement);
            }
            catch (SQLException sqle2) {
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement creation failed!!!");
                System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                sqle2.printStackTrace(VaultTrace._ps);
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                // Each failure path hands the connection to fireDBConnection and clears the local
                // reference before throwing, so this method never touches that connection again.
                fireDBConnection();
                con = null;
                throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
            
            /*
             *  Loop on the HashTable and update the rows using the prepared statement
             */
            while (enumr.hasMoreElements()) {
                // Each element of ht must be an IVSDocument. Its mandatory attributes are read
                // with this data source's _USOId.
                VSDocMandAttHolder madh = ((IVSDocument)enumr.nextElement()).getMandAtt(oid);
                docOId = madh._bvOId;
                docEOId = madh._bvEXTOId;
                docSize = madh._nvSize;
                docName = madh._svName;
                docDesc = madh._svDescription;
                docMimeType = madh._svMimeType;
                docLocation = madh._svLocation;
                docOrigName = madh._svOriginalName;
                docOrigPath = madh._svOriginalPath;
                docOrigHost = madh._svOriginalHost;
                docCreaTS = madh._dvCreationTimestamp;
                docLMTS = madh._dvLastModTimestamp;
 

                  docLastContentModif = madh._nvLastContentModif;
                  // The stored value is multiplied by 1000 before it becomes a timestamp, so 1500
                  // becomes 1500000. This is computed for every document but bound only in
                  // migration mode.
                  docContMTS = new VaultTimestamp(docLastContentModif*1000);

                VaultTrace.println("  Data to Update dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOId) + ">");
                if ( null != docEOId ) {
                    VaultTrace.println("    Doc External OId length: <" + docEOId.length + ">");
                    VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(docEOId) + ">");
                }
                else
                    VaultTrace.println("    Doc External OId is null." );
                VaultTrace.println("    Doc Size             : <" + docSize + ">");
                VaultTrace.println("    Doc Name             : <" + docName + ">");
                VaultTrace.println("    Doc Description      : <" + docDesc + ">");
                VaultTrace.println("    Doc MimeType         : <" + docMimeType + ">");
                VaultTrace.println("    Doc Location         : <" + docLocation + ">");
                VaultTrace.println("    Doc OriginalName     : <" + docOrigName + ">");
                VaultTrace.println("    Doc OriginalPath     : <" + docOrigPath + ">");
                VaultTrace.println("    Doc OriginalHost     : <" + docOrigHost + ">");
                VaultTrace.println("    Doc CreationTimestamp: <" + docCreaTS + ">");
                VaultTrace.println("    Doc LastModTimestamp : <" + docLMTS + ">");
                VaultTrace.println("    Doc LastContentModif : <" + docContMTS + ">");
                
                try {
                    // The lock columns LOCKSESSION, LOCKDATE and LOCKSTATUS are set to NULL for
                    // every document this statement updates.
                    UpdateUPDATEDDocs.setNull(  1, java.sql.Types.BINARY);
                    UpdateUPDATEDDocs.setNull(  2, java.sql.Types.TIMESTAMP);
                    UpdateUPDATEDDocs.setNull(  3, java.sql.Types.INTEGER);

                    // The size is bound as it comes from the attribute holder.
                    UpdateUPDATEDDocs.setInt(   4,  docSize);
                    // Null strings are bound as typed VARCHAR nulls rather than passed to
                    // setString.
                    if ( null != docName )
                        UpdateUPDATEDDocs.setString(5,  docName);
                    else
                        UpdateUPDATEDDocs.setNull(5, java.sql.Types.VARCHAR);

                    if ( null != docDesc )
                        UpdateUPDATEDDocs.setString(6,  docDesc);
                    else
                        UpdateUPDATEDDocs.setNull(6, java.sql.Types.VARCHAR);

                    if ( null != docMimeType )
                        UpdateUPDATEDDocs.setString(7,  docMimeType);
                    else
                        UpdateUPDATEDDocs.setNull(7, java.sql.Types.VARCHAR);

                    if ( null != docLocation )
                        UpdateUPDATEDDocs.setString(8,  docLocation);
                    else
                        UpdateUPDATEDDocs.setNull(8, java.sql.Types.VARCHAR);

                    if ( null != docOrigName )
                        UpdateUPDATEDDocs.setString(9,  docOrigName);
                    else
                        UpdateUPDATEDDocs.setNull(9, java.sql.Types.VARCHAR);

                    if ( null != docOrigPath )
                        UpdateUPDATEDDocs.setString(10, docOrigPath);
                    else
                        UpdateUPDATEDDocs.setNull(10, java.sql.Types.VARCHAR);

                    if ( null != docOrigHost )
                        UpdateUPDATEDDocs.setString(11, docOrigHost);
                    else
                        UpdateUPDATEDDocs.setNull(11, java.sql.Types.VARCHAR);

                    UpdateUPDATEDDocs.setTimestamp(12, docCreaTS.toTimestamp());
                    UpdateUPDATEDDocs.setTimestamp(13, docLMTS.toTimestamp());
                    // A missing external OID is stored as a BINARY null.
                    if ( null != docEOId )
                        UpdateUPDATEDDocs.setBytes(14, docEOId);
                    else
                        UpdateUPDATEDDocs.setNull(14, java.sql.Types.BINARY);

                    // This repeats the test that chose the statement text, so parameter positions
                    // stay in step with it. In migration mode OID is parameter 17, after
                    // CONTENTLMD (15) and ALIASNAME (16); otherwise OID is parameter 15. A column
                    // added to either statement must shift these indexes too.
                    if (  null != temp && temp.equals("true") ) {
                        UpdateUPDATEDDocs.setTimestamp(15, docContMTS.toTimestamp());
                        if ( null != VaultAliasName )
                           UpdateUPDATEDDocs.setString(16, VaultAliasName);
                        else
                           UpdateUPDATEDDocs.setNull(16, java.sql.Types.VARCHAR);

                        UpdateUPDATEDDocs.setBytes(17, docOId);
                    }
                    else {
                       UpdateUPDATEDDocs.setBytes(15, docOId);
                    }

                }
                catch (SQLException sqle2) {
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement set parameters failed!!!");
                    System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                    System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    sqle2.printStackTrace(VaultTrace._ps);
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    // A failure while closing is ignored, so the SQLException from setting
                    // parameters is the one reported.
                    try {
                        UpdateUPDATEDDocs.close();
                        UpdateUPDATEDDocs = null;
                    }
                    catch (SQLException sqle2x) { }
                    fireDBConnection();
                    con = null;
                    throw new ENOVIVaultError( sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED );
                }

                // Rows are executed one at a time. When a later row fails, the updates for the
                // earlier rows have already been executed on this connection.
                try {
                    VaultTrace.println("  BEFORE UpdateUPDATEDDocs.executeUpdate");
                    UpdateUPDATEDDocs.executeUpdate();
                    VaultTrace.println("  AFTER UpdateUPDATEDDocs.executeUpdate");
                }
                catch ( SQLException sqle2 ) {
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: prepareStatement executeUpdate failed!!!");
                    System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");

                    System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                    System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    sqle2.printStackTrace(VaultTrace._ps);
                    System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                    // A failure while closing is ignored, so the SQLException from executeUpdate
                    // is the one reported.
                    try {
                        UpdateUPDATEDDocs.close();
                        UpdateUPDATEDDocs = null;
                    }
                    catch ( SQLException sqle2x ) { }
                    fireDBConnection();
                    con = null;
                    throw new ENOVIVaultError( sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED );
                }

            } // end while

            /*
             *  Close the prepared statement
             */
            try {
                UpdateUPDATEDDocs.close();
                UpdateUPDATEDDocs = null;
            }
            catch (SQLException sqle2) {
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                System.out.println( Thread.currentThread().getName() + "  ERROR: close prepared statement failed!!!");
                System.out.println( Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + con.toString() + ">");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Error type : <" + "SQLException" + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqle2.getSQLState() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Message    : <" + sqle2.getMessage() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqle2.getErrorCode() + ">");
                System.out.println( Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                System.out.println( Thread.currentThread().getName() + "  -----------------------------------------------------------");
                sqle2.printStackTrace(VaultTrace._ps);
                System.out.println( Thread.currentThread().getName() + "  ===========================================================");
                fireDBConnection();
                con = null;
                // A failure to close after all rows were updated is reported as VAULT_E_DBERROR.
                // Failures while preparing, binding or executing use VAULT_E_TRANSPREPAREFAILED.
                throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

        }
        finally {
            // This runs on the early return, on normal completion and on every thrown error, so
            // each beginMethod trace is matched by an endMethod.
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocsFile(VSHTable)");
        }
    }


/**
 * Data source that deletes document rows through a pooled database connection and commits the
 * work. _USOId is the value every document OID is derived from, and commit() empties
 * _AllDocLocationForUnprepare.
 */


    /**
     * @param HashDelDocObj table of deleted Documents
     * @exception ENOVIVaultError
     * 
     * This method deletes the VAULTDOCUMENT rows of the given Documents.
     * 
     * The Return code is VAULT_E_TRANSPREPAREFAILED if preparing,
     * binding or executing the delete statement fails, and
     * VAULT_E_DBERROR if closing the statement fails.
     */
    public synchronized void prepareDELETEDDocs(VSHTable HashDelDocObj)
        throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::prepareDELETEDDocs(VSHTable)");
        PreparedStatement pstmt = null;
        Connection conn = null;
        byte[] dbOID = null;
        String sqlString = null;

        try {
            if (HashDelDocObj.size() > 0) {
                Enumeration cEnum = HashDelDocObj.elements();
                IVSDocument objIVSDocument = null;
                // Every document gets the same _USOId, so all OIDs in one call are derived from
                // one value.
                byte[] tmpNPUOID = _USOId;
                // A connection is taken only when there is at least one document. On success it is
                // neither committed nor released here. It stays held until commit() commits it and
                // releases it.
                conn = getDBConnection();

                // The schema name is uppercased and concatenated into the SQL text, so it must be
                // usable as written in an identifier. Only the OID is a bound parameter.
                sqlString =
                    "DELETE FROM "
                        + (_IVSDBCnxPool.getDBSchema()).toUpperCase()
                        + ".VAULTDOCUMENT WHERE "
                        + "OID=?";

                try {
                    // The statement is prepared once and reused for every document, and each
                    // document runs its own executeUpdate. If one fails midway, the earlier
                    // deletes have already run on this connection.
                    pstmt = conn.prepareStatement(sqlString);

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: prepareStatement creation failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    // The log lines above call conn.toString(), so they must run before conn is
                    // set to null. The connection goes to fireDBConnection instead of being kept,
                    // and then the error is thrown.
                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                while (cEnum.hasMoreElements()) {

                    objIVSDocument = (IVSDocument) cEnum.nextElement();

                    // A document whose OID matches no row deletes nothing. The update count is not
                    // checked, so this is not an error.
                    dbOID = objIVSDocument.getOId(tmpNPUOID);

                    // bind the document OID to the delete statement
                    try {
                        pstmt.setBytes(1, dbOID);
                    } catch (SQLException e) {
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: prepareStatement set parameters failed!!!");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  Time : <"
                                + VSDBCnxPool.getStringTimestamp()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  DEBUG INFO: connection object reference: <"
                                + conn.toString()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Error type : <SQLException>");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: SQLState   : <"
                                + e.getSQLState()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Message    : <"
                                + e.getMessage()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Vendor code: <"
                                + e.getErrorCode()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Stack trace: ");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        e.printStackTrace(VaultTrace._ps);
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");

                        // try to close the pstm
                        try {
                            // Close errors are ignored so the bind error is the one thrown to the
                            // caller.
                            pstmt.close();
                        } catch (SQLException eClose) {
                        }
                        fireDBConnection();
                        conn = null;
                        String SQLErrorMsg = e.toString();
                        throw new ENOVIVaultError(
                            SQLErrorMsg,
                            ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    try {
                        pstmt.executeUpdate();

                    } catch (SQLException e) {
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: prepareStatement executeUpdate failed!!!");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  Time : <"
                                + VSDBCnxPool.getStringTimestamp()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  DEBUG INFO: connection object reference: <"
                                + conn.toString()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Error type : <SQLException>");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: SQLState   : <"
                                + e.getSQLState()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Message    : <"
                                + e.getMessage()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Vendor code: <"
                                + e.getErrorCode()
                                + ">");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ERROR: Stack trace: ");
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  -----------------------------------------------------------");
                        e.printStackTrace(VaultTrace._ps);
                        System.out.println(
                            Thread.currentThread().getName()
                                + "  ===========================================================");

                        try {
                            // Close errors are ignored so the executeUpdate error is the one
                            // reported as VAULT_E_TRANSPREPAREFAILED.
                            pstmt.close();
                        } catch (SQLException eClose) {
                        }

                        fireDBConnection();
                        conn = null;
                        String SQLErrorMsg = e.toString();
                        throw new ENOVIVaultError(
                            SQLErrorMsg,
                            ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }
                }

                try {
                    // By this point every delete has already run. A failure to close is the only
                    // step reported as VAULT_E_DBERROR.
                    pstmt.close();
                    pstmt = null;

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: close prepared statement failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_DBERROR);
                }

            } // end if

            else {
                // With an empty table nothing is deleted, no connection is taken and no error is
                // raised.
                VaultTrace.println("  INFO: HashTable empty.");

            }

            return;

        } finally {
            // This runs on return and on throw, so every beginMethod trace is paired with an
            // endMethod trace.
            VaultTrace.endMethod("VSDataSource::prepareDELETEDDocs(VSHTable)");
        }

    }

    /**
     * Commits the current database transaction, if the data source is
     * connected, and then releases its database connection.
     *
     * @exception ENOVIVaultError
     */
    public synchronized void commit() throws ENOVIVaultError {
        VaultTrace.beginMethod("VSDataSource::commit");
        Connection conn = null;

        try {
            // This table is cleared before the connection check. So it ends up empty even when the
            // data source is not connected or the commit below fails.
            _AllDocLocationForUnprepare.clear();

            if (true == isDataSourceDBConnected()) {

                VaultTrace.println("  DataSource already connected to database.");
                // This is reached only when isDataSourceDBConnected() is already true, so commit()
                // never opens a connection of its own.
                conn = getDBConnection();

                // commit the transaction within the DB Connection
                try {
                    conn.commit();

                } catch (SQLException e) {
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Database commit failed!!!");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  Time : <"
                            + VSDBCnxPool.getStringTimestamp()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  DEBUG INFO: connection object reference: <"
                            + conn.toString()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Error type : <SQLException>");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: SQLState   : <"
                            + e.getSQLState()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Message    : <"
                            + e.getMessage()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Vendor code: <"
                            + e.getErrorCode()
                            + ">");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ERROR: Stack trace: ");
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  -----------------------------------------------------------");
                    e.printStackTrace(VaultTrace._ps);
                    System.out.println(
                        Thread.currentThread().getName()
                            + "  ===========================================================");

                    // On commit failure the connection goes to fireDBConnection and the release
                    // loop below is skipped. The caller gets VAULT_E_TRANSCOMMITFAILED.
                    fireDBConnection();
                    conn = null;
                    String SQLErrorMsg = e.toString();
                    throw new ENOVIVaultError(
                        SQLErrorMsg,
                        ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
                }

                // release the db Connection until the data source is disconnected
                while (true == isDataSourceDBConnected())
                    releaseDBConnection();

                // The loop above may call releaseDBConnection more than once. It stops only when
                // isDataSourceDBConnected() returns false, so the data source is always
                // disconnected after a successful commit.
                conn = null;

            } // end (( true == isDataSourceDBConnected() )

            else {
                // When not connected there is nothing to commit and no exception is raised.
                // _AllDocLocationForUnprepare has still been cleared.
                VaultTrace.println("  DataSource not connected to database.");
                VaultTrace.println("  Database commit not needed.");
            }

            return;

        } finally {
            // This runs on every exit, including the commit failure above, so the trace stays
            // balanced.
            VaultTrace.endMethod("VSDataSource::commit");
        }

    }


/**
 * Data source that logs document files to remove and cancels the current transaction.
 * _IVSDBCnxPool and _AllDocLocationForUnprepare both start null. They must be set before
 * logRemoveFile or rollback is called, since neither method checks them.
 */

    
    
    

    /**
     * Log the document file locations to be removed.
     * 
     * @param DocOId   document OId
     * @param location document location, may be null
     * @param USOId    US OId
     * @param Document document
     */
    public void logRemoveFile(byte[]      DocOId, 
                              String      location,
                              byte[]      USOId, 
                              IVSDocument Document) {

        // No failure leaves this method. Every pool or SQL error is traced, the connection is
        // handed back and the method returns normally. The caller therefore cannot tell whether
        // the row was written.
        VaultTrace.beginMethod("VSDataSource::logRemoveFile(byte[], String, byte[], IVSDocument)");

        try {
            byte[]               docOId    = DocOId;
            String               locationStr = location;
            byte[]               usOId     = USOId;
            // The timestamp is taken on entry, before a connection is obtained. It records when
            // the call was made, not when the row was inserted.
            VaultTimestamp       timestamp = new VaultTimestamp(System.currentTimeMillis());
            Connection           connection  = null;
            PreparedStatement    statement = null;
            String               sqlStatement = null;
        
            try {
                // The insert uses a connection taken from the pool for this call only and
                // committed below. It is not the connection that rollback works on through
                // getDBConnection.
                connection = _IVSDBCnxPool.getConnection();
            } catch (ENOVIVaultError eve) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.getConnection failed!");
                connection  = null;
                // Nothing has been acquired yet, so there is nothing to release or roll back.
                return;
            }
    
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
    
            // The VALUES list names no columns, so the four parameters bind by the table's column
            // order: doc OId, location, US OId, timestamp. Adding or reordering a column in
            // VAULTDELDOCUMENT breaks this insert. The schema is upper-cased only here; the trace
            // above prints it as configured.
            sqlStatement = new StringBuffer().append("INSERT INTO ")
                                             .append(_IVSDBCnxPool.getDBSchema().toUpperCase())
                                             .append(".VAULTDELDOCUMENT VALUES (?, ?, ?, ?)")
                                             .toString();
    
            VaultTrace.println("  INSERT statement: <" + sqlStatement + ">");
    
            try {
                statement = connection.prepareStatement(sqlStatement);
                VaultTrace.println("  After prepareStatement");
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Roll back before releasing so no uncommitted work on this connection goes back
                // to the pool.
                try {
                    connection.rollback();
                } catch (SQLException er2) {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database rollback failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                    VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    er2.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                try {
                    _IVSDBCnxPool.releaseConnection(connection);
                } catch (ENOVIVaultError eve) {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                    ;
                }
                connection  = null;
                return;
            }
    
            try {
                VaultTrace.println("  Data to Insert dump: ");
                VaultTrace.println("    Doc OId                   : <" + VaultServices.seqToString(docOId) + ">");
                VaultTrace.println("    US  OId                   : <" + VaultServices.seqToString(usOId) + ">");
                VaultTrace.println("    Doc Location              : <" + locationStr + ">");
                VaultTrace.println("    Doc remove file Timestamp : <" + timestamp + ">");
    
                statement.setBytes(1, docOId);
                // A null location is bound with setNull as VARCHAR, so the column receives SQL
                // NULL.
                if (null != locationStr) {
                    statement.setString(2, locationStr);
                }
                else {
                    statement.setNull(2, java.sql.Types.VARCHAR);
                }
                statement.setBytes(3, usOId);
                statement.setTimestamp(4, timestamp.toTimestamp());
            }
            catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // The release sits in finally so the connection returns to the pool even if close
                // or rollback throws an unchecked exception.
                try {
                    try {
                        // A failure to close is ignored here; the rollback and release that follow
                        // matter more.
                        statement.close();
                    } catch (SQLException er2) {
                        ;
                    }
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return; 
            }
    
            try {
                statement.executeUpdate();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Same cleanup order as for a parameter failure: close the statement, roll back
                // the insert, then always release the connection.
                try {
                    try {
                        statement.close();
                    } catch (SQLException er2) {
                        ;
                    }
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return;
            }
    
            // The statement is closed before the commit. If closing fails, the insert is rolled
            // back and no row is kept.
            try {
                statement.close();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try {
                    try {
                        connection.rollback();
                    } catch (SQLException er2) {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + er2.getSQLState()  + ">");
                        VaultTrace.println("  ERROR: Message    : <" + er2.getMessage()   + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + er2.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------");
                        er2.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                }
                finally {
                    try {
                        _IVSDBCnxPool.releaseConnection(connection);
                    } catch (ENOVIVaultError eve) {
                        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                        ;
                    }
                    connection  = null;
                }
                return;
            }
    
            // A commit failure is only traced. The connection is still released below and the
            // method returns as if it had succeeded.
            try {
                connection.commit();
            } catch (SQLException er) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database rollback failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                VaultTrace.println("  ERROR: Message    : <" + er.getMessage()   + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                er.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
            }

            try {
                _IVSDBCnxPool.releaseConnection(connection);
            } catch (ENOVIVaultError eve) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
            }
            connection  = null;
            statement   = null;
        }
        finally {
            VaultTrace.endMethod("VSDataSource::logRemoveFile(byte[], String, byte[], IVSDocument)");
        }
    }
    
    /**
     * Cancel the current transaction.
     * @throws ENOVIVaultError if the database rollback fails
     */
    public synchronized void rollback() throws ENOVIVaultError {
    
        // Synchronized, so the clear, rollback and release loop of one thread do not interleave
        // with other synchronized calls on this instance.
        VaultTrace.beginMethod("VSDataSource::rollback");
    
        try {
            // Clear hashtable if not in unprepare.
            if (false == _InUnprepare) {
                // Locations gathered for unprepare survive a rollback made while unprepare is
                // running; any other rollback drops them. The table starts null, so it must be set
                // before the first rollback.
                _AllDocLocationForUnprepare.clear();
            }

            // Only a connected data source has work to undo. Otherwise the rollback is skipped,
            // but the release loop in finally still runs.
            if (true == isDataSourceDBConnected()) {
                VaultTrace.println("  DataSource already connected to database.");
                Connection connection = getDBConnection();
                try {
                    connection.rollback();
                } catch (SQLException er) {
                    // Rollback errors here go to standard output, each line prefixed with the
                    // thread name. Only the stack trace goes to VaultTrace._ps, unlike the rest of
                    // the class, which writes everything through VaultTrace.
                    System.out.println(Thread.currentThread().getName() + "  ===========================================================");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Database rollback failed!!!");
                    System.out.println(Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + connection.toString() + ">");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: SQLState   : <" + er.getSQLState()  + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Message    : <" + er.getMessage()   + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Vendor code: <" + er.getErrorCode() + ">");
                    System.out.println(Thread.currentThread().getName() + "  ERROR: Stack trace: ");
                    System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
                    er.printStackTrace(VaultTrace._ps);
                    System.out.println(Thread.currentThread().getName() + "  ===========================================================");
                    // After fireDBConnection the error is raised as VAULT_E_TRANSROLLBACKFAILED.
                    // The finally block below still runs the release loop before the error reaches
                    // the caller.
                    fireDBConnection();
                    connection = null;
                    throw new 
                        ENOVIVaultError(er.toString(),
                                ENOVIVaultError.VAULT_E_TRANSROLLBACKFAILED);
                }
            } else {
                VaultTrace.println("  DataSource not connected to database.");
                VaultTrace.println("  Database rollback not needed.");
            }
        }
        finally {
            // Release every remaining hold on the database connection.
            while (true == isDataSourceDBConnected()) {
                // This loop also runs when the rollback failed and threw, so the data source holds
                // no connection afterwards either way. Each release must eventually make
                // isDataSourceDBConnected false, or this loop never ends.
                releaseDBConnection();
            };
            VaultTrace.endMethod("VSDataSource::rollback");
        }
    }



	// Vault server properties. 


	// Database management 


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


/**
 * This data source stores a document's content in the file at tmpStorageLocation, read and written
 * by block at byte offsets. Only readBlock is synchronized.
 */

  //////////////////////////////////////////////////////////////////////
  public synchronized byte[] readBlock(byte[] dataBuffer, int offset, int length, IVSDocument vaultDocument, String tmpStorageLocation)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::readBlock(byte[], int, int, IVSDocument, String)");
    RandomAccessFile fileAccess = null;
    byte[] dataBuf = null;
    int counter = 0;

    try
    {
      VaultTrace.println("  INFO: Document location: <" + tmpStorageLocation + ">");

      // A null location is rejected before any File is built.
      if (null == tmpStorageLocation)
      {
        VaultTrace.println("  ERROR: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>!");
        VaultTrace.println("  ERROR: ENOVIVaultError: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>");
        throw new ENOVIVaultError("ERROR: <VAULT_E_VAULTDOCUMENT_NOTVALUATED>!!!", ENOVIVaultError.VAULT_E_VAULTDOCUMENT_NOTVALUATED);
      }

      File f = new File(tmpStorageLocation);
      try
      {
        fileAccess = new RandomAccessFile(f, "r");
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
      }

      long fileLength = 0;
      try
      {
        fileLength = fileAccess.length();
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>: unable to get file length!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: <" + e.getMessage() + ">: unable to get file length!!!",
                                  ENOVIVaultError.VAULT_E_READFILEFAILED);
      }

      // Offset and length are checked after the file is opened, and the finally block still closes
      // it when a check fails.
      if (offset < 0)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>: invalid offset <" + offset + ">!");
        throw new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: invalid offset <" + offset + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
      }
      if (length < 0)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>: invalid length <" + length + ">!");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: invalid length <" + length + ">!!!", ENOVIVaultError.VAULT_E_READFILEFAILED);
      }

      // This is the byte count actually returned: the request clipped to what remains after
      // offset, and never below zero. With length 4096, a 10000-byte file and offset 8192, it
      // gives 1808. An offset at or past the end gives 0. The int cast cannot overflow because the
      // result never exceeds length.
      int dataLength = (int) Math.max(0L, Math.min((long) length, fileLength - offset));

      // readBlock must run on a VSDispatcher thread, or this cast throws ClassCastException. Each
      // dispatcher thread keeps its own _DataBuffer, which later calls on that thread reuse when
      // the size matches.
      if (null == ( (VSDispatcher) Thread.currentThread())._DataBuffer)
      {
        VaultTrace.println("  INFO: New data buffer allocation.");
        VaultTrace.println("        Data buffer size: <" + dataLength + ">.");
        ( (VSDispatcher) Thread.currentThread())._DataBuffer = new byte[dataLength];
        dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
      }
      else if (dataLength == ( (VSDispatcher) Thread.currentThread())._DataBuffer.length)
      {
        VaultTrace.println("  INFO: Data buffer size OK. No re-allocation needed.");
        VaultTrace.println("        Data buffer size: <" + dataLength + ">.");
        dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
      }
      else
      {
        VaultTrace.println("  INFO: Bad Data buffer size. Re-allocation needed.");
        VaultTrace.println("        Prevoius size       : <" + ( (VSDispatcher) Thread.currentThread())._DataBuffer.length + ">.");
        VaultTrace.println("        New data buffer size: <" + dataLength + ">.");

        // The cache is replaced only when more than length bytes remain past offset, so the buffer
        // is a full block. A shorter final block gets a one-off array and leaves the cached buffer
        // at its old size for the next call. In the 1808-byte example, a cached 4096-byte buffer
        // is kept.
        if (fileLength - offset > length)

        {
          ( (VSDispatcher) Thread.currentThread())._DataBuffer = null;
          ( (VSDispatcher) Thread.currentThread())._DataBuffer = new byte[dataLength];
          dataBuf = ( (VSDispatcher) Thread.currentThread())._DataBuffer;
        }
        else
        {
          dataBuf = null;
          dataBuf = new byte[dataLength];
        }
      }
      try
      {
        fileAccess.seek(offset);
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
      }
      try
      {
        counter = fileAccess.read(dataBuf);
        // The returned array may be the thread's cached buffer, so the caller must finish with it
        // before the next readBlock on the same thread overwrites it.
        return dataBuf;
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_READFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_READFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_READFILEFAILED);
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        // A close failure raised here replaces the buffer being returned or any error already
        // thrown above.
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      finally
      {
        fileAccess = null;
        dataBuf = null;
        VaultTrace.endMethod("VSDataSource::readBlock(byte[], int, int, IVSDocument, String)");
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  public void writeBlock(byte[] metaData, byte[] dataBuffer, int offset, IVSDocument vaultDocument, String tmpStorageLocation)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::writeBlock(byte[], byte[], int, int, IVSDocument, String)");
    RandomAccessFile fileAccess = null;
    try
    {
      VaultTrace.println("  INFO: TmpStorageLocation: <" + tmpStorageLocation + ">");

      if (null == tmpStorageLocation)
      {
        VaultTrace.println("ERROR: TmpStorageLocation is null: <VAULT_E_ERROR>");
        throw new ENOVIVaultError("ERROR: TmpStorageLocation is null: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
      }

      File f = null;
      try
      {
        f = new File(tmpStorageLocation);
      }
      catch (Exception e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: Exception: new File KO:<" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: new File KO: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!",
                                  ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
      }
      try
      {
        // Mode "rw" creates the file if it does not exist.
        fileAccess = new RandomAccessFile(f, "rw");
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
        // The file is deleted when it cannot be opened, so a failed call leaves no file behind.
        if (null != f)
        {
          try
          {
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
      try
      {
        // A seek past the end is allowed. The following write extends the file, and the contents
        // of the gap are not set by this code.
        fileAccess.seek(offset);
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_SEEKFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_SEEKFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_SEEKFILEFAILED);
        if (null != fileAccess)
        {
          try
          {
            fileAccess.close();
            // The handle is nulled after closing so the outer finally does not close it again.
            fileAccess = null;
          }
          catch (java.io.IOException ex)
          {
            VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
            VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + ex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
          }
        }
        if (null != f)
        {
          try
          {
            // This deletes the whole file, including blocks written by earlier calls.
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
      try
      {
        fileAccess.write(dataBuffer);
      }
      catch (java.io.IOException e)
      {
        ENOVIVaultError VDKException = null;
        // The free-space figure is multiplied by 1024 before it is compared with the buffer's byte
        // count. A figure of 3 gives 3072, which is below a 4096-byte buffer, so MEDIUMFULL is
        // reported. Any other write failure is reported as WRITEFILEFAILED.
        if ( (FILEServices.getFreeDiskSpace(tmpStorageLocation) * 1024L) < dataBuffer.length)
        {
          VaultTrace.println("  ERROR: <VAULT_E_WRITEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException Localized Workspace: <" + e.getLocalizedMessage() + ">");

          VDKException = new ENOVIVaultError("ERROR: <VAULT_E_MEDIUMFULL>: There is not enough space in the file system!!!",
                                             ENOVIVaultError.VAULT_E_MEDIUMFULL);
        }
        else
        {
          VaultTrace.println("  ERROR: <VAULT_E_WRITEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException Localized Workspace: <" + e.getLocalizedMessage() + ">");

          VDKException = new ENOVIVaultError("ERROR: <VAULT_E_WRITEFILEFAILED>: <" + e.getLocalizedMessage() + ">!!!",
                                             ENOVIVaultError.VAULT_E_WRITEFILEFAILED);
        }
        if (null != fileAccess)
        {
          try
          {
            fileAccess.close();
            fileAccess = null;
          }
          catch (java.io.IOException ex)
          {
            VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
            VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + ex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
          }
        }
        if (null != f)
        {
          try
          {
            f.delete();
          }
          finally
          {
            f = null;
          }
        }
        throw VDKException;
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      finally
      {
        fileAccess = null;
        VaultTrace.endMethod("VSDataSource::writeBlock(byte[], byte[], int, int, IVSDocument, String)");
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  public void close(byte[] metaData, IVSDocument vaultDocument, String tmpStorageLocation, long writeTime, long accessTime, int mode)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::close(byte[], IVSDocument, String, long, long)");
    RandomAccessFile fileAccess = null;
    try
    {
      // With a null location, close does nothing beyond tracing.
      if (null != tmpStorageLocation)
      {
        VaultTrace.println("  Document location: <" + tmpStorageLocation + ">");
        File f = new File(tmpStorageLocation);
        try
        {
          fileAccess = new RandomAccessFile(f, "rw");
          // Writes 'mode' zero bytes from the start of the file, in chunks of the dummy buffer
          if (mode >= 0)
          {
            // This loop writes mode bytes in chunks of at most _DummyBuffer.length, starting at
            // position 0 of the freshly opened file. For example, mode 2,500,000 writes two chunks
            // of 1,048,576 and then 402,848. A mode of zero or less writes nothing.
            for (int i = 0; i < mode; )
            {
              if ( (mode - i) >= _DummyBuffer.length)
              {
                fileAccess.write(_DummyBuffer, 0, _DummyBuffer.length);
                i += _DummyBuffer.length;
              }
              else
              {
                fileAccess.write(_DummyBuffer, 0, (mode - i));
                i = mode;
              }
            }
          }
          // The sync forces the written bytes to the device before the file is closed and its
          // times are set.
          fileAccess.getFD().sync();
        }
        catch (java.io.IOException e)
        {
          VaultTrace.println("  ERROR: <VAULT_E_OPENEFILEFAILED>!");
          VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
          ENOVIVaultError VDKException = new ENOVIVaultError("ERROR: <VAULT_E_OPENEFILEFAILED>: <" + e.getMessage() + ">!!!",
                                                             ENOVIVaultError.VAULT_E_OPENEFILEFAILED);
          // Unlike in writeBlock, the file is not deleted here. A close failure is only traced, so
          // the original open or write error is the one thrown.
          if (null != f)
          {
            f = null;
          }
          if (null != fileAccess)
          {
            try
            {
              fileAccess.close();
            }
            catch (java.io.IOException ex)
            {
              VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
              VaultTrace.println("  ERROR: IOException: <" + ex.getMessage() + ">");
            }
            // Clearing the handle stops the finally block from closing it a second time.
            fileAccess = null;
          }
          throw VDKException;
        }
      }
      else
      {
        VaultTrace.println("  No file associated with this document.");
      }
    }
    finally
    {
      try
      {
        if (null != fileAccess)
        {
          fileAccess.close();
          fileAccess = null;
          // Times are set only after close, so the writes above cannot change them afterward. This
          // happens only when the file was opened and accessTime is positive.
          if ( (null != tmpStorageLocation) && (0 < accessTime))
          {
            FILEServices.utime(tmpStorageLocation, writeTime, accessTime);
          }
        }
      }
      catch (java.io.IOException e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      catch (Exception e)
      {
        VaultTrace.println("  ERROR: <VAULT_E_CLOSEFILEFAILED>!");
        VaultTrace.println("  ERROR: Exception: <" + e.getMessage() + ">");
        throw new ENOVIVaultError("ERROR: <VAULT_E_CLOSEFILEFAILED>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_CLOSEFILEFAILED);
      }
      fileAccess = null;
      VaultTrace.endMethod("VSDataSource::close(byte[], IVSDocument, String, long, long)");
    }
  }

  /**
   * Copies the associated data file from the first path to the second one.
   */
  public void copyAssociatedData(String sourcePathToAssociatedData,
                                 String mimeType,
                                 IVSDocument sourceDocument,
                                 IVSDocument copyDocument)
throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::copyAssociatedData(String, String, IVSDocument, IVSDocument)");
    try
    {
      // IOExceptions from the copy are reported as VAULT_E_IOERROR.
      copyFile(sourcePathToAssociatedData, mimeType);
    }
    catch (java.io.IOException e)
    {
      VaultTrace.println("  ERROR: <VAULT_E_IOERROR>!");
      VaultTrace.println("  ERROR: IOException: <" + e.getMessage() + ">");
      throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + e.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_IOERROR);
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::copyAssociatedData(String, String, IVSDocument, IVSDocument)");
    }
  }


/**
 * Server-side file operations on vault documents: copying files, building the secured and
 * temporary storage paths for a document, and removing files while keeping the cache size property
 * in step.
 */

   /**
    * Copies sourceFile to targetFile in chunks. Null paths raise VAULT_E_INVALIDMETHODUSE, and
    * equal paths are a no-op. A read or write failure deletes the target and is rethrown as
    * VAULT_E_IOERROR. A failure while closing the streams comes out of the finally block as a
    * plain IOException.
    */
   public void copyFile(String sourceFile, String targetFile) throws ENOVIVaultError, IOException {
      VaultTrace.beginMethod("VSDataSource::copyFile(String, String)");
      byte[] l_buffer = null;
      FileInputStream l_fileIS = null;
      FileOutputStream l_fileOS = null;
      int l_len = 0;
      File l_file = null;

      try {
         /*
          *  TRACE
          */
         VaultTrace.println("  Source file: <" + sourceFile + ">");
         VaultTrace.println("  Target file: <" + targetFile + ">");

         /*
          *  CHECK IF INPUT IS COMPLETE
          */
         if (   (null == sourceFile)
             || (null == targetFile)
            )
         {
            /*
             *  INPUT INVALID
             */
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>!!!");
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>!!!", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }
         else if (sourceFile.equals(targetFile))
         {
            /*
             *  INFO
             */
            VaultTrace.println("  INFO: Source location equals target location.");
         }
         else
         {
            /*
             *  COPY FILE
             */
            int l_bufferSize = Integer.parseInt(_ENOVIVaultProperties.getProperty("VaultServer_DataBufferSize"));
            // The chunk size comes from VaultServer_DataBufferSize. If that property is missing or
            // not numeric, Integer.parseInt throws NumberFormatException, which this method does
            // not catch.
            l_buffer = new byte[l_bufferSize];
            l_fileIS = new FileInputStream(sourceFile);
            l_fileOS = new FileOutputStream(targetFile);
            // The last read can return fewer bytes than the buffer holds, so only l_len bytes are
            // written each time. The value -1 marks end of file.
            while ((l_len = l_fileIS.read(l_buffer)) != -1)
            {
               /*
                *  STORE DATA
                */
               l_fileOS.write(l_buffer, 0, l_len);
            }
         }
      }
      catch (java.io.IOException ioex)
      {
         /*
          *  TRACE
          */
         VaultTrace.println("  ERROR: <VAULT_E_IOERROR>!");
         VaultTrace.println("  ERROR: IOException: <" + ioex.getMessage() + ">");

         /*
          *  REMOVE FILE
          */
         l_file = new File(targetFile);
         if (null != l_file)
         {
            // Drops the partly written target so a truncated copy is not left behind. The result
            // of delete is ignored.
            l_file.delete();
            l_file = null;
         }

         /*
          *  IMPORTED IO EXCEPTION
          */
         throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + ioex.getMessage() + ">!!!", ENOVIVaultError.VAULT_E_IOERROR);
      }
      finally
      {
         /*
          *  CLOSE FILES
          */
         if (null != l_fileIS)
         {
            l_fileIS.close();
         }
         if (null != l_fileOS)
         {
            l_fileOS.close();
         }

         VaultTrace.endMethod("VSDataSource::copyFile(String, String)");
      }

      return;
   }

   public String getSecuredStorageLocation(byte[] vdk0TX, String vaultID, String cabinetPath, String fileFormat, int opMode, String fileType, int containerSuffix, byte[] vdk0OID) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::getSecuredStorageLocation(byte[], String, String, String, int, String, int, byte[])");
      String storagePath = null;
      String fileName = null;

      try {
         /*
          *  GET VAULT PROPERTIES
          */
         _IVSSession.getIVaultProperties();

         /*
          *  GET STORAGE LOCATION
          */
         storagePath = _ENOVIStorageLocation.getSecuredStorageLocation(vaultID, cabinetPath, fileFormat, opMode, fileType, containerSuffix, _ENOVIVSRepoColl);

         /*
          *  SET FILE NAME
          */
         fileName = VaultServices.seqToString(vdk0OID) + ".Vault";

         /*
          *  BUILD FULL PATH
          */
         storagePath = storagePath + System.getProperty("file.separator") + fileName;

         /*
          *  TRACE
          */
         VaultTrace.println("  INFO: New document secured location: <" + storagePath + ">");

         return storagePath;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::getSecuredStorageLocation(byte[], String, String, String, int, String, int, byte[])");
      }
   }

   /**
    * Builds the same kind of path as getSecuredStorageLocation, but in the temporary location. The
    * parameter order differs: fileType comes last here.
    */
   public String getTmpStorageLocation(byte[] vdk0TX, String vaultID, String cabinetPath, String fileFormat, int opMode, int containerSuffix, byte[] vdk0OID, String fileType) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::getTmpStorageLocation(byte[], String, String, String, int, int, byte[])");
      String storagePath = null;
      String fileName = null;

      try {
         /*
          *  GET VAULT PROPERTIES
          */
         _IVSSession.getIVaultProperties();

         /*
          *  GET STORAGE LOCATION
          */
         storagePath = _ENOVIStorageLocation.getTmpStorageLocation(vaultID, cabinetPath, fileFormat, opMode, fileType, containerSuffix, _ENOVIVSRepoColl);
         // A null temporary location raises VAULT_E_ERROR instead of producing a path that starts
         // with "null".
         if (null == storagePath)
         {
            /*
             *  TRACE
             */
            String traceMessage = "ERROR: VSDataSource.getTmpStorageLocation: <VAULT_E_ERROR>";
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: VSDataSource.getTmpStorageLocation failed!");
            VaultTrace.println("  ERROR: ENOVIVaultError: no TmpStorageLocation: <VAULT_E_ERROR>");
            VaultTrace.println("  ===========================================================");
            throw new ENOVIVaultError(traceMessage, ENOVIVaultError.VAULT_E_ERROR);
         }

         /*
          *  SET FILE NAME
          */
         fileName = VaultServices.seqToString(vdk0OID) + ".Vault";

         /*
          *  BUILD FULL PATH
          */
         storagePath = storagePath + System.getProperty("file.separator") + fileName;

         /*
          *  TRACE
          */
         VaultTrace.println("  INFO: New document tmp location: <" + storagePath + ">");

         return storagePath;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::getTmpStorageLocation(byte[], String, String, String, int, int, byte[])");
      }
   }

   /**
    * Removes a document file under the control of two server properties, each active only when it
    * is exactly "true" (case-sensitive; null means off). Logging and removal are independent, so a
    * logged file may still be kept. The file is deleted only when its froze count is 0.
    */
   public void removeFile(byte[] localTX, String fileName, byte[] index, IVSDocument localOBJ) {
      VaultTrace.beginMethod("VSDataSource::removeFile(byte[], String, byte[], IVSDocument)");

      try {
         /*
          *  TRACE
          */
         VaultTrace.println("  File to remove: <" + fileName + ">");

         /*
          *  SET INPUT PARAMETERS
          */
         byte[] txBuffer = localTX;
         // docID is used only for the removal log.
         byte[] docID = index;

         /*
          *  GET SERVER PROPERTIES
          */
         String logRemovedFiles = _ENOVIVaultProperties.getProperty("VaultServer_LogRemovedFiles");
         String removeFiles = _ENOVIVaultProperties.getProperty("VaultServer_RemoveFiles");

         if (   (null != logRemovedFiles)
             && (true == logRemovedFiles.equals("true"))
            )
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: log removed files ON.");

            /*
             *  LOG FILE TO REMOVE
             */
            logRemoveFile(txBuffer, fileName, docID, localOBJ);
         }
         else
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: log removed files OFF.");
		 }

         if (   (null != removeFiles)
             && (true == removeFiles.equals("true"))
            )
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: remove files ON.");

            /*
             *  REMOVE
             */
            if (null != fileName)
            {
               // This stays -1 if getFrozeCount throws, so a failed count check keeps the file.
               int frozeCount = -1;

               try
               {
                  /*
                   *  CHECK FROZE COUNT
                   */
                  frozeCount = getFrozeCount(txBuffer, fileName);
               }
               catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError vferror)
               {
               	  /*
               	   *  TRACE
               	   */
               	  VaultTrace.println("-----  EXCEPTION BEGIN -----");
               	  VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : getFrozeCount call failed");
               	  VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : <" + vferror.toString() + ">");
               	  VaultTrace.println("ERROR: error message                         : <" + vferror.getMessage() + ">");
               	  VaultTrace.println("ERROR: error code                            : <" + vferror.getCode() + ">");
               	  VaultTrace.println("-----  EXCEPTION END   -----");
               }

               // A file whose froze count is not zero is kept, and no trace line is written for
               // it.
               if (0 == frozeCount)
               {
                  /*
                   *  DELETE
                   */
                  File file = new File(fileName);

                  try
                  {
                     if (   (null != file)
                         && (true == isVaultCacheServer())
                        )
                     {
                        long documentSize;
                        String newCacheSize;

                        // The read-modify-write of VaultServer_Cache_Size is done under this lock
                        // so concurrent removals do not lose each other's updates. Other writers
                        // of this value must lock the same object.
                        synchronized (_ENOVIVaultProperties)
                        {
                           /*
                            *  GET CURRENT CACHE SIZE
                            */
                           String cacheSize = _ENOVIVaultProperties.getProperty("VaultServer_Cache_Size");
                           // A missing cache size counts as 0, so the new size can go negative.
                           long currentCacheSize = 0;
                           if (null != cacheSize)
                           {
                              currentCacheSize = Long.parseLong(cacheSize);
                           }

                           /*
                            *  GET DOCUMENT SIZE
                            */
                           documentSize = (file.length()+1024-1)/1024;

                           /*
                            *  CALCULATE NEW SIZE
                            */
                           newCacheSize = Long.toString(currentCacheSize - documentSize);

                           /*
                            *  UPDATE SERVER PROPERTY
                            */
                           _ENOVIVaultProperties.setProperty("VaultServer_Cache_Size", newCacheSize);
                        }

                        /*
                         *  TRACE
                         */
                        VaultTrace.println("  INFO: removed document size (kb): <" + documentSize + ">");
                        VaultTrace.println("  INFO: new cache size        (kb): <" + newCacheSize + ">");
                     }
                  }
                  catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError vferror)
                  {
               	     /*
               	      *  TRACE
               	      */
               	     VaultTrace.println("-----  EXCEPTION BEGIN -----");
               	     VaultTrace.println("ENOVIVaultError in VSDataSource::removeFile  : <" + vferror.toString() + ">");
               	     VaultTrace.println("ERROR: error message                         : <" + vferror.getMessage() + ">");
               	     VaultTrace.println("ERROR: error code                            : <" + vferror.getCode() + ">");
               	     VaultTrace.println("-----  EXCEPTION END   -----");
                  }

                  /*
                   *  REMOVE
                   */
                  boolean remove = false;
                  if (null != file)
                  {
                     // The cache size has already been reduced at this point, whether or not this
                     // delete succeeds.
                     remove = file.delete();
                  }

                  if (true == remove)
                  {
                     VaultTrace.println("  INFO: File removed.");
                  }
                  else
                  {
                     VaultTrace.println("  WARNING: removed file failed!");
                  }
               }
            }
         }
         else
         {
			/*
			 *  TRACE
			 */
			VaultTrace.println("  INFO: removed files OFF.");
		 }

         return;
      }
      finally
      {
         VaultTrace.endMethod("VSDataSource::removeFile(byte[], String, byte[], IVSDocument)");
      }
   }


/**
 * Moves the attached files of documents into secured storage and records their previous locations.
 * The properties and the location table are dereferenced without checks, so they must be set
 * before any method that uses them.
 */
  
  // Public methods.
  // --------------------------------------------------------------------------
  /**
   * Prepare the attached file of a VSDocument.
   * The attached documents are move to secured storage file system.
   *
   * @param htAllDocs     VSHTable All the documents.
   * @exception           com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
  public void prepareAssociatedFile(VSHTable htAllDocs) throws ENOVIVaultError
  {
    // Documents are handled one at a time. Any thrown error stops the loop, and documents handled
    // before it stay moved and recorded.
    VaultTrace.beginMethod("VSDataSource::prepareAssociatedFile(VSHTable)");
    Enumeration        e                    = null;
    IVSDocument        ivDoc                = null;
    VSDocument         vDocRead             = null;
    String             sDocId               = null;
    byte[]             nOId                 = null;
    String             svDocName            = null;
    String             svDocDescription     = null;
    String             svDocMimeType        = null;
    String             svOriginalPath       = null;
    String             svOriginalName       = null;
    String             svOriginalHost       = null;
    String             svDocLocation        = null;
    byte[]             nvFileId             = null;
    int                nvStatus             = -1;
    String             sSecuredStorageDir   = null;
    int                nDocSize             = 0;
    File               targetFile           = null;
    long               nAvailSize           = 0;
    String             svAccessRights       = null;
    int                nAccessRights        = 0;
    String             svTargetFileDir      = null;
   
    // The same id selects the read view and is passed to setLocation.
    nOId           = _USOId;
    
    try
    {
      e = htAllDocs.elements();

      while(e.hasMoreElements())
      {
        ivDoc = (IVSDocument)e.nextElement();

        // Attributes are read from the read view for _USOId. The new location is written back on
        // the document in the table.
        vDocRead = ((VSDocument)ivDoc).getReadObjectView(nOId);

        // Only documents whose attached file changed are moved; all others are only traced.
        if(true == vDocRead._IsAttDocModified)
        {
          VaultTrace.println("  INFO: the linked file has been modified.");
        
          // The id string is the key under which the old location is recorded.
          sDocId               = VaultServices.seqToString(vDocRead._OId);
          svDocName            = vDocRead._svName;
          svDocDescription     = vDocRead._svDescription;
          svDocMimeType        = vDocRead._svMimeType;
          svDocLocation        = vDocRead._svLocation;
          svOriginalName       = vDocRead._svOriginalName;
          svOriginalPath       = vDocRead._svOriginalPath;
          svOriginalHost       = vDocRead._svOriginalHost;
          nvFileId             = vDocRead._AttDocVersOId;
          nvStatus             = vDocRead._nvStatus;  
          if(null != svDocLocation)
          {
            File f_Doc = new File(svDocLocation);
            if(null != f_Doc)
            {
              // File.length() gives 0 for a missing file. The size passed to
              // getSecuredStorageLocation is then 0, because the existence check comes later.
              nDocSize = (int)f_Doc.length();
          
              // The returned value is used as the full target file path, not a directory. Its
              // parent directory is checked for space, and the source is renamed or copied onto
              // it.
              sSecuredStorageDir = getSecuredStorageLocation(nOId,
                                                             svDocName,
                                                             svDocDescription,
                                                             svDocMimeType,
                                                             nDocSize,
                                                             svDocLocation,
                                                             nvStatus,
                                                             nvFileId);

                
              // Without a secured location the whole call fails with VAULT_E_MOVEFILEFAILED.
              if(null != sSecuredStorageDir)
              {
                // When the file is already at the secured path, nothing is moved, recorded or
                // relocated.
                if(!svDocLocation.equals(sSecuredStorageDir))
                {
                  targetFile = new File(sSecuredStorageDir);
                  // Check if Doc file is readable and writable  -----------------------
                  if(true == f_Doc.exists())
                  {
                    VaultTrace.println("  Source file exists.");
                    if(true == f_Doc.canRead())
                    {
                      VaultTrace.println("  Source file is readable.");
                      if(true == f_Doc.canWrite())
                      {
                        VaultTrace.println("  Source file is writable.");
                        VaultTrace.println("  Document size (b): <" + String.valueOf(nDocSize) + ">");
                        svTargetFileDir = targetFile.getParent();
                        VaultTrace.println("  Target File Directory: <" + svTargetFileDir + ">");
                        // Space is measured on the target's parent directory, since the file has
                        // not been created there yet.
                        nAvailSize = FILEServices.getFreeDiskSpace(svTargetFileDir);
                        VaultTrace.println("  File system available size (kb): <" + String.valueOf(nAvailSize) + ">");
                        // Free space is in kilobytes, so the size is rounded up to whole kilobytes
                        // and must be strictly exceeded. For example, 1500 bytes gives
                        // (1500+1023)/1024 = 2, so at least 3 KB must be free. A 0-byte file still
                        // needs more than 0 KB free.
                        if(nAvailSize > (nDocSize+1023)/1024)
                        {
                          VaultTrace.println("  INFO: Disk space OK.");
                     
                          // renameTo can fail, for example across file systems. The copy branch
                          // then copies, deletes the source and applies the rights itself.
                          if(true == f_Doc.renameTo(targetFile))
                          {
                            VaultTrace.println("  INFO: rename succeeded.");

                            // Change access rights
                            svAccessRights = _ENOVIVaultProperties.getProperty("VaultServer_SecuredFilesAccessRights");
                            if(null != svAccessRights)
                            {
                              VaultTrace.println("  Files access rights: <" + svAccessRights + ">");
                            }
                            else
                            {
                              VaultTrace.println("WARNING: SecuredFilesAccessRights missing");
                              VaultTrace.println("WARNING: Setting Defaults");
                              // The default is written back into the properties, so later reads of
                              // this key return "400" too.
                              _ENOVIVaultProperties.setProperty("VaultServer_SecuredFilesAccessRights", "400");
                              svAccessRights = "400";
                            }
                            try
                            {
                              // The property is read as octal, as chmod expects. The default "400"
                              // parses to 256, which gives the owner read access only.
                              nAccessRights = Integer.parseInt(svAccessRights, 8);
                            }
                            catch(NumberFormatException nbe)
                            {
                              VaultTrace.println("  ERROR: <VAULT_E_ERROR>");
                              VaultTrace.println("  ERROR: Integer.parseInt failed!!!");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_ERROR>", ENOVIVaultError.VAULT_E_ERROR);
                            }
							  										
                            // A negative result from chmod is failure. Only a successful chmod
                            // records the document for unprepare.
                            if(0 > FILEServices.chmod(sSecuredStorageDir, nAccessRights))
                            {
                              VaultTrace.println("  ERROR: chmod failed.");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>" + "  chmod failed", ENOVIVaultError.VAULT_E_IOERROR);
                            }
                            else
                            {
                              VaultTrace.println("  INFO: chmod succeeded.");
                              // The original location is stored under the document id only after
                              // chmod succeeds. This lets the file be mapped back on unprepare.
                              _AllDocLocationForUnprepare.put(sDocId,svDocLocation);
                            }
                          }
                          else
                          {
                            VaultTrace.println("  WARNING: file rename failed. Try a file copy.");
                            // If file rename failed, try a file copy.
                            try
                            {
                              this.copyFile(svDocLocation, sSecuredStorageDir);
                            }
                            catch(IOException e1)
                            {
                              VaultTrace.println("  ERROR: copyFile failed: <VAULT_E_IOERROR>!");
                              VaultTrace.println("  ERROR: IOException: <" + e1.getMessage() + ">");
                              throw new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>: <" + e1.getMessage() + ">!!!"
                                                        , ENOVIVaultError.VAULT_E_IOERROR);
                            }
                            // Keep the source file times on the copy; failures are ignored.
                            try{
                              long lastAccessTime = FILEServices.getLastAccessTime(svDocLocation);
                              long lastModifTime  = FILEServices.getLastModifTime(svDocLocation);
                              // utime runs only for a positive modification time. Otherwise the
                              // copy keeps the times the copy gave it.
                              if(0 < lastModifTime)
                              {
                                FILEServices.utime(sSecuredStorageDir, lastAccessTime, lastModifTime);
                              }
                            }
                            catch(Exception e1)
                            {
                            }
                            VaultTrace.println("  INFO: copyFile succeeded.");
                            // Delete the source file ----------------------------------------
                            if(true == f_Doc.delete())
                            {
                              VaultTrace.println("  Source file is deleted.");

                              // Change access rights
                              svAccessRights = _ENOVIVaultProperties.getProperty("VaultServer_SecuredFilesAccessRights");
                              nAccessRights  = Integer.parseInt(svAccessRights,8);
                              VaultTrace.println("  Files access rights: <" + svAccessRights + ">");
                              if(0 > FILEServices.chmod(sSecuredStorageDir, nAccessRights))
                              {
                                VaultTrace.println("  ERROR: chmod failed.");
                                ENOVIVaultError e2 = new ENOVIVaultError("ERROR: <VAULT_E_IOERROR>"
                                                          + "  chmod failed", ENOVIVaultError.VAULT_E_IOERROR);
                                targetFile.delete();
                                throw e2;
                              }
                              else
                              {
                                VaultTrace.println("  INFO: chmod succeeded.");
                                // On the copy path, the original location is recorded only after
                                // the source is deleted and chmod succeeds.
                                _AllDocLocationForUnprepare.put(sDocId,svDocLocation);
                              }
                            }
                            else
                            {
                              String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not deleted>";
                              VaultTrace.println("  ===========================================================");
                              VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                              VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not deleted>");
                              VaultTrace.println("  ===========================================================");
                              ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                              f_Doc    = null;
                              // The source could not be deleted, so the copy is removed. This
                              // leaves the source as the only file.
                              targetFile.delete();
                              throw e2;
                            }
                          }
                       
                          // An unmodified document with status 4 (traced as COMMITTED) gets its
                          // location field written directly, under the document's own lock. Every
                          // other document goes through setLocation with the same id used for the
                          // read view.
                          if((false == ((VSDocument)ivDoc)._IsModified) && (4 == ((VSDocument)ivDoc)._nvStatus))
                          {
                            VaultTrace.println("  INFO: VSDataSource.prepareAssociatedFile: Doc status COMMITTED.");
                            synchronized((VSDocument)ivDoc)
                            {
                              ((VSDocument)ivDoc)._svLocation = sSecuredStorageDir;
                            }    
                          }
                          else
                          {
                            ivDoc.setLocation(nOId, sSecuredStorageDir);
                          }
                        }
                        else
                        {
                          String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <VAULT_E_MEDIUMFULL>";
                          VaultTrace.println("  ===========================================================");
                          VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                          VaultTrace.println("  ERROR: ENOVIVaultError: <VAULT_E_MEDIUMFULL>");
                          VaultTrace.println("  ===========================================================");
                          ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_MEDIUMFULL);
                          f_Doc    = null;
                          targetFile.delete();
                          throw e2;
                        }
                      }
                      else
                      {
                        String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not writable>";
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                        VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not writable>");
                        VaultTrace.println("  ===========================================================");
                        ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                        f_Doc    = null;
                        throw e2;
                      }
                    }
                    else
                    {
                      String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file is not readable>";
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                      VaultTrace.println("  ERROR: ENOVIVaultError: <Source file is not readable>");
                      VaultTrace.println("  ===========================================================");
                      ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                      f_Doc    = null;
                      throw e2;
                    }
                  }
                  else
                  {
                    String errorMsg = "ERROR: VSDataSource.prepareAssociatedFile: <Source file does not exist>";
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: VSDataSource.prepareAssociatedFile failed!");
                    VaultTrace.println("  ERROR: ENOVIVaultError: <Source file does not exist>");
                    VaultTrace.println("  ===========================================================");
                    ENOVIVaultError e2 = new ENOVIVaultError(errorMsg, ENOVIVaultError.VAULT_E_IOERROR);
                    f_Doc    = null;
                    throw e2;
                  }
                }
                else
                {
                  VaultTrace.println("  INFO: Identical source and target file --> no rename.");
                }
              }
              else
              {
                VaultTrace.println("  ERROR: <VAULT_E_MOVEFILEFAILED> No SecuredStorageLocation!!!");
                throw new ENOVIVaultError("ERROR: <VAULT_E_MOVEFILEFAILED> No SecuredStorageLocation", ENOVIVaultError.VAULT_E_MOVEFILEFAILED);
              }
            }
            else
            {
              VaultTrace.println("  WARNING: No file associated with document.");
            }
          }
          else
          {
            VaultTrace.println("  WARNING: No file associated with document.");
          }
        }
        else
        {
          VaultTrace.println("  WARNING: No file associated with document or file associated not modified.");
        }
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::prepareAssociatedFile(VSHTable)");
    }
  }

  
  // --------------------------------------------------------------------------
  /**
   * Get the attached doc file size.
   *
   * @param strDocLocation  String Doc location.
   * @param ivDoc           IVSDocument Document.
   * @return                int
   *                         size of the file, or -1 if it is not available.
   * @exception             com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
  public int getAttDocSize(String strDocLocation, IVSDocument ivDoc) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getAttDocSize(String, IVSDocument)");
    // -1 means no size is available, either because the path is null or the file does not exist.
    // An existing empty file returns 0.
    int       nDocSize = -1;
    try
    {
	  if(null != strDocLocation) 
      {
        File f_Doc = new File(strDocLocation);
        if(null != f_Doc)
        {
            if(f_Doc.exists())
                nDocSize = (int)f_Doc.length();
            else
              VaultTrace.println("  VSDataSource::getAttDocSize: The file <" +
                                 strDocLocation + "> does not exist");
        }
        else
        {
          VaultTrace.println("  VSDataSource::getAttDocSize: Invalid file location: <" + strDocLocation + "> for new File object.");
        }
      }
      else
      {
        VaultTrace.println("  VSDataSource::getAttDocSize: Invalid file location: <" + strDocLocation + ">");
      }

      VaultTrace.println("  VSDataSource::getAttDocSize: Doc location: <" + strDocLocation + ">");
      VaultTrace.println("  VSDataSource::getAttDocSize: Doc size: <" + nDocSize + ">");
      return nDocSize;
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::getAttDocSize(String, IVSDocument)");
    }
  }

  // --------------------------------------------------------------------------
  /**
   * Check if the DB2 DATALINK is used.
   *
   * @return      boolean
   * @exception   com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
   public boolean isDB2DATALINKUsed() throws ENOVIVaultError
   {
     VaultTrace.beginMethod("VSDataSource::isDB2DATALINKUsed()");
     boolean returnValue = false;
     String  svValue     = null;
     try
     {
       // A missing key is stored as "false". Only the exact lowercase string "true" enables
       // DATALINK mode; any other value, such as "TRUE", gives false.
       svValue = _ENOVIVaultProperties.getProperty("VaultServer_DB2DATALINK");
       if(null == svValue)
       {
         _ENOVIVaultProperties.setProperty("VaultServer_DB2DATALINK", "false");
         returnValue = false;
         VaultTrace.println("  DATALINK mode: <false>");
       }
       else if(true == svValue.equals("true"))
       {
         VaultTrace.println("  DATALINK mode: <true>");
         returnValue = true;
       }
       else
       {
         VaultTrace.println("  DATALINK mode: <false>");
         returnValue = false;
       }
       return returnValue;
     }
     finally
     {
       VaultTrace.endMethod("VSDataSource::isDB2DATALINKUsed()");
     }
   }

  // --------------------------------------------------------------------------
   /**
   * Get the DataLinksManager Host Server Name.
   *
   * @return      String
   * @exception   com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
   */
   public String getDLFMHostServerName() throws ENOVIVaultError
   {
     VaultTrace.beginMethod("VSDataSource::getDLFMHostServerName()");
     try
     {
       // Returns null when the key is not set. Unlike the other properties, no default is written.
       String svHostServer = _ENOVIVaultProperties.getProperty("VaultServer_DLFMHostServerName");
       VaultTrace.println("  DLFMHostServerName: <"+svHostServer+">");
       return(svHostServer);
     }
     finally
     {
       VaultTrace.endMethod("VSDataSource::getDLFMHostServerName()");
     }
   }
  

/**
 * Database-backed data source that looks up vault documents through a connection pool. Every
 * method body shown here releases its pooled connection on every exit path.
 */


	/*
	 * Returns the DB2 DATALINK URL path of the document with the given 16-byte
	 * object identifier, or null if the document is not found.
	 */
	public String getDLUrlPath(byte[] oid) throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getDLUrlPath()");
		String ret = null;
		Connection dbc = null;
		PreparedStatement ppst = null;
		ResultSet rs = null;

		try {
			// Checked before the oid, so a data source without DB2 DATALINK always fails with
			// VAULT_E_INVALIDMETHODUSE, whatever the argument.
			if (false == isDB2DATALINKUsed()) {
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use",
						ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			}
			// Only a 16-byte identifier is accepted. Null or any other length is rejected before a
			// connection is taken, so no release is needed on this path.
			if ((null == oid) || (16 != oid.length)) {
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>",
						ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			}
			dbc = getDBConnection();
			// The schema is upper-cased and concatenated into the table name. The oid is bound as
			// a parameter instead.
			String sqlstmt = new StringBuffer().append("SELECT dlurlpath(DB2DATALINK) FROM ")
					.append(this._IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?")
					.toString();
			VaultTrace.println(new StringBuffer().append("  SELECT statement: <").append(sqlstmt).append(">").toString());

			try {
				ppst = dbc.prepareStatement(sqlstmt);
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection is released.
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				ppst.setBytes(1, oid);
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// Close errors are ignored here so that the SQLException reported to the caller is
				// the one that caused the failure.
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				rs = ppst.executeQuery();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				// No matching row is not an error: the statement and connection are released and
				// null is returned.
				if (true != rs.next()) {
					VaultTrace.println("  WARNING: Document not found!");
					try {
						ppst.close();
					} catch (SQLException ee) {
					}
					releaseDBConnection();
					dbc = null;
					return ret;
				}
				VaultTrace.println("  INFO: Document found in database.");
				// Only the first row is read. Any further rows with the same OID are ignored.
				ret = rs.getString(1);
				rs.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				// A failure here still throws VAULT_E_DBERROR, discarding the path already read
				// into ret.
				ppst.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			// The connection is released only after the statement is closed. The trace dump below
			// uses only local values, so it runs after the release.
			releaseDBConnection();
			dbc = null;
			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println(new StringBuffer().append("    Doc OId              : <").append(VaultServices.seqToString(oid))
					.append(">").toString());
			VaultTrace.println(new StringBuffer().append("    dlurlpath            : <").append(ret).append(">").toString());
		} finally {
			// The finally block only ends the trace, pairing it with beginMethod on every exit. It
			// does not release the connection, so each return and throw below calls
			// releaseDBConnection itself.
			VaultTrace.endMethod("VSDataSource::getDLUrlPath()");
		}
		return ret;
	}




  /**
   * Inserts one VAULTDOCUMENT row per document in aCREATEDDBDocs into the schema of the pooled
   * connection, with lock columns set to NULL. Every SQLException is turned into an
   * ENOVIVaultError after the connection is released.
   */
  public void prepareCREATEDDocsDB2DL(String aliasName, VSHTable aCREATEDDBDocs)
                                      throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocsDB2DL(VSHTable)");
  
    Connection                  conn = null;
    PreparedStatement           ps = null;
    Enumeration                 attEnum = null;

    byte[]                      prevTxnId = null;

    // Doc attributes
    byte[]                      bvOId = null;
    byte[]                      bvEXTOId = null;
    int                         nvSize = -1;
    String                      svName = null;
    String                      svDescription = null;
    String                      svMimeType = null;
    String                      svLocation = null;
    String                      svOriginalName = null;
    String                      svOriginalPath = null;
    String                      svOriginalHost = null;
    VaultTimestamp              dvCreationTimestamp = null;
    VaultTimestamp              dvLastModTimestamp = null;
    long                        nvLastContentModif = 0;
    VaultTimestamp              dvLastContentModif = null;
    String                      svDLFMHostServerName = null;

    try
    {
        prevTxnId = _USOId;

        // An empty table does nothing except log. No associated-file preparation, connection or
        // host lookup happens.
        if (aCREATEDDBDocs.size() > 0)
        {
          // Prepare Associated Files
          prepareAssociatedFile(aCREATEDDBDocs);
          // Associated files are prepared before any row is inserted and before a connection is
          // obtained.
          VaultTrace.println("  Associated file prepared.");

          String                      svInsert = null;
          // The property is read once per call and applies to every document in the table.
          String                      svV5R11DBMigration = _ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");

          // Enumerate the documents to insert
          attEnum = aCREATEDDBDocs.elements();


          // The DLFM host is required even if no document has a location. The check runs before a
          // connection is taken, so this error path has no connection to release.
          svDLFMHostServerName = getDLFMHostServerName();
          if (! (null != svDLFMHostServerName) )
          {
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use", 
                                      ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
          }

          // Get a DB Connection
          conn = getDBConnection();

          VaultTrace.println("  Vault Alias Name: <" + aliasName + ">");
          VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

          // Each document gets its own prepared statement, because the SQL text can differ per
          // document (location literal present or not). Only the statement from the last iteration
          // is still open after the loop.
          while(attEnum.hasMoreElements())
          {
            // Every document's mandatory attributes are read with the same transaction id,
            // captured from _USOId once before the loop.
            VSDocMandAttHolder dmah = ((IVSDocument)attEnum.nextElement()).getMandAtt(prevTxnId);

            // Get Doc attributes
            bvOId = dmah._bvOId; 
            bvEXTOId = dmah._bvEXTOId;
            nvSize = dmah._nvSize;
            svName = dmah._svName;
            svDescription = dmah._svDescription;
            svMimeType = dmah._svMimeType;
            svLocation = dmah._svLocation;
            svOriginalName = dmah._svOriginalName;
            svOriginalPath = dmah._svOriginalPath;
            svOriginalHost = dmah._svOriginalHost;
            dvCreationTimestamp = dmah._dvCreationTimestamp;
            dvLastModTimestamp = dmah._dvLastModTimestamp;
            nvLastContentModif = dmah._nvLastContentModif;
            // The stored content-modification value is scaled by 1000 before being wrapped, so 5
            // becomes 5000. The product is a long, so ordinary values do not overflow.
            dvLastContentModif = new VaultTimestamp(nvLastContentModif * 1000);

            svInsert = null;
            // Create insert string
            if ( (null != svV5R11DBMigration) && (svV5R11DBMigration.equals("true")) )
            {
              // set the datalink field
              if (null != svLocation)
              {
                VaultTrace.println("  Document location: <" + svLocation + ">");
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, CONTENTLMD, ALIASNAME, DB2DATALINK) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,          ?,         ?," 
                  + " dlvalue('http://" + svDLFMHostServerName + svLocation.replace("'", "''") + "', 'URL'))"
                  ;
              }
              else
              { 
                VaultTrace.println("  NO Document location.");
                // Migration mode without a location keeps the same 17 placeholders but omits the
                // DB2DATALINK column.
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, CONTENTLMD, ALIASNAME) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,          ?,         ?)"
                  ;
              }
            }
            else
            {
              // set the datalink field
              if (null != svLocation)
              {
                VaultTrace.println("  Document location: <" + svLocation + ">");
                // Without migration mode, CONTENTLMD and ALIASNAME are absent, leaving 15
                // placeholders. The datalink is again an inline literal rather than a placeholder.
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID, DB2DATALINK) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?,"
                  + " dlvalue('http://" + svDLFMHostServerName + svLocation.replace("'", "''") + "', 'URL'))"
                  ;
              }
              else
              { 
                VaultTrace.println("  NO Document location.");
                svInsert = 
                  "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT "
                  + "(OID, LOCKSESSION, LOCKDATE, LOCKSTATUS, DOCSIZE, NAME, DESCRIPTION, "
                  + "MIMETYPE, DOCLOCATION, ORIGINALHOST, ORIGINALPATH, ORIGINALNAME, "
                  + "CREATIONDATE, LASTUPDATEDATE, EXTOID) "
                  + " VALUES        "
                  + "(  ?,           ?,        ?,          ?,       ?,    ?,           ?,        "
                  + "?,           ?,            ?,            ?,            ?,            "
                  + "?,              ?,      ?)"
                  ;
              }
            }
            VaultTrace.println("  INSERT statement: <" + svInsert + ">");

            // Insert record
            try
            {
              // The previous document's statement is closed first. If prepare fails there is no
              // statement to close, so only the connection is released before rethrowing.
              if (null != ps) ps.close();
              ps = conn.prepareStatement(svInsert);
              VaultTrace.println("  After prepareStatement");
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // release the connection
              releaseDBConnection();
              // The field reference is cleared after release so the released connection is not
              // used again in this call.
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Display data
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvOId) + ">");
            if (null != bvEXTOId)
            {
              VaultTrace.println("    Doc External OId length: <" + bvEXTOId.length + ">");
              VaultTrace.println("    Doc External OId       : <" + VaultServices.seqToString(bvEXTOId) + ">");
            }
            else
            {
              VaultTrace.println("    Doc External OId is null.");
            }
            VaultTrace.println("    Doc Size             : <" + nvSize + ">");
            VaultTrace.println("    Doc Name             : <" + svName + ">");
            VaultTrace.println("    Doc Description      : <" + svDescription + ">");
            VaultTrace.println("    Doc MimeType         : <" + svMimeType + ">");
            VaultTrace.println("    Doc Location         : <" + svLocation + ">");
            VaultTrace.println("    Doc OriginalName     : <" + svOriginalName  + ">");
            VaultTrace.println("    Doc OriginalPath     : <" + svOriginalPath + ">");
            VaultTrace.println("    Doc OriginalHost     : <" + svOriginalHost + ">");
            VaultTrace.println("    Doc CreationTimestamp: <" + dvCreationTimestamp + ">");
            VaultTrace.println("    Doc LastModTimestamp : <" + dvLastModTimestamp + ">");
            VaultTrace.println("    Doc LastContentModif : <" + dvLastContentModif + ">");

            // Set DB Data
            try
            {
              // bind parameters
              // OId
              ps.setBytes(1, bvOId);

              // LOCKSESSION = null
              ps.setNull(2, Types.BINARY);

              // LOCKDATE = null
              ps.setNull(3, Types.TIMESTAMP);

              // LOCKSTATUS = null
              ps.setNull(4, Types.INTEGER);

              // DOCSIZE
              ps.setInt(5, nvSize);

              // Name
              if (null != svName)
                ps.setString(6, svName);
              else
                ps.setNull(6, Types.VARCHAR);

              // Description
              if (null != svDescription)
                ps.setString(7, svDescription);
              else
                ps.setNull(7, Types.VARCHAR);

              // MimeType
              if (null != svMimeType)
                ps.setString(8, svMimeType);
              else
                ps.setNull(8, Types.VARCHAR);

              // DOCLOCATION
              if (null != svLocation)
                ps.setString(9, svLocation);
              else
                ps.setNull(9, Types.VARCHAR);

              // Original name
              if (null != svOriginalName)
                ps.setString(10, svOriginalName);
              else
                ps.setNull(10, Types.VARCHAR);

              // Original path
              if (null != svOriginalPath)
                ps.setString(11, svOriginalPath);
              else
                ps.setNull(11, Types.VARCHAR);

              // Original host
              if (null != svOriginalHost)
                ps.setString(12, svOriginalHost);
              else
                ps.setNull(12, Types.VARCHAR);

              // CREATIONDATE
              ps.setTimestamp(13, dvCreationTimestamp.toTimestamp());

              // LASTUPDATEDATE
              ps.setTimestamp(14, dvLastModTimestamp.toTimestamp());

              // EXTOID
              if (null != bvEXTOId)
                ps.setBytes(15, bvEXTOId);
              else
                ps.setNull(15, Types.BINARY);

              // Indexes 16 and 17 exist only in the migration-mode SQL. This test must stay
              // identical to the one that chose the INSERT text, or binding fails or leaves
              // placeholders unset.
              if ( (null != svV5R11DBMigration) && (svV5R11DBMigration.equals("true")) )
              {
                // CONTENTLMD
                ps.setTimestamp(16, dvLastContentModif.toTimestamp());

                // ALIASNAME
                if (null != aliasName)
                  ps.setString(17, aliasName);
                else
                  ps.setNull(17, Types.VARCHAR);
              }
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // Close prepareStatement
              try
              {
                // Errors on close are ignored so that the SQLException that caused the failure is
                // the one reported.
                ps.close();
                ps = null;
              }
              catch ( SQLException ignore )
              {
              }
              // release the connection
              releaseDBConnection();
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // Insert data in database
            try
            {
              // Do the INSERT statement
              ps.executeUpdate();
            }
            catch ( SQLException e )
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              e.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");

              // Close prepareStatement
              try
              {
                ps.close();
                ps = null;
              }
              catch ( SQLException ignore )
              {
              }
              // release the connection
              releaseDBConnection();
              conn = null;

              throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
          }

          // Close prepareStatement
          try
          {
            // The table was non-empty, so the loop ran at least once and ps is non-null here. A
            // close failure is reported as VAULT_E_DBERROR, while bind and execute failures use
            // VAULT_E_TRANSPREPAREFAILED.
            ps.close();
            ps = null;
          }
          catch ( SQLException e )
          {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + e.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            e.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
            // release the connection
            releaseDBConnection();
            conn = null;

            throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
        }
        else
        {
          VaultTrace.println("  INFO: HashTable empty.");
        }
    }
    finally
    {
      // This pairs with beginMethod on every exit, including when an ENOVIVaultError is thrown.
      VaultTrace.endMethod("VSDataSource::prepareCREATEDDocsDB2DL(VSHTable)");
    }
    return;
  }



/**
 * Vault data source: database updates and indexation of vault documents.
 */





  


    /**
     * Updates the documents of the table in the VAULTDOCUMENT table.
     *
     * @param aVaultAliasName   vault name on which modifications are done.
     * @param aUpdateUPDATEDDocsTable      Hashtable of documents.
     * @exception ENOVIVaultError
     */
    public void prepareUPDATEDDocsDB2DL(
                        final String          aVaultAliasName
                      , final VSHTable          aUpdateUPDATEDDocsTable)
                      throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::prepareUPDATEDDocsDB2DL(VSHTable)");

        // Variables.
        Connection        cnx                = null;
        ENOVIVaultProperties ENOVIVaultProperties            = null;
        PreparedStatement prepareStatementUPDATEDDocs      = null;

        try
        {

            // An empty table does nothing. No associated files are prepared and no connection is
            // taken.
            if(aUpdateUPDATEDDocsTable.size() > 0)
            {
                // Prepare statements for process store of associated files
                // and updated document list.
                prepareAssociatedFile(aUpdateUPDATEDDocsTable);

                Enumeration   ensDocs        = aUpdateUPDATEDDocsTable.elements();
                IVSDocument          svDoc               = null;
                String        svMigrationFlag     = null;
                String        svDLFMHostServer = null;

                // The vault properties must already be set when the table is not empty, because
                // they are dereferenced here.
                ENOVIVaultProperties = _ENOVIVaultProperties;
                svMigrationFlag = ENOVIVaultProperties.getProperty("VaultServer_V5R11DBMigration");

                svDLFMHostServer = getDLFMHostServerName();
                // The host name is checked before getDBConnection, so this failure leaves no
                // connection to release.
                if(null == svDLFMHostServer)
                {
                    VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
                    throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
                }

                // Every error path below releases this connection and clears cnx before throwing.
                // The error paths keep that order: close the statement, then release, then throw.
                cnx = getDBConnection();


                byte [] cvOId              = null;
                byte [] cvEXTOId           = null;
                int     nvSize             = -1;
                String  svName             = null;
                String  svDescription      = null;
                String  svMimeType         = null;
                String  svLocation         = null;
                String  svOriginalName     = null;
                String  svOriginalPath     = null;
                String  svOriginalHost     = null;
                VaultTimestamp lvCreationTimestamp        = null;
                VaultTimestamp lvLastModTimestamp         = null;
                long           lvLastContentModif         = 0;
                VaultTimestamp lvLastContentModifTimestamp= null;

                VaultTrace.println("  Vault Alias Name: <"+aVaultAliasName+">");

                String  svSQLInsert = null;
                String  svSQLInsertDB2Datalink         = null;

                while(ensDocs.hasMoreElements())
                {
                    svDoc = (IVSDocument)ensDocs.nextElement();

                    // All attributes for one document are read in a single call, keyed by _USOId.
                    VSDocMandAttHolder _VSDocMandAttHolder = svDoc.getMandAtt(_USOId);

                    cvOId              = _VSDocMandAttHolder._bvOId;
                    cvEXTOId           = _VSDocMandAttHolder._bvEXTOId;
                    nvSize             = _VSDocMandAttHolder._nvSize;
                    svName             = _VSDocMandAttHolder._svName;
                    svDescription      = _VSDocMandAttHolder._svDescription;
                    svMimeType         = _VSDocMandAttHolder._svMimeType;
                    svLocation         = _VSDocMandAttHolder._svLocation;
                    svOriginalName     = _VSDocMandAttHolder._svOriginalName;
                    svOriginalPath     = _VSDocMandAttHolder._svOriginalPath;
                    svOriginalHost     = _VSDocMandAttHolder._svOriginalHost;
                    lvCreationTimestamp= _VSDocMandAttHolder._dvCreationTimestamp;
                    lvLastModTimestamp = _VSDocMandAttHolder._dvLastModTimestamp;
                    lvLastContentModif = _VSDocMandAttHolder._nvLastContentModif;
                    // Content modification time is held in seconds and VaultTimestamp takes
                    // milliseconds, so 1200 becomes 1,200,000. The 1000L factor keeps the product
                    // in long arithmetic.
                    lvLastContentModifTimestamp = new VaultTimestamp(lvLastContentModif*1000L);

                    // creation of SET of the SQL query
                    if(null != svMigrationFlag && svMigrationFlag.equals("true"))
                    {
                        if(null != svLocation)
                        {
                            VaultTrace.println("  Document location: <"+svLocation+">");

                            // The schema name is upper-cased before it is joined to the table
                            // name.
                            svSQLInsert = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?, CONTENTLMD=?, ALIASNAME=?";

                            // quotes in the location are doubled for the SQL literal
                            svSQLInsertDB2Datalink = svSQLInsert + ", DB2DATALINK=dlvalue('http://"+svDLFMHostServer+svLocation.replace("'", "''")+"', 'URL')"+" WHERE OID=?";
                        }
                        else
                        {
                            VaultTrace.println("  NO Document location.");

                            svSQLInsertDB2Datalink = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?, CONTENTLMD=?, ALIASNAME=? WHERE OID=?";
                        }
                    }
                    else
                    {
                        if(null != svLocation)
                        {
                            VaultTrace.println("  Document location: <"+svLocation+">");

                            svSQLInsert = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=?";

                          // quotes in the location are doubled for the SQL literal
                          svSQLInsertDB2Datalink = svSQLInsert + ", DB2DATALINK=dlvalue('http://"+svDLFMHostServer+svLocation.replace("'", "''")+"', 'URL')"+" WHERE OID=?";
                        }
                        else
                        {
                            VaultTrace.println("  NO Document location.");

                            svSQLInsertDB2Datalink = "UPDATE "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTDOCUMENT "+
                                          "SET LOCKSESSION=?, LOCKDATE=?, LOCKSTATUS=?, DOCSIZE=?, "+
                                          "NAME=?, DESCRIPTION=?, MIMETYPE=?, DOCLOCATION=?, "+
                                          "ORIGINALHOST=?, ORIGINALPATH=?, ORIGINALNAME=?, "+
                                          "CREATIONDATE=?, LASTUPDATEDATE=?, EXTOID=? WHERE OID=?";
                        }
                    }

                    // The traced statement contains the location literal when there is one.
                    VaultTrace.println("  UPDATE statement: <"+svSQLInsertDB2Datalink+">");

                    try
                    {
                       // A statement is prepared for each document, because the SQL differs with
                       // the document's location. The previous document's statement is closed first.
                       if (null != prepareStatementUPDATEDDocs) prepareStatementUPDATEDDocs.close();
                       prepareStatementUPDATEDDocs = cnx.prepareStatement(svSQLInsertDB2Datalink);
                    }
                    catch(SQLException sqlexc)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      releaseDBConnection();
                      cnx = null;

                      // A failed prepare has no statement to close, so only the connection is
                      // released.
                      throw new ENOVIVaultError(sqlexc.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    // some traces
                    VaultTrace.println("  Data to Update dump: ");
                    VaultTrace.println("    Doc OId              : <"+VaultServices.seqToString(cvOId)+">");
                    if(null != cvEXTOId)
                    {
                        VaultTrace.println("    Doc External OId length: <"+cvEXTOId.length+">");
                       VaultTrace.println("    Doc External OId       : <"+VaultServices.seqToString(cvEXTOId)+">");
                    }
                    else
                    {
                        VaultTrace.println("    Doc External OId is null.");
                    }
                    VaultTrace.println("    Doc Size             : <"+nvSize+">");
                    VaultTrace.println("    Doc Name             : <"+svName+">");
                    VaultTrace.println("    Doc Description      : <"+svDescription+">");
                    VaultTrace.println("    Doc MimeType         : <"+svMimeType+">");
                    VaultTrace.println("    Doc Location         : <"+svLocation+">");
                    VaultTrace.println("    Doc OriginalName     : <"+svOriginalName+">");
                    VaultTrace.println("    Doc OriginalPath     : <"+svOriginalPath+">");
                    VaultTrace.println("    Doc OriginalHost     : <"+svOriginalHost+">");
                    VaultTrace.println("    Doc CreationTimestamp: <"+lvCreationTimestamp+">");
                    VaultTrace.println("    Doc LastModTimestamp : <"+lvLastModTimestamp+">");
                    VaultTrace.println("    Doc LastContentModif : <"+lvLastContentModifTimestamp+">");

                    try
                    {
                       // clearing of the lock columns
                       prepareStatementUPDATEDDocs.setNull(1, Types.BINARY);
                       prepareStatementUPDATEDDocs.setNull(2, Types.TIMESTAMP);
                       prepareStatementUPDATEDDocs.setNull(3, Types.INTEGER);

                       prepareStatementUPDATEDDocs.setInt(4, nvSize);

                       // Each optional string is bound as a VARCHAR null when absent. Calling
                       // setString with null is avoided.
                       if(null != svName)
                       {
                          prepareStatementUPDATEDDocs.setString(5, svName);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(5, Types.VARCHAR);
                       }

                       if(null != svDescription)
                       {
                          prepareStatementUPDATEDDocs.setString(6, svDescription);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(6, Types.VARCHAR);
                       }

                       if(null != svMimeType)
                       {
                          prepareStatementUPDATEDDocs.setString(7, svMimeType);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(7, Types.VARCHAR);
                       }

                       if(null != svLocation)
                       {
                          prepareStatementUPDATEDDocs.setString(8, svLocation);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(8, Types.VARCHAR);
                       }

                       if(null != svOriginalName)
                       {
                          prepareStatementUPDATEDDocs.setString(9, svOriginalName);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(9, Types.VARCHAR);
                       }

                       if(null != svOriginalPath)
                       {
                          prepareStatementUPDATEDDocs.setString(10, svOriginalPath);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(10, Types.VARCHAR);
                       }

                       if(null != svOriginalHost)
                       {
                          prepareStatementUPDATEDDocs.setString(11, svOriginalHost);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(11, Types.VARCHAR);
                       }

                       // Creation and last-modification timestamps are dereferenced here, so
                       // getMandAtt must supply both as non-null.
                       prepareStatementUPDATEDDocs.setTimestamp(12, lvCreationTimestamp.toTimestamp());
                       prepareStatementUPDATEDDocs.setTimestamp(13, lvLastModTimestamp.toTimestamp());

                       // filling of External OId
                       if(null != cvEXTOId)
                       {
                          prepareStatementUPDATEDDocs.setBytes(14, cvEXTOId);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setNull(14, Types.BINARY);
                       }

                       if(null != svMigrationFlag && svMigrationFlag.equals("true"))
                       {
                          // Parameter positions must match the SQL text built above. With the
                          // migration flag the statement has 17 markers: CONTENTLMD at 15,
                          // ALIASNAME at 16 and OID at 17. Without it there are 15, with OID at
                          // 15. The DB2DATALINK value is written into the SQL as a literal, not as
                          // a marker, so it never shifts these positions. Adding a column means
                          // changing both the SQL strings and these indexes.
                          prepareStatementUPDATEDDocs.setTimestamp(15, lvLastContentModifTimestamp.toTimestamp());
                          // A null alias name is stored as SQL NULL, not as an empty string.
                          if(null != aVaultAliasName)
                          {
                             prepareStatementUPDATEDDocs.setString(16, aVaultAliasName);
                          }
                          else
                          {
                             prepareStatementUPDATEDDocs.setNull(16, Types.VARCHAR);
                          }
                          prepareStatementUPDATEDDocs.setBytes(17, cvOId);
                       }
                       else
                       {
                          prepareStatementUPDATEDDocs.setBytes(15, cvOId);
                       }

                    }
                    catch(SQLException sqlexc)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      // Errors while closing are ignored, so the original SQLException is the one
                      // reported.
                      try
                      {
                         prepareStatementUPDATEDDocs.close();
                         prepareStatementUPDATEDDocs = null;
                      }
                      catch(SQLException sqlexc2)
                      {
                      }

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqlexc.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }

                    // Updating the VAULTDOCUMENT table.
                    try
                    {
                       VaultTrace.println("  BEFORE UpdateUPDATEDDocs.executeUpdate");
                       // Each document is updated by its own executeUpdate call. A failure stops
                       // the loop, and rows already updated by earlier iterations stay as they are
                       // in this method.
                       prepareStatementUPDATEDDocs.executeUpdate();
                       VaultTrace.println("  AFTER UpdateUPDATEDDocs.executeUpdate");
                    }
                    catch(SQLException sqle2)
                    {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqle2.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqle2.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqle2.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqle2.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      try
                      {
                         prepareStatementUPDATEDDocs.close();
                         prepareStatementUPDATEDDocs = null;
                      }
                      catch(SQLException sqlexc2)
                      {
                      }

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqle2.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                    }
                }

                // Only the statement from the final iteration is closed here. A close failure is
                // reported as VAULT_E_DBERROR, not as a prepare failure.
                try
                {
                   prepareStatementUPDATEDDocs.close();
                   prepareStatementUPDATEDDocs = null;
                }
                catch(SQLException sqlexc2)
                {
                      VaultTrace.println("  ===========================================================");
                      VaultTrace.println("  ERROR: close prepared statement failed!!!");
                      VaultTrace.println("  -----------------------------------------------------------");
                      VaultTrace.println("  ERROR: Error type : <SQLException>");
                      VaultTrace.println("  ERROR: SQLState   : <"+sqlexc2.getSQLState()+">");
                      VaultTrace.println("  ERROR: Message    : <"+sqlexc2.getMessage()+">");
                      VaultTrace.println("  ERROR: Vendor code: <"+sqlexc2.getErrorCode()+">");
                      VaultTrace.println("  ERROR: Stack trace: ");
                      VaultTrace.println("  -----------------------------------------------------------");
                      sqlexc2.printStackTrace(VaultTrace._ps);
                      VaultTrace.println("  ===========================================================");

                      releaseDBConnection();
                      cnx = null;

                      throw new ENOVIVaultError(sqlexc2.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
            }//end if(aUpdateUPDATEDDocsTable.size() > 0)
            else
            {
               // Only traced. The caller gets no error for an empty table.
               VaultTrace.println("  INFO: HashTable empty.");
            }
        }
        finally
        {
            // The end trace is written on every exit, including exceptions.
            VaultTrace.endMethod("VSDataSource::prepareUPDATEDDocsDB2DL(VSHTable)");
        }
    }// end of prepareUPDATEDDocsDB2DL

  /**
   * Indexing created, updated and deleted documents.
   *
   * @param  aCreatedDocsEum    Enumeration of created docs.
   * @param  aUpdatedDocsEum    Enumeration of updated docs.
   * @param  aDeletedDocsEum    Enumeration of deleted docs.
   * @param  aDocsTotalNumber   Total number of docs.
   *
   * @exception ENOVIVaultError
   */
  public void indexDocuments(   Enumeration aCreatedDocsEum
                                  , Enumeration aUpdatedDocsEum
                                  , Enumeration aDeletedDocsEum
                                  , int aDocsTotalNumber)
                                throws ENOVIVaultError
  {
    // Builds one indexation list from created, updated and deleted documents, in that order, and
    // hands it to the indexer in a single call.
    VaultTrace.beginMethod("VSDataSource::indexDocuments(Enumeration, Enumeration, Enumeration)");

    // Initialisations.
    IVSDocument   svDoc         = null;
    String aAction = null;
    String aLocation;
    String aMimeType;

    try
    {
      // With no indexation interface set, nothing is indexed and the three enumerations are left
      // unread.
      if(null != _ENOVIDocIndexation)
      {
        VaultTrace.beginMethod("  Interface ENOVIDocIndexation implemented.");
        
        // The initial capacity is only a hint, since Vector grows as needed. A negative total
        // makes the constructor throw IllegalArgumentException.
        Vector aIndexationvector = new Vector(aDocsTotalNumber*3);
        
        // Indexing the created documents.
        while(aCreatedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aCreatedDocsEum.nextElement();
          byte [] aDocEXTOId = svDoc.getEXTOId(_USOId);
          
          // Documents without an external OId are not indexed at all.
          if(null != aDocEXTOId)
          {
            aAction = "CREATED";
            aLocation = svDoc.getLocation(_USOId);
            aMimeType = svDoc.getMimeType(_USOId);
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            // data types: 1 external OId, 2 action, 3 location, 4 mime type
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        // Indexing the updated documents.
        while(aUpdatedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aUpdatedDocsEum.nextElement();
          byte [] aDocEXTOId = svDoc.getEXTOId(_USOId);
          
          if(null != aDocEXTOId)
          {
            aAction = "UPDATED";
            aLocation = svDoc.getLocation(_USOId);
            aMimeType = svDoc.getMimeType(_USOId);
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        // Indexing the deleted documents.
        while(aDeletedDocsEum.hasMoreElements())
        {
          svDoc = (IVSDocument)aDeletedDocsEum.nextElement();

          byte [] aDocEXTOId;

          try
          {
            // A deleted document raises an exception on attribute access unless that is disabled.
            // Disabling comes first so its external OId can still be read for the DELETED index
            // entry, and the finally block restores the behaviour even if a getter throws.
            svDoc.disableDeletedException();
            // The external OId is read before the action is chosen, because documents without one
            // are skipped.
            aDocEXTOId = svDoc.getEXTOId(_USOId);
          }
          finally
          {
            svDoc.enableDeletedException();
          }
          
          if(null != aDocEXTOId)
          {
            aAction = "DELETED";
            
            try
            {
              // Location and MIME type of a deleted document are read under the same guard as its
              // external OId.
              svDoc.disableDeletedException();
              aLocation = svDoc.getLocation(_USOId);
              aMimeType = svDoc.getMimeType(_USOId);
            }
            finally
            {
              svDoc.enableDeletedException();
            }
            
            String aEXTOIdSeq = VaultServices.seqToString(aDocEXTOId);
            
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,1,aEXTOIdSeq));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,2,aAction));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,3,aLocation));
            aIndexationvector.addElement(new ENOVaultDocData(aDocEXTOId,4,aMimeType));
          }
        }
        
        try
        {
          VaultTrace.beginMethod("  Before ENOVIDocIndexation.index(Enum) call.");
          // Any exception from the indexer is traced and swallowed, so a failed indexation never
          // fails this call or the caller's update.
          _ENOVIDocIndexation.index(aIndexationvector.elements());
          VaultTrace.beginMethod("  After ENOVIDocIndexation.index(Enum) call.");
        }
        catch(Exception exc2)
        {
          VaultTrace.println("  ERROR: <VAULT_E_ERROR>!");
          VaultTrace.println("  ERROR: Exception: <"+exc2.getMessage()+">");
        }
        
      }
      else
      {
        VaultTrace.beginMethod("  Interface ENOVIDocIndexation not implemented.");
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::indexDocuments(Enumeration, Enumeration, Enumeration)");
    }

  }// end of indexDocuments


  

  /**
   * Returns the total vault size in kilobytes, with each document rounded up, or 0 when the table
   * is empty.
   */
  public long getVaultSize() throws ENOVIVaultError {
       
    VaultTrace.beginMethod("VSDataSource::getVaultSize()");

    long vaultSize;
    Connection conn;
    
    try {

      conn               = null;
     
      vaultSize          = 0;
      PreparedStatement ps            = null;
      ResultSet         resultSet     = null;
      String dataBaseVendor ;  
        dataBaseVendor  = _IVSDBCnxPool.getDBVendor ();
    
      conn = _IVSDBCnxPool.getConnection();
     
      VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
         
      String query ;
      
      
      // Only these three spellings of the vendor take the BIGINT branch; any other value uses the
      // plain query.
      if (dataBaseVendor.equals ("db2") || dataBaseVendor.equals ("Db2") || dataBaseVendor.equals ("DB2") )
      {
        // Each document is rounded up to whole kilobytes before summing, so sizes 1, 1024 and 1025
        // give 1 + 1 + 2 = 4. On DB2 each term is cast to BIGINT, so the sum is computed in 64
        // bits.
        query = new String("SELECT SUM(BIGINT((DOCSIZE + 1023)/1024)) FROM " + 
                            _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT");
      }
      else // other databases: no BIGINT conversion
      {    
        query = new String("SELECT SUM((DOCSIZE + 1023)/1024) FROM " + 
                        _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT");
      }
      
      VaultTrace.println("  SELECT statement: <" + query + ">");
      
      try{
        ps = conn.prepareStatement(query);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // No finally block releases the connection, so every exit path releases it itself before
        // throwing or returning. Any new path must do the same.
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        // Prepare failures are reported as VAULT_E_TRANSPREPAREFAILED; all later database failures
        // are reported as VAULT_E_DBERROR.
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      
      try{
        resultSet = ps.executeQuery();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // The statement is closed before the connection goes back to the pool. A close failure
        // here is ignored, so the query error is the one reported.
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      try{      
        // An aggregate query returns one row, so this branch is only a guard. It returns 0, and
        // the finally block still traces the method end.
        if (true != resultSet.next())
        {
          vaultSize = 0;
          VaultTrace.println("  WARNING: Vault size not found!");
          try {
            ps.close();
          } catch(SQLException ignore) {
            // Nothing to do
          }
          _IVSDBCnxPool.releaseConnection(conn);
          conn = null;
          return vaultSize;
        }
        else
        {
          VaultTrace.println("  INFO: Vault size in database.");      
          vaultSize = resultSet.getLong (1);
          // SUM over an empty table yields one row holding NULL, which getLong reads as 0. wasNull
          // must be checked right after getLong to tell that case apart from a real 0.
          if ((0 == vaultSize) && (true == resultSet.wasNull()))
          {
            VaultTrace.println("  INFO: Vault size was NULL.");      
            vaultSize = 0;
          }
          resultSet.close ();
          resultSet = null;
        }
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try{
        // If closing the statement fails after a successful read, the method still throws, and the
        // computed size is not returned.
        ps.close();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      _IVSDBCnxPool.releaseConnection(conn);
      conn = null;
    }
    
    finally {
      VaultTrace.endMethod("VSDataSource::getVaultSize()");
    }

    return vaultSize;
  }

  /**
   * Returns the documents to remove from the cache, oldest access first, until their rounded
   * kilobyte total reaches sizeToClean. Never returns null unless an exception is thrown.
   */
  public Vector getDocToRemoveColl(long sizeToClean) throws ENOVIVaultError {
    
    VaultTrace.beginMethod("VSDataSource::getDocToRemoveColl(long)");

    Vector          return_DocToRemove           = null;
    Connection      conn                         = null;
    String            query;
    PreparedStatement ps                         = null;
    ResultSet         resultSet                     ;

    byte            vaultDocOid         []        = null;
    String            vaultDocOidString           = null;
    int               vaultDocSize                = 0;
    String            vaultDocLocation            = null;
    VaultTimestamp    vaultLastAccessDateTimestamp= null;

    long              sizeToKeep                  =   0;
    
    try{

      conn = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
      
      // The inner join drops documents that have no VAULTDOCACCESS row, so they are never
      // proposed. Ascending ACCESSDATE puts the least recently accessed documents first, which
      // makes the loop pick the oldest ones.
      query = new String("SELECT " + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT.OID, " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT.DOCSIZE, " +
                         
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT.DOCLOCATION, "  +
                         
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS.ACCESSDATE " +
                         
                         "FROM " + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCUMENT, " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS " +
                         "WHERE " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + 
                         ".VAULTDOCUMENT.OID=" + 
                         _IVSDBCnxPool.getDBSchema().toUpperCase() +
                         ".VAULTDOCACCESS.OID " +
                         
                         "ORDER BY " +
                         _IVSDBCnxPool.getDBSchema().toUpperCase() + 
                         ".VAULTDOCACCESS.ACCESSDATE"); // Order from older timestamp to later
      
      VaultTrace.println("  SELECT statement: <" + query + ">");
      try{
        ps = conn.prepareStatement(query);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      try{
        resultSet = ps.executeQuery();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }

      try{
        return_DocToRemove = new Vector ();

        // The cast needs the session to be a VSSession, otherwise it throws ClassCastException.
        // Documents whose OID string is a key in this collection are skipped and do not count
        // toward sizeToClean.
        Hashtable in_session_collection = ((VSSession)_IVSSession).getIVSDocInSessionColl(); 

        // The size test comes before next(), so no row is consumed once enough has been collected.
        // The loop ends when the kilobytes gathered reach sizeToClean and may overshoot it: with
        // sizeToClean 3 and two 2048-byte documents it collects 4. A sizeToClean of zero or less
        // returns an empty vector.
        while ( (sizeToClean > sizeToKeep) && (true == resultSet.next ())  )
        {
	  vaultDocOid   = resultSet.getBytes(1);
	  vaultDocSize  = resultSet.getInt  (2);
	  vaultDocLocation  = resultSet.getString(3);
	  // The access timestamp is only traced; it is not stored in VSCacheDocData.
	  vaultLastAccessDateTimestamp  =
          new VaultTimestamp(resultSet.getTimestamp(4));

          // Only keys stored in this same string form of the OID will match the session lookup.
          vaultDocOidString     = VaultServices.seqToString (vaultDocOid);

          // if (doc not in session)
          if (null == in_session_collection.get (vaultDocOidString))
          {
            // Sizes are rounded up to whole kilobytes per document, the same way as in
            // getVaultSize, so sizeToClean is in that unit. For example, 1 byte counts as 1, 1024
            // bytes as 1, 1025 bytes as 2, and 0 bytes as 0.
            sizeToKeep += (vaultDocSize + 1023) / 1024;
            return_DocToRemove.addElement (new VSCacheDocData 
                           (vaultDocOid,
                            vaultDocSize,
                            vaultDocLocation));
            VaultTrace.println ("  Document to remove info   : ");
            VaultTrace.println ("    Doc OId                 : <" + vaultDocOidString + ">");
            VaultTrace.println ("    Doc Size                : <" + vaultDocSize + ">");
            VaultTrace.println ("    Doc Location            : <" + vaultDocLocation + ">");
            VaultTrace.println ("    Doc LastAccessTimestamp : <" + vaultLastAccessDateTimestamp + ">");
          }
          else
          {
            VaultTrace.println ("  Document <" + vaultDocOidString + "> will not be removed");
          }
        }
        resultSet.close ();
        resultSet = null;
        VaultTrace.println ("  Documents to remove collection size (kb): <" + sizeToKeep + ">");
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try {
          ps.close();
        } catch(SQLException ignore) {
          // Nothing to do
        }
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try{
        ps.close();
      }
      catch(SQLException se){
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState()  + ">");
        VaultTrace.println("  ERROR: Message    : <" + se.getMessage()  + ">");
        VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        se.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.releaseConnection(conn);
        conn = null;
        throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      _IVSDBCnxPool.releaseConnection(conn);
      conn = null;
    }

    finally {
      VaultTrace.endMethod("VSDataSource::getDocToRemoveColl(long)");
    }
    
    return return_DocToRemove;
  }


/**
 * Reads and writes document access records in the VAULTDOCACCESS table of the schema that the
 * connection pool reports. Each method takes a connection from _IVSDBCnxPool and hands it back
 * with releaseConnection on its normal return and on every SQL failure it catches.
 */
  //---------------------------------------------------------------------------
  //  Database connection pool
  //---------------------------------------------------------------------------
  
  
  //===========================================================================
  //  isDocAccessLog
  //===========================================================================
  /**
   * Tells whether an access to a document is already logged in VAULTDOCACCESS.
   *
   * @param p_DocOId
   *     The document eonid.
   * @return true if an access record exists for the document.
   * @exception ENOVIVaultError It raises an ENOVIVaultError exception if
   *     something fails while reading the database repository.
   */
  public boolean isDocAccessLog(byte[] p_DocOId)
  throws ENOVIVaultError
  {
   // Any throwable raised in the body, including the ENOVIVaultError values built below, passes
   // through the outer catch and rethrow$ before it reaches the caller.
   try
   {
    // Paired with endMethod in the inner finally, so the trace closes on both return and throw.
    VaultTrace.beginMethod("VSDataSource::isDocAccessLog(byte[])");

    // Stays false when the query returns no row.
    boolean docAccessLogged = false;
    
    //-------------------------------------------------------------------------
    //  Local variables
    //-------------------------------------------------------------------------
    Connection      cnx        = null;       // Database connection
    String          oidHexa    = null;
    String          strSELECT  = null;
    ResultSet       resultSet  = null;
    PreparedStatement prepStt  = null;
    VaultTimestamp  docAccessTs = null;
    
    try
    {
      //-------------------------------------------------------------------------
      //  First establish a new connection.
      //-------------------------------------------------------------------------
      cnx = _IVSDBCnxPool.getConnection();
      
      // The schema is traced as returned but upper-cased when the SQL is built, so the traced name
      // and the name in the statement may differ in case.
      VaultTrace.println("  DBSchema: <" + 
                         _IVSDBCnxPool.getDBSchema() +
                         ">");
      
      //-------------------------------------------------------------------------
      //  Forge the prepared statement for the SELECT command.
      //-------------------------------------------------------------------------
      strSELECT = "SELECT ACCESSDATE FROM " +
                  _IVSDBCnxPool.getDBSchema().toUpperCase() +
                  ".VAULTDOCACCESS WHERE OID=?";
      
      // Only the document id is a bound parameter; the schema name becomes part of the statement
      // text.
      VaultTrace.println("  SELECT statement: <" + strSELECT + ">");
      
      //-------------------------------------------------------------------------
      // Create a prepared statement
      //-------------------------------------------------------------------------
      try
      {
        // If this fails there is no statement to close, so only the connection is released. This
        // step reports VAULT_E_TRANSPREPAREFAILED, while the later steps of this method report
        // VAULT_E_DBERROR.
        prepStt = cnx.prepareStatement(strSELECT);
        VaultTrace.println("  After prepareStatement");
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement creation failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      
      //-------------------------------------------------------------------------
      //  Bind params:
      //-------------------------------------------------------------------------
      try
      {
        // The id is compared to OID as raw bytes, with no conversion.
        prepStt.setBytes(1, p_DocOId);
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement set parameters failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          // A close failure here is ignored so that the caller gets the SQLException that caused
          // the failure, not the close error.
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      //  Run the prepared statement:
      //-------------------------------------------------------------------------
      try
      {
        // The statement is closed before the connection is released, here and in every later
        // failure path.
        resultSet = prepStt.executeQuery();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: executeQuery failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      // Retrieve data from ResultSet object.
      //-------------------------------------------------------------------------
      try
      {
        // Only the first row is read. If several records share the OID, the result is still true
        // and the trace shows the first row's date.
        if (true == resultSet.next())
        {
          //-----------------------------------------------------------------------
          //  Document access has be logged: output trace:
          //-----------------------------------------------------------------------
          VaultTrace.println("  INFO: Document access already logged.");
          docAccessLogged = true;

          // The access date is read only for the trace; the method returns just the boolean.
          docAccessTs = new VaultTimestamp(resultSet.getTimestamp(1));
          
          resultSet.close();
          
          VaultTrace.println("  Document access info   : ");
          // A text form of the id, used only in the trace.
          oidHexa = VaultServices.seqToString(p_DocOId);
          VaultTrace.println("    Doc OId                 : <" + oidHexa     + ">");
          VaultTrace.println("    Doc LastAccessTimestamp : <" + docAccessTs + ">");
          
        } else
        {
          //-----------------------------------------------------------------------
          //  Document access has not be logged: output trace.
          //-----------------------------------------------------------------------
          VaultTrace.println("  INFO: Document access not already logged.");
          docAccessLogged = false;
        }
        
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: retrieve data from result set failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // Close prepared statement.
        try
        {
          prepStt.close();
        }
        catch (SQLException p_SqlEx2)
        {
          // Nothing to do!!! Because we raise the initial SQLException that
          // should not be confused with the exception here!
        }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
        
      //-------------------------------------------------------------------------
      // Close the prepared statement.
      //-------------------------------------------------------------------------
      try
      {
        // A failure to close makes the whole check fail with VAULT_E_DBERROR, even though the
        // query has already succeeded.
        prepStt.close();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: close prepared statement failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      // Normal path: the connection goes back to the pool before the result is returned.
      _IVSDBCnxPool.releaseConnection(cnx);
      cnx    = null;
      prepStt = null;

      return docAccessLogged;
      
    }
    finally
    {
      // Runs on return and on throw, so every beginMethod gets its endMethod.
      VaultTrace.endMethod("VSDataSource::isDocAccessLog(byte[])");
    } // tryandfinally
   }
   catch (Throwable undeclared$)
   {
     // Same funnel as in isDocAccessLog: every throwable leaves through rethrow$.
     throw rethrow$(undeclared$);
   }
  }
  
  //===========================================================================
  //  synchronized insertDocAccessLog
  //===========================================================================
  /**
   * Insert the access to a document in VAULTDOCACCESS.
   *
   * @param p_DocOId  
   *     The document eonid.
   * @param p_accessCode      
   *     The access code.       
   * @param p_Timestamp       
   *     The timestamp.       
   * @exception ENOVIVaultError It raises an ENOVIVaultError exception if 
   *     something fails while inserting the document access in the database 
   *     repository.
   */
  public synchronized void insertDocAccessLog(byte[]         p_DocOId,
                                              int            p_accessCode,
                                              VaultTimestamp p_Timestamp)
  throws ENOVIVaultError
  {
   // The synchronized modifier serializes inserts made through the same VSDataSource instance.
   // isDocAccessLog is not synchronized, so a check followed by an insert is two separate steps to
   // other threads.
   try
   {
    // Paired with endMethod in the inner finally below.
    VaultTrace.beginMethod("VSDataSource::insertDocAccessLog(byte[], int, VaultTimestamp)");
    //-------------------------------------------------------------------------
    //  Local variables
    //-------------------------------------------------------------------------
    Connection      cnx        = null;       // Database connection
    String          strINSERT  = null;
    PreparedStatement prepStt  = null;
    
    try
    {
      //-------------------------------------------------------------------------
      //  First establish a new connection.
      //-------------------------------------------------------------------------
      cnx = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" + 
                         _IVSDBCnxPool.getDBSchema() +
                         ">");
      
      //-------------------------------------------------------------------------
      //  Forge the prepared statement for the INSERT command.
      //-------------------------------------------------------------------------
      strINSERT = "INSERT INTO "               +
                  _IVSDBCnxPool.getDBSchema().toUpperCase() +
                  ".VAULTDOCACCESS VALUES (?, ?, ?)";
      
      // The INSERT names no columns, so the three values bind by table column position. If the
      // table's column order changes, the binds below must change with it.
      VaultTrace.println("  INSERT statement: <" + 
                         strINSERT + ">");
      
      //-------------------------------------------------------------------------
      // Create a prepared statement
      //-------------------------------------------------------------------------
      try
      {
        prepStt = cnx.prepareStatement(strINSERT);
        VaultTrace.println("  After prepareStatement");
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement creation failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      //-------------------------------------------------------------------------
      //  Bind params
      //-------------------------------------------------------------------------
      try
      {
        // Bind order is OID, access code, access date. p_Timestamp must be non-null because
        // toTimestamp is called on it directly.
        prepStt.setBytes     (1, p_DocOId);
        prepStt.setInt       (2, p_accessCode);
        prepStt.setTimestamp (3, p_Timestamp.toTimestamp());
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement set parameters failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );

        // Close prepared statement.
        try { prepStt.close(); } catch (SQLException e2) { }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        // In this method, bind and execute failures report VAULT_E_TRANSPREPAREFAILED, not
        // VAULT_E_DBERROR as in isDocAccessLog.
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }

      //-------------------------------------------------------------------------
      //  Run the prepared statement:
      //-------------------------------------------------------------------------
      try
      {
        // The returned row count is not checked. A rejected row, such as a duplicate key, surfaces
        // as the SQLException caught below.
        prepStt.executeUpdate();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: prepareStatement executeUpdate failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );

        // Close prepared statement.
        try { prepStt.close(); } catch (SQLException e2) { }
        
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        prepStt = null;
          
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
        
      //-------------------------------------------------------------------------
      // Close the prepared statement.
      //-------------------------------------------------------------------------
      try
      {
        prepStt.close();
        // The statement is cleared inside the try, so the catch below only has the connection left
        // to release.
        prepStt = null;        
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: close prepared statement failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // A close failure after a successful executeUpdate gives up before the commit step and
        // reports VAULT_E_DBERROR.
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx    = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_DBERROR);
      }
      
      //-------------------------------------------------------------------------
      //  Now commit in database.
      //-------------------------------------------------------------------------
      try
      {
        // The commit is explicit. Under JDBC, commit on a connection in auto-commit mode throws
        // SQLException, so this step relies on the pool handing out connections with auto-commit
        // off. Other connections see the new row only after this succeeds.
        cnx.commit();
      }
      catch (SQLException p_SqlEx)
      {
        VaultTrace.println( "  ===========================================================" );
        VaultTrace.println( "  ERROR: Database commit failed!!!" );
        VaultTrace.println( "  -----------------------------------------------------------" );
        VaultTrace.println( "  ERROR: Error type : <SQLException>" );
        VaultTrace.println( "  ERROR: SQLState   : <" + p_SqlEx.getSQLState() + ">" );
        VaultTrace.println( "  ERROR: Message    : <" + p_SqlEx.getMessage() + ">" );
        VaultTrace.println( "  ERROR: Vendor code: <" + p_SqlEx.getErrorCode() + ">" );
        VaultTrace.println( "  ERROR: Stack trace: " );
        VaultTrace.println( "  -----------------------------------------------------------" );
        p_SqlEx.printStackTrace( VaultTrace._ps );
        VaultTrace.println( "  ===========================================================" );
        
        // A commit failure releases the connection and reports VAULT_E_TRANSCOMMITFAILED.
        _IVSDBCnxPool.releaseConnection(cnx);
        cnx = null;
        
        throw new ENOVIVaultError(p_SqlEx.toString(),
                                  ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
      }
      
      // Normal path: the connection goes back to the pool only after a successful commit.
      _IVSDBCnxPool.releaseConnection(cnx);
      cnx = null;
      
    }
    finally
    {
      // Runs on return and on throw, so the insert trace is always closed.
      VaultTrace.endMethod("VSDataSource::insertDocAccessLog(byte[], int, VaultTimestamp)");
    } // tryandfinally
   }
   catch (Throwable undeclared$)
   {
     // Every throwable from the body, including the ENOVIVaultError values built above, leaves
     // through rethrow$.
     throw rethrow$(undeclared$);
   }
  }

/**
 * Data access for the vault document tables VAULTDOCACCESS and VAULTDOCUMENT. It holds a
 * connection pool, a single connection and a cache-server flag. updateDocAccessLog() borrows from
 * the pool, while prepareDELETEDCachedDocs() goes through getDBConnection().
 */
    //
    //--------------------------------------------------------------------------
    //
    // P R O T E C T E D  Variables
    //




    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /**
     ***************************************************************************
     * Update document access log.
     * 
     * @param p_oid       : vault server (VMs) database unique document id.
     * @param p_AccessOp  : access operation type.
     * @param p_AccessDate: access date
     * @exception ENOVIVaultError
     ***************************************************************************
     */    
    public void updateDocAccessLog(byte[] p_oid, int p_AccessOp, VaultTimestamp p_AccessDate) throws ENOVIVaultError
    {
        // endMethod in the finally block pairs with this call on every exit, including thrown
        // errors.
        VaultTrace.beginMethod("VSDataSource::updateDocAccessLog(byte[], int, VaultTimestamp)");
        Connection _Connection = null;
        PreparedStatement _preparedStatement = null;
        String SQLQuery = null;
        int _dbAffectedRows = -1;     
        
        // These copy references only; _bvOId is the caller's array itself, bound twice below.
        byte[] _bvOId = p_oid;
        int _iAccessOp = p_AccessOp;
        VaultTimestamp _AccessDate = p_AccessDate;
        
        try
        {
            // The connection is borrowed from the pool for this call alone, and each path below
            // hands it back with releaseConnection() before returning or throwing. This pooled
            // connection is not _DBConnection.
            _Connection = this._IVSDBCnxPool.getConnection();
            VaultTrace.println("  DBSchema: <" + this._IVSDBCnxPool.getDBSchema() + ">");

            //-----------------------------------------------------------------
            // SQL Query: Update document access log.
            //-----------------------------------------------------------------              
            SQLQuery = "UPDATE " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCACCESS SET OID=?, ACCESSOPER=?, ACCESSDATE=? WHERE OID=?";
            VaultTrace.println("  INSERT statement: <" + SQLQuery + ">");
            try 
            {
                _preparedStatement = _Connection.prepareStatement(SQLQuery);
                VaultTrace.println("  After prepareStatement");
            } 
            catch (SQLException sqlEx) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // Nothing has been bound or run yet, so handing the connection back is the only
                // cleanup needed.
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _Connection = null;
                // Only the text of the SQLException travels in the ENOVIVaultError; SQLState and
                // vendor code reach only the trace above. Prepare, bind and execute failures share
                // VAULT_E_TRANSPREPAREFAILED, a close failure gives VAULT_E_DBERROR and a commit
                // failure VAULT_E_TRANSCOMMITFAILED.
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }
            
            try 
            {
                //-------------------------------------------------------------
                // Bind values to prepared statement.
                //-------------------------------------------------------------              
                _preparedStatement.setBytes(1,_bvOId);
                _preparedStatement.setInt(2, _iAccessOp);
                // p_AccessDate must not be null, since calling toTimestamp() on null throws
                // NullPointerException rather than ENOVIVaultError.
                _preparedStatement.setTimestamp(3, _AccessDate.toTimestamp());
                _preparedStatement.setBytes(4,_bvOId);
            } 
            catch (SQLException sqlEx) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                	// A second failure while closing is swallowed so the bind error is the one
                	// reported.
                	_preparedStatement.close();
                }
                catch (SQLException _sqlEx)
                {
                	// Ignore close failure. 
                } 
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            try
            {
                //-------------------------------------------------------------
                // Execute update on database.
                //-------------------------------------------------------------
                _dbAffectedRows = _preparedStatement.executeUpdate();
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    _preparedStatement.close();
                }
                catch (SQLException _sqlEx)
                {
                	// Ignore close failure. 
                } 
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // A close failure throws before the commit below, so this method leaves the executed
            // update uncommitted on the released connection.
            try
            {
                //-------------------------------------------------------------
                // Close the statement.
                //-------------------------------------------------------------
                _preparedStatement.close();
                _preparedStatement = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _preparedStatement = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);

            }

            try
            {
                //-------------------------------------------------------------
                // Commit changes
                //-------------------------------------------------------------                
                _Connection.commit();
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database commit failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this._IVSDBCnxPool.releaseConnection(_Connection);
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_TRANSCOMMITFAILED);
            }

            //-----------------------------------------------------------------
            // Release the connection
            //-----------------------------------------------------------------
            this._IVSDBCnxPool.releaseConnection(_Connection);
            _Connection = null;
            return;

        }
        finally
        {
           VaultTrace.endMethod("VSDataSource::updateDocAccessLog(byte[], int, VaultTimestamp)");
        }   
    } // updateDocAccessLog()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //
   
    /**
     ***************************************************************************
     * isVaultCacheServer
     *
     *@return  boolean  True if the vault server is a cache server.
     *
     * @exception ENOVIVaultError
     ***************************************************************************
     */
    public boolean isVaultCacheServer()throws ENOVIVaultError  
    {
        // Returns the flag as stored; it starts false.
        VaultTrace.beginMethod("VSDataSource::isVaultCacheServer()");
        try {
                //-------------------------------------------------------------
                // Retrieve server type
                //-------------------------------------------------------------
                return _isVaultCacheServer;
        }finally
        {
           VaultTrace.endMethod("VSDataSource::isVaultCacheServer()");
        }
    } // isVaultCacheServer()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /**
     ***************************************************************************
     * Verify if the DataSource connexion is set.
     * 
     * @return true: if the connexion to the DataSource is set, else false. 
     * @exception ENOVIVaultError
     ***************************************************************************
     */

    public boolean isDataSourceDBConnected()throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::isDataSourceDBConnected()");
        try {
            // Only the reference is tested, so a closed or broken connection still counts as
            // connected. updateDocAccessLog() neither uses nor sets this field.
            if (null != this._DBConnection) return true;
            else return false;
        }finally
        {
           VaultTrace.endMethod("VSDataSource::isDataSourceDBConnected()");
        }
    } // isDataSourceDBConnected()

    //
    //--------------------------------------------------------------------------
    //
    // P U B L I C  M e t h o d s
    //

    /** 
     * Delete cached doc data from the VAULTDOCUMENT table and the
     * VAULTDOCACCESS table, without committing.
     *
     * @param p_VectorCachedDocs : Vector of VSCacheDocData
     * @exception ENOVIVaultError
     ***************************************************************************
     */
    
    public synchronized void prepareDELETEDCachedDocs(Vector p_VectorCachedDocs) throws ENOVIVaultError
    {
        // Nothing here commits. On success the deletes stay pending on the connection from
        // getDBConnection(), and that connection is kept rather than released, so the caller can
        // commit them together. Only the error paths call releaseDBConnection(). The method is
        // synchronized on this instance, so two calls never interleave their deletes.
        VaultTrace.beginMethod("VSDataSource::prepareDELETEDCachedDocs(Vector)");
        VSCacheDocData _VSCacheDocData = null;
        Enumeration _CachedDocs = null;
        PreparedStatement _pstmtDelete_VAULTDOCUMENT = null;
        PreparedStatement _pstmtDelete_VAULTDOCACCESS = null;
        String SQLQuery = null;
        Connection _Connection = null;
        int _dbAffectedRows = -1;

        byte[] _bvOId = null;

        try{

            // size() is never negative, so this is an empty check. An empty vector returns before
            // any connection is taken or statement prepared, and a null vector throws
            // NullPointerException here.
            if(0>= p_VectorCachedDocs.size()){
                VaultTrace.println("  INFO: Vector empty.");
                return;
            };

            // Elements must be VSCacheDocData; anything else throws ClassCastException in the loop
            // below.
            _CachedDocs = p_VectorCachedDocs.elements();

            // From here the connection comes from getDBConnection(), and failure paths give it
            // back through releaseDBConnection() rather than to the pool directly.
            _Connection = this.getDBConnection();


            //-----------------------------------------------------------------
            // SQL Query: Delete Document
            //-----------------------------------------------------------------
            SQLQuery = "DELETE FROM " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";

            try
            {
                // Both DELETE statements are prepared once and rebound for each element. Three
                // documents cost two prepares and six executions.
                _pstmtDelete_VAULTDOCUMENT = _Connection.prepareStatement(SQLQuery);
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this.releaseDBConnection();
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }

            // The VAULTDOCACCESS delete uses the same schema prefix, so both tables must live in
            // that one schema.
            SQLQuery = "DELETE FROM " + (this._IVSDBCnxPool.getDBSchema()).toUpperCase() + ".VAULTDOCACCESS WHERE OID=?";

            try
            {
                _pstmtDelete_VAULTDOCACCESS = _Connection.prepareStatement(SQLQuery);
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                this.releaseDBConnection();
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
            }      

            while(_CachedDocs.hasMoreElements())
            {
                //-------------------------------------------------------------
                // Retrieve data for current element.
                //-------------------------------------------------------------
                _VSCacheDocData = (VSCacheDocData) _CachedDocs.nextElement();
                //-------------------------------------------------------------
                // bind values to prepared statement.
                //-------------------------------------------------------------
                _bvOId = _VSCacheDocData._bvOId;

                try 
                {
                    // Both statements are bound before either runs, so a bind failure stops the
                    // current element before any of its rows is deleted.
                    _pstmtDelete_VAULTDOCUMENT.setBytes(1,_bvOId); 
                }
                catch (SQLException sqlEx) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCUMENT.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try 
                {
                    _pstmtDelete_VAULTDOCACCESS.setBytes(1,_bvOId); 
                }
                catch (SQLException sqlEx) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCACCESS.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try
                {
                    // Rows of earlier elements stay deleted but uncommitted if a later step
                    // throws. Row counts are ignored, so an OID with no row, or one listed twice,
                    // deletes nothing and raises no error.
                    _pstmtDelete_VAULTDOCUMENT.executeUpdate();
                }
                catch (SQLException sqlEx)
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCUMENT.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

                try
                {
                    _pstmtDelete_VAULTDOCACCESS.executeUpdate();
                }
                catch (SQLException sqlEx)
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    sqlEx.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                    try
                    {
                        _pstmtDelete_VAULTDOCACCESS.close();
                    }
                    catch (SQLException _sqlEx)
                    {
                        // Ignore close failure. 
                    } 
                    this.releaseDBConnection();
                    _Connection = null;
                    throw new ENOVIVaultError(sqlEx.toString(),ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
                }

            };

            // After the loop both statements are closed but the connection is kept, with the
            // deletes still pending.
            try
            {
                //-------------------------------------------------------------
                // Close _pstmtDelete_VAULTDOCUMENT.
                //-------------------------------------------------------------
                _pstmtDelete_VAULTDOCUMENT.close();
                _pstmtDelete_VAULTDOCUMENT = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                
                // A close failure comes after every delete has run. The connection is released
                // without this method committing them.
                this.releaseDBConnection();
                _pstmtDelete_VAULTDOCUMENT = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                //-------------------------------------------------------------
                // Close _pstmtDelete_VAULTDOCACCESS.
                //-------------------------------------------------------------
                _pstmtDelete_VAULTDOCACCESS.close();
                _pstmtDelete_VAULTDOCACCESS = null;
            }
            catch (SQLException sqlEx)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqlEx.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqlEx.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqlEx.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                sqlEx.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                this.releaseDBConnection();
                _pstmtDelete_VAULTDOCACCESS = null;
                _Connection = null;
                throw new ENOVIVaultError(sqlEx.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }    
        }finally
        {
           VaultTrace.endMethod("VSDataSource::prepareDELETEDCachedDocs(Vector)");
        }
    } // prepareDELETEDCachedDocs()
    

/**
 * Data access for VAULTDOCUMENT rows in the schema named by _IVSDBCnxPool. Each query method takes
 * a connection with getDBConnection and calls releaseDBConnection on every exit after that,
 * whether it returns or throws.
 */

   //
   // ----- PRIVATE/PROTECTED MEMBERS
   //

   //
   // ----- PUBLIC METHODS
   //

   //
   // isDocInDB
   // Check whether a document is in database.
   //
   public boolean isDocInDB(byte[] docOId) throws ENOVIVaultError {
      VaultTrace.beginMethod("VSDataSource::isDocInDB");

      boolean retVal = false;

      try {
         Connection connection = null;
         PreparedStatement stmt = null;
         ResultSet result = null;
         String selectStatement = null;

         // first checks input parameter
         if (null == docOId || 16 != docOId.length) {
            // A document OID must be exactly 16 bytes. Null or any other length is rejected before
            // a connection is taken, so there is nothing to release here.
            VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>");

            throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>",
                  ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         connection = getDBConnection();

         // Only the OID is bound as a parameter. The schema name is upper-cased and pasted into
         // the SQL text, so it must already be a valid identifier.
         selectStatement = "SELECT OID FROM "
               + this._IVSDBCnxPool.getDBSchema().toUpperCase()
               + ".VAULTDOCUMENT WHERE OID=?";
         VaultTrace.println("  SELECT statement: <" + selectStatement + ">");

         try {
            // If preparing fails, no statement exists yet, so only the connection is released
            // before throwing.
            stmt = connection.prepareStatement(selectStatement);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            stmt.setBytes(1, docOId);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // Errors from this close are ignored so that the SQLException that caused the failure
            // is the one reported as VAULT_E_DBERROR.
            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            result = stmt.executeQuery();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: executeQuery failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // Only whether a row exists matters; the selected OID column is never read.
            if (true == result.next()) {
               VaultTrace.println("  INFO: Document found in database.");

               retVal = true;
            } else {
               // On the not-found path the result set is not closed on its own. Under JDBC,
               // closing the statement also closes its current ResultSet.
               VaultTrace.println("  WARNING: Document not found!");

               // not found: close statement quietly and leave
               try {
                  stmt.close();
               } catch (SQLException ex) {
               }
               stmt = null;

               releaseDBConnection();

               connection = null;

               // This return leaves through the finally block, so endMethod is still traced.
               return false;
            }

            result.close();
            result = null;
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         // The lookup has already set retVal, but a failing close here still turns the call into
         // VAULT_E_DBERROR instead of returning true.
         try {
            stmt.close();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // The statement is not closed a second time because its close just failed; it is only
            // dropped.
            stmt = null;

            releaseDBConnection();

            connection = null;

            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }
         stmt = null;

         releaseDBConnection();

         connection = null;
      } finally {
         // Pairs every beginMethod with an endMethod on all exits, including thrown errors and the
         // early return.
         VaultTrace.endMethod("VSDataSource::isDocInDB");
      }

      // True only when a matching row was fetched; every failure throws rather than returning
      // false.
      return retVal;
   }

   //
   // getUpdatedDocs
   // Retrieve the list of updated documents since a given timestamp in
   // database.
   //
   public synchronized Enumeration getUpdatedDocs(VaultTimestamp timeStamp)
         throws ENOVIVaultError {
      // The method is synchronized, so calls on one instance run one at a time. isDocInDB is not
      // synchronized and can run alongside it.
      VaultTrace.beginMethod("VSDataSource::getUpdatedDocs(VaultTimestamp)");

      Enumeration retEnum = null;
      int transacStatus = -1;

      try {
         Connection connection = null;
         PreparedStatement stmt = null;
         ResultSet result = null;
         String selectStatement = null;
         int rowNum = 0;

         // checks input parameter
         if (null == timeStamp) {
            VaultTrace
                  .println("  ERROR: VSDataSource::getUpdatedDocs: <VAULT_E_INVALIDMETHODUSE>");

            throw new ENOVIVaultError(
                  "ERROR: VSDataSource::getUpdatedDocs: <VAULT_E_INVALIDMETHODUSE>",
                  ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
         }

         // retrieve database CONNection
         connection = getDBConnection();

         // build select statement
         selectStatement = "SELECT OID, CREATIONDATE FROM "
               + this._IVSDBCnxPool.getDBSchema().toUpperCase()
               + ".VAULTDOCUMENT WHERE LASTUPDATEDATE>=?";
         VaultTrace.println("  SELECT statement: <" + selectStatement + ">");

         try {
            // Create new statement object
            stmt = connection.prepareStatement(selectStatement);
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         // The bound value comes from timeStamp.toTimestamp(). Because the query uses >=,
         // documents whose LASTUPDATEDATE equals that instant are included.
         try {
            // build prepared statement: set query parameters
            stmt.setTimestamp(1, timeStamp.toTimestamp());
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // execute query
            result = stmt.executeQuery();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: executeQuery failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // Rows are copied into a local Vector before the result set, statement and connection
            // are closed. The returned Enumeration therefore does not depend on any open JDBC
            // object. No rows gives an empty Enumeration, not null.
            Vector<VSDocMandAttHolder> vec = new Vector<VSDocMandAttHolder>();

            // Retrieve data in result set
            while (true == result.next()) {
               VaultTrace.println("  INFO: fetch data from resultset.");

               // Under JDBC, getBytes returns null for an SQL NULL. Such rows are still added,
               // with a null OID.
               byte[] oId = result.getBytes(1);
               VaultTimestamp creationDate = new VaultTimestamp(result
                     .getTimestamp(2));

               // trace retrieved data
               if (null != oId) {
                  VaultTrace.println("  INFO: Document OId value : <"
                        + VaultServices.seqToString(oId) + ">");
               } else {
                  VaultTrace.println("  INFO: Document OId is NULL.");
               }
               if (null != creationDate) {
                  VaultTrace
                        .println("  INFO: Document Creation Timestamp: <"
                              + creationDate.toString() + ">");
               } else {
                  VaultTrace.println("  INFO: Document Creation Timestamp is null.");
               }

               // Only the OID and the creation date are filled in. Every other reference argument
               // is null and both int arguments are -1.
               vec.addElement(new VSDocMandAttHolder(oId,// fields with byte[]
                     null, null, null, null, -1, // fields with int
                     null, null, null, creationDate,// field with VaultTimestamp
                     null, null, null, -1));
            }
            VaultTrace.println("  INFO: end of fetch from resultset.");
            // Close result set
            result.close();
            result = null;

            // elements() walks vec itself, but vec is local and never changed after this point.
            retEnum = vec.elements();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // Close result and statement handler
            try {
               // result is checked for null because it is set to null once closed after the fetch
               // loop.
               if (null != result) {
                  result.close();
               }
            } catch (SQLException ex) {
            }
            result = null;

            // Close errors are swallowed here so the original SQLException is the one reported.
            try {
               stmt.close();
            } catch (SQLException ex) {
            }
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }

         try {
            // close statement
            stmt.close();
         } catch (SQLException sqle) {
            VaultTrace
                  .println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState()
                  + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage()
                  + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode()
                  + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace
                  .println("  -----------------------------------------------------------");
            sqle.printStackTrace(VaultTrace._ps);
            VaultTrace
                  .println("  ===========================================================");

            // The statement is only dropped, not closed again, because its close just failed.
            stmt = null;

            releaseDBConnection();

            connection = null;

            // on error exit method
            throw new ENOVIVaultError(sqle.toString(),
                  ENOVIVaultError.VAULT_E_DBERROR);
         }
         stmt = null;

         // release connection from pool
         releaseDBConnection();
         connection = null;
      } finally {
         VaultTrace.endMethod("VSDataSource::getUpdatedDocs(VaultTimestamp)");
      }

      // The value is non-null whenever the method returns normally; every failure path throws
      // instead.
      return retEnum;
   }


/**
 * Reads vault documents from the VAULTDOCUMENT table of the schema that _IVSDBCnxPool names,
 * taking a connection from this instance for each call and releasing it before returning or
 * throwing.
 */

    /*
     * Returns the documents among the given object ids that were updated since
     * the given timestamp, or null when the id vector is empty. The ids are bound
     * in full sets of 200 through statement01; the remaining ids go through statement02.
     */
    public synchronized Enumeration getUpdatedDocs(VaultTimestamp iTimestamp,
                                                   Vector iOIdVector)
                                            throws ENOVIVaultError
    {
      try
      {
        VaultTrace.beginMethod("VSDataSource::getUpdatedDocs(VaultTimestamp, iTimestamp)");

        Enumeration l_RETURN_DOCLIST = null;
        Vector l_CO_DocList = null;

        PreparedStatement l_PS_Statement01 = null;
        ResultSet l_RS_Result01 = null;
        int l_nvStatement01Prepared = 0;

        PreparedStatement l_PS_Statement02 = null;
        ResultSet l_RS_Result02 = null;
        int l_nvStatement02Prepared = 0;

        // Sets the number of OID markers in statement01 and the number of ids bound per full set.
        // Both the query text and the binding loop read this one value, so they stay in step when
        // it changes. Statement01 has 201 parameters: one timestamp and 200 ids.
        int l_nvBindValueSetSize = 200;
        int l_nvNbOIdToTest = 0;
        int l_nvNbOId = 0;

        VSDocMandAttHolder l_CO_DocHolder = null;
        byte[] l_CO_DocOId = null;
        VaultTimestamp l_CO_CreationTimestamp = null;

        Connection l_CO_DBConnection = null;
        ENOVIVaultError l_CO_Excp = null;

        byte[]  l_CO_ParentOIdUSO = _USOId;

        String l_CO_Query = null;
        StringBuffer l_CO_Buffer01 = null;

        int l_nvLoop = 0;
        int i = 0;

        String l_ST_SQLState;
        String l_ST_Message;
        int    l_nvErrCode;

        try
        {
            // Both arguments are required; a null one is rejected before any connection is taken.
            if( null == iTimestamp ||
                null == iOIdVector    )
            {
                VaultTrace.println( "  ERROR: VSDataSource::getUpdatedDocs: " +
                                    "<VAULT_E_INVALIDMETHODUSE>");
                l_CO_Excp = new ENOVIVaultError("ERROR: VSDataSource::getUpdatedDocs: " +
                                                "<VAULT_E_INVALIDMETHODUSE>",
                                                ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
                throw l_CO_Excp;
            }

            l_nvNbOId = iOIdVector.size();
            // The connection is taken before the id count is looked at, so an empty vector still
            // takes and releases a connection.
            l_CO_DBConnection = getDBConnection();

            // l_nvLoop is still 0 here, so this is the total number of ids.
            l_nvNbOIdToTest = l_nvNbOId - l_nvLoop;

            while (0 < l_nvNbOIdToTest)
            {
                VaultTrace.println( "  INFO: l_nvNbOIdToTest: <" + l_nvNbOIdToTest + ">");

                // A set of exactly 200 ids left still takes statement01, so the remainder
                // statement only ever sees 1 to 199 ids.
                if(l_nvNbOIdToTest >= l_nvBindValueSetSize)
                {
                    VaultTrace.println( "  INFO: l_nvNbOIdToTest >= l_nvBindValueSetSize");

                    // Statement01 is prepared on the first full set and reused for every later
                    // full set; only its parameters are bound again. Its marker count is fixed at
                    // l_nvBindValueSetSize, so it must not be reused for a shorter set.
                    if( 0 == l_nvStatement01Prepared)
                    {
                        VaultTrace.println( "  Statement01 not yet prepared.");

                        l_CO_Buffer01 = new StringBuffer(1024);
                        l_CO_Buffer01.append("SELECT OID, CREATIONDATE FROM ");
                        // The schema name is concatenated into the SQL text, since JDBC parameters
                        // can bind only values, not identifiers. It is upper-cased first.
                        l_CO_Buffer01.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
                        // The test is inclusive, so a document updated exactly at the given
                        // timestamp is returned.
                        l_CO_Buffer01.append(".VAULTDOCUMENT WHERE LASTUPDATEDATE>=? AND OID IN (");
                        l_CO_Buffer01.append("?");
                        // The loop starts at 1 because the first marker is already appended,
                        // giving 200 markers in total.
                        for( i=1; i<l_nvBindValueSetSize; i++)
                        {
                            l_CO_Buffer01.append(", ?");
                        }
                        l_CO_Buffer01.append(")");
                        l_CO_Query = l_CO_Buffer01.toString();
                        VaultTrace.println( "  SELECT statement01: <" + l_CO_Query + ">");

                        try
                        {
                            l_PS_Statement01 = l_CO_DBConnection.prepareStatement(l_CO_Query);
                            l_nvStatement01Prepared = 1;

                        } catch( SQLException SQLExcp)
                          {
                              l_ST_SQLState = SQLExcp.getSQLState();
                              l_ST_Message  = SQLExcp.getMessage();
                              l_nvErrCode   = SQLExcp.getErrorCode();

                              VaultTrace.println( "  ===========================================================");
                              VaultTrace.println( "  ERROR: prepareStatement01 creation failed!!!");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              VaultTrace.println( "  ERROR: Error type : <SQLException>");
                              VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                              VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                              VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                              VaultTrace.println( "  ERROR: Stack trace: ");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              SQLExcp.printStackTrace(VaultTrace._ps);
                              VaultTrace.println( "  ===========================================================");

                              // No statement exists yet when preparing fails, so only the
                              // connection is released.
                              releaseDBConnection();
                              l_CO_DBConnection = null;
                              l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                              ENOVIVaultError.VAULT_E_DBERROR);
                              throw l_CO_Excp;
                          }

                    } else
                      {
                          VaultTrace.println( "  Statement01 already prepared.");
                      }

                    try
                    {
                        // Parameter 1 is the timestamp, so the ids start at parameter 2.
                        l_PS_Statement01.setTimestamp(1,  iTimestamp.toTimestamp());
                        for( i=0; i<l_nvBindValueSetSize; i++)
                        {
                            // l_nvLoop is the offset of the current set in the id vector. On the
                            // second full set, elements 200 to 399 go to parameters 2 to 201. Each
                            // element must be a byte[].
                            l_PS_Statement01.setBytes(i+2, (byte[])iOIdVector.elementAt(l_nvLoop + i));
                        }

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: prepareStatement01 set parameters failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          // The statement is closed before the connection is released; a failure
                          // while closing is ignored so that the original SQL error is the one
                          // reported.
                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          // Every SQL failure follows the same order: close what is open, release
                          // the connection, then throw VAULT_E_DBERROR carrying the text of the
                          // SQLException.
                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        l_RS_Result01 = l_PS_Statement01.executeQuery();

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: executeQuery01 failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        // The list is created as soon as a set has been run. A non-empty id vector
                        // with no matching row therefore yields an empty enumeration, not null.
                        if( null == l_CO_DocList)
                        {
                            l_CO_DocList = new Vector();
                        }

                        // Rows are appended in the order the database returns them; the query has
                        // no ordering clause. An id repeated within one set yields its row once,
                        // since IN matches each row once. An id repeated across sets is returned
                        // once per set.
                        while (true == l_RS_Result01.next())
                        {
                            VaultTrace.println( "  INFO: fetch data from resultset01.");

                            l_CO_DocOId = l_RS_Result01.getBytes(1);
                            l_CO_CreationTimestamp = new VaultTimestamp(l_RS_Result01.getTimestamp(2));
                            if( null != l_CO_DocOId)
                            {
                                VaultTrace.println( "  INFO: Document OId value : <" +
                                                    VaultServices.seqToString(l_CO_DocOId) +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document OId is NULL.");
                              }
                            if( null != l_CO_CreationTimestamp)
                            {
                                VaultTrace.println( "  INFO: Document Creation Timestamp: <" +
                                                    l_CO_CreationTimestamp.toString() +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document Creation Timestamp is null.");
                              }

                            // only the OId and the creation timestamp are known here
                            l_CO_DocHolder = new VSDocMandAttHolder(l_CO_DocOId,
                                                                    null, null, null, null,
                                                                    -1,
                                                                    null, null, null,
                                                                    l_CO_CreationTimestamp,
                                                                    null, null, null,
                                                                    -1);

                            l_CO_DocList.addElement(l_CO_DocHolder);
                        }
                        VaultTrace.println( "  INFO: end of fetch from resultset01.");

                        l_RS_Result01.close();
                        // Clearing the reference after a successful close keeps the catch block
                        // below from closing the result set a second time.
                        l_RS_Result01 = null;

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: retrieve data from result01 set failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              // Non-null only when the failure came while reading rows or from the
                              // close above.
                              if( null != l_RS_Result01)
                              {
                                  l_RS_Result01.close();
                              }

                          } catch( SQLException __SQLExcp)
                            { }
                          l_RS_Result01 = null;

                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                } else
                  {
                    VaultTrace.println( "  INFO: l_nvNbOIdToTest < l_nvBindValueSetSize");

                    // This branch runs only for the last, short set, so statement02 is prepared at
                    // most once per call and holds exactly as many OID markers as ids are left.
                    // With 450 ids it is built with 50 markers; with 400 ids it is never prepared.
                    if( 0 == l_nvStatement02Prepared)
                    {
                        VaultTrace.println( "  Statement02 not yet prepared.");

                        l_CO_Buffer01 = new StringBuffer(1024);
                        l_CO_Buffer01.append("SELECT OID, CREATIONDATE FROM ");
                        l_CO_Buffer01.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
                        l_CO_Buffer01.append(".VAULTDOCUMENT WHERE LASTUPDATEDATE>=? AND OID IN (");
                        l_CO_Buffer01.append("?");
                        // With 50 ids left this yields 50 markers, matching the 50 ids bound
                        // below.
                        for( i=1; i<l_nvNbOIdToTest; i++)
                        {
                            l_CO_Buffer01.append(", ?");
                        }
                        l_CO_Buffer01.append(")");
                        l_CO_Query = l_CO_Buffer01.toString();
                        VaultTrace.println( "  SELECT statement02: <" + l_CO_Query + ">");

                        try
                        {
                            l_PS_Statement02 = l_CO_DBConnection.prepareStatement(l_CO_Query);
                            l_nvStatement02Prepared = 1;

                        } catch( SQLException SQLExcp)
                          {
                              l_ST_SQLState = SQLExcp.getSQLState();
                              l_ST_Message  = SQLExcp.getMessage();
                              l_nvErrCode   = SQLExcp.getErrorCode();

                              VaultTrace.println( "  ===========================================================");
                              VaultTrace.println( "  ERROR: prepareStatement02 creation failed!!!");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              VaultTrace.println( "  ERROR: Error type : <SQLException>");
                              VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                              VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                              VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                              VaultTrace.println( "  ERROR: Stack trace: ");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              SQLExcp.printStackTrace(VaultTrace._ps);
                              VaultTrace.println( "  ===========================================================");

                              releaseDBConnection();
                              l_CO_DBConnection = null;
                              l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                              ENOVIVaultError.VAULT_E_DBERROR);
                              throw l_CO_Excp;
                          }

                    } else
                      {
                          VaultTrace.println( "  Statement02 already prepared.");
                      }

                    try
                    {
                        l_PS_Statement02.setTimestamp(1,  iTimestamp.toTimestamp());
                        // Binds exactly the ids that are left, one for each marker built into
                        // statement02.
                        for( i=0; i<l_nvNbOIdToTest; i++)
                        {
                            l_PS_Statement02.setBytes(i+2, (byte[])iOIdVector.elementAt(l_nvLoop + i));
                        }

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: prepareStatement02 set parameters failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        l_RS_Result02 = l_PS_Statement02.executeQuery();

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: executeQuery02 failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        if( null == l_CO_DocList)
                        {
                            l_CO_DocList = new Vector();
                        }

                        while (true == l_RS_Result02.next())
                        {
                            VaultTrace.println( "  INFO: fetch data from resultset02.");

                            l_CO_DocOId = l_RS_Result02.getBytes(1);
                            l_CO_CreationTimestamp = new VaultTimestamp(l_RS_Result02.getTimestamp(2));
                            if( null != l_CO_DocOId)
                            {
                                VaultTrace.println( "  INFO: Document OId value : <" +
                                                    VaultServices.seqToString(l_CO_DocOId) +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document OId is NULL.");
                              }
                            if( null != l_CO_CreationTimestamp)
                            {
                                VaultTrace.println( "  INFO: Document Creation Timestamp: <" +
                                                    l_CO_CreationTimestamp.toString() +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document Creation Timestamp is null.");
                              }

                            // only the OId and the creation timestamp are known here
                            l_CO_DocHolder = new VSDocMandAttHolder(l_CO_DocOId,
                                                                    null, null, null, null,
                                                                    -1,
                                                                    null, null, null,
                                                                    l_CO_CreationTimestamp,
                                                                    null, null, null,
                                                                    -1);

                            l_CO_DocList.addElement(l_CO_DocHolder);
                        }
                        VaultTrace.println( "  INFO: end of fetch from resultset02.");

                        l_RS_Result02.close();
                        // Clearing the reference after a successful close keeps the catch block
                        // below from closing the result set a second time.
                        l_RS_Result02 = null;

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: retrieve data from result02 set failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              if( null != l_RS_Result02)
                              {
                                  l_RS_Result02.close();
                              }

                          } catch( SQLException __SQLExcp)
                            { }
                          l_RS_Result02 = null;

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }
                  }

                // The offset advances by the full set size even after the short remainder set, so
                // the count left goes to zero or below and ends the loop. With 450 ids the offsets
                // are 0, 200 and 400, then the count left is 450 - 600 = -150.
                l_nvLoop = l_nvLoop + l_nvBindValueSetSize;
                l_nvNbOIdToTest = l_nvNbOId - l_nvLoop;
            }

            // The list is null only when no set ran, which happens only for an empty id vector.
            if( null != l_CO_DocList)
            {
                l_RETURN_DOCLIST = l_CO_DocList.elements();
            }

            // The flags record which statements were prepared. The statements are closed only
            // after the loop because full sets reuse statement01.
            if( 1 == l_nvStatement01Prepared)
            {
                try
                {
                    l_PS_Statement01.close();

                } catch( SQLException SQLExcp)
                  {
                      l_ST_SQLState = SQLExcp.getSQLState();
                      l_ST_Message  = SQLExcp.getMessage();
                      l_nvErrCode   = SQLExcp.getErrorCode();

                      VaultTrace.println( "  ===========================================================");
                      VaultTrace.println( "  ERROR: close prepared statement01 failed!!!");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      VaultTrace.println( "  ERROR: Error type : <SQLException>");
                      VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                      VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                      VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                      VaultTrace.println( "  ERROR: Stack trace: ");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      SQLExcp.printStackTrace(VaultTrace._ps);
                      VaultTrace.println( "  ===========================================================");

                      // A failure to close a statement is reported as a database error even though
                      // all rows were already read, and the gathered list is not returned.
                      releaseDBConnection();
                      l_CO_DBConnection = null;
                      l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                      ENOVIVaultError.VAULT_E_DBERROR);
                      throw l_CO_Excp;
                  }
            }

            if( 1 == l_nvStatement02Prepared)
            {
                try
                {
                    l_PS_Statement02.close();

                } catch( SQLException SQLExcp)
                  {
                      l_ST_SQLState = SQLExcp.getSQLState();
                      l_ST_Message  = SQLExcp.getMessage();
                      l_nvErrCode   = SQLExcp.getErrorCode();

                      VaultTrace.println( "  ===========================================================");
                      VaultTrace.println( "  ERROR: close prepared statement02 failed!!!");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      VaultTrace.println( "  ERROR: Error type : <SQLException>");
                      VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                      VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                      VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                      VaultTrace.println( "  ERROR: Stack trace: ");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      SQLExcp.printStackTrace(VaultTrace._ps);
                      VaultTrace.println( "  ===========================================================");

                      releaseDBConnection();
                      l_CO_DBConnection = null;
                      l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                      ENOVIVaultError.VAULT_E_DBERROR);
                      throw l_CO_Excp;
                  }
            }

            // Normal path: the connection is released only after both statements are closed.
            releaseDBConnection();
            l_CO_DBConnection = null;

        } finally {
            // endMethod runs in finally, so it pairs with beginMethod even when an error is
            // thrown.
            VaultTrace.endMethod("VSDataSource::getUpdatedDocs(VaultTimestamp, iTimestamp)");
        }
        return l_RETURN_DOCLIST;

      } catch( Throwable l_CO_Thrown)
        {
            // passes any throwable on unchanged
            throw rethrow$(l_CO_Thrown);
        }
    }

/**
 * Database access class for Vault server.
 */



/**
	 * Get all deleted documents' oIds from a given date on.
	 *
	 * @param aSince aVaultTimestamp Only documents deleted at or after this
	 *               timestamp are retrieved.
	 *
	 * @return Enumeration   Enumeration of ENOVIDocMandAttHolder objects
	 *                       holding only the oIds.
	 * @exception ENOVIVaultError   if an error occured
	 * <ul>
	 *  <li>VAULT_E_INVALIDMETHODUSE
	 *  <li>VAULT_E_DBERROR
	 * </ul>
	 */

	public synchronized Enumeration getDeletedDocs(VaultTimestamp aSince)
					throws ENOVIVaultError
	{
		// Runs synchronized on this instance, so two calls to this method on the same object never
		// overlap between getDBConnection and releaseDBConnection. The finally block only ends the
		// trace scope. Every exit path below must release the connection itself before it throws
		// or returns.
		VaultTrace.beginMethod("VSDataSource::getDeletedDocs");

		String              sStatement0  = null;
		PreparedStatement   pStatement0 =  null;
		ResultSet           rSet0 = null;
		Vector              result= null;
		Enumeration         iter = null;

		byte[]              oId = null;

		// Test args
		if ( null == aSince )
		{
			// This check is outside the try, so it ends the trace scope itself. No connection has
			// been taken yet, so none needs releasing.
			VaultTrace.println("  ERROR: VSDataSource::getDeletedDocs: "
				+ "<VAULT_E_INVALIDMETHODUSE>");
			VaultTrace.endMethod("VSDataSource::getDeletedDocs");
			throw new ENOVIVaultError("ERROR: VSDataSource::getDeletedDocs:"
				+ " <VAULT_E_INVALIDMETHODUSE>",
				ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
		}

		Connection con = null;

		try
		{
			con = getDBConnection();

			// prepare statement

			// Query everything from the table of deleted documents
			//  where the deletion date is not before the given one
			//  and exclude those still present in the document table.

			sStatement0 =
				 "SELECT DISTINCT(OID) FROM "
				+ this._IVSDBCnxPool.getDBSchema().toUpperCase()
				+ ".VAULTDELDOCUMENT "
				+ "WHERE DELETEDATE>=? "
				+ "AND OID NOT IN (SELECT OID FROM "
				+ this._IVSDBCnxPool.getDBSchema().toUpperCase()
				+ ".VAULTDOCUMENT)";

			// The schema name is spliced into the text in upper case at both places, so the outer
			// query and the subquery read the same schema. Only the timestamp is bound as a
			// parameter. DISTINCT returns each OID once, even if it was deleted several times.
			VaultTrace.println("  SELECT statement: <" + sStatement0 + ">");

			try
			{
				pStatement0 = con.prepareStatement(sStatement0);
			} catch(SQLException e) {
				// No statement exists when this fails, so only the connection is released.
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release connection
				releaseDBConnection();
				con =  null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// set parameters
			try
			{
				// The bound is inclusive: a document deleted exactly at aSince is returned.
				pStatement0.setTimestamp(1, aSince.toTimestamp());
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release prepared statement
				try
				{
					// A failure while closing is ignored, so the SQLException from setTimestamp is
					// the one reported.
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// execute query
			try
			{
				rSet0  = pStatement0.executeQuery();
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: executeQuery failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release prepared statement
				try
				{
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);

			} // catch(SQLException)

			// loop through result
			try
			{
				// All rows are copied into memory before the connection is released, so the
				// returned Enumeration stays usable afterwards. No matching rows gives an empty
				// Enumeration, not null.
				result = new Vector();

				while (true == rSet0.next())
				{
					// Fetch the oid
					VaultTrace.println("  INFO: fetch data from resultset.");
					// A NULL OID is not skipped; it still yields a holder whose oId is null.
					oId = rSet0.getBytes(1);
					if (null != oId)
						VaultTrace.println("  INFO: Document OId value : <"
							+ VaultServices.seqToString(oId) + ">");
					else
						VaultTrace.println("  INFO: Document OId is NULL.");

					// Construct only an instance of ENOVIDocMandAttHolder
					// holding the oid; all other attributes stay empty

					result.addElement(
						new ENOVIDocMandAttHolder(oId, null, null, null, null,
																			null, -1, null, null, null,
																			null, null, null, -1));
				}
				VaultTrace.println("  INFO: end of fetch from resultset.");

				rSet0.close();

				iter = result.elements();

			} catch (SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release result set
				try
				{
					// On failure, resources are closed from the inside out: result set, then
					// statement, then connection.
					if ( null != rSet0 )
						rSet0.close();
				} catch(SQLException e1){}
				rSet0 = null;

				// release prepared statement
				try
				{
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// close prepared statement
			try
			{
				// If this close fails, the results already fetched are discarded and the call
				// fails with VAULT_E_DBERROR.
				if ( null != pStatement0 )
					pStatement0.close();
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: close prepared statement failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// release connection
			releaseDBConnection();
			con = null;

		} finally	{
			VaultTrace.endMethod("VSDataSource::getDeletedDocs");
		} // try ... finally

		// Every path that reaches this line has set iter, so a successful call never returns null.
		return iter;

	 } // getDeletedDocs



/**
 * Keeps JDBC statements and result sets open between calls, so that one query can be read in
 * several batches.
 */

	
	// Members used to deal with  prepareStatement/resultSet context preservation
	//
	
	
/******************************************************************************
   OnlyMethods   VSDataSource 
 ******************************************************************************/

	public synchronized Enumeration getDocuments	(	int      FetchSize,
								   										String   AliasName,
								   										byte[]   OIdResultSet
								   									)	throws ENOVIVaultError
	{

		// Returns the next batch of at most FetchSize documents for the paged query identified by
		// OIdResultSet. The first call with a given key prepares and runs the query; later calls
		// with the same key continue from the stored cursor. AliasName is read only on that first
		// call. For example, with FetchSize 100 and 250 matching rows, the calls return 100, 100
		// and then 50 rows, and the third call frees the cursor. With exactly 200 rows, a third
		// call is needed: it returns an empty batch and does the cleanup.
		final String DT_METHOD = "VSDataSource::getDocuments(FetchSize, AliasName, OIdResultSet)";
		VaultTrace.beginMethod(DT_METHOD);

		Connection		   myConnection     = null;
		ResultSet		     myResultSet      = null;
		PreparedStatement  myPrepStm        = null;
		byte[]			     DocOId			      = null;
		String			     strSQLStatement  = null;
		String			     ResultKeyString  = null;

		VaultTimestamp   DataTimestamp    = null;
		Vector           Documents      = null;
		Enumeration      DocumentsEnum  = null;

		try
		{
			VaultTrace.println("  Fetch size: <" + FetchSize + ">");
			// Method useage checking...
			if (null == OIdResultSet)
			{
				VaultTrace.println("  ERROR: VSDataSource::getDocuments: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError ("ERROR: VSDataSource::getDocuments: <VAULT_E_INVALIDMETHODUSE>",
                                           ENOVIVaultError.VAULT_E_INVALIDMETHODUSE
                                          );
			}

			// This string is the key for both collections, so every call that continues a query
			// must pass the same OId bytes.
			ResultKeyString = VaultServices.seqToString(OIdResultSet);

			VaultTrace.println("  Result set OId: <" + ResultKeyString + ">");
			// No stored cursor means this is the first call for this key, or the last batch
			// already closed it.
			myResultSet = (ResultSet) _ResultSetColl.get(ResultKeyString);
			if (null == myResultSet)
			{
				// The connection is kept after this call returns. It is released only when a batch
				// comes back short, or when an error occurs.
				myConnection = getDBConnection();

				if (null == AliasName)
				{
					// The schema name is upper-cased before it is put into the table name.
					strSQLStatement =               "SELECT OID, CREATIONDATE FROM "  + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT";
				}
				else
				{
					strSQLStatement =               "SELECT OID, CREATIONDATE FROM "  + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE ALIASNAME=?";
				}
				VaultTrace.println("  SELECT statement: <" + strSQLStatement + ">");

				try
				{
					myPrepStm = myConnection.prepareStatement(strSQLStatement);	
					
					// Saving  java.sql.preparedStatement for next calls
					//
					_StatementColl.put(ResultKeyString, myPrepStm);
					VaultTrace.println("  INFO: JDBC statement added to collection.");
				}
				catch (SQLException se)
                {
					// The error details go to standard output, while the stack trace goes to the
					// trace stream.
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");
					System.out.println (Thread.currentThread().getName() + "  ERROR: prepareStatement creation failed!!!");
					System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + myConnection.toString() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
					System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					se.printStackTrace(VaultTrace._ps);
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");

					// The statement was never stored, so only the connection has to be given back
					// here.
					releaseDBConnection();
					myConnection = null;

                    throw new ENOVIVaultError	(	se.toString(),
                    							    ENOVIVaultError.VAULT_E_DBERROR 
                    						);
                }

				if (null != AliasName)
				{
					try
					{
						myPrepStm.setString	(	1,
												AliasName
	  										);	
					}
					catch (SQLException se)
                    {
						System.out.println (Thread.currentThread().getName() + "  ===========================================================");
						System.out.println (Thread.currentThread().getName() + "  ERROR: prepareStatement set parameters failed!!!");
						System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" +   myConnection.toString() + ">");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
						System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						se.printStackTrace(VaultTrace._ps);
						System.out.println (Thread.currentThread().getName() + "  ===========================================================");

						// If Statement failed, Prepared statement and connection are closed
                        //
						try
						{
						   // Preventive Statement retrieval in Container/hashtable
						   //
						   _StatementColl.remove(ResultKeyString);
						   // It is removed from the collection before it is closed, so the
						   // collection never hands out a closed statement.
						   myPrepStm.close();
						   myPrepStm = null;
						}
						catch (SQLException se2) {;}

						releaseDBConnection();
						myConnection = null;
						
	                    throw new ENOVIVaultError	(	se.toString(),
                        			                    ENOVIVaultError.VAULT_E_DBERROR
                          					        );
                    }
				}
							
				try
				{
					// The result set is stored only after the query succeeds. If the query fails,
					// only the statement entry has to be undone.
					myResultSet = myPrepStm.executeQuery();

					// Saving ResultSet for next calls
					//
					_ResultSetColl.put(ResultKeyString, myResultSet);
					VaultTrace.println("  INFO: result set added to collection.");
				}	
				catch (SQLException se)
                {
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");
					System.out.println (Thread.currentThread().getName() + "  ERROR: executeQuery failed!!!");
					System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" +   myConnection.toString() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
					System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					se.printStackTrace(VaultTrace._ps);
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");

					try
					{
						// Preventive Statement retrieval in Container/hashtable
						//
						myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
						if (null != myPrepStm)
						{
    						myPrepStm.close();
						}
						myPrepStm = null;
					}
	                catch (SQLException se2) 
					{

					}
										
					releaseDBConnection();
					myConnection = null;

		            throw new ENOVIVaultError	(	se.toString(),
                           	                        ENOVIVaultError.VAULT_E_DBERROR
		            						);
				}
			}
			else
			{
				VaultTrace.println("  INFO: result set found in collection.");
			}

			try
			{

				// With a FetchSize of zero or less, no row is read and the batch is not treated as
				// short. The cursor and the connection then stay open.
				Documents = new Vector();

				// Size is checked first so that no row is consumed once the batch is full
				while	(	Documents.size() < FetchSize
                            &&
                            true == myResultSet.next()
                        )
				{
					VaultTrace.println ("  INFO: fetch data from resultset.");
					// OID
					//
					DocOId =                      myResultSet.getBytes	(1);
					   
					//
					// CREATIONDATE
					//

					DataTimestamp =               new VaultTimestamp (myResultSet.getTimestamp(2));
					
					if (null != DocOId)
					{
						VaultTrace.println ("  INFO: Document OId value : <" + VaultServices.seqToString(DocOId) + ">");
					}
					else
					{
						VaultTrace.println ("  INFO: Document OId is NULL.");
					}

					if (null != DataTimestamp)
					{
						VaultTrace.println ("  INFO: Document Creation Timestamp: <" + DataTimestamp.toString() + ">");
					}
					else
					{
						VaultTrace.println ("  INFO: Document Creation Timestamp is null.");
					}

					
					// Only the OId and the creation timestamp are filled. Every other attribute is
					// left null or -1.
					Documents.addElement	(	new VSDocMandAttHolder	(	
					                                                    DocOId,
													                    null,
													                    null,        
																		null,
																		null,
																		-1 ,         
																		null,
													                    null,
											                            null,														
											                            DataTimestamp,
									                                    null,    
																		null,
																		null,
																		-1
																            )
											 );
				}
				VaultTrace.println ("  INFO: end of fetch from result set."); 

				// A short batch means the cursor has run out, so the query is freed here. A full
				// batch keeps everything open, even when no row is left.
				if (Documents.size() < FetchSize)
				{
					_ResultSetColl.remove(ResultKeyString);
					myResultSet.close();
					myResultSet = null;
					VaultTrace.println("  INFO: result set closed and removed from collection.");
				}

				DocumentsEnum = Documents.elements();
			}	
			catch (SQLException se)
            {
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");
				System.out.println (Thread.currentThread().getName() + "  ERROR: close result set failed!!!");
				System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
				System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");

                try
                {
					if (null != myResultSet)
					{
						myResultSet.close();
						myResultSet = null;
					}
				}
                catch (SQLException se2) 
                {
                    
                }

				// Preventive Statement retrieval in Container/hashtable
				//
				try
				{
					// On a read failure, the statement and the result set are both dropped, so the
					// next call with this key starts a new query.
					myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
					if (null != myPrepStm)
					{
    					myPrepStm.close();
					}
					myPrepStm = null;
				}
                catch (SQLException se2) 
				{

				}

				releaseDBConnection();
				myConnection = null;

                throw new ENOVIVaultError	(	se.toString(),
											    ENOVIVaultError.VAULT_E_DBERROR
							              );
			}

			try
			{
				// This is the same end-of-data test as above. The statement is closed only after
				// its result set.
				if (Documents.size() < FetchSize)
				{
					myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
					if (null != myPrepStm)
					{
						myPrepStm.close();
						VaultTrace.println("  INFO: JDBC statement closed and removed from collection.");
					}
					myPrepStm = null;
				}
			}
			catch (SQLException se)
            {
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");
				System.out.println (Thread.currentThread().getName() + "  ERROR: close prepared statement failed!!!");
				System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + myConnection.toString() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
				System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");

				releaseDBConnection();
				myConnection = null;

                throw new ENOVIVaultError	(	se.toString(),
                       			                ENOVIVaultError.VAULT_E_DBERROR
                        				        );
            }

			if (	(null == Documents)
					||
					Documents.size() < FetchSize
				)
			{
				// The connection is held across batches and is given back only when the query has
				// finished.
				releaseDBConnection();
				myConnection = null;
			}

			return DocumentsEnum;
		}	
		finally
		{
			VaultTrace.endMethod(DT_METHOD);
		}
	} // Method getDocuments

	


	/**
	 * Returns true when FullPath names an existing regular file, or contains the configured VPM
	 * CGI-bin pattern. A null path gives false, and so does a directory. Any failure, including a
	 * runtime exception from the file checks, is rethrown as VAULT_E_IOERROR.
	 */
	public boolean isDocContentExist	(	String  FullPath																	) 
        										throws ENOVIVaultError
	{
		final String DT_METHOD = "VSDataSource::isDocContentExist()";
		VaultTrace.beginMethod(DT_METHOD);

		File	   file           = null;
			
		try
		{
			VaultTrace.println("  Document location: <" + FullPath + ">");
			if	(	null != FullPath																
				)														
			{
			    boolean FullPathIsVPM  = false;
			    if (_vpmCGIBinPattern != null)
			    {
    			    int     tmpLen         = FullPath.length();
    			    
    				// Support for JSP VPM : checking if the Full Path is a CGI-Bin
    				//	
    				if (FullPath.indexOf(_vpmCGIBinPattern, 0) != -1)
    				{
    					FullPathIsVPM = true;
    				}

    				if (FullPathIsVPM == true)
    				{
    					VaultTrace.println("  Document Full path indicates a vpm cgi-bin : " + FullPath);
    					// For a CGI-bin path, the file system is never checked.
    					return true;
    				}
    			}
			
				// Physical file is checked otherwise.
				//		
				file = new File	(	FullPath );
			
				if (null != file)
				{
					// Both checks are needed, because exists() alone is also true for a directory.
					if	(	file.exists()
							&&
							file.isFile()
						)
					{
						VaultTrace.println("  Doc exists and isFile OK.");
						return true;
					}
					else
					{
						VaultTrace.println("  NO doc content.");
						return false;
					}
				}
				else
				{
					VaultTrace.println("  NO doc content.");
					return false;
				}
			}
			else
			{
			    VaultTrace.println("  NO doc content.");
			    return false;
			}
		}
		catch (Throwable t)
		{
			VaultTrace.println("  ===========================================================");
			VaultTrace.println("  ERROR: isDocContentExist failed!!!");
			VaultTrace.println("  -----------------------------------------------------------");
			VaultTrace.println("  ERROR: Message    : <" + t.getMessage() + ">");
			VaultTrace.println("  ERROR: Stack trace: ");
			VaultTrace.println("  -----------------------------------------------------------");
			t.printStackTrace(VaultTrace._ps);
			VaultTrace.println("  ===========================================================");

			// Every Throwable, not only I/O errors, is reported to the caller with the I/O error
			// code.
			throw new ENOVIVaultError	(	t.toString(),
											ENOVIVaultError.VAULT_E_IOERROR
								   );
		}
		finally
		{
			VaultTrace.endMethod(DT_METHOD);
		}
	} // Method isDocContentExist


/**
 * <B>DataSource</B> utility class.
 * Is used to access Vault database.
 * Connection management is delegated to IVSDBCnxPool implementation.
 * @see     IVSDataSource
 */

    //-----------------------------Public methods from ivsdatasource---------------

    /**
     * <B>DataSource</B> utility method.
     * Inserts a row into VaultDocResa with corresponding properties.
     * WARNING: if a DBERROR occurs, connection used for access is destroyed.
     */

    public void insertResa(byte[] DocOid, String AliasServer, String Service, String HostName,
                           int ListenPort, int LockStatus, VaultTimestamp LockDate, byte[] LockSession, byte[] CmdOid,
                           String DocLocation)
    throws ENOVIVaultError
    {
        // Paired with endMethod in the finally block, so the trace scope closes on every exit,
        // including a thrown ENOVIVaultError.
        VaultTrace.beginMethod("VSDataSource::insertResa");
        Connection cnx = null;
        PreparedStatement pstmt = null;
        String SQLreq = null;
        int rc = -1;

        try
        {
            // The connection is obtained outside the inner try blocks. If getConnection fails, its
            // error propagates unchanged and no rollback or fireConnection is attempted.
            cnx = _IVSDBCnxPool.getConnection();
            VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

            // The schema name is uppercased and concatenated into the table name; for example
            // "vault" gives "VAULT.VAULTDOCRESA". Only the row values go through the ten
            // placeholders.
            SQLreq = "INSERT INTO " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA " + 
                "(OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, CMDOID, DOCLOCATION) " + 
                " VALUES       (  ?,         ?,           ?,        ?,          ?,          ?,        ?,           ?,      ?,           ?)";

            VaultTrace.println("  INSERT statement: <" + SQLreq + ">");

            try
            {
                // From here on, each failing step rolls back, discards the connection and throws
                // VAULT_E_DBERROR carrying the original SQLException text.
                pstmt = cnx.prepareStatement(SQLreq);
                VaultTrace.println("  After prepareStatement");
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    // The rollback runs before fireConnection so that any pending work on this
                    // connection is discarded before the pool drops it. A rollback failure is only
                    // traced.
                    cnx.rollback();
                }
                catch (SQLException sqler) 
                {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database rollback failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + sqler.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + sqler.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + sqler.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------"); 
                    sqler.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                // Discard this bad connection
                try
                {
                    // fireConnection destroys the connection instead of returning it with
                    // releaseConnection, as the class documentation warns for DBERROR.
                    _IVSDBCnxPool.fireConnection(cnx);
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                }       
                // The reference is dropped whether or not fireConnection succeeded, so the caller
                // still gets the SQLException and not the pool error.
                cnx = null;
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            // The values are dumped before binding, so a failure while setting parameters still
            // leaves the input in the trace.
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(DocOid) + ">");
            VaultTrace.println("    AliasName            : <" + AliasServer + ">");
            VaultTrace.println("    ServiceName          : <" + Service + ">");
            VaultTrace.println("    HostName             : <" + HostName + ">");
            VaultTrace.println("    ListenPort           : <" + ListenPort + ">");
            VaultTrace.println("    LockStatus           : <" + LockStatus + ">");
            VaultTrace.println("    LockDate             : <" + LockDate + ">");
            // LockSession and CmdOid may be null and are only formatted when present. DocOid is
            // passed to seqToString and setBytes unchecked.
            if (null != LockSession)
            {
                VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(LockSession) + ">");
            }
            else
            {
                VaultTrace.println("    LockSession is null.");
            }
            if (null != CmdOid)
            {
                VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(CmdOid) + ">");
            }
            else
            {
                VaultTrace.println("    CommandOId is null.");
            }
            VaultTrace.println("    Doc Location         : <" + DocLocation + ">");

            try
            {
                /*
                 * Bind each value to its column number.
                 */
                pstmt.setBytes(1,DocOid);
                // Parameter indices follow the column list in SQLreq: 1 OID, 2 ALIASNAME, and so
                // on up to 10 DOCLOCATION. Reordering the columns requires renumbering every bind.
                // A null string is stored as SQL NULL through a VARCHAR-typed setNull.
                if (null != AliasServer)
                {
                    pstmt.setString(2,AliasServer);
                }
                else
                {
                    pstmt.setNull(2, Types.VARCHAR);
                }
                if (null != Service)
                {
                    pstmt.setString(3,Service);
                }
                else
                {
                    pstmt.setNull(3, Types.VARCHAR);
                }
                if (null != HostName)
                {
                    pstmt.setString(4,HostName);
                }
                else
                {
                    pstmt.setNull(4, Types.VARCHAR);
                }
                // ListenPort and LockStatus are primitive ints. They are always bound as values
                // and can never be NULL.
                pstmt.setInt(5,ListenPort);
                pstmt.setInt(6,LockStatus);
                // A null LockDate becomes a NULL TIMESTAMP. Otherwise it is converted with
                // toTimestamp.
                if (null != LockDate)
                {
                    pstmt.setTimestamp(7, LockDate.toTimestamp());
                }
                else
                {
                    pstmt.setNull(7, Types.TIMESTAMP);
                }
                // Null byte arrays are bound as Types.BINARY NULL to match the binary columns.
                if (null != LockSession)
                {
                    pstmt.setBytes(8,LockSession);
                }
                else
                {
                    pstmt.setNull(8, Types.BINARY);
                }
                if (null != CmdOid)
                {
                    pstmt.setBytes(9,CmdOid);
                }
                else
                {
                    pstmt.setNull(9, Types.BINARY);
                }
                if (null != DocLocation)
                {
                    pstmt.setString(10,DocLocation);
                }
                else
                {
                    pstmt.setNull(10, Types.VARCHAR);
                }
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // The statement is closed before the rollback. A close failure here is
                        // ignored so that the rollback and fireConnection still run.
                        pstmt.close();
                        pstmt = null;
                    }
                    catch (SQLException sqler0) 
                    {
                        // Ignored: a rollback follows.
                    }
                    try
                    {
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    // fireConnection sits inside the outer try, and its catch also clears cnx.
                    // Either way, the SQLException from binding is what reaches the caller.
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Any rejection of the row by the database surfaces here as an SQLException. The
                // row is then rolled back and the connection discarded.
                rc = pstmt.executeUpdate();
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // Same cleanup order as the binding failure: close the statement, roll
                        // back, then fire the connection.
                        pstmt.close();
                        pstmt = null;
                    }
                    catch (SQLException sqler0) 
                    {
                        // Ignored: a rollback follows.
                    }
                    try
                    {
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // The statement is closed before the commit. A close failure is treated as a DB
                // error, so the inserted row is rolled back instead of committed.
                pstmt.close();
                pstmt = null;
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    try
                    {
                        // The rollback undoes the executed insert before the connection is
                        // discarded.
                        cnx.rollback();
                    }
                    catch (SQLException sqler1) 
                    {
                        VaultTrace.println("  ===========================================================");
                        VaultTrace.println("  ERROR: Database rollback failed!!!");
                        VaultTrace.println("  -----------------------------------------------------------");
                        VaultTrace.println("  ERROR: Error type : <SQLException>");
                        VaultTrace.println("  ERROR: SQLState   : <" + sqler1.getSQLState() + ">");
                        VaultTrace.println("  ERROR: Message    : <" + sqler1.getMessage() + ">");
                        VaultTrace.println("  ERROR: Vendor code: <" + sqler1.getErrorCode() + ">");
                        VaultTrace.println("  ERROR: Stack trace: ");
                        VaultTrace.println("  -----------------------------------------------------------"); 
                        sqler1.printStackTrace(VaultTrace._ps);
                        VaultTrace.println("  ===========================================================");
                    }
                    _IVSDBCnxPool.fireConnection(cnx);
                    cnx = null;
                }  
                catch (ENOVIVaultError vce) 
                {
                    VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
                    cnx = null;
                }       
                // Tell the caller that something went wrong
                throw new ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Reached only after executeUpdate and close have both succeeded.
                cnx.commit();
            }
            catch (SQLException sqle) 
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: Database commit failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + sqle.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + sqle.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + sqle.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------"); 
                sqle.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
            }

            try
            {
                // On this path the connection goes back to the pool with releaseConnection rather
                // than being destroyed. A release failure is only traced, and cnx is cleared
                // either way.
                _IVSDBCnxPool.releaseConnection(cnx);
                cnx = null;
            }  
            catch (ENOVIVaultError vce) 
            {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                cnx = null;
            }
        }
        finally
        {
            // Runs on normal return and on every thrown ENOVIVaultError, which keeps the begin and
            // end trace markers balanced.
            VaultTrace.endMethod("VSDataSource::insertResa");
        }
    }



/**
 * Data source backed by the connection pool held in _IVSDBCnxPool; each call borrows one
 * connection and hands it back before it returns or throws.
 */



	/**
	 * Rewrites every reservation column of the VAULTDOCRESA row whose OID equals docOid. Any
	 * failure before commit rolls back, hands the connection back through fireConnection and
	 * throws ENOVIVaultError with VAULT_E_DBERROR. A commit failure is only traced: the connection
	 * is still released and the method returns normally.
	 */
	public void updateResa(
			byte[]			docOid,
			String 			aliasName, 
			String			serviceName, 
			String			hostName, 
			int 				listenPort, 
			int 				lockStatus, 
			VaultTimestamp 	lockDate, 
			byte[]			lockSession, 
			byte[]			commandOid, 
			String			docLocation) throws com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::updateResa");
		
		try
		{
			Connection			conn = null;
			PreparedStatement	ps = null;
			String				sqlText = "";
			
					
			// Get the connection
			conn = _IVSDBCnxPool.getConnection();
			
			// The trace prints the schema as the pool returns it; the SQL uses the uppercased
			// form.
			VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

	  		// Build prepared statement
	 		sqlText = "UPDATE " +
	 			_IVSDBCnxPool.getDBSchema().toUpperCase() +  		
	 			".VAULTDOCRESA SET ALIASNAME=?, SERVICENAME=?, HOSTNAME=?, LISTENPORT=?, LOCKSTATUS=?, " +
	 			"LOCKDATE=?, LOCKSESSION=?, CMDOID=?, DOCLOCATION=? WHERE OID=?";
			// The schema name is uppercased and concatenated into the SQL text, while every value
			// goes through a bind parameter. Placeholders are numbered in SET order 1 to 9, and
			// the OID in the WHERE clause is parameter 10, so adding a column shifts that index.
			VaultTrace.println("  UPDATE statement: <" + sqlText + ">");
			
			try
			{
				// If preparing fails there is no statement to close yet, so this path only rolls
				// back and hands the connection back.
				ps = conn.prepareStatement(sqlText);
				VaultTrace.println("  After prepareStatement");
				
			}	

			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
				
				// Cleared after the connection is handed back so this method no longer uses it.
				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			}
			
			
			// Set the parameters
			
			// For traces
			VaultTrace.println("  Data to Insert dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOid) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			

			// Only lockSession and commandOid are null-checked before seqToString; docOid is
			// converted unconditionally.
			if (null != lockSession)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(lockSession) + ">");
			else
				VaultTrace.println("    LockSession is null.");
			
			if (null != commandOid)
				VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(commandOid) + ">");
			else
				VaultTrace.println("    CommandOId is null.");
			
			VaultTrace.println("    Doc Location         : <" + docLocation + ">");

			
			try
			{
				// Nullable text columns are bound with setNull(VARCHAR), so a null argument clears
				// the column.
				if (null != aliasName) 
					ps.setString(1, aliasName);
				else
					ps.setNull(1, java.sql.Types.VARCHAR);
				
				if (null != serviceName) 
					ps.setString(2, serviceName);
				else
					ps.setNull(2, java.sql.Types.VARCHAR);
				
				if (null != hostName) 
					ps.setString(3, hostName);
				else
					ps.setNull(3, java.sql.Types.VARCHAR);
				
				// listenPort and lockStatus are primitives and are always bound, so these columns
				// can never be set to NULL here.
				ps.setInt(4, listenPort);
				ps.setInt(5, lockStatus);
		
				// The reservation timestamp is converted with toTimestamp; a null lockDate stores
				// NULL.
				if (null != lockDate) 
					ps.setTimestamp(6, lockDate.toTimestamp());
				else
					ps.setNull(6, java.sql.Types.TIMESTAMP);
					 
				// Binary columns take setNull(BINARY) when the session or command id is null.
				if (null != lockSession) 
					ps.setBytes(7, lockSession);
				else
					ps.setNull(7, java.sql.Types.BINARY);
				
				if (null != commandOid)
					ps.setBytes(8, commandOid);
				else
					ps.setNull(8, java.sql.Types.BINARY);
				
				if (null != docLocation)
					ps.setString(9, docLocation);
				else
					ps.setNull(9, java.sql.Types.VARCHAR);
		
				// docOid selects the row to update and is not null-checked here.
				ps.setBytes(10,docOid);			
			}	
			
			
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Close the statement
				try
				{
					// A close failure is ignored so that the rollback and the pool return below
					// still run.
					ps.close();
				}
				
				catch (SQLException sqle2)
				{
				}
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
				
				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			
			}
			
			
	  		// Update the reservation in the database
	  		try
	  		{
	  			// The affected-row count is not checked. If no row has this OID, nothing changes
	  			// and the method still goes on to commit.
	  			ps.executeUpdate();
	  		}
	  		
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				// Close the statement
				try
				{
					ps.close();
				}
				
				catch (SQLException sqle2)
				{
				}
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}		

				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}

				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			}
			
			// Close prepared statement 
	  		try
	  		{
	  			// The update has already run, so a close failure here rolls it back rather than
	  			// committing it.
	  			ps.close();
	  		}
	  		
	  		catch (SQLException sqle)
	  		{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}
	  			
				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
	  			
				conn = null;
	  			throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
	  		}
	  		
			
			// Commit the transaction
			try
			{
				// Commit comes only after the statement is closed; a failure in any earlier step
				// never reaches this point.
				conn.commit();
				VaultTrace.println("  INFO: Database commit done.");
			}
			
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: Database commit failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
			}
			
			// Give back the connection to the Database pool
			try
			{
				// The success path, including a traced commit failure, uses releaseConnection.
				// Every error path above uses fireConnection.
				_IVSDBCnxPool.releaseConnection(conn);
			}
			
			catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
			{
				VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
			}
			
			// The connection belongs to the pool from here on.
			conn = null;
		}
		finally
		{
			// Runs on every path, including the rethrows, so each beginMethod trace is paired with
			// an endMethod.
			VaultTrace.endMethod("VSDataSource::updateResa");
		}
	}

/**
 * Data-source side of the vault server; each operation borrows a connection from _IVSDBCnxPool and
 * must hand it back on every path.
 */



    /**
     * Delete a Resa row from the database using the docoid
     * @param docOid the input document oid
     * @throws ENOVIVaultError
     */
    public void deleteResa(byte [] docOid) throws ENOVIVaultError
    {
        // Error contract: a JDBC failure up to and including closing the statement closes what was
        // opened, hands the connection back with fireConnection and throws VAULT_E_DBERROR. The
        // success path uses releaseConnection instead; keep that split when adding steps.
        final String funcname = "VSDataSource::deleteResa";
        // Paired with endMethod in the finally block so the trace stays balanced on every exit,
        // thrown errors included.
        VaultTrace.beginMethod(funcname); 

        // get a connection 
        Connection cnx = null;
        PreparedStatement pstmt = null;
        String dbSchema = null;
        String whereBloc = "";
        int nbProperties = -1;
        
        try 
        {
            // Anything getConnection throws passes straight out; there is no connection yet, so
            // nothing has to be handed back.
            cnx = this._IVSDBCnxPool.getConnection();

            // Get the DB Schema Name
            VaultTrace.println("  DBSchema: <" + this._IVSDBCnxPool.getDBSchema() + ">");
            dbSchema = this._IVSDBCnxPool.getDBSchema();

            // build the base SQL string
            String sql = "DELETE FROM " + dbSchema.toUpperCase() + ".VAULTDOCRESA WHERE OID=?";
            // Only the OID is bound as a parameter; the schema name is upper-cased and pasted into
            // the SQL text.
            VaultTrace.println("  DELETE statement: <" + sql + ">");

            try {
                // prepare the statement
                pstmt = cnx.prepareStatement(sql);
                VaultTrace.println("  After prepareStatement");
            }
            catch (SQLException se) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                se.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                // Release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                // Drop the reference once the connection is handed back, so no later step can hand
                // it back a second time.
                cnx = null;

                // Throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // set the parameters of the prepared statement
            int rc = 1;

            // dump the data
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOid) + ">");

            // JDBC parameter indexes start at 1; OID is the only placeholder, so rc ends at 2.
            try {
                // set the parameters of the prepared statement
                pstmt.setBytes(rc++, docOid);
            }
            catch (SQLException se) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                se.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                // close the pstmt and release the connection to the pool
                try {
                    // A close failure is ignored here so that the original SQLException is the one
                    // thrown to the caller.
                    pstmt.close();
                    pstmt = null;
                }
                catch (SQLException se2) {
                    // hide any error of the preparer in that case only   
                }

                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // apply the delete
            try {
                // The row count is not checked, so deleting an OID with no reservation row is not
                // an error.
                pstmt.executeUpdate();
            }
            catch (SQLException se) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                se.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                // close the prepared statement
                try {
                    pstmt.close();
                    pstmt = null;
                }
                catch (SQLException se2) {
                    // hide any error of the preparer in that case only   
                }

                // release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // close the prepared statement
            try {
                // A close failure on the success path is treated like the others: the connection
                // is fired, commit is never reached and VAULT_E_DBERROR is thrown.
                pstmt.close();
                pstmt = null;
            }
            catch (SQLException se) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                se.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                // release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // Commit the database, then release the connection
            // if the release fails, only trace the error because the connection maybe corrupted
            try {
                // A commit failure is only traced; the connection is still released and the method
                // returns normally, so the caller gets no error.
                try {
                    // commit the last modifications
                    cnx.commit();
                    VaultTrace.println("  INFO: Database commit done.");
                }
                catch (SQLException se) {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database commit failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    se.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                this._IVSDBCnxPool.releaseConnection(cnx);
                cnx = null;
            }
            catch (ENOVIVaultError ev) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                cnx = null;
            }
        }
        finally {
            VaultTrace.endMethod(funcname);
        }
    }



/**
 * Reads document reservation rows from the VAULTDOCRESA table, using connections taken from
 * _IVSDBCnxPool.
 */


  /**
   * Returns the reservation for a 16-byte document OID, or null when no row matches. Database
   * failures are rethrown as VAULT_E_DBERROR.
   */
  public VSDocResa getResaByOId(final byte[] oidDoc)
      throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getResaByOId");

    VSDocResa docResa = null;

    String aliasName = null;
    String serviceName = null;
    String hostName = null;
    int listenPort = 0;

    int locked = 0;
    VaultTimestamp lockDate = null;
    byte[] lockSession = null;
    byte[] commandOId = null;
    String docLocation = null;

    try
    {
      // Runs only once: every path either breaks or throws. The breaks act as early exits, and
      // docResa holds the result.
      while (true)
      {

        // The OID must be exactly 16 bytes. A null or other-length array is refused before a
        // connection is taken.
        if ((null == oidDoc) || (16 != oidDoc.length))
        {
          VaultTrace.println("  ERROR: VSDataSource::getResa: <VAULT_E_INVALIDMETHODUSE>");
          throw new ENOVIVaultError("ERROR: VSDataSource::getResa: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
        }

        Connection connection = null;

        connection = _IVSDBCnxPool.getConnection();

        StringBuffer sbSelect = new StringBuffer();
        sbSelect.append("SELECT ");
        sbSelect.append("ALIASNAME, ");
        sbSelect.append("SERVICENAME, ");
        sbSelect.append("HOSTNAME, ");
        sbSelect.append("LISTENPORT, ");
        sbSelect.append("LOCKSTATUS, ");
        sbSelect.append("LOCKDATE, ");
        sbSelect.append("LOCKSESSION, ");
        sbSelect.append("CMDOID, ");
        sbSelect.append("DOCLOCATION ");
        sbSelect.append("FROM ");
        // The schema name is upper-cased and joined into the SQL text. Only the OID is bound as a
        // parameter.
        sbSelect.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
        sbSelect.append(".VAULTDOCRESA ");
        sbSelect.append("WHERE ");
        sbSelect.append("OID=?");

        String strSelect = sbSelect.toString();

        VaultTrace.println("  SELECT statement: <" + strSelect + ">");

        PreparedStatement preparedStatement = null;

        try
        {
          preparedStatement = connection.prepareStatement(strSelect);
        }
        catch (SQLException sqlexcPrepare)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcPrepare.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcPrepare.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcPrepare.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcPrepare.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            // Uncommitted work is rolled back before the connection goes back to the pool. A
            // rollback failure is only logged, so the original error is still thrown.
            connection.rollback();
          }
          catch (SQLException sqlexcRollback)
          {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: Database rollback failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            sqlexcRollback.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
          }
          try
          {
            // Error paths hand the connection back with fireConnection, and normal exits use
            // releaseConnection. Every exit uses exactly one of the two.
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evError)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          // Cleared once handed back so this method never touches it again.
          connection = null;
          // The SQLException text is kept as the message of the vault error.
          throw new ENOVIVaultError(sqlexcPrepare.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }
        int parameterIndex = 1;
        try
        {
          // Index 1 binds the only placeholder, OID=?.
          preparedStatement.setBytes(parameterIndex++, oidDoc);
        }
        catch (SQLException sqlexcSetParameter)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcSetParameter.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcSetParameter.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcSetParameter.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcSetParameter.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            // A close failure is ignored so that rollback and hand-back still run.
            try {
            preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            try {
              connection.rollback();
            }
            catch (SQLException sqlexcRollback)
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: Database rollback failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqlexcRollback.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
            }
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evNested)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          connection = null;
          preparedStatement = null;
          throw new ENOVIVaultError(sqlexcSetParameter.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        ResultSet resultSet = null;

        try
        {
          resultSet = preparedStatement.executeQuery();
        }
        catch (SQLException sqlexcExecuteQuery)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: executeQuery failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>");
          VaultTrace.println("  ERROR: SQLState   : <" + sqlexcExecuteQuery.getSQLState() + ">");
          VaultTrace.println("  ERROR: Message    : <" + sqlexcExecuteQuery.getMessage() + ">");
          VaultTrace.println("  ERROR: Vendor code: <" + sqlexcExecuteQuery.getErrorCode() + ">");
          VaultTrace.println("  ERROR: Stack trace: ");
          VaultTrace.println("  -----------------------------------------------------------");
          sqlexcExecuteQuery.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          try
          {
            try {
            preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            try {
              connection.rollback();
            }
            catch (SQLException sqlexcRollback)
            {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: Database rollback failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqlexcRollback.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqlexcRollback.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqlexcRollback.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqlexcRollback.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
            }
            _IVSDBCnxPool.fireConnection(connection);
          }
          catch (ENOVIVaultError evNested)
          {
            VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
          }
          connection = null;
          preparedStatement = null;
          throw new ENOVIVaultError(sqlexcExecuteQuery.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        try
        {
          // Only the first row is read; further rows with the same OID are ignored.
          if (true == resultSet.next())
          {
            // Columns are read by position, so this order must match the SELECT list exactly.
            int columnIndex = 1;
            VaultTrace.println("  INFO: Resa found in database.");
            aliasName = resultSet.getString(columnIndex++);
            serviceName = resultSet.getString(columnIndex++);
            hostName = resultSet.getString(columnIndex++);
            listenPort = resultSet.getInt(columnIndex++);
            // getInt returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL. NULL becomes
            // -1, so 0 here always means a real zero.
            if (0 == listenPort)
            {
              if (true == resultSet.wasNull())
              {
                listenPort = -1;
              }
            }
            locked = resultSet.getInt(columnIndex++);
            // Same NULL rule as the port: a NULL lock status becomes -1, and a stored 0 stays 0.
            if (0 == locked)
            {
              if (true == resultSet.wasNull())
              {
                locked = -1;
              }
            }
            // getTimestamp returns null for a NULL column, and that null is passed as is to
            // VaultTimestamp.
            lockDate = new VaultTimestamp(resultSet.getTimestamp(columnIndex++));
            lockSession = resultSet.getBytes(columnIndex++);
            commandOId = resultSet.getBytes(columnIndex++);
            docLocation = resultSet.getString(columnIndex++);
          } else {
            // A missing row is not an error. The connection is released normally and the method
            // returns null.
            VaultTrace.println("  WARNING: Resa not found!");
            resultSet.close();
            try {
              preparedStatement.close();
            } catch (SQLException sqlcNested) {
              // nothing
            }
            _IVSDBCnxPool.releaseConnection(connection);
            connection = null;
            preparedStatement = null;
            resultSet = null;
            docResa = null;
            break;
          }
          // A SQLException from this close is caught by the outer handler, which fires the
          // connection.
          resultSet.close();
          try
          {
          preparedStatement.close();
          } catch (SQLException sqlcNested) {
            VaultTrace.println("  ===========================================================");
            VaultTrace.println("  ERROR: close prepared statement failed!!!");
            VaultTrace.println("  -----------------------------------------------------------");
            VaultTrace.println("  ERROR: Error type : <SQLException>");
            VaultTrace.println("  ERROR: SQLState   : <" + sqlcNested.getSQLState() + ">");
            VaultTrace.println("  ERROR: Message    : <" + sqlcNested.getMessage() + ">");
            VaultTrace.println("  ERROR: Vendor code: <" + sqlcNested.getErrorCode() + ">");
            VaultTrace.println("  ERROR: Stack trace: ");
            VaultTrace.println("  -----------------------------------------------------------");
            sqlcNested.printStackTrace(VaultTrace._ps);
            VaultTrace.println("  ===========================================================");
            // A failed close makes the connection suspect, so it is fired rather than released.
            _IVSDBCnxPool.fireConnection(connection);
            connection = null;
            preparedStatement = null;
            resultSet = null;
            throw new ENOVIVaultError(sqlcNested.toString(), ENOVIVaultError.VAULT_E_DBERROR);
          }
          _IVSDBCnxPool.releaseConnection(connection);
          connection = null;
          preparedStatement = null;
          resultSet = null;
        }
        catch (SQLException sqlexcResultSet)
        {
          // These lines go to standard output, while the stack trace goes to the trace stream.
          // Connection is still non-null here because every clear inside the try comes after its
          // last SQL call.
          System.out.println(Thread.currentThread().getName() + "  ===========================================================");
          System.out.println(Thread.currentThread().getName() + "  ERROR: retrieve data from result set failed!!!");
          System.out.println(Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          System.out.println(Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + connection.toString() + ">");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
          System.out.println(Thread.currentThread().getName() + "  ERROR: SQLState   : <" + sqlexcResultSet.getSQLState() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Message    : <" + sqlexcResultSet.getMessage() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Vendor code: <" + sqlexcResultSet.getErrorCode() + ">");
          System.out.println(Thread.currentThread().getName() + "  ERROR: Stack trace: ");
          System.out.println(Thread.currentThread().getName() + "  -----------------------------------------------------------");
          sqlexcResultSet.printStackTrace(VaultTrace._ps);
          System.out.println(Thread.currentThread().getName() + "  ===========================================================");
          try {
          preparedStatement.close();
          } catch (SQLException sqlcNested) {
            // nothing
          }
          _IVSDBCnxPool.fireConnection(connection);
          connection = null;
          preparedStatement = null;
          resultSet = null;
          throw new ENOVIVaultError(sqlexcResultSet.toString(), ENOVIVaultError.VAULT_E_DBERROR);
        }

        VaultTrace.println("  Data retrieve from database dump: ");
        VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(oidDoc) + ">");
        VaultTrace.println("    AliasName            : <" + aliasName + ">");
        VaultTrace.println("    ServiceName          : <" + serviceName + ">");
        VaultTrace.println("    HostName             : <" + hostName + ">");
        VaultTrace.println("    ListenPort           : <" + listenPort + ">");
        VaultTrace.println("    LockStatus           : <" + locked + ">");
        VaultTrace.println("    LockDate             : <" + lockDate + ">");
        if (null != lockSession)
          VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(lockSession) + ">");
        else VaultTrace.println("    LockSession is null.");
        if (null != commandOId)
          VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(commandOId) + ">");
        else VaultTrace.println("    CommandOId is null.");
        VaultTrace.println("    Doc Location         : <" + docLocation + ">");

        // These three are already null on this path; the connection was released inside the try.
        preparedStatement = null;
        resultSet = null;
        connection = null;

        // A port or lock status of -1 here means the column was NULL.
        VSServerRef serverRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
        docResa = new VSDocResa(oidDoc, serverRef, locked, lockDate, lockSession, commandOId, docLocation);
        break;
      }
    }
    finally
    {
      // In the finally so the trace end is written on throws as well.
      VaultTrace.endMethod("VSDataSource::getResaByOId");
    }

    return docResa;
  }


/**
 * Class providing interface to the JDBC DataSource.
 */
   //
   //  Attributes
   //


   /**
    * This method is used to retrieve a resa whose CMDOID is null.
    *
    * @return a VSDocResa, or null if no such resa is found
    * @throws ENOVIVaultError if interface call failure
    */
   public VSDocResa getResa ( ) throws ENOVIVaultError
   {
       // Reads the resa rows whose CMDOID is null and uses only the first row the query returns;
       // any further matching rows are ignored. If no row matches, the connection goes back to the
       // pool and null is returned. Any SQLException makes the method call fireDBConnection and
       // throw ENOVIVaultError with VAULT_E_DBERROR.
       VaultTrace.beginMethod("VSDataSource::getResa");
       VSDocResa docResa = null ;
       Connection obj_con = null;
       String S_sqlStmt = null ;

       // Vault document resa fields (-1 marks an unset value)
       byte by_docOid[] = null ;
       String str_aliasName = null ;
       String str_serviceName = null ;
       String str_hostName = null ;
       int i_listenPort = -1 ;
       int i_lockStatus = -1 ;
       VaultTimestamp obj_lockDate = null ;
       byte[] by_lockSessionId = null ;
       String str_fileLocation = null ;
       PreparedStatement prepStmt = null;
       VSServerRef primaryServer = null ;

       try
       {
          obj_con = getDBConnection() ;

          // The schema name is concatenated into the SQL text because JDBC cannot bind a table
          // qualifier as a "?" parameter. It is upper-cased first, so for a schema "vault" the
          // statement reads from VAULT.VAULTDOCRESA.
          S_sqlStmt  = new StringBuffer()
          .append ("SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, ")
          .append ("LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION ")
          .append("FROM ")
          .append (_IVSDBCnxPool.getDBSchema().toUpperCase())
          .append (".VAULTDOCRESA ")
          .append ( "WHERE CMDOID IS NULL")
          .toString() ;

          // The statement is traced before it is prepared, so the failure dumps below can be
          // matched to the exact SQL text.
          VaultTrace.println("  SELECT statement: <" + S_sqlStmt + ">");

          try
          {
             prepStmt = obj_con.prepareStatement(S_sqlStmt);
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");

             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }

          // execute prepared statement
          ResultSet rs = null;
          try
          {
             rs = prepStmt.executeQuery();
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: executeQuery failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // A failure to close is swallowed here, so the caller receives the executeQuery error
             // and not a secondary close error.
             try
             {
                prepStmt.close() ;
             }
             catch (SQLException sqe1) {}
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }

          // browse results and fill document resa structure
          try
          {
             // retrieve document resa data from result set
             if (true == rs.next())
             {
                VaultTrace.println("  INFO: Resa found in database.");

                //
                // Get field data
                //

                // VaultDocument OID type BYTE[]
                by_docOid = rs.getBytes(1) ;

                // Primary Server Name
                str_aliasName = rs.getString(2) ;

                // Primary Server Service Name
                str_serviceName = rs.getString(3) ;

                // Primary Server Host Name
                str_hostName = rs.getString (4) ;

                // Primary Server Listen Port
                i_listenPort = rs.getInt(5) ;
                // getInt returns 0 when the column is SQL NULL, so 0 is treated as "no value" and
                // turned into the -1 unset marker. A stored 0 is therefore also reported as -1.
                // For example, a LISTENPORT of NULL or 0 both give -1.
                if (0 == i_listenPort) // NULL returned
                {
                   rs.wasNull() ; // pass NULL value 
                   i_listenPort = -1 ;
                }

                // Lock Status
                i_lockStatus = rs.getInt(6) ;
                if (0 == i_lockStatus) // NULL returned
                {
                   rs.wasNull() ; // pass NULL value 
                   i_lockStatus = -1 ;
                 }

                // Lock Date
                obj_lockDate = new VaultTimestamp (rs.getTimestamp(7));

                // Lock SessionId type BYTE[]
                by_lockSessionId = rs.getBytes(8) ;

                // File Location
                str_fileLocation = rs.getString(9) ;

                // The result set and statement are closed before the connection is handed back, so
                // nothing handed back still has an open statement.
                rs.close();
                rs = null;
                try
                {
                   prepStmt.close() ;
                }
                catch (SQLException sqex)
                {
                   VaultTrace.println("  ===========================================================");
                   VaultTrace.println("  ERROR: close prepared statement failed!!!");
                   VaultTrace.println("  -----------------------------------------------------------");
                   VaultTrace.println("  ERROR: Error type : <SQLException>");
                   VaultTrace.println("  ERROR: SQLState   : <" + sqex.getSQLState() + ">");
                   VaultTrace.println("  ERROR: Message    : <" + sqex.getMessage() + ">");
                   VaultTrace.println("  ERROR: Vendor code: <" + sqex.getErrorCode() + ">");
                   VaultTrace.println("  ERROR: Stack trace: ");
                   VaultTrace.println("  -----------------------------------------------------------");
                   sqex.printStackTrace(VaultTrace._ps);
                   VaultTrace.println("  ===========================================================");
                   // Fire old connection
                   fireDBConnection() ;
                   obj_con = null;
                   // A close failure here throws even though the row was already read
                   // successfully, so the data read above is discarded and the caller gets no
                   // resa.
                   throw new ENOVIVaultError(sqex.toString(),
                                             ENOVIVaultError.VAULT_E_DBERROR);
                }

                // Release connection to the DB pool
                releaseDBConnection() ;
                obj_con = null ;

                // The connection is already back in the pool at this point. The trace dump and the
                // building of VSServerRef and VSDocResa use only the local copies of the column
                // values.
                VaultTrace.println("  Data retrieve from database dump: ");
                VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString (by_docOid) + ">");
                VaultTrace.println("    AliasName            : <" + str_aliasName + ">");
                VaultTrace.println("    ServiceName          : <" + str_serviceName + ">");
                VaultTrace.println("    HostName             : <" + str_hostName + ">");
                VaultTrace.println("    ListenPort           : <" + i_listenPort + ">");
                VaultTrace.println("    LockStatus           : <" + i_lockStatus + ">");
                VaultTrace.println("    LockDate             : <" + obj_lockDate + ">");
                // The lock session column may be null, so seqToString is called on it only when a
                // value is present.
                if (null != by_lockSessionId)
                {
                   VaultTrace.println("    LockSession          : <" + VaultServices.seqToString (by_lockSessionId) + ">");
                }
                else
                {
                   VaultTrace.println("    LockSession is null.");
                }
                VaultTrace.println("    Doc Location        : <" + str_fileLocation + ">");

                
                //
                // Fill resa document object structure
                //

                // Retrieve primary server
                primaryServer = new VSServerRef (str_aliasName, str_serviceName, str_hostName, i_listenPort) ;

                // Build resa document object
                docResa = new VSDocResa (by_docOid, primaryServer, i_lockStatus, obj_lockDate, by_lockSessionId, null, str_fileLocation);

             }
             else
             {
                VaultTrace.println("  WARNING: Resa not found!");
                rs.close();
                rs = null;
                try
                {
                   prepStmt.close() ;
                }
                catch (SQLException sqe) {}

                // Release connection to the DB pool
                releaseDBConnection() ;
                obj_con = null ;

                // The finally block still runs, so endMethod is traced on this early return as
                // well.
                return null; // no row found
             }
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // The close error is ignored so that the result-set SQLException is the one reported.
             try
             {
                prepStmt.close() ;
             }
             catch (SQLException sqe1) {}
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }
       }
       finally
       {
          // This runs on every exit, including thrown ENOVIVaultError, so every beginMethod is
          // matched by an endMethod in the trace.
          VaultTrace.endMethod("VSDataSource::getResa");
       }

       return docResa;
   }

   /**
    * This method is used set resa to the initial state.
    *
    * @throws ENOVIVaultError if interface call failure
    */
   public void resetResa ( ) throws ENOVIVaultError
   {
       // Sets CMDOID to null on every VAULTDOCRESA row that has one, so each of these rows matches
       // the "CMDOID IS NULL" selection used by getResa. Having no such row is not an error.
       VaultTrace.beginMethod("VSDataSource::resetResa");
       PreparedStatement prepStmt = null;
       Connection obj_con = null;
       String S_sqlStmt = null ;
       int obj_nbUpdates = -1;

       try
       {
          obj_con = getDBConnection() ;

          // The schema is traced as configured, but the statement below uses its upper-cased form.
          VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
          S_sqlStmt  = new StringBuffer()
             .append ( "UPDATE " )
             .append (_IVSDBCnxPool.getDBSchema().toUpperCase())
             .append ( ".VAULTDOCRESA " )
             .append ( "SET CMDOID=NULL " )
             .append ( "WHERE CMDOID IS NOT NULL")
             .toString() ;

          VaultTrace.println("  UPDATE statement: <" + S_sqlStmt + ">");

          // Get prepared statement from the connection
          try
          {
             prepStmt = obj_con.prepareStatement(S_sqlStmt);
             VaultTrace.println("  After prepareStatement");
          }
          catch (SQLException sqe)
          {
             // Unlike the other failure paths in this class, a prepare failure here calls
             // releaseDBConnection instead of fireDBConnection. It reports
             // VAULT_E_TRANSPREPAREFAILED instead of VAULT_E_DBERROR.
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // Release connection to the DB pool
             releaseDBConnection() ;
             obj_con = null ;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
          }

          // execute prepared statement
          try
           {
              // Any update count is accepted, including 0 when no row had a CMDOID.
              obj_nbUpdates = prepStmt.executeUpdate();
           }
           catch (SQLException sqe)
           {
              VaultTrace.println("  ===========================================================");
              VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
              VaultTrace.println("  -----------------------------------------------------------");
              VaultTrace.println("  ERROR: Error type : <SQLException>");
              VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
              VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
              VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
              VaultTrace.println("  ERROR: Stack trace: ");
              VaultTrace.println("  -----------------------------------------------------------");
              sqe.printStackTrace(VaultTrace._ps);
              VaultTrace.println("  ===========================================================");
              // The close error is ignored so that the executeUpdate SQLException is the one
              // reported.
              try
              {
                 prepStmt.close() ;
              }
              catch (SQLException sqe1) {}
              // Fire old connection
              fireDBConnection() ;
              obj_con = null;
              // An execute failure also reports VAULT_E_TRANSPREPAREFAILED. In this method only a
              // close failure reports VAULT_E_DBERROR.
              throw new ENOVIVaultError(sqe.toString(),
                                        ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
           }

          try
          {
             // prepStmt is cleared only after a successful close. On a close failure it still
             // holds the statement when the connection is fired.
             prepStmt.close() ;
             prepStmt = null ;
          }
          catch (SQLException sqe)
          {
             VaultTrace.println("  ===========================================================");
             VaultTrace.println("  ERROR: close prepared statement failed!!!");
             VaultTrace.println("  -----------------------------------------------------------");
             VaultTrace.println("  ERROR: Error type : <SQLException>");
             VaultTrace.println("  ERROR: SQLState   : <" + sqe.getSQLState() + ">");
             VaultTrace.println("  ERROR: Message    : <" + sqe.getMessage() + ">");
             VaultTrace.println("  ERROR: Vendor code: <" + sqe.getErrorCode() + ">");
             VaultTrace.println("  ERROR: Stack trace: ");
             VaultTrace.println("  -----------------------------------------------------------");
             sqe.printStackTrace(VaultTrace._ps);
             VaultTrace.println("  ===========================================================");
             // Fire old connection
             fireDBConnection() ;
             obj_con = null;
             throw new ENOVIVaultError(sqe.toString(),
                                       ENOVIVaultError.VAULT_E_DBERROR);
          }
       }
       finally
       {
          VaultTrace.endMethod("VSDataSource::resetResa");
       }

       return;
   }

/**
 * Reads rows of the VAULTDOCRESA table and turns one row into a VSDocResa. Every SQL failure is
 * traced, any open statement is closed, and fireDBConnection is called before an ENOVIVaultError
 * with VAULT_E_DBERROR is thrown. Paths that finish normally, including "not found", call
 * releaseDBConnection instead.
 */
	
	
	/**
	 * Returns the reservation with the lowest OID and a null CMDOID, or null when there is none.
	 * sparePar is never assigned, so the built VSDocResa always gets null for it.
	 */
	public VSDocResa getOrderedResa() throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getOrderedResa");
		String 		strTmp 			= null;
		byte[] 		seqOID 			= null;
		String 		aliasName 		= null;
		String 		serviceName 	= null;
		String 		hostName 		= null;
		int 		listenPort 		= -1;
		int 		lockStatus 		= -1;
		VaultTimestamp lockDate 	= null;
		byte[] 		sessionOID 		= null;
		byte[] 		sparePar 		= null;
		String 		docLocation 	= null;
		Connection	cnxDB			= null;
		PreparedStatement   stmtSQL	= null;
		ResultSet			rsRes		= null;

		VSDocResa docResa = null;
		
		try {

			cnxDB = getDBConnection();			
			
			// Only the first row is read. With ORDER BY OID that is the row with the lowest OID
			// among those whose CMDOID is null. The schema name from the pool is upper-cased and
			// concatenated into the SQL text, not bound as a parameter.
			strTmp = "SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA WHERE CMDOID IS NULL ORDER BY OID";
			
			VaultTrace.println("  SELECT statement: <" + strTmp + ">");

			try {
				stmtSQL = cnxDB.prepareStatement(strTmp);
			}
			catch (SQLException se)
			{	
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection has to be fired.
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}


			try
			{ 
				rsRes = stmtSQL.executeQuery();
				//closes by default associated ResultSet object
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				// An empty result is not an error. The connection is released rather than fired
				// and the caller gets null, so callers must check for null.
				if (true != rsRes.next())
				{
					VaultTrace.println("  WARNING: Resa not found!");
					rsRes.close();
					try { stmtSQL.close(); } catch (SQLException ignore) { }

					releaseDBConnection();
					cnxDB 		= null;
					stmtSQL		= null;

					return null;
				}//End case

				VaultTrace.println("  INFO: Resa found in database.");

				seqOID = rsRes.getBytes(1);
				
				aliasName = rsRes.getString(2);
				
				serviceName = rsRes.getString(3);
				hostName = rsRes.getString(4);
				
				listenPort = rsRes.getInt(5);
				// getInt returns 0 for a SQL NULL, and any 0 read here is stored as -1, so callers
				// see -1 both for NULL and for a stored 0.
				if (0 ==listenPort)
				{
					rsRes.wasNull();
					listenPort = -1;
				}//End case

				lockStatus = rsRes.getInt(6);
				// Same mapping as the port: a lock status of 0, NULL or not, becomes -1.
				if (0 ==lockStatus)
				{
					rsRes.wasNull();
					lockStatus = -1;
				}//End case
				lockDate = new VaultTimestamp(rsRes.getTimestamp(7));

				sessionOID = rsRes.getBytes(8);

				docLocation = rsRes.getString(9);

				rsRes.close();

			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				// Under JDBC, closing the statement also closes its ResultSet, which covers
				// failures that happen before rsRes.close() is reached.
				try { stmtSQL.close(); } catch (SQLException ignore) { }

				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;

				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				// If this close fails, the row already read is discarded and an error is thrown,
				// so the caller never gets a result from a half-finished cleanup.
				stmtSQL.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// The connection is handed back before the trace dump and object construction, which
			// need no database access.
			releaseDBConnection();
			cnxDB 		= null;
			stmtSQL		= null;

			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(seqOID) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			
			// LOCKSESSION can be NULL, so the session is passed to seqToString only when present.
			if (null != sessionOID)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(sessionOID) + ">");
			else
				VaultTrace.println("    LockSession is null.");

			VaultTrace.println("    Doc Location        : <" + docLocation + ">");

			strTmp = null;
			// listenPort here already carries the 0 to -1 mapping.
			VSServerRef servRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
			
			//
			// Build OrderedResa
			//
			docResa = new VSDocResa(
					seqOID,
					servRef,
					lockStatus,
					lockDate,
					sessionOID,
					sparePar,
					docLocation);

			return docResa;
		} finally {
			// Runs on every exit, including the null return and each thrown ENOVIVaultError, so
			// the trace begin and end stay paired.
			VaultTrace.endMethod("VSDataSource::getOrderedResa");
		}
	}
	
	/**
	 * Returns the next reservation after docOId in OID order with a null CMDOID, or null when none
	 * is left. Column mapping, the 0 to -1 rule and error handling are the same as in the method
	 * above.
	 */
	public VSDocResa getOrderedResa(byte[] docOId) throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getOrderedResa(OID)");
		String 		strTmp 			= null;
		byte[] 		seqOID 			= null;
		String 		aliasName 		= null;
		String 		serviceName 	= null;
		String 		hostName 		= null;
		int 		listenPort 		= -1;
		int 		lockStatus 		= -1;
		VaultTimestamp lockDate 	= null;
		byte[] 		sessionOID 		= null;
		byte[] 		sparePar 		= null;
		String 		docLocation 	= null;
		Connection	cnxDB			= null;
		PreparedStatement   stmtSQL	= null;
		ResultSet			rsRes		= null;

		VSDocResa docResa = null;
		
		try {

			VaultTrace.println("  INFO: Document OId: <" + VaultServices.seqToString(docOId) + ">");
			
			cnxDB = getDBConnection();			

			// Only rows with a null CMDOID and an OID strictly greater than docOId, lowest first.
			// Passing back the OID of the previous result moves one row further on each call and
			// never returns that same row again.
			strTmp = "SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA WHERE CMDOID IS NULL AND OID > ? ORDER BY OID";

 			VaultTrace.println("  SELECT statement: <" + strTmp + ">");

			try {
				stmtSQL = cnxDB.prepareStatement(strTmp);
			}
			catch (SQLException se)
			{	
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}


			try
			{ 
				// A failure while binding is handled like the other steps: the statement is closed
				// and the connection fired before throwing.
				stmtSQL.setBytes(1, docOId);
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try
			{ 
				rsRes = stmtSQL.executeQuery();
				//closes by default associated ResultSet object
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				if (true != rsRes.next())
				{
					VaultTrace.println("  WARNING: Resa not found!");
					rsRes.close();
					try { stmtSQL.close(); } catch (SQLException ignore) { }

					releaseDBConnection();
					cnxDB 		= null;
					stmtSQL		= null;

					return null;
				}//End case

				VaultTrace.println("  INFO: Resa found in database.");

				seqOID = rsRes.getBytes(1);
				
				aliasName = rsRes.getString(2);
				
				serviceName = rsRes.getString(3);
				hostName = rsRes.getString(4);
				
				listenPort = rsRes.getInt(5);
				if (0 ==listenPort)
				{
					rsRes.wasNull();
					listenPort = -1;
				}//End case

				lockStatus = rsRes.getInt(6);
				if (0 ==lockStatus)
				{
					rsRes.wasNull();
					lockStatus = -1;
				}//End case
				lockDate = new VaultTimestamp(rsRes.getTimestamp(7));

				sessionOID = rsRes.getBytes(8);

				docLocation = rsRes.getString(9);

				rsRes.close();

			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				try { stmtSQL.close(); } catch (SQLException ignore) { }

				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;

				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				stmtSQL.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			releaseDBConnection();
			cnxDB 		= null;
			stmtSQL		= null;

			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(seqOID) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			
			if (null != sessionOID)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(sessionOID) + ">");
			else
				VaultTrace.println("    LockSession is null.");

			VaultTrace.println("    Doc Location        : <" + docLocation + ">");

			strTmp = null;
			VSServerRef servRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
			
			//
			// Build OrderedResa
			//
			docResa = new VSDocResa(
					seqOID,
					servRef,
					lockStatus,
					lockDate,
					sessionOID,
					sparePar,
					docLocation);

			return docResa;
		} finally {
			VaultTrace.endMethod("VSDataSource::getOrderedResa(OID)");
		}
	}


/**
 * Data source for vault documents. Every query uses _IVSDBCnxPool for its connection and for the
 * schema name. Each method traces begin and end, and every path hands its connection back before
 * returning.
 */
  ////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////////////////////////////////////////////////
  // Public services
  ////////////////////////////////////////////////////////////////////////////////
  public String getDocLocation(final byte[] byaOId) throws ENOVIVaultError
  {
    // Stays null unless a row was read, so null is the result for an unknown OId.
    String         sReturn   = null;
    Connection     con       = null;
    String         sPrepStmt = null;
    PreparedStatement stmt = null;
    ResultSet      rs        = null;
    String         sData     = null;

    VaultTrace.beginMethod("VSDataSource::getDocLocation()");

    try
    {
      // A document OId is 16 bytes long
      if( null == byaOId || 16 != byaOId.length )
      {
        final String sMessage = "ERROR: <VAULT_E_INVALIDMETHODUSE>" ;
        VaultTrace.println("  " + sMessage);
        throw(new ENOVIVaultError(sMessage, ENOVIVaultError.VAULT_E_INVALIDMETHODUSE));
      }
      con = getDBConnection();

      // The schema name is upper-cased and placed in the SQL text. Only the OId is bound as a
      // parameter.
      sPrepStmt = "SELECT " + "DOCLOCATION" + " FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";
      VaultTrace.println("  SELECT statement: <" + sPrepStmt + ">");

      try
      {
        // Prepared statement creation
        stmt = con.prepareStatement(sPrepStmt);
      } // try for creation
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // Failure paths call fireDBConnection, and success or no-row paths call
        // releaseDBConnection. con is nulled after each so the finally block does no further
        // connection work.
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try
      {
        stmt.setBytes(1, byaOId);
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // Errors while closing the statement are swallowed so the SQLException from setBytes is
        // the one reported.
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      try
      {
        rs = stmt.executeQuery( );
      }
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try
      {
        if( true != rs.next() )
        {
          VaultTrace.println("  WARNING: Document location not found in database!");
          // With no matching row, close errors are swallowed and the connection is released
          // normally. The result is null.
          try{ rs.close(); rs = null; stmt.close(); stmt = null; }catch(final SQLException ex){}
          releaseDBConnection();
          con = null;
          return(sReturn);
        }
        else
        {
          VaultTrace.println("  INFO: Document location found in database.");
        }
        // Only the first row is read. A null DOCLOCATION also yields null, so the caller cannot
        // tell it apart from a missing row.
        sData = rs.getString(1); // DOCLOCATION

        // If this close throws, the handler below closes the statement and fires the connection.
        rs.close(); rs = null;
        try{ stmt.close(); stmt = null; }
        catch(final SQLException ex)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: close prepared statement failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>" );
          {
            String sSQLState = ex.getSQLState();
            if( null == sSQLState ) sSQLState = "null";
            VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
          }
          {
            String sMessage  = ex.getMessage();
            if( null == sMessage ) sMessage = "null";
            VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
          }
          VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">" );
          VaultTrace.println("  ERROR: Stack trace: " );
          VaultTrace.println("  -----------------------------------------------------------");
          ex.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          // A close failure here turns a completed read into VAULT_E_DBERROR, and the value in
          // sData is not returned. This ENOVIVaultError is not an SQLException, so it passes
          // through the handler below unchanged.
          fireDBConnection();
          con = null;
          throw(new ENOVIVaultError(ex.toString(),ENOVIVaultError.VAULT_E_DBERROR));
        }
        releaseDBConnection();
        con = null;
      } // try for execute
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      // Reached only after a row was read and the connection released. sData may still be null.
      sReturn = sData;
      VaultTrace.println("  Data retrieve from database dump: ");
      VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(byaOId) + ">" );
      VaultTrace.println("    doclocation            : <" + sReturn + ">" );
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::getDocLocation()");
    }
    return(sReturn);
  } // getDocLocation()

  public void deleteDoc(final byte[] byaOId) throws ENOVIVaultError
  {
    Connection        con       = null;
    String            sPrepStmt = null;
    PreparedStatement stmt      = null;
    int               iResult   = -1;

    VaultTrace.beginMethod("VSDataSource::deleteDoc");

    try
    {
      // The connection comes straight from the pool here, and the OId length is not checked as it
      // is in getDocLocation.
      con = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" +  _IVSDBCnxPool.getDBSchema() + ">");

      sPrepStmt = "DELETE FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";
      VaultTrace.println("  DELETE statement: <" + sPrepStmt + ">");

      try
      {
        // Prepared statement creation
        stmt = con.prepareStatement(sPrepStmt);
        VaultTrace.println("  After prepareStatement");
      } // try for creation
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // On failure the connection is fired, not released. The statement is closed first on the
        // later paths.
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      VaultTrace.println("  Data to delete dump: ");
      VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(byaOId) + ">" );

      try
      {
        stmt.setBytes(1, byaOId);
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      try
      {
        // The update count is not checked, so deleting an OId that has no row completes normally.
        stmt.executeUpdate();
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      // A close failure after the delete fires the connection before commit, so the delete is not
      // committed on this path.
      try{ stmt.close(); stmt = null; }
      catch(final SQLException ex)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = ex.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = ex.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        ex.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(ex.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try 
      {
        try
        {
          // The delete is committed only here. A commit failure is traced but not thrown, so the
          // method still returns normally and the connection is released rather than fired.
          con.commit();
          VaultTrace.println("  INFO: Database commit done.");
        }
        catch(final SQLException e)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: Database commit failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>" );
          {
            String sSQLState = e.getSQLState();
            if( null == sSQLState ) sSQLState = "null";
            VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
          }
          {
            String sMessage  = e.getMessage();
            if( null == sMessage ) sMessage = "null";
            VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
          }
          VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
          VaultTrace.println("  ERROR: Stack trace: " );
          VaultTrace.println("  -----------------------------------------------------------");
          e.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
        }

        _IVSDBCnxPool.releaseConnection(con);
        con = null;
      }
      catch(final ENOVIVaultError e)
      {
        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
        // ignore the error!
        con = null; 
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::deleteDoc");
    }
  } // deleteDoc()

  public void frozeDocImg( final byte[] byaOId, final Vector vData) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::frozeDocImg");

    try
    {
      int iSize = 0;
      // A null or empty vData does nothing. Otherwise the same vector goes to getDocsLocation and
      // then to insertFrozenDoc, in that order.
      if( null != vData && vData.size() > 0 )
      {
        iSize = vData.size();
        getDocsLocation(vData);
        insertFrozenDoc(byaOId, vData);
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::frozeDocImg");
    }
  } // frozeDocImg()

  public void unfrozeDocImg( final byte[] byaOId, final Vector vData) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::unfrozeDocImg");

    try
    {
      int     iCatch  = 0;
      Vector  vCatch  = null;
      Vector  vCatch1 = null;
  
      // Entries are read from the frozen OId only when the caller passes no data. With caller
      // data, vCatch stays null and the loop below does not run.
      if( null == vData || vData.size() <= 0 )
      {
        vCatch = getDataFromFrozeOId(byaOId);
      }
  
      if( null != vCatch && vCatch.size() > 0 )
      {
        // The holders returned by getDataFromFrozeOId are passed to getDocsLocation before each
        // one's _svLocation is compared below.
        getDocsLocation(vCatch);
        Enumeration enu = vCatch.elements();
        if( null != enu )
        {
          while( true == enu.hasMoreElements() )
          {
            VSDocOIdLocationHolder docHolder = (VSDocOIdLocationHolder)enu.nextElement();
            // The rows deleted at the end of this iteration are still present when this count is
            // taken. A count above 1 keeps the file and skips any removal.
            if( getFrozeCount(docHolder._bvOId, docHolder._svFrozenLocation) > 1 )
            {
              docHolder._bvToBeRemoved = false;
            }
            else
            {
              if( null != docHolder._svFrozenLocation )
              {
                // A frozen location equal to the current location is kept. When the frozen
                // location is null, nothing is removed and _bvToBeRemoved is left as it was.
                if( null != docHolder._svLocation && true == docHolder._svFrozenLocation.equals(docHolder._svLocation) )
                {
                  docHolder._bvToBeRemoved = false;
                }
                else
                {
                  docHolder._bvToBeRemoved = true;
                  // Any exception from removeFile leaves this holder's rows in place, since they
                  // are deleted only after the file decision.
                  removeFile(docHolder._bvOId, docHolder._svFrozenLocation, _USOId, null);
                }
              }
            }
            // The rows of the frozen image are deleted, whether or not the holder's file was kept.
            if( null != byaOId ) this.deleteFrozeOIdRaws(byaOId);
          }
        }
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::unfrozeDocImg");
    }
  } // unfrozeDocImg()


/**
 * Main DataSource
 */
	
	
	/**
	 * Fill in the document location of each doc OId holder of the list.
	 * Stops at the first document that is not found in the database.
	 */
	public void getDocsLocation(Vector docOIds) throws ENOVIVaultError {
		// The trace opened here is closed in the finally block, so every exit, including a thrown
		// ENOVIVaultError, ends the trace.
		VaultTrace.beginMethod("VSDataSource::getDocsLocation");
		try {
			//-----------------------------------------------
			//Check parameters
			//-----------------------------------------------
			//Check doc list
			Connection cnx = null;
			StringBuffer sb = null;
			String stmt = null;
			PreparedStatement ps = null;
			Enumeration enumDocOIds = null;
			VSDocOIdLocationHolder docOIdLocHolder = null;
			byte[] bvDocOId = null;
			ResultSet rs = null;
			SQLException se = null;
			// Arguments are checked before a connection is taken, so these error paths have
			// nothing to release.
			if (null==docOIds) {
				//Bad trouble
				VaultTrace.println("  ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
			}
			else {
				enumDocOIds = docOIds.elements();
				if (null==enumDocOIds) {
					//Bad trouble
					VaultTrace.println("  ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE> Doc OId Enum is null.");
					throw new ENOVIVaultError("ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>Doc OId Enum is null.", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
				}
			}
			//-----------------------------------------------
			//Get Connection from pool using IVSDBCnxPool IF
			//-----------------------------------------------
			cnx = this.getDBConnection();
			//-----------------------------------------------
			//Prepare a statement
			//-----------------------------------------------
			//Prepare the select query
			sb = new StringBuffer();
			sb.append("SELECT DOCLOCATION");
			// The table is qualified with the upper-cased pool schema. For example, schema "vault"
			// gives "SELECT DOCLOCATION FROM VAULT.VAULTDOCUMENT WHERE OID=?". Only the OID is a
			// bound parameter.
			sb.append(" FROM "); sb.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
			sb.append(".VAULTDOCUMENT");
			sb.append(" WHERE OID=?");
			//Create the statement
			stmt = sb.toString();
			VaultTrace.println("  SELECT statement: <" + stmt + ">");
			//Create a prepareStatement with this SQL statement
			try {
				// One statement serves every document; only parameter 1 is rebound on each pass.
				ps = cnx.prepareStatement(stmt);
			}
			catch(SQLException e) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
				VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
				VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection is released.
				this.releaseDBConnection();
				ps = null;
				cnx = null;
				throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			//---------------------------------------------------------------
			//Loop thru the enum of docOId and update DocLocation Information
			//---------------------------------------------------------------
			boolean rc = true;
			// rc is shared by the loop test, hasMoreElements and rs.next(). The not-found branch
			// depends on returning before the loop test sees rc as false.
			while (true==rc) {
				//Read next Doc OId location
				rc = enumDocOIds.hasMoreElements();
				if (true!=rc) {
					break;
				}
				// Every non-null element must be a VSDocOIdLocationHolder; any other type throws
				// ClassCastException out of the method.
				docOIdLocHolder = (VSDocOIdLocationHolder) enumDocOIds.nextElement();
				//Continue only if data sounds valid
				if ((null==docOIdLocHolder) 
				   ||(null==docOIdLocHolder._bvOId)) {
					// Null holders and holders without an OId are skipped and left unchanged; they
					// do not stop the loop.
					continue;
				}
				bvDocOId = docOIdLocHolder._bvOId;
				//Set statement data
				try {
					ps.setBytes(1, bvDocOId);
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					// A failure to close the statement is ignored, so the caller gets the original
					// SQLException.
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
				//---------------------------------------------
				//Submit the statement and retrieve a rescultSet
				//---------------------------------------------
				try {
					rs = ps.executeQuery();
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: executeQuery failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
				//-------------------------------------------------
				//It should return only 1 row (or zero elt)
				//-------------------------------------------------
				try {
					// Only the first row is read. Any further rows for the same OID are ignored.
					rc = rs.next();
					if (true!=rc) {
						//Document not found: warning, stop here
						VaultTrace.println("  WARNING: Document not found!");
						rs.close();
						rs = null;
						try {
							ps.close();
							ps = null;
						}
				        catch(SQLException ce) {
						}
						this.releaseDBConnection();
						ps = null;
						cnx = null;
						// A missing document ends the whole call without an error. Holders before
						// it are filled, and holders after it keep whatever _svLocation they
						// already had.
						return;
					}
					//Document found
					VaultTrace.println("  INFO: Document found in database.");
					// A SQL NULL location is stored as a null _svLocation.
					docOIdLocHolder._svLocation = rs.getString(1);
					rs.close();
					rs = null;
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
			}//next document       
			//-----------------------------------------------
			//Close the statement and release the connection
			//-----------------------------------------------
			try {
				// An empty vector still takes a connection and reaches this point. It runs no
				// query and ends normally.
				ps.close();
				ps = null;
			}
	        catch(SQLException e) {
	    		VaultTrace.println("  ===========================================================");
	    		VaultTrace.println("  ERROR: close prepared statement failed!!!");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		VaultTrace.println("  ERROR: Error type : <SQLException>");
	    		VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
	    		VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
	    		VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
	    		VaultTrace.println("  ERROR: Stack trace: ");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		e.printStackTrace(VaultTrace._ps);
	    		VaultTrace.println("  ===========================================================");
	    		// A close failure is reported as VAULT_E_DBERROR even after every holder was
	    		// filled.
	    		this.releaseDBConnection();
	    		ps = null;
	    		cnx = null;
	    		throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			// The statement is closed before the connection goes back to the pool.
			this.releaseDBConnection();
			ps = null;
			cnx = null;
		}
		finally {
			VaultTrace.endMethod("VSDataSource::getDocsLocation");
		}
	}//getDocsLocation()
	
	/**
	 * Insert one VAULTFROZENDOC row per doc OId holder for the given froze OId.
	 * The connection is kept after a successful insert.
	 */
	public void insertFrozenDoc(byte[] frozeOId, 
			                    Vector docOIds) throws ENOVIVaultError {
		// The trace opened here is closed in the finally block on every exit.
		VaultTrace.beginMethod("VSDataSource::insertFrozenDoc");
		try {
			//-----------------------------------------------
			//Check parameters
			//-----------------------------------------------
			//Check doc list
			Connection cnx = null;
			StringBuffer sb = null;
			String stmt = null;
			PreparedStatement ps = null;
			Enumeration enumDocOIds = null;
			VSDocOIdLocationHolder docOIdLocHolder = null;
			byte[] bvDocOId = null;
			SQLException se = null;
			int currentDocFrozen = -1;
			VaultTimestamp frozeTime = null;
			// Arguments are checked before a connection is taken, so these error paths release
			// nothing.
			if (null==docOIds) {
				//Bad trouble
				VaultTrace.println("  ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
			}
			else {
				enumDocOIds = docOIds.elements();
				if (null==enumDocOIds) {
					//Bad trouble
					VaultTrace.println("  ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE> Doc OId Enum is null.");
					throw new ENOVIVaultError("ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>Doc OId Enum is null.", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
				}
			}
			//Retrieve current time
			frozeTime = new VaultTimestamp(System.currentTimeMillis());
			//-----------------------------------------------
			//Get Connection from pool using IVSDBCnxPool IF
			//-----------------------------------------------
			cnx = this.getDBConnection();
			VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
			//-----------------------------------------------
			//Prepare a statement
			//-----------------------------------------------
			//Prepare the insert query
			sb = new StringBuffer();
			// With schema "vault" this builds "INSERT INTO VAULT.VAULTFROZENDOC (OID, DOCLOCATION,
			// FROZEOID, FROZETIME) VALUES (?, ?, ?, ?)".
			sb.append("INSERT INTO "); sb.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
			sb.append(".VAULTFROZENDOC (OID, DOCLOCATION, FROZEOID, FROZETIME) ");
			sb.append(" VALUES         (  ?,         ?,           ?,        ?)");
			//Create the statement
			stmt = sb.toString();
			VaultTrace.println("  INSERT statement: <" + stmt + ">");
			//Create a prepareStatement with this SQL statement
			try {
				ps = cnx.prepareStatement(stmt);
				VaultTrace.println("  After prepareStatement");
			}
			catch(SQLException e) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
				VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
				VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				this.releaseDBConnection();
				ps = null;
				cnx = null;
				// Failures to prepare, bind or execute all map to VAULT_E_TRANSPREPAREFAILED. Only
				// the final close maps to VAULT_E_DBERROR.
				throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
			}
			//---------------------------------------------------------------
			//Loop thru the enum of docOId and insert a frozen doc row for each
			//---------------------------------------------------------------
			boolean rc = true;
			while (true==rc) {
				//Read next Doc OId location
				rc = enumDocOIds.hasMoreElements();
				if (true!=rc) {
					break;
				}
				docOIdLocHolder = (VSDocOIdLocationHolder) enumDocOIds.nextElement();
				//Continue only if data sounds valid
				if ((null==docOIdLocHolder) 
				   ||(null==docOIdLocHolder._bvOId)) {
					// Null holders and holders without an OId produce no row.
					continue;
				}
				bvDocOId = docOIdLocHolder._bvOId;
				//Set statement data
				VaultTrace.println("  Data to Insert dump: ");
				VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvDocOId) + ">");
				VaultTrace.println("    DocLocation  : <" + docOIdLocHolder._svLocation + ">");
				VaultTrace.println("    FrozeOId     : <" + VaultServices.seqToString(frozeOId)   + ">");
				VaultTrace.println("    FrozeTime    : <" + frozeTime + ">");
				try {
					if (null!=bvDocOId) {
						ps.setBytes(1, bvDocOId);
					}
					// The statement is reused, and JDBC keeps a bound parameter until it is set
					// again. Binding SQL NULL explicitly keeps an earlier row's location from
					// carrying over to a holder with no location.
					if (null!=docOIdLocHolder._svLocation) {
						ps.setString(2, docOIdLocHolder._svLocation);
					}
					else {
						ps.setNull(2, Types.VARCHAR);
					}
					// The same frozeOId is written on every row.
					ps.setBytes(3, frozeOId);
					if (null!=frozeTime) {
						ps.setTimestamp(4, frozeTime.toTimestamp());
					}
					else {
						ps.setNull(4, Types.TIMESTAMP);
					}
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					// A failure to close the statement is ignored, so the original SQLException is
					// what the caller gets.
					try {
						ps.close();
						ps = null;
					}
					catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
				}
				//---------------------------------------------
				//Submit the insert statement
				//---------------------------------------------
				try {
					// Rows are executed one at a time. On a failure, earlier rows have already
					// been sent, and whether they stay depends on the connection's commit mode.
					ps.executeUpdate();
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
					catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
				}
			}//next document       
			//-----------------------------------------------
			//Close the statement
			//-----------------------------------------------
			try {
				// On success only the statement is closed; the connection taken by getDBConnection
				// stays held. Every error path releases it.
				ps.close();
				ps = null;
			}
	        catch(SQLException e) {
	    		VaultTrace.println("  ===========================================================");
	    		VaultTrace.println("  ERROR: close prepared statement failed!!!");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		VaultTrace.println("  ERROR: Error type : <SQLException>");
	    		VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
	    		VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
	    		VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
	    		VaultTrace.println("  ERROR: Stack trace: ");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		e.printStackTrace(VaultTrace._ps);
	    		VaultTrace.println("  ===========================================================");
	    		this.releaseDBConnection();
	    		ps = null;
	    		cnx = null;
	    		throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
		}
		finally {
			VaultTrace.endMethod("VSDataSource::insertFrozenDoc");
		}
	}//insertFrozenDoc()
	

  /**
   * Counts the VAULTFROZENDOC rows whose OID and DOCLOCATION both equal the arguments. The OId
   * must be exactly 16 bytes and the location non-null, or VAULT_E_INVALIDMETHODUSE is thrown
   * before any connection is taken. Every SQL failure is rethrown as VAULT_E_DBERROR.
   */
  public int getFrozeCount(byte[] uFrozeOId, String uDocLocation) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::getFrozeCount");
    Connection cnx = null;
    ResultSet vQueryResultSet = null;
    PreparedStatement vPrepStatement = null;
    byte[] seqFrozeOId = uFrozeOId;
    int vCount = 0;
    String vQueryStatement = new String("");
    try
    {
      // A 15- or 17-byte OId is rejected here just like a null one; an empty location string
      // passes.
      if((null == seqFrozeOId) || ((null != seqFrozeOId) && (seqFrozeOId.length != 16))
         || (null == uDocLocation))
      {
        VaultTrace.println("  ERROR: VSDataSource::getFrozeCount: <VAULT_E_INVALIDMETHODUSE>");
        throw new ENOVIVaultError("ERROR: VSDataSource::getFrozeCount: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
      }
      cnx = _IVSDBCnxPool.getConnection();
      // Schema and table names cannot be bound as parameters, so the schema is upper-cased and
      // concatenated while OID and DOCLOCATION are bound through "?". For example, a schema
      // "vault" yields "VAULT.VAULTFROZENDOC".
      vQueryStatement = "SELECT COUNT(*) FROM "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTFROZENDOC WHERE OID=? AND DOCLOCATION=?";
      VaultTrace.println("  SELECT statement: <"+vQueryStatement+">");
      try
      {
        vPrepStatement = cnx.prepareStatement(vQueryStatement);
      }
      catch(SQLException SQLValidateStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: prepareStatement creation failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLValidateStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLValidateStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLValidateStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        // The banner lines go to System.out, but the stack trace goes to VaultTrace._ps.
        SQLValidateStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        // prepareStatement failed, so there is no statement to close; the connection goes to
        // fireConnection instead of releaseConnection, and cnx is nulled so the finally block does
        // not release it again.
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLValidateStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        vPrepStatement.setBytes(1, seqFrozeOId);
        vPrepStatement.setString(2, uDocLocation);
      }
      catch(SQLException SQLParmStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: prepareStatement set parameters failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLParmStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLParmStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLParmStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLParmStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          // A failure while closing is ignored, so the SQLException reported is the one that
          // caused this path.
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLParmStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        vQueryResultSet = vPrepStatement.executeQuery(); 
      }
      catch(SQLException SQLExecuteStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: executeQuery failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLExecuteStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLExecuteStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLExecuteStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLExecuteStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLExecuteStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        // COUNT(*) normally yields exactly one row, even when nothing matches; if no row comes
        // back, the method returns 0, the same value as an empty match.
        if(true != vQueryResultSet.next())
        {
          VaultTrace.println("  WARNING: No result set!");
          vQueryResultSet.close();
          try
          {
            vPrepStatement.close();
          }
          catch(SQLException ignore)
          {
          }
          // The connection is handed back through releaseDBConnection and cnx is nulled, so the
          // finally block does not also call releaseConnection on it.
          releaseDBConnection();
          cnx = null;
          return (vCount);
        }
        // Column 1 is the COUNT(*) value.
        vCount = vQueryResultSet.getInt(1);
        vQueryResultSet.close();
      }
      catch(SQLException SQLRecordset)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: retrieve data from result set failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLRecordset.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLRecordset.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLRecordset.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLRecordset.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ignore)
        {
        }
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLRecordset.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
      try
      {
        // The statement is closed before the connection goes back to the pool in the finally
        // block. A close failure is still treated as an error, even though the count has already
        // been read.
        vPrepStatement.close();
      }
      catch(SQLException SQLCloseStmt)
      {
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        System.out.println(Thread.currentThread().getName()+"  ERROR: close prepared statement failed!!!");
        System.out.println(Thread.currentThread().getName()+"  Time : <"+VSDBCnxPool.getStringTimestamp()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  DEBUG INFO: connection object reference: <"+cnx.toString()+">");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Error type : <SQLException>");
        System.out.println(Thread.currentThread().getName()+"  ERROR: SQLState   : <"+SQLCloseStmt.getSQLState()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Message    : <"+SQLCloseStmt.getMessage()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Vendor code: <"+SQLCloseStmt.getErrorCode()+">");
        System.out.println(Thread.currentThread().getName()+"  ERROR: Stack trace: ");
        System.out.println(Thread.currentThread().getName()+"  -----------------------------------------------------------");
        SQLCloseStmt.printStackTrace(VaultTrace._ps);
        System.out.println(Thread.currentThread().getName()+"  ===========================================================");
        _IVSDBCnxPool.fireConnection(cnx);
        cnx = null;
        throw new ENOVIVaultError(SQLCloseStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
    }
    catch(ENOVIVaultError e)
    {
      // ENOVIVaultError is rethrown unchanged; the finally block still runs, as it does for any
      // unchecked exception.
      throw e;
    }
    finally
    {
      // Every error path sets cnx to null after handing it to fireConnection or
      // releaseDBConnection, so only a connection that reached the end of the try is returned to
      // the pool here, and never twice.
      if(null != cnx) { _IVSDBCnxPool.releaseConnection(cnx); }
      cnx = null;
      VaultTrace.endMethod("VSDataSource::getFrozeCount");
    }
    return (vCount);
  }
  /**
   * Deletes every VAULTFROZENDOC row whose FROZEOID equals uFrozeOId. Unlike getFrozeCount, no
   * length or null check is made on the OId. Deleting zero rows is not an error, since the update
   * count is never compared. Prepare, bind and execute failures map to VAULT_E_TRANSPREPAREFAILED,
   * while a close failure maps to VAULT_E_DBERROR.
   */
  public void deleteFrozeOIdRaws(byte[] uFrozeOId) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::deleteFrozeOIdRaws");
    Connection cnx = null;
    PreparedStatement vPrepStatement = null;
    int nbUpdated = -1;
    String queryStatement = null;
    try
    {
      // Taken through getDBConnection, so each error path below returns it with
      // releaseDBConnection rather than through the pool directly.
      cnx = getDBConnection();
      VaultTrace.println("  DBSchema: <"+_IVSDBCnxPool.getDBSchema()+">");
      // Same schema upper-casing as getFrozeCount, but the filter column here is FROZEOID, not
      // OID.
      queryStatement = new String("DELETE FROM "+_IVSDBCnxPool.getDBSchema().toUpperCase()+".VAULTFROZENDOC WHERE FROZEOID=?");
      VaultTrace.println("  DELETE statement: <"+queryStatement+">");
      try
      {
        vPrepStatement = cnx.prepareStatement(queryStatement);
        VaultTrace.println("  After prepareStatement");
      }
      catch(SQLException SQLPreparedStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLPreparedStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLPreparedStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLPreparedStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLPreparedStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLPreparedStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      VaultTrace.println("  Data to Insert dump: ");
      VaultTrace.println("    Froze OId              : <"+VaultServices.seqToString(uFrozeOId)+">");
      try
      {
        // uFrozeOId is bound as raw bytes, and the trace above prints it through seqToString.
        vPrepStatement.setBytes(1, uFrozeOId);
      }
      catch(SQLException SQLParmStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLParmStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLParmStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLParmStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLParmStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try
        {
          // Close errors are swallowed so that the bind failure is what gets reported.
          vPrepStatement.close();
        }
        catch(SQLException ex)
        {
        }
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLParmStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      try
      {
        // The returned row count is kept in nbUpdated but does not affect the outcome.
        nbUpdated = vPrepStatement.executeUpdate(); 
      }
      catch(SQLException SQLExecuteStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLExecuteStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLExecuteStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLExecuteStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLExecuteStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try
        {
          vPrepStatement.close();
        }
        catch(SQLException ex)
        {
        }
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLExecuteStmt.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
      }
      try
      {
        vPrepStatement.close();
        // Cleared after a successful close, so the reference is not used again.
        vPrepStatement = null;
      }
      catch(SQLException SQLCloseStmt)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>");
        VaultTrace.println("  ERROR: SQLState   : <"+SQLCloseStmt.getSQLState()+">");
        VaultTrace.println("  ERROR: Message    : <"+SQLCloseStmt.getMessage()+">");
        VaultTrace.println("  ERROR: Vendor code: <"+SQLCloseStmt.getErrorCode()+">");
        VaultTrace.println("  ERROR: Stack trace: ");
        VaultTrace.println("  -----------------------------------------------------------");
        SQLCloseStmt.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // The statement close failed, so it is not retried; only the connection is handed back.
        releaseDBConnection();
        cnx = null;
        throw new ENOVIVaultError(SQLCloseStmt.toString(), ENOVIVaultError.VAULT_E_DBERROR);
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::deleteFrozeOIdRaws");
    }
    return;
  }

/**
 *
 * Class :          VSDataSource
 *
 * Description :    Provide tools to perform some operations on data base data.
 */









     /**
     *  Function to obtain data from frozen vault object with vault object id.
     *
     * @param pFrozenOId Frozen object ID.
     * @return Vector containing document OId and physical locations.<p>
     * @exception ENOVIVaultError Throw when error occur during process.<br>
     * <ul>
     * <li>If a database access fails return {@link ENOVIVaultError#VAULT_E_DBERROR}
     * </ul>
     */
    public Vector getDataFromFrozeOId(byte[] pFrozenOId) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::getDataFromFrozeOId");

        // Holds one VSDocOIdLocationHolder per row of VAULTFROZENDOC whose FROZEOID equals the
        // given id.
        Vector         aVFDocLocation = null;
        String         aSQLSelect = null;
        Connection     aDBConnection = null;
        PreparedStatement     aStatement = null;

        try
        {
            // get or create a new connection to data base:
            aDBConnection = getDBConnection();

            // Build select request on frozen document table:
            // OID               Where object OId is stored.
            // DOCLOCATION       Where object physical location is stored.
            aSQLSelect = new StringBuffer()
                .append("SELECT OID, DOCLOCATION")
                .append(" FROM ")
                .append(_IVSDBCnxPool.getDBSchema().toUpperCase())
                .append(".VAULTFROZENDOC")
                .append(" WHERE FROZEOID=?")
                .toString();


            // Create statement and execute request on special selected object:
            try
            {
                // The schema name is upper-cased and joined into the SQL as text; only the
                // FROZEOID value is bound as a parameter.
                aStatement = aDBConnection.prepareStatement(aSQLSelect);
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // The statement was never created, so only the connection needs releasing here.
                releaseDBConnection();
                aDBConnection = null;
                throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Index 1 is the single FROZEOID placeholder. The object id is compared as raw
                // bytes.
                aStatement.setBytes(1, pFrozenOId);
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    // Throwing from the finally block means a second SQLException from close() is
                    // dropped and the vault error is always raised. Because that finally never
                    // completes normally, the checked SQLException from close() does not escape,
                    // so the method can declare only ENOVIVaultError. The same holds at the
                    // matching blocks below.
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            ResultSet  aResultSet = null;

            try
            {
                aResultSet = aStatement.executeQuery();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: executeQuery failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            try
            {
                // No matching row gives an empty vector, never null.
                aVFDocLocation = new Vector();

                // Get data in vector from obtained result set:
                while (true == aResultSet.next())
                {
                    byte[] aDocument = null;
                    String aLocation = null;
                    String aEncryptLocation = null;

                    // The holder's second argument is always null from this query; only the OID
                    // and the plain DOCLOCATION text are filled in.
                    aEncryptLocation = (String)null;
                    aDocument = aResultSet.getBytes(1);
                    aLocation = aResultSet.getString(2);

                    // The holder takes its arguments in the order OID, encrypted location,
                    // location, which differs from the column order of the select.
                    aVFDocLocation.addElement(new VSDocOIdLocationHolder(
                        aDocument,aEncryptLocation, aLocation));
                }

                aResultSet.close();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    // Closing the statement also closes the open result set under JDBC, so a read
                    // failure part-way through the rows leaves no result set open.
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            try
            {
                // The statement is closed only after every row has been read. A failure here drops
                // the rows already collected and fails the whole call.
                aStatement.close();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                releaseDBConnection();
                aDBConnection = null;
                throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                // no code after this line is processed.
            }

            // On success the connection goes back the same way as on each SQL failure above, so
            // every SQL path leaves through releaseDBConnection.
            releaseDBConnection();
            aDBConnection = null;

            return (aVFDocLocation);
        }
        finally
        {
            // Placed in finally so that every beginMethod trace is matched by an endMethod,
            // whether the method returns or throws.
            VaultTrace.endMethod("VSDataSource::getDataFromFrozeOId");
        }
    }


    /**
     *  Function called when the object is no more reference.
     */
    public void finalize()
    {
        VaultTrace.beginMethod("VSDataSource::finalize()");
        _IVSDBCnxPool = null;
        _IVSSession = null;
        _IVSUserSession = null;
        _USOId = null;

        _ENOVIVaultProperties = null;
        _ENOVIStorageLocation = null;
        _ENOVIDocIndexation = null;

        // Any failure while releasing is swallowed so that the remaining fields below are still
        // cleared. The JVM ignores exceptions that escape finalize in any case.
        try
        {
            // A connection is released only when one is currently held.
            if (null != _DBConnection)
            {
                releaseDBConnection();
            }
        }
        catch (Exception cause)
        {
            // void on purpose!!!
        }

        _DBConnection = null;
        _ResultSetColl = null;
        _StatementColl = null;
        _AllDocLocationForUnprepare = null;
        VaultTrace.endMethod("VSDataSource::finalize()");
    }



  /**
   * Rethrows the given throwable as it is, checked or not.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable p_Throwable) throws T {
    throw (T) p_Throwable;
  }
}
