// Stand-in for the vault client library's user session on another vault server, written from the
// server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public interface ENOVIVaultUserSession
{
   void prepare(boolean transPropagation) throws ENOVIVaultError;

   void unPrepare(boolean transPropagation) throws ENOVIVaultError;

   void commit(boolean transPropagation) throws ENOVIVaultError;

   void abort(boolean transPropagation) throws ENOVIVaultError;

   void createDocument(byte[] oid, String name, String description, String mimeType, String originalName,
                       String originalPath, String originalHost) throws ENOVIVaultError;

   ENOVIVaultDocument getDocument(byte[] oid) throws ENOVIVaultError;

   ENOVIVaultDocument getDocument(byte[] oid, boolean noRefresh) throws ENOVIVaultError;

   void removeDocument(ENOVIVaultDocument document) throws ENOVIVaultError;

   VaultTimestamp getCurrentTimestamp() throws ENOVIVaultError;

   void disallowTransMasterCall() throws ENOVIVaultError;

   void allowTransMasterCall() throws ENOVIVaultError;
}
