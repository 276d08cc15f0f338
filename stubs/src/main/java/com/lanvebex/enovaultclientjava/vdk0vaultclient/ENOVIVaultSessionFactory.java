// Stand-in for the vault client library's entry to another vault server, written from the
// server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public class ENOVIVaultSessionFactory
{
   public static ENOVIVaultSession getVaultSession(String usOId, String tmMarker, String tmHostName, int tmPort,
                                                   boolean isTransMaster) throws ENOVIVaultError
   {
      throw new ENOVIVaultError("ERROR: ENOVIVaultSessionFactory: no vault server call yet", ENOVIVaultError.VAULT_E_NOMASTER_REF);
   }

   public static void endVaultSession(ENOVIVaultSession session, boolean aborted) throws ENOVIVaultError
   {
   }
}
