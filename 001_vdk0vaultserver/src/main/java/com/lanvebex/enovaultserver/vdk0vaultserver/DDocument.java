/*
 * Serves one document request. It first reads named parameters from the children of the request
 * node, then dispatches on the method name to the matching IVSDocument call, always passing
 * p_bvOId as the session argument. Only readBlock fills the returned bytes. getSize adds a "Size"
 * node under the client root node, and an unknown method name raises VAULT_E_UNKNOWN_METHODE.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.Enumeration;

/**
 * Decodes one document request, given as a method name plus a node of named parameters, calls
 * the IVSDocument operation of that name for the user session of the context OId, and writes the
 * result under the client root node. writeBlock takes its data from the incoming blob, and
 * readBlock returns the block read as the reply blob.
 */
public class DDocument
{

 //==============================================//
 //===   Default constructor                    ===//
 //==============================================//

 public DDocument()
 {
   VaultTrace.beginMethod("DDocument::DDocument");
   VaultTrace.endMethod("DDocument::DDocument");
 }

 //==============================================//
 //===   decodeExecute                          ===//
 //==============================================//

 public byte[] decodeExecute( IVSDocument    p_IVSDocument,
                              String         p_svMethodName,
                              byte[]         p_bvOId,
                              byte[]         p_bvDocOId,
                              VaultNode      p_VSDocumentNode,
                              VaultNode      p_pClientRootNode,
                              byte[]         p_bvInBlob )
                       throws ENOVIVaultError
 {
   VaultTrace.beginMethod("DDocument.decodeExecute");
   // This is the reply when the method yields no block: every branch except readBlock leaves it in
   // place, so close or openWrite return this value.
   byte[] p_bvOreturn = VaultNode.NULLBYTE;

   // The whole decode and dispatch sits inside this try, so the finally ends the trace on every
   // path. p_svMethodName must not be null, because equals is called on it.
   try
   {
       // Parameters by name; for a repeated name the last value wins.
       int     p_nvOffset     = 0;
       int     p_nvLength     = 0;
       int     p_nvSize       = 0;
       // -1 is the mode passed to close when the request has no Mode child; the openRead error
       // paths pass the same -1 together with zero times.
       int     p_nvMode       = -1;
       long    p_lvWriteTime  = 0;
       long    p_lvAccessTime = 0;
       // openWrite overwrites unless the request sends OverWrite as false.
       boolean p_bvOverWrite  = true;
       // Absent attributes stay null and are passed on as null. setMandAtt leaves a null attribute
       // unchanged, so a request naming only Description changes just that one attribute.
       String  p_svName         = null;
       String  p_svDescription  = null;
       String  p_svMimeType     = null;
       String  p_svOriginalName = null;
       String  p_svOriginalPath = null;
       String  p_svOriginalHost = null;

       // Names match case-sensitively and unmatched children are skipped. For example, a child
       // named "size" leaves p_nvSize at 0, and openWrite then gets 0.
       Enumeration p_VSEnum = p_VSDocumentNode.getChildNodes();
       while (p_VSEnum.hasMoreElements())
       {
         VaultNode l_VSNode = (VaultNode) p_VSEnum.nextElement();
         String l_svName = l_VSNode.getName();
         if ("offset".equals(l_svName))            p_nvOffset       = l_VSNode.getIntValue();
         else if ("length".equals(l_svName))       p_nvLength       = l_VSNode.getIntValue();
         else if ("Size".equals(l_svName))         p_nvSize         = l_VSNode.getIntValue();
         else if ("Mode".equals(l_svName))         p_nvMode         = l_VSNode.getIntValue();
         else if ("WriteTime".equals(l_svName))    p_lvWriteTime    = l_VSNode.getLongValue();
         else if ("AccessTime".equals(l_svName))   p_lvAccessTime   = l_VSNode.getLongValue();
         else if ("OverWrite".equals(l_svName))    p_bvOverWrite    = l_VSNode.getBooleanValue();
         else if ("Name".equals(l_svName))         p_svName         = l_VSNode.getStringValue();
         else if ("Description".equals(l_svName))  p_svDescription  = l_VSNode.getStringValue();
         else if ("MimeType".equals(l_svName))     p_svMimeType     = l_VSNode.getStringValue();
         else if ("OriginalName".equals(l_svName)) p_svOriginalName = l_VSNode.getStringValue();
         else if ("OriginalPath".equals(l_svName)) p_svOriginalPath = l_VSNode.getStringValue();
         else if ("OriginalHost".equals(l_svName)) p_svOriginalHost = l_VSNode.getStringValue();
       }

       //------------------//
       //---  openRead    //
       //------------------//
       if (p_svMethodName.equals("openRead"))
       {
         try
         {
           // If opening fails, the document is closed for this session before the error
           // propagates, except in the already-opened case below.
           p_IVSDocument.openRead(p_bvOId);
         }
         catch(ENOVIVaultError l_vt)
         {
           // A VAULT_E_ALREADYOPENED error leaves the document as it is; any other closes it.
           if (ENOVIVaultError.VAULT_E_ALREADYOPENED != l_vt.getCode())
             p_IVSDocument.close(p_bvOId, 0, 0,-1);
           // The error is rethrown unchanged, so the caller sees its original code.
           throw l_vt;
         }
         catch(Throwable l_vt)
         {
           // Any other throwable, runtime exceptions included, closes the document with zero times
           // and mode -1 and is rewrapped as VAULT_E_ERROR.
           p_IVSDocument.close(p_bvOId, 0, 0,-1);
           // The cause's message is appended; a cause with no message yields text ending in
           // "openRead KO: null".
           throw new ENOVIVaultError("ERROR: DDocument.decodeExecute: openRead KO: "+l_vt.getMessage(),
                                     ENOVIVaultError.VAULT_E_ERROR);
         }
       }

       //------------------//
       //---  readBlock   //
       //------------------//
       else if (p_svMethodName.equals("readBlock"))
       { p_bvOreturn = p_IVSDocument.readBlock(p_bvOId, p_nvOffset, p_nvLength); }

       //------------------//
       //---  openWrite   //
       //------------------//
       else if (p_svMethodName.equals("openWrite"))
       { p_IVSDocument.openWrite(p_bvOId, p_nvSize, p_bvOverWrite); }

       //------------------//
       //---  writeBlock  //
       //------------------//
       else if (p_svMethodName.equals("writeBlock"))
       { p_IVSDocument.writeBlock(p_bvOId, p_bvInBlob, p_nvOffset); }

       //------------------//
       //---  close       //
       //------------------//
       else if (p_svMethodName.equals("close"))
       { p_IVSDocument.close(p_bvOId, p_lvWriteTime, p_lvAccessTime, p_nvMode); }

       //------------------//
       //---  getSize     //
       //------------------//
       else if (p_svMethodName.equals("getSize"))
       { p_pClientRootNode.create((short)2, "Size").setIntValue(p_IVSDocument.getSize(p_bvOId)); }

       //------------------//
       //---  setMandAtt  //
       //------------------//
       else if (p_svMethodName.equals("setMandAtt"))
       {
         p_IVSDocument.setMandAtt(p_bvOId, p_svName, p_svDescription, p_svMimeType,
                                  p_svOriginalName, p_svOriginalPath, p_svOriginalHost);
       }

       else
       {
         // A name matching no branch, including a differently cased one such as "OpenRead", is
         // rejected with VAULT_E_UNKNOWN_METHODE.
         VaultTrace.println("ERROR: DDocument.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!");
         throw new ENOVIVaultError("ERROR: DDocument.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!",
                                   ENOVIVaultError.VAULT_E_UNKNOWN_METHODE);
       }
   }
   finally
   {
     // Pairs with the beginMethod call, whether the method succeeds or throws.
     VaultTrace.endMethod("DDocument.decodeExecute");
   }

   // Reached only when no exception was thrown; it holds the block for readBlock and the default
   // value otherwise.
   return p_bvOreturn;
 }

}
