// Stand-in for the vault client library's entry to another vault server, written from the
// server's calls. A vault session is kept by the user-session OId string it is opened with; its
// user sessions are reached on the vault server of an alias, named by the setting
// VaultClient_Alias_<alias>=<host>:<port> of the properties file (see VaultProperties), or on the
// host and port the caller passes.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Hashtable;
import java.util.Vector;

public class ENOVIVaultSessionFactory
{
   public static final String ALIAS_SETTING_PREFIX = "VaultClient_Alias_";

   protected static Hashtable<String, VaultSession> _Sessions = new Hashtable<String, VaultSession>();

   public static synchronized ENOVIVaultSession getVaultSession(String usOId, String tmMarker, String tmHostName,
                                                               int tmPort, boolean isTransMaster) throws ENOVIVaultError
   {
      VaultSession l_Session = _Sessions.get(usOId);
      if (null == l_Session)
      {
         l_Session = new VaultSession(usOId);
         _Sessions.put(usOId, l_Session);
      }
      return l_Session;
   }

   public static synchronized void endVaultSession(ENOVIVaultSession session, boolean aborted) throws ENOVIVaultError
   {
      VaultSession l_Session = (VaultSession) session;
      _Sessions.remove(l_Session._USOId);
      for (VaultClientComImpl l_ComImpl : l_Session._Connections)
      {
         l_ComImpl.close();
      }
   }

   /** Connection to the vault server of an alias. */
   protected static VaultClientComImpl connectAlias(String alias) throws ENOVIVaultError
   {
      String l_Address = new VaultProperties(null, null, "client").getProperty(ALIAS_SETTING_PREFIX + alias);
      if (null == l_Address)
      {
         throw new ENOVIVaultError("ERROR: no vault server for alias <" + alias + ">: set " + ALIAS_SETTING_PREFIX + alias,
                                   ENOVIVaultError.VAULT_E_NOMASTER_REF);
      }
      int l_Colon = l_Address.lastIndexOf(':');
      return VaultClientComImpl.getVCComImplInstance(alias, l_Address.substring(0, l_Colon),
                                                     Integer.parseInt(l_Address.substring(l_Colon + 1)), true);
   }

   /** A session with vault servers, for one user-session OId. */
   protected static class VaultSession implements ENOVIVaultSession
   {
      protected String _USOId;
      protected Vector<VaultClientComImpl> _Connections = new Vector<VaultClientComImpl>();

      protected VaultSession(String usOId)
      {
         _USOId = usOId;
      }

      /** The user session of that OId on the server, created there when it has none. */
      protected ENOVIVaultUserSession open(VaultClientComImpl comImpl, byte[] usOId, byte[] ctxOId, String aliasName,
                                           String multiUser) throws ENOVIVaultError
      {
         _Connections.addElement(comImpl);
         try
         {
            comImpl.call("sendBuffer", VaultClientComImpl.request(usOId, null, "IVSUserSessionFactory", "getIVSUserSession"), null);
         }
         catch (ENOVIVaultError e)
         {
            if (ENOVIVaultError.VAULT_E_NOUSERSESSION_FOUND != e.getCode())
            {
               throw e;
            }
            VaultNode l_Request = VaultClientComImpl.request(usOId, null, "IVSUserSessionFactory", "createIVSUserSession");
            VaultNode l_Parameters = VaultClientComImpl.parameters(l_Request);
            if (null != ctxOId)
            {
               l_Parameters.create((short) 2, "CATletCtxtOId").setByteValue(ctxOId);
            }
            if (null != aliasName)
            {
               l_Parameters.create((short) 2, "VaultAliasName").setStringValue(aliasName);
            }
            l_Parameters.create((short) 2, "MultiUser").setBooleanValue("true".equals(multiUser));
            comImpl.call("sendBuffer", l_Request, null);
         }
         return new VaultUserSession(comImpl, usOId);
      }

      public ENOVIVaultUserSession getUserSession(byte[] usOId, String aliasName, byte[] ctxOId, Object reserved,
                                                  String multiUser, String serverName, String hostName, int daemonPort)
         throws ENOVIVaultError
      {
         return open(connectAlias(aliasName), usOId, ctxOId, aliasName, multiUser);
      }

      public ENOVIVaultUserSession createUserSession(byte[] usOId, byte[] ctxOId, String aliasName, Object reserved,
                                                     String multiUser, String serviceName, String hostName,
                                                     int listenPort, String tmServiceName, String tmHostName,
                                                     int tmListenPort) throws ENOVIVaultError
      {
         return open(VaultClientComImpl.getVCComImplInstance(serviceName, hostName, listenPort, true), usOId, ctxOId,
                     aliasName, multiUser);
      }

      public void endUserSession(ENOVIVaultUserSession userSession, boolean aborted) throws ENOVIVaultError
      {
         VaultUserSession l_UserSession = (VaultUserSession) userSession;
         VaultNode l_Request = VaultClientComImpl.request(l_UserSession._USOId, null, "IVSUserSessionFactory",
                                                          "removeIVSUserSession");
         VaultClientComImpl.parameters(l_Request).create((short) 2, "IsAborted").setBooleanValue(aborted);
         l_UserSession._ComImpl.call("sendBuffer", l_Request, null);
      }
   }
}
