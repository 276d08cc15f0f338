// Stand-in for the vault client library's properties file reader, written from the server's
// calls. The file is read at construction and again by reload. When the path given does not
// exist (the server passes "null/null"), the file named by the system property
// vault.properties is read.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class VaultProperties implements ENOVIVaultProperties
{
   public static final String PROPERTIES_FILE_SETTING = "vault.properties";

   protected Properties _Properties = new Properties();
   protected String _FileName = null;
   protected String _Mode = null;

   public VaultProperties(String propertiesFile, String defaultPropertiesFile, String mode) throws ENOVIVaultError
   {
      _Mode = mode;
      _FileName = propertiesFile;
      if ((null == _FileName) || !new File(_FileName).isFile())
      {
         _FileName = System.getProperty(PROPERTIES_FILE_SETTING);
      }
      load();
   }

   protected void load() throws ENOVIVaultError
   {
      if ((null == _FileName) || !new File(_FileName).isFile())
      {
         throw new ENOVIVaultError("ERROR: VaultProperties: no " + _Mode + " properties file <" + _FileName
                                   + ">, set " + PROPERTIES_FILE_SETTING, ENOVIVaultError.VAULT_E_MISSINGPROPERTY);
      }
      Properties l_Properties = new Properties();
      try (InputStream in = new FileInputStream(_FileName))
      {
         l_Properties.load(in);
      }
      catch (IOException e)
      {
         throw new ENOVIVaultError("ERROR: VaultProperties: cannot read <" + _FileName + ">: " + e.getMessage(),
                                   ENOVIVaultError.VAULT_E_IOERROR);
      }
      synchronized (this)
      {
         _Properties.clear();
         _Properties.putAll(l_Properties);
      }
   }

   public String getProperty(String key)
   {
      return _Properties.getProperty(key);
   }

   public Object setProperty(String key, String value)
   {
      return _Properties.setProperty(key, value);
   }

   public Enumeration propertyNames()
   {
      return _Properties.propertyNames();
   }

   public void reload(String propertiesFile, String defaultPropertiesFile, String mode) throws ENOVIVaultError
   {
      if ((null != propertiesFile) && new File(propertiesFile).isFile())
      {
         _FileName = propertiesFile;
      }
      load();
   }
}
