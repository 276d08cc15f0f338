// Stand-in for the vault client library's cache status record, written from the server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public class VaultCacheInfo
{
   public byte[] _DocId;
   public int _DocState;
}
