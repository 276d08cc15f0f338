// Stand-in for the vault client library's properties interface, written from the server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Enumeration;

public interface ENOVIVaultProperties
{
   String getProperty(String key);

   Object setProperty(String key, String value);

   Enumeration propertyNames();

   void reload(String propertiesFile, String defaultPropertiesFile, String mode) throws ENOVIVaultError;
}
