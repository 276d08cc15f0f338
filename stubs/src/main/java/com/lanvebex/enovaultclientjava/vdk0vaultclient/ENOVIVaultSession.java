// Stand-in for the vault client library's session with another vault server, written from the
// server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public interface ENOVIVaultSession
{
   ENOVIVaultUserSession getUserSession(byte[] usOId, String aliasName, byte[] ctxOId, Object reserved,
                                        String multiUser, String serverName, String hostName, int daemonPort)
      throws ENOVIVaultError;

   ENOVIVaultUserSession createUserSession(byte[] usOId, byte[] ctxOId, String aliasName, Object reserved,
                                           String multiUser, String serviceName, String hostName, int listenPort,
                                           String tmServiceName, String tmHostName, int tmListenPort)
      throws ENOVIVaultError;

   void endUserSession(ENOVIVaultUserSession userSession, boolean aborted) throws ENOVIVaultError;
}
