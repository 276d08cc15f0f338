// Stand-in for the vault client library's user session on another vault server, written from the
// server's calls: each call is the IVSUserSession request of that name, sent to that server.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Enumeration;
import java.util.Vector;

public class VaultUserSession implements ENOVIVaultUserSession
{
   protected VaultClientComImpl _ComImpl;
   protected byte[] _USOId;
   protected boolean _TransMasterCallAllowed = true;

   public VaultUserSession(VaultClientComImpl comImpl, byte[] usOId)
   {
      _ComImpl = comImpl;
      _USOId = usOId;
   }

   protected VaultNode request(byte[] oid, String method)
   {
      return VaultClientComImpl.request(_USOId, oid, "IVSUserSession", method);
   }

   protected VaultNode send(String operation, VaultNode request) throws ENOVIVaultError
   {
      return _ComImpl.call(operation, request, null)._Header;
   }

   protected void transaction(String operation, String method, boolean transPropagation) throws ENOVIVaultError
   {
      VaultNode l_Request = request(null, method);
      VaultClientComImpl.parameters(l_Request).create((short) 2, "TransPropagation").setBooleanValue(transPropagation);
      send(operation, l_Request);
   }

   public void prepare(boolean transPropagation) throws ENOVIVaultError
   {
      transaction("sendBuffer", "prepare", transPropagation);
   }

   public void unPrepare(boolean transPropagation) throws ENOVIVaultError
   {
      transaction("sendBuffer", "unPrepare", transPropagation);
   }

   public void commit(boolean transPropagation) throws ENOVIVaultError
   {
      transaction("sendCommitBuffer", "commit", transPropagation);
   }

   public void abort(boolean transPropagation) throws ENOVIVaultError
   {
      transaction("sendBuffer", "abort", transPropagation);
   }

   public void createDocument(byte[] oid, String name, String description, String mimeType, String originalName,
                              String originalPath, String originalHost) throws ENOVIVaultError
   {
      VaultNode l_Request = request(oid, "createDocument");
      VaultNode l_Parameters = VaultClientComImpl.parameters(l_Request);
      String[][] l_Values = { { "Name", name }, { "Description", description }, { "MimeType", mimeType },
                              { "OriginalName", originalName }, { "OriginalPath", originalPath },
                              { "OriginalHost", originalHost } };
      for (String[] l_Value : l_Values)
      {
         if (null != l_Value[1])
         {
            l_Parameters.create((short) 2, l_Value[0]).setStringValue(l_Value[1]);
         }
      }
      send("sendBuffer", l_Request);
   }

   public ENOVIVaultDocument getDocument(byte[] oid) throws ENOVIVaultError
   {
      return getDocument(oid, false);
   }

   public ENOVIVaultDocument getDocument(byte[] oid, boolean noRefresh) throws ENOVIVaultError
   {
      VaultNode l_Request = request(null, "getDocument");
      VaultNode l_Parameters = VaultClientComImpl.parameters(l_Request);
      l_Parameters.create((short) 2, "oid").setByteValue(oid);
      l_Parameters.create((short) 2, "NoRefresh").setBooleanValue(noRefresh);
      send("sendBuffer", l_Request);
      return new VaultDocument(this, oid);
   }

   public void removeDocument(ENOVIVaultDocument document) throws ENOVIVaultError
   {
      VaultNode l_Request = request(null, "removeDocument");
      VaultClientComImpl.parameters(l_Request).create((short) 2, "oid").setByteValue(((VaultDocument) document)._OId);
      send("sendBuffer", l_Request);
   }

   public VaultTimestamp getCurrentTimestamp() throws ENOVIVaultError
   {
      VaultNode l_Reply = send("sendBuffer", request(null, "getCurrentTimestamp"));
      return VaultTimestamp.valueOf(child(l_Reply, "CurrentTimestamp").getStringValue());
   }

   public void disallowTransMasterCall() throws ENOVIVaultError
   {
      _TransMasterCallAllowed = false;
   }

   public void allowTransMasterCall() throws ENOVIVaultError
   {
      _TransMasterCallAllowed = true;
   }

   /** The mandatory attributes of the documents, in the order of the OIds given. */
   public Vector getMandAttrs(Vector oids) throws ENOVIVaultError
   {
      VaultNode l_Request = request(null, "getMandAttrs");
      VaultNode l_List = VaultClientComImpl.parameters(l_Request).create((short) 3, "SequenceOfOId");
      for (int i = 0; i < oids.size(); i++)
      {
         l_List.create((short) 2, "oid").setByteValue((byte[]) oids.elementAt(i));
      }
      VaultNode l_Reply = send("sendBuffer", l_Request);
      Vector l_Holders = new Vector();
      for (Enumeration e = child(l_Reply, "SequenceOfENOVIMandAttHolder").getChildNodes(); e.hasMoreElements();)
      {
         VaultNode l_Node = (VaultNode) e.nextElement();
         l_Holders.addElement(new ENOVIDocMandAttHolder(child(l_Node, "OId").getByteValue(),
                                                        child(l_Node, "EXTOId").getByteValue(),
                                                        child(l_Node, "Name").getStringValue(),
                                                        child(l_Node, "Description").getStringValue(),
                                                        child(l_Node, "MimeType").getStringValue(),
                                                        child(l_Node, "LocationPath").getStringValue(),
                                                        child(l_Node, "Size").getIntValue(),
                                                        child(l_Node, "OriginalName").getStringValue(),
                                                        child(l_Node, "OriginalPath").getStringValue(),
                                                        child(l_Node, "OriginalHost").getStringValue(),
                                                        timestamp(child(l_Node, "CreationTimestamp")),
                                                        timestamp(child(l_Node, "LastModTimestamp")),
                                                        child(l_Node, "AttDocVersOId").getByteValue(),
                                                        child(l_Node, "Status").getIntValue()));
      }
      return l_Holders;
   }

   protected static VaultTimestamp timestamp(VaultNode node)
   {
      String l_Text = node.getStringValue();
      return ((null == l_Text) || l_Text.isEmpty()) ? null : VaultTimestamp.valueOf(l_Text);
   }

   protected static VaultNode child(VaultNode node, String name)
   {
      for (Enumeration e = node.getChildNodes(); e.hasMoreElements();)
      {
         VaultNode l_Child = (VaultNode) e.nextElement();
         if (name.equals(l_Child.getName()))
         {
            return l_Child;
         }
      }
      return null;
   }
}
