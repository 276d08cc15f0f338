package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;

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

}
