/*
 * Serves one user-session factory request. It first reads named parameters from the request node's
 * children, then dispatches on the method name. createIVSUserSession and getIVSUserSession write
 * the session OId under "oid", isUserSession writes an "IsUserSession" flag, and
 * removeIVSUserSession writes nothing. Every successful call returns the client root node. A
 * multi-user session gets a connection reference through addCnxRef each time it is created or
 * fetched.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.Enumeration;

/**
 * Decodes one user-session factory request, given as a method name plus a node of named
 * parameters, and calls the IVSUserSessionFactory operation of that name. The context OId of the
 * header is the user session's OId.
 */
public class DUserSessionFactory
{

 //==============================================//
 //===   Default constructor                    ===//
 //==============================================//

 public DUserSessionFactory()
 {
   VaultTrace.beginMethod("DUserSessionFactory::DUserSessionFactory");
   VaultTrace.endMethod("DUserSessionFactory::DUserSessionFactory");
 }

 //==============================================//
 //===   decodeExecute                          ===//
 //==============================================//

 public VaultNode decodeExecute( IVSUserSessionFactory p_IVSUserSessionFactory,
                                 String                p_svMethodName,
                                 byte[]                p_bvOId,
                                 byte[]                p_bvDocOId,
                                 VaultNode             p_VSFactoryNode,
                                 VaultNode             p_pClientRootNode )
                          throws ENOVIVaultError
 {
   VaultTrace.beginMethod("DUserSessionFactory.decodeExecute");

   try
   {
       // Parameters by name; for a repeated name the last value wins.
       byte[]  p_bvCATletCtxtOId   = null;
       // Names are matched case-sensitively and unknown names are skipped, so each of these keeps
       // its default unless the request sends it.
       String  p_svVaultAliasName  = null;
       boolean p_bvMultiUser       = false;
       String  p_svTMServerMarker  = null;
       String  p_svTMServerHost    = null;
       // -1 stands when TMServerPort is absent; it is only passed on when some TMServer parameter
       // arrives.
       int     p_nvTMServerPort    = -1;
       boolean p_bvIsTMServer      = false;
       // Any one of the four TMServer parameters sets this flag, and the flag selects the
       // eight-argument factory call. For example, sending only TMServerPort still uses that call,
       // with a null marker and a null host.
       boolean p_bvTMServerGiven   = false;
       // Boxed so that an absent value (null) can be told apart from false; null selects the
       // one-argument removeIVSUserSession.
       Boolean p_IsAborted         = null;

       Enumeration p_VSEnum = p_VSFactoryNode.getChildNodes();
       while (p_VSEnum.hasMoreElements())
       {
         VaultNode l_VSNode = (VaultNode) p_VSEnum.nextElement();
         String l_svName = l_VSNode.getName();
         if ("CATletCtxtOId".equals(l_svName))      p_bvCATletCtxtOId  = l_VSNode.getByteValue();
         else if ("VaultAliasName".equals(l_svName)) p_svVaultAliasName = l_VSNode.getStringValue();
         else if ("MultiUser".equals(l_svName))      p_bvMultiUser      = l_VSNode.getBooleanValue();
         else if ("IsAborted".equals(l_svName))      p_IsAborted        = Boolean.valueOf(l_VSNode.getBooleanValue());
         else if ("TMServerMarker".equals(l_svName))
         { p_svTMServerMarker = l_VSNode.getStringValue(); p_bvTMServerGiven = true; }
         else if ("TMServerHostName".equals(l_svName))
         { p_svTMServerHost = l_VSNode.getStringValue(); p_bvTMServerGiven = true; }
         else if ("TMServerPort".equals(l_svName))
         { p_nvTMServerPort = l_VSNode.getIntValue(); p_bvTMServerGiven = true; }
         else if ("IsTMServer".equals(l_svName))
         { p_bvIsTMServer = l_VSNode.getBooleanValue(); p_bvTMServerGiven = true; }
       }

       //------------------------------//
       //---  createIVSUserSession    //
       //------------------------------//
       if (p_svMethodName.equals("createIVSUserSession"))
       {
         // Without a context OId the server generates the session OId and returns it.
         if ((null == p_bvOId) || (VaultNode.NULLBYTE.length == p_bvOId.length))
         {
           // A null OId, or one of NULLBYTE's length, is replaced by a fresh 16-byte OId filled by
           // OID.getOID. Only the local reference changes, so the client learns the new value from
           // the "oid" node.
           p_bvOId = new byte[16];
           OID.getOID(p_bvOId);
         }
         IVSUserSession l_IVSUserSession = null;
         // The flag is true when at least one TMServer parameter was read, whatever its value.
         if (true == p_bvTMServerGiven)
         {
           l_IVSUserSession = p_IVSUserSessionFactory.createIVSUserSession(p_bvOId, p_bvCATletCtxtOId, p_svVaultAliasName,
                                                                           p_bvMultiUser, p_svTMServerMarker, p_svTMServerHost,
                                                                           p_nvTMServerPort, p_bvIsTMServer);
         }
         else
         {
           l_IVSUserSession = p_IVSUserSessionFactory.createIVSUserSession(p_bvOId, p_bvCATletCtxtOId, p_svVaultAliasName,
                                                                           p_bvMultiUser);
         }
         // A multi-user session is referenced by each client connection that uses it.
         if (true == p_bvMultiUser)
           p_IVSUserSessionFactory.addCnxRef(l_IVSUserSession);
         // The reply OId is read back from the session object, so a generated OId reaches the
         // client too.
         p_pClientRootNode.create((short)2, "oid").setByteValue(l_IVSUserSession.getOId());
       }

       //------------------------------//
       //---  getIVSUserSession       //
       //------------------------------//
       else if (p_svMethodName.equals("getIVSUserSession"))
       {
         // The session is fetched by the header OId.
         IVSUserSession l_IVSUserSession = p_IVSUserSessionFactory.getIVSUserSession(p_bvOId);
         // As with creation, a multi-user session gains one more connection reference for this
         // client; a single-user session gains none.
         if (true == l_IVSUserSession.isMultiUser())
           p_IVSUserSessionFactory.addCnxRef(l_IVSUserSession);
         p_pClientRootNode.create((short)2, "oid").setByteValue(l_IVSUserSession.getOId());
       }

       //------------------------------//
       //---  removeIVSUserSession    //
       //------------------------------//
       else if (p_svMethodName.equals("removeIVSUserSession"))
       {
         // The IsAborted flag is only forwarded when the request sent it.
         if (null == p_IsAborted)
           p_IVSUserSessionFactory.removeIVSUserSession(p_bvOId);
         else
           p_IVSUserSessionFactory.removeIVSUserSession(p_bvOId, p_IsAborted.booleanValue());
       }

       //------------------------------//
       //---  isUserSession           //
       //------------------------------//
       else if (p_svMethodName.equals("isUserSession"))
       {
         // Only the factory's answer is written; unlike the other branches, no session object is
         // fetched here.
         p_pClientRootNode.create((short)2, "IsUserSession")
                          .setBooleanValue(p_IVSUserSessionFactory.isUserSession(p_bvOId));
       }

       else
       {
         // A name matching no branch, case included, is rejected with VAULT_E_UNKNOWN_METHODE.
         VaultTrace.println("ERROR: DUserSessionFactory.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!");
         throw new ENOVIVaultError("ERROR: DUserSessionFactory.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!",
                                   ENOVIVaultError.VAULT_E_UNKNOWN_METHODE);
       }
   }
   finally
   {
     // Ends the trace on success and on any exception, pairing with beginMethod.
     VaultTrace.endMethod("DUserSessionFactory.decodeExecute");
   }

   // The same node that was passed in is returned, with zero or one child added depending on the
   // method.
   return p_pClientRootNode;
 }

}
