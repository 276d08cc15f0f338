// Stand-in for the vault client library's direct user-session call to another vault server,
// written from the server's calls.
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
      throw new ENOVIVaultError("ERROR: VSUserSessionRMI.abort: no vault server call yet", ENOVIVaultError.VAULT_E_NOMASTER_REF);
   }
}
