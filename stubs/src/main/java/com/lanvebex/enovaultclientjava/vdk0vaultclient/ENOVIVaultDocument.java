// Stand-in for the vault client library's document on another vault server, written from the
// server's calls: sequential block reads of its content and its mandatory attributes.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public interface ENOVIVaultDocument
{
   void openRead(boolean flag) throws ENOVIVaultError;

   int getBlockSize() throws ENOVIVaultError;

   int getSize() throws ENOVIVaultError;

   int readBlock(byte[] buffer, int offset, int length, boolean flag) throws ENOVIVaultError;

   void close(boolean flag) throws ENOVIVaultError;

   ENOVIDocMandAttHolder getMandAttr() throws ENOVIVaultError;
}
