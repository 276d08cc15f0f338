// Stand-in for the vault client library's document on another vault server, written from the
// server's calls: each call is the IVSDocument request of that name; blocks are read one after the
// other from the start.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Vector;

public class VaultDocument implements ENOVIVaultDocument
{
   protected static final int BLOCK_SIZE = 262144;

   protected VaultUserSession _UserSession;
   protected byte[] _OId;
   protected int _ReadOffset = 0;

   public VaultDocument(VaultUserSession userSession, byte[] oid)
   {
      _UserSession = userSession;
      _OId = oid;
   }

   protected VaultClientComImpl.Reply send(String method, int offset, int length) throws ENOVIVaultError
   {
      VaultNode l_Request = VaultClientComImpl.request(_UserSession._USOId, _OId, "IVSDocument", method);
      VaultNode l_Parameters = VaultClientComImpl.parameters(l_Request);
      l_Parameters.create((short) 2, "offset").setIntValue(offset);
      l_Parameters.create((short) 2, "length").setIntValue(length);
      return _UserSession._ComImpl.call("sendBuffer", l_Request, null);
   }

   public void openRead(boolean flag) throws ENOVIVaultError
   {
      send("openRead", 0, 0);
      _ReadOffset = 0;
   }

   public int getBlockSize() throws ENOVIVaultError
   {
      return BLOCK_SIZE;
   }

   public int getSize() throws ENOVIVaultError
   {
      return VaultUserSession.child(send("getSize", 0, 0)._Header, "Size").getIntValue();
   }

   public int readBlock(byte[] buffer, int offset, int length, boolean flag) throws ENOVIVaultError
   {
      byte[] l_Block = send("readBlock", _ReadOffset, length)._Blob;
      System.arraycopy(l_Block, 0, buffer, offset, l_Block.length);
      _ReadOffset += l_Block.length;
      return l_Block.length;
   }

   public void close(boolean flag) throws ENOVIVaultError
   {
      send("close", 0, 0);
   }

   public ENOVIDocMandAttHolder getMandAttr() throws ENOVIVaultError
   {
      Vector l_OIds = new Vector();
      l_OIds.addElement(_OId);
      return (ENOVIDocMandAttHolder) _UserSession.getMandAttrs(l_OIds).firstElement();
   }
}
