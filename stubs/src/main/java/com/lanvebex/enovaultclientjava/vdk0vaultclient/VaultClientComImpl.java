// Stand-in for the vault client library's communication class, written from the server's calls:
// the settings of outgoing calls, and one connection to a vault server over the ORB stand-in.
// call sends a request (a VaultNode header and a blob) and returns the reply; an error the
// server answers comes back as ENOVIVaultError with the server's code and stacked errors.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import IE.Iona.OrbixWeb.CORBA.Client;
import java.lang.reflect.Field;

public class VaultClientComImpl
{
   public static boolean m_bvIsInServer = false;
   protected static int _RequestTimeout = 60000;
   protected static int _UltraMinRequestTimeout = 10000;
   protected static int _MaxConnectRetries = 3;

   /** A reply: its header tree and its blob. */
   public static class Reply
   {
      public VaultNode _Header;
      public byte[] _Blob;
   }

   protected String _ServiceName;
   protected String _HostName;
   protected int _ListenPort;
   protected Client _Client = null;

   protected VaultClientComImpl(String serviceName, String hostName, int listenPort)
   {
      _ServiceName = serviceName;
      _HostName = hostName;
      _ListenPort = listenPort;
   }

   public static int getRequestTimeout() { return _RequestTimeout; }

   public static void setRequestTimeout(int timeout) { _RequestTimeout = timeout; }

   public static int getUltraMinRequestTimeout() { return _UltraMinRequestTimeout; }

   public static void setUltraMinRequestTimeout(int timeout) { _UltraMinRequestTimeout = timeout; }

   public static int getMaxConnectRetries() { return _MaxConnectRetries; }

   public static void setMaxConnectRetries(int retries) { _MaxConnectRetries = retries; }

   /** Connects to the vault server that listens on hostName:listenPort. */
   public static VaultClientComImpl getVCComImplInstance(String serviceName, String hostName, int listenPort,
                                                         boolean newInstance) throws ENOVIVaultError
   {
      VaultClientComImpl l_ComImpl = new VaultClientComImpl(serviceName, hostName, listenPort);
      l_ComImpl.connect();
      return l_ComImpl;
   }

   protected void connect() throws ENOVIVaultError
   {
      Exception l_Failure = null;
      for (int i = 0; i <= Math.max(0, _MaxConnectRetries); i++)
      {
         try
         {
            _Client = new Client(_HostName, _ListenPort);
            return;
         }
         catch (Exception e)
         {
            l_Failure = e;
         }
      }
      throw new ENOVIVaultError("ERROR: no vault server at <" + _HostName + ":" + _ListenPort + ">: " + l_Failure,
                                ENOVIVaultError.VAULT_E_NOMASTER_REF);
   }

   public void close()
   {
      try
      {
         _Client.close();
      }
      catch (Exception e)
      {
      }
   }

   /** Header of a request: its version, context, oid, interface, method and parameters. */
   public static VaultNode request(byte[] context, byte[] oid, String interfaceName, String method)
   {
      VaultNode l_Root = new VaultNode((short) 1, "request");
      l_Root._version = "05.07.02";
      l_Root.create((short) 2, "context").setByteValue(null == context ? VaultNode.NULLBYTE : context);
      l_Root.create((short) 2, "oid").setByteValue(null == oid ? VaultNode.NULLBYTE : oid);
      l_Root.create((short) 2, "interface").setStringValue(interfaceName);
      l_Root.create((short) 2, "method").setStringValue(method);
      l_Root.create((short) 1, "parameters");
      return l_Root;
   }

   /** The parameters node of a request header. */
   public static VaultNode parameters(VaultNode request)
   {
      for (java.util.Enumeration e = request.getChildNodes(); e.hasMoreElements();)
      {
         VaultNode l_Child = (VaultNode) e.nextElement();
         if ("parameters".equals(l_Child.getName()))
         {
            return l_Child;
         }
      }
      return null;
   }

   /** Sends the request with the operation given (sendBuffer, sendHPBuffer, sendCommitBuffer...). */
   public synchronized Reply call(String operation, VaultNode request, byte[] blob) throws ENOVIVaultError
   {
      Object l_Out;
      try
      {
         l_Out = _Client.invoke(operation, request.toString(), (null == blob) ? VaultNode.NULLBYTE : blob);
      }
      catch (Exception e)
      {
         throw error(e);
      }
      Reply l_Reply = new Reply();
      l_Reply._Header = VaultNode.fromString((String) field(l_Out, "commonMessage"));
      l_Reply._Blob = (byte[]) field(l_Out, "setOfBuffer");
      return l_Reply;
   }

   protected static Object field(Object object, String name)
   {
      try
      {
         Field l_Field = object.getClass().getField(name);
         return l_Field.get(object);
      }
      catch (ReflectiveOperationException e)
      {
         return null;
      }
   }

   /** The server's error (an IDL exception holding VaultORBError structs) as ENOVIVaultError. */
   protected static ENOVIVaultError error(Exception e)
   {
      Object[] l_Errors = (Object[]) field(e, "errors");
      if ((null == l_Errors) || (0 == l_Errors.length))
      {
         return new ENOVIVaultError("ERROR: vault server call failed: " + e, ENOVIVaultError.VAULT_E_OFFLINE);
      }
      ENOVIVaultError l_Error = null;
      for (Object l_Struct : l_Errors)
      {
         ENOVIVaultError l_One = new ENOVIVaultError((String) field(l_Struct, "message"),
                                                     ((Integer) field(l_Struct, "code")).intValue());
         if (null == l_Error)
         {
            l_Error = l_One;
         }
         else
         {
            l_Error.addError(l_One);
         }
      }
      return l_Error;
   }
}
