// Stand-in for the vault client library's direct user-session call to another vault server,
// written from the server's calls: abort is the IVSUserSession abort request on that server.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public class VSUserSessionRMI
{
   protected VaultClientComImpl _ComImpl;

   public VSUserSessionRMI(VaultClientComImpl comImpl)
   {
      _ComImpl = comImpl;
   }

   public void abort(byte[] usOId, boolean transPropagation) throws ENOVIVaultError
   {
      try
      {
         new VaultUserSession(_ComImpl, usOId).abort(transPropagation);
      }
      finally
      {
         _ComImpl.close();
      }
   }
}
