/*
 * Decodes one user-session request and runs it against an IVSUserSession, then writes the reply
 * into a client VaultNode tree. decodeExecute picks the operation by an exact match on the method
 * name. It reads the operation's parameters from the named child nodes of the request node, calls
 * the session, and appends result nodes under the client root node. The operations are transaction
 * control, document reads and block reads, creation and removal, change and deletion queries,
 * attribute and cache-state queries, and image freezing. Several branches switch off the session's
 * refresh-document-for-cache mode for one call and put the earlier mode back in a finally block.
 * Block reads rely on the client calling again with a growing offset until no data remains.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.jnivault.OID;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.IVaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultCacheInfo;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stateless dispatcher: it keeps no fields, so every value comes from the call arguments and all
 * results go into the client root node or the returned byte array.
 */
public class DUserSession
{

 //==============================================//
 //===   Default constructor                    ===//
 //==============================================//

 public DUserSession()
 {
   // Only traces entry and exit; there is nothing to initialise.
   VaultTrace.beginMethod("DUserSession::DUserSession");
   VaultTrace.endMethod("DUserSession::DUserSession");
 }

 //==============================================//
 //===   decodeExecute                          ===//
 //==============================================//

 public byte[] decodeExecute( IVSUserSession p_IVSUserSession,
                              String         p_svMethodName,
                              byte[]         p_bvOId,
                              byte[]         p_bvDocOId,
                              VaultNode      p_VSUserSessionNode,
                              VaultNode      p_pClientRootNode )
                       throws ENOVIVaultError
 {
   // p_bvOId is passed on to document calls as the caller's OId and p_bvDocOId names the target
   // document, except where a branch reads the document OId from an "oid" child node instead. The
   // returned bytes are VaultNode.NULLBYTE for every operation except getDocContent, which returns
   // the block it read. An unmatched method name ends in VAULT_E_UNKNOWN_METHODE.
   VaultTrace.beginMethod("DUserSession.decodeExecute");
   // Declare the return value.
   byte[] p_bvOreturn = VaultNode.NULLBYTE;

   // The method end is traced whatever the outcome.
   try
   {
       //------------------//
       //---  close       //
       //------------------//
       if (p_svMethodName.equals("close"))
       { p_IVSUserSession.close(); }

       //------------------//
       //---  undo        //
       //------------------//
       else if (p_svMethodName.equals("undo"))
       { p_IVSUserSession.undo(); }

       //------------------//
       //---  abort       //
       //------------------//
       else if (p_svMethodName.equals("abort"))
       {
         // By default transactional propagation is used.
         boolean l_bTransPropagation = true;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();
         
         // A missing child enumeration leaves propagation at its default of true; if
         // TransPropagation appears more than once, the last occurrence wins because the loop
         // keeps overwriting the flag.
         if (null != p_VSEnum)
         {
             // Retrieve the parameters from the received node
             while (true == p_VSEnum.hasMoreElements())
             {
                 // Child node.
                 VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                 // TransPropagation
                 if ("TransPropagation".equals(p_VSNode.getName()))
                 { l_bTransPropagation = p_VSNode.getBooleanValue(); }
             }
         }
         // Children other than TransPropagation are ignored, so abort receives only the
         // propagation flag.
         p_IVSUserSession.abort(l_bTransPropagation);
       }

       //------------------//
       //---  prepare     //
       //------------------//
       else if (p_svMethodName.equals("prepare"))
       {
         // By default transactional propagation is used.
         boolean l_bTransPropagation = true;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();
         
         // Same parsing as abort: the default is true, a null enumeration is tolerated, and the
         // last TransPropagation node wins.
         if (null != p_VSEnum)
         {
             // Retrieve the parameters from the received node
             while (true == p_VSEnum.hasMoreElements())
             {
                 // Child node.
                 VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                 // TransPropagation
                 if ("TransPropagation".equals(p_VSNode.getName()))
                 { l_bTransPropagation = p_VSNode.getBooleanValue(); }
             }
         }
         // Only the propagation flag is forwarded; prepare takes no other request parameters.
         p_IVSUserSession.prepare(l_bTransPropagation);
       }

       //------------------//
       //---  unPrepare   //
       //------------------//
       else if (p_svMethodName.equals("unPrepare"))
       {
         // By default transactional propagation is used.
         boolean l_bTransPropagation = true;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();
         
         // Same TransPropagation parsing as abort and prepare, with the same default of true.
         if (null != p_VSEnum)
         {
           // Retrieve the parameters from the received node
           while (true == p_VSEnum.hasMoreElements())
           {
             // Child node
             VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                 // TransPropagation
                 if ("TransPropagation".equals(p_VSNode.getName()))
                 { l_bTransPropagation = p_VSNode.getBooleanValue(); }
           }
         }
         // Forwards the parsed flag, which defaults to true when the client sent no
         // TransPropagation node.
         p_IVSUserSession.unPrepare(l_bTransPropagation);
       }

       //------------------//
       //---  commit      //
       //------------------//
       else if (p_svMethodName.equals("commit"))
       {
         // By default transactional propagation is used.
         boolean l_bTransPropagation = true;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();
         
         // The parameters are parsed before the offline check, so a refused commit still walks the
         // request nodes but never reaches the session.
         if (null != p_VSEnum)
         {
           // Retrieve the parameters from the received node
           while (true == p_VSEnum.hasMoreElements())
           {
             // Child node
             VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

             // TransPropagation
             if ("TransPropagation".equals(p_VSNode.getName()))
             { l_bTransPropagation = p_VSNode.getBooleanValue(); }
            }
         }
         
         // Exception if commit is not allowed.
         if (true != VaultServerMain._VaultServerMain.m_VSComImpl.isCommitReqAllowed())
         {
           // These trace lines mark the refusal in the server log before the error goes back to
           // the client.
           VaultTrace.println("---------  EXCEPTION BEGIN ---------");
           VaultTrace.println("INFO: Commit request not allowed.");
           VaultTrace.println("INFO: VaultServer is offline.");
           VaultTrace.println("INFO: ERROR: <VAULT_E_OFFLINE>.");
           VaultTrace.println("---------  EXCEPTION END   ---------");
           Object l_Obj = null;
           // Thrown when the server-wide instance held in VaultServerMain._VaultServerMain reports
           // that commit requests are not allowed; p_IVSUserSession.commit is then skipped
           // entirely.
           throw new ENOVIVaultError( "Exception in DUserSession::decodeExecute: "
                                      + "<VAULT_E_OFFLINE>.",
                                      ENOVIVaultError.VAULT_E_OFFLINE);
         }

         // Commit the session
         p_IVSUserSession.commit(l_bTransPropagation);
       }

       //-----------------------//
       //---  getDocument      //
       //-----------------------//
       else if (p_svMethodName.equals("getDocument"))
       {
         // OID of the document to get.
         byte[] p_bv = VaultNode.NULLBYTE;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();
         
         // Flag indicating that the cached documents ref will be refreshed or not.
         // By default : Yes.
         boolean l_bFlagNoRefresh = false;

         // The target document comes from the "oid" child node, not from p_bvDocOId; if no such
         // node is sent, VaultNode.NULLBYTE is passed to getDocumentByOId.
         if (null != p_VSEnum)
         {
           // Retrieve the parameters from the received node
           while (true == p_VSEnum.hasMoreElements())
           {
             VaultNode l_VSNode = (VaultNode) p_VSEnum.nextElement();

             // OID of the document to get.
             if ("oid".equals( l_VSNode.getName()))
             { p_bv = l_VSNode.getByteValue(); }

             // Flag indicating that the cached documents ref will be refreshed or not.
             else if ("NoRefresh".equals(l_VSNode.getName()))
             { l_bFlagNoRefresh = l_VSNode.getBooleanValue(); }
           }
         }
         
         // Get current "Refresh cache" flag mode
         boolean l_bInitialFlagRefreshDocForCache = p_IVSUserSession.isRefreshDocForCacheEnabled();
         // It stays null only if the try block throws, and in that case the exception leaves the
         // method before the reply is built.
         VaultTimestamp pDocCreationTimestamp = null;

         // The try/finally makes sure the session's refresh mode is restored even when the lookup
         // throws, so one NoRefresh request does not change the mode for later calls.
         try
         {
           // NoRefresh=true turns refresh off just for this lookup; false keeps whatever mode the
           // session already had.
           if(true == l_bFlagNoRefresh)
           { p_IVSUserSession.disableRefreshDocForCache(); }

           //--------------------------------------//
           //--- Retrieve document creationTS    ---//
           //--------------------------------------//
           pDocCreationTimestamp  = p_IVSUserSession.getDocumentByOId(p_bv).getCreationTimestamp(p_bvOId);
         }

         finally
         {
           // Restore the initial Refresh cache mode
           if (true == l_bInitialFlagRefreshDocForCache)
           { p_IVSUserSession.enableRefreshDocForCache(); }
           else
           { p_IVSUserSession.disableRefreshDocForCache(); }
         }

         //-----------------------//
         //--- Return document ---//
         //-----------------------//
         String     p_lv = pDocCreationTimestamp.toString();
         // The reply is an IVSDocument node (kind code 1) holding a single CreationTimestamp value
         // (kind code 2) in VaultTimestamp string form.
         p_pClientRootNode.create((short)1, "IVSDocument")
                          .create((short)2, "CreationTimestamp")
                          .setStringValue(p_lv);
       }

       //--------------------------//
       //--- End   getDocument  ---//
       
       else if (p_svMethodName.equals("getDocOpenRead"))
       {
         // Flag indicating that the cached documents ref will be refreshed or not.
         boolean l_bFlagNoRefresh = false;

         //-----------------------//
         //--- Return document ---//
         //-----------------------//

         int p_nvDocSize = 0;
         // These defaults are what the reply carries when no document exists for p_bvDocOId.
         VaultTimestamp p_pDocCreationTimestamp = null;
         // -1 is a sentinel: the reply includes GMTLastModTimestamp only when the value has been
         // replaced by a non-negative time read from the document.
         long  p_nvDocLastModTimestamp = -1;
         String p_svLocationPath = null;
         String p_svDocName = null;
         long p_nvDocLastContentAccessTimestamp = 0;
         long p_nvDocLastContentModifTimestamp = 0;

         // Kept outside the inner try so that the error handlers can close the document that was
         // opened.
         IVSDocument p_pIVSDocument = null;

         // Vault name
         String p_svVaultAliasName = null;
         // Vault server name
         String p_svVaultSeverName = null;
         // Vault server host name
         String p_svVaultSeverHostName = null;
         // Vault server port
         int    p_nvVaultSeverDaemonPort =-1;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

        // A null enumeration leaves every location parameter at null or -1, and openNSRead
        // receives those values.
        if (null != p_VSEnum)
         {
              while (true == p_VSEnum.hasMoreElements())
              {
                    // Node names are matched case-sensitively; unknown names are skipped without
                    // error.
                    VaultNode l_VSNode = (VaultNode) p_VSEnum.nextElement();

                    // Flag indicating that the cached documents ref will be refreshed or not.
                    if ("NoRefresh".equals( l_VSNode.getName()))
                    { l_bFlagNoRefresh = l_VSNode.getBooleanValue(); }

                    // VaultAliasName
                    else if ("VaultAliasName".equals(l_VSNode.getName()))
                    { p_svVaultAliasName = l_VSNode.getStringValue(); }

                    // VaultServer_Name
                    else if ("VaultServer_Name".equals(l_VSNode.getName()))
                    { p_svVaultSeverName = l_VSNode.getStringValue(); }

                    // VaultServer_HostName
                    else if ("VaultServer_HostName".equals(l_VSNode.getName()))
                    { p_svVaultSeverHostName = l_VSNode.getStringValue(); }

                    // VaultServer_DaemonPort
                    else if ("VaultServer_DaemonPort".equals(l_VSNode.getName()))
                    { p_nvVaultSeverDaemonPort = l_VSNode.getIntValue(); }
               } // end while
         }

         // Get current "Refresh cache" flag mode
         boolean l_bInitialFlagRefreshDocForCache = p_IVSUserSession.isRefreshDocForCacheEnabled();

         // The refresh mode is captured first and restored in the finally block, whether the open
         // succeeds or throws.
         try
         {
              // Refresh is disabled on the session here, and the same flag is also passed to
              // openNSRead.
              if(true == l_bFlagNoRefresh)
              { p_IVSUserSession.disableRefreshDocForCache(); }

              //--------------------------------------//
              //--- Retrieve document location path  ---//
              //--------------------------------------//
              p_pIVSDocument = p_IVSUserSession.getDocumentByOId(p_bvDocOId);

              // When no document matches p_bvDocOId, nothing is opened and the reply falls back to
              // the defaults above: Size 0, Name "", no LocationPath and no timestamps.
              if (null != p_pIVSDocument)
              {
                    // The handlers below decide whether the document must be closed again before
                    // the error reaches the client.
                    try
                    {
                    // Lock the document while it is opened and its attributes are read.
                    synchronized (p_pIVSDocument)
                    {
                    // The document is cast to VSDocument so that openNSRead can receive the
                    // client's vault alias, server name, host and daemon port along with the
                    // refresh flag.
                    VSDocument p_pVSDocument = ((VSDocument) p_pIVSDocument).openNSRead( p_bvOId,
                                                                                      l_bFlagNoRefresh,
                                                                                      p_svVaultAliasName,
                                                                                      p_svVaultSeverName,
                                                                                      p_svVaultSeverHostName,
                                                                                      p_nvVaultSeverDaemonPort);
                    if (null == p_pVSDocument)
                     VaultTrace.println("WARNING: DUserSession: openNSRead return is null!");

                     // The size, location, name and timestamps are copied while still holding the
                     // document's lock, so they come from the same open.
                     p_nvDocSize = p_pVSDocument._nvSize;

                     p_svLocationPath = p_pVSDocument._svLocation;

                     // A null location is only logged; the reply then simply omits the
                     // LocationPath node.
                     if (null == p_svLocationPath)
                     VaultTrace.println("WARNING: DUserSession: returned LocationPath is null!");

                    p_pDocCreationTimestamp   = p_pVSDocument._dvCreationTimestamp;

                    p_svDocName               = p_pVSDocument._svName;
                         // The last-modification time is sent as a GMT long, which also moves
                         // p_nvDocLastModTimestamp off its -1 sentinel.
                         p_nvDocLastModTimestamp   = p_pVSDocument._dvLastModTimestamp.getGMTTime();

                    // These two content-access values are always sent, and they stay 0 when no
                    // document was found.
                    p_nvDocLastContentAccessTimestamp = p_pVSDocument._nvLastContentAccess;
                    p_nvDocLastContentModifTimestamp = p_pVSDocument._nvLastContentModif;
                    } // end of synchronized.

                    }
                    catch(ENOVIVaultError ex)
                    {
                       // Without braces the second if belongs to the first: the document is closed
                       // only when the error is not VAULT_E_ALREADYOPENED and the document is
                       // non-null.
                       if (ENOVIVaultError.VAULT_E_ALREADYOPENED != ex.getCode())
                       if(null != p_pIVSDocument)
                          p_pIVSDocument.close(p_bvOId, 0, 0,-1);
                       // The original vault error is rethrown unchanged, whether or not the
                       // document was closed.
                       throw ex;
                    }
                    catch(Throwable l_vt)
                    {
                          // Unknown exception returned when opening the document
                              if(null != p_pIVSDocument)
                         p_pIVSDocument.close(p_bvOId, 0, 0,-1);
                           // Any other throwable closes the document and is rewrapped as
                           // VAULT_E_ERROR carrying its message.
                           throw new ENOVIVaultError("ERROR: DDocument.decodeExecute: openRead KO: "+l_vt.getMessage(),
                                                     ENOVIVaultError.VAULT_E_ERROR);
                    }
              }
         }

         finally
         {
             // Restore the initial Refresh cache mode
             if (true == l_bInitialFlagRefreshDocForCache)
             { p_IVSUserSession.enableRefreshDocForCache(); }
             else
             { p_IVSUserSession.disableRefreshDocForCache(); }
         }

         //IVSDocument
         // Reply
         VaultNode p_iSVDocNode = p_pClientRootNode.create((short)1, "IVSDocument");
         // Size
         p_iSVDocNode.create((short)2, "Size").setIntValue(p_nvDocSize);
         // if not null LocationPath
         if (null != p_svLocationPath)
         p_iSVDocNode.create((short)2, "LocationPath").setStringValue(p_svLocationPath);
         // Name
         if (null == p_svDocName)
         p_svDocName = "";
         // Name is always present in the reply; a null name is sent as an empty string.
         p_iSVDocNode.create((short)2, "Name").setStringValue(p_svDocName);
         // if not null CreationTimestamp
         if (null != p_pDocCreationTimestamp)
         {
          // The name variable is reused for the timestamp text here, which is safe because the
          // Name node has already been written.
          p_svDocName = p_pDocCreationTimestamp.toString();
          p_iSVDocNode.create((short)2, "CreationTimestamp").setStringValue(p_svDocName);
         }
         // Example: with no document the value stays -1, so the GMTLastModTimestamp node is left
         // out; after a successful open it holds the GMT time and is sent.
         if (0 <= p_nvDocLastModTimestamp)
         {
          long p_nvDocLastModTS= p_nvDocLastModTimestamp;
          p_iSVDocNode.create((short)2, "GMTLastModTimestamp").setLongValue(p_nvDocLastModTS);
         }

         // Last document content access and modification.
         p_iSVDocNode.create((short)2, "LastContentAccess").setLongValue(p_nvDocLastContentAccessTimestamp);
         // Both content timestamps are written unconditionally, so clients always see them, with 0
         // when no document was opened.
         p_iSVDocNode.create((short)2, "LastContentModif").setLongValue(p_nvDocLastContentModifTimestamp);

       }// End getDocOpenRead

       //-----------------------------//
       //--- Start   getDocContent. ///
       //---------------------------///

       else if (p_svMethodName.equals("getDocContent"))
       {
         // Param.
         int p_nvOffset = 0;
         // length is the number of bytes requested in this block; it stays 0 when the client sends
         // no length node.
         int p_nvLength = 0;
         // On the first call (offset 0) the size is read from the document; on later calls it
         // comes from the client's "Size" node, so the client must send back the Size it received.
         int p_nvSize = 0;
         // DataRemaining tells the client whether to ask for another block at the next offset.
         boolean p_bvDataRemaining = false;
         int l_vOffset = 0;

         // Doc creation timestamp.
         VaultTimestamp l_vpDocCreationTimestamp = null;

         // return Block.
         byte[] p_bRtValue = VaultNode.NULLBYTE;

         // Retrieve nodes.
         Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

          // A null enumeration leaves offset, length and size at 0, which is treated as a first
          // call that opens the document.
          if (null != p_VSEnum)
          {
           while(p_VSEnum.hasMoreElements())
           {
                  // Get node.
                  VaultNode l_VSNode = (VaultNode) p_VSEnum.nextElement();

                  // Get Name for arg.
                  String p_svName = l_VSNode.getName();

                  // The parameter names "offset", "length" and "Size" are matched
                  // case-sensitively; any other name is ignored.
                  if (p_svName.equals("offset"))
                  { p_nvOffset = l_VSNode.getIntValue(); }

                  else if (p_svName.equals("length"))
                  { p_nvLength = l_VSNode.getIntValue(); }

                  else if (p_svName.equals("Size"))
                  { p_nvSize = l_VSNode.getIntValue(); }
            }
          }


         //-----------------------//
         //--- Return document ---//
         //-----------------------//
         IVSDocument p_pIVSDocument = p_IVSUserSession.getDocumentByOId(p_bvDocOId);
         // The document stays open between block calls: it is opened at offset 0 and closed when
         // the last block is read or an error occurs.
         try
         {
              //Test if first call to open the document.
              if (0 == p_nvOffset)
              {
                       // Only a call with offset 0 opens the document, so a read that starts
                       // anywhere else expects an earlier call to have opened it.
                       p_pIVSDocument.openRead(p_bvOId);
                       l_vOffset =1;
                       // The size from the document replaces any Size node the client sent on this
                       // first call.
                       p_nvSize = p_pIVSDocument.getSize(p_bvOId);
                       // Get Doc creation timestamp.
                       l_vpDocCreationTimestamp = p_pIVSDocument.getCreationTimestamp(p_bvOId);
              }// End if.


              //start reading block
              p_bRtValue = p_pIVSDocument.readBlock(p_bvOId, p_nvOffset, p_nvLength);

              // Last block read: close the document.
              if ((p_nvOffset + p_nvLength) >= p_nvSize)
              {
                  // Example: size 10000 and length 4096 give 0+4096 and 4096+4096, both under
                  // 10000, so data remains; at offset 8192 the sum is 12288 ≥ 10000, so the
                  // document is closed and false is sent.
                  p_bvDataRemaining = false;

                   // Close doc.
                   p_pIVSDocument.close(p_bvOId, 0, 0,-1);
               }// End if
               else
               {
                  // The document is left open for the client's next call, which must use a larger
                  // offset.
                  p_bvDataRemaining=true;
               }
         }// End try.

         catch(ENOVIVaultError l_vt)
         {
          // Every vault error from opening, sizing or reading is logged, and the document is
          // closed unless the code shows it was already opened.
          VaultTrace.println("---------  EXCEPTION BEGIN ---------");
          VaultTrace.println("INFO: ERROR: getDocContent failed.");
               // try to close document automatically after a generic error.
               if (ENOVIVaultError.VAULT_E_ALREADYOPENED != l_vt.getCode())
               {
                 // Closing here keeps a failed read from leaving the document open with no later
                 // call to close it.
                 VaultTrace.println("INFO: close document to do.");
                      p_pIVSDocument.close(p_bvOId, 0, 0,-1);
               }
               else
               VaultTrace.println("INFO: no close documnent to do.");

           VaultTrace.println("---------  EXCEPTION END   ---------");
               // The vault error is rethrown unchanged after the possible close.
               throw l_vt;
         }
         catch(Throwable l_vt)
         {
              // Unknown exception returned when reading the document
              if(null != p_pIVSDocument)
                 p_pIVSDocument.close(p_bvOId, 0, 0,-1);
              // Non-vault failures close the document and are rewrapped as VAULT_E_ERROR.
              throw new ENOVIVaultError("ERROR: DDocument.decodeExecute: openRead KO: "+l_vt.getMessage(),
                                        ENOVIVaultError.VAULT_E_ERROR);
         }

         //IVSDocument
         // Reply
         VaultNode p_iSVDocNode = p_pClientRootNode.create((short)1, "IVSDocument");

         //Size
         p_iSVDocNode.create((short)2, "Size").setIntValue(p_nvSize);

         // DataRemaining
         p_iSVDocNode.create((short)2, "DataRemaining").setBooleanValue(p_bvDataRemaining);

         // Doc creation timestamp.
         if (null != l_vpDocCreationTimestamp)
         {
            // The creation timestamp is sent only on the first call, because only that call reads
            // it from the document.
            String p_sv = l_vpDocCreationTimestamp.toString();
            p_iSVDocNode.create((short)2, "CreationTimestamp").setStringValue(p_sv);
         }

         // The block read is returned.
         p_bvOreturn = p_bRtValue;

       }//End getDocContent.

       //--------------------------//
       //--- Start   removeDocument ---///
       //------------------------///
       else if (p_svMethodName.equals("removeDocument"))
       {
            // Defaults to VaultNode.NULLBYTE when the first child is missing or is not named
            // "oid".
            byte[] l_bv = VaultNode.NULLBYTE;

            // Retrieve nodes.
            Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

            // Retrieve the first parameter from the received node
            if(true == p_VSEnum.hasMoreElements())
            {
                // VaultNode
                VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                // OID
                if ("oid".equals(p_VSNode.getName()))
                { l_bv = p_VSNode.getByteValue(); }
            }

            // Only the first child node is read, so the OId must be sent first; later children are
            // ignored.
            p_IVSUserSession.removeDocumentByOId(l_bv);
       }//End removeDocument.

       //--------------------------------//
       //--- Start   createDocument. ---///
       //----------------------------///
       else if (p_svMethodName.equals("createDocument"))
       {
            // All arguments are passed on unchanged; createDocument writes its own reply into the
            // client root node.
            createDocument(p_IVSUserSession, p_svMethodName, p_bvOId, p_bvDocOId, p_VSUserSessionNode, p_pClientRootNode);
       }//End createDocument.

       else if (p_svMethodName.equals("getCurrentTimestamp"))
       {
      // Current timestamp.
      String p_DocCurrTimeStamp;

         // Get current timestamp.
         p_DocCurrTimeStamp = p_IVSUserSession.getCurrentTimestamp().toString();

      // Unlike most replies, the CreationTimestamp-style value node is created directly under the
      // client root, with no IVSDocument wrapper.
      p_pClientRootNode.create((short)2, "CurrentTimestamp").setStringValue(p_DocCurrTimeStamp);
       }// End getCurrentTimestamp.

       else if (p_svMethodName.equals("getDocumentOIds"))
       {
          // OIds of all the documents.
          Enumeration l_pOIdsEnum = p_IVSUserSession.getDocumentOIds();

          // A kind-3 sequence node named "OId" collects one kind-2 "OId" value per document, in
          // the order the session's enumeration returns them.
          VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short) 3, "OId");

          while (l_pOIdsEnum.hasMoreElements())
          {
              // Get OID.
              byte[] p_biValue = (byte[])l_pOIdsEnum.nextElement();

              // Each enumeration element is cast to byte[] and sent as an OId value.
              p_viSVDocNodeSequence.create((short) 2, "OId").setByteValue(p_biValue);
          }// end while loop.

       }// End getDocumentOIds.

    // ==========================================================
    //
    //    getUpdatedDocs (Timestamp p_lSinceLastAccess)
    //    getUpdatedDocs (Timestamp p_lSinceLastAccess, Vector p_vOIds)
    //
    // ==========================================================

       else if (p_svMethodName.equals("getUpdatedDocs"))
       {
            // OIds of the documents to check.
            Vector p_vOids = null;

            // Parameter.
            VaultTimestamp l_pSinceLastAccess = null;

            // Retrieve nodes.
            Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

            // Unlike getDeletedDocs, every child is read, so Timestamp and any number of OId nodes
            // may come in any order.
            while(p_VSEnum.hasMoreElements())
            {
                VaultTrace.println("  INFO: has more elements.");

                // VaultNode
                VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                // Timestamp
                if ("Timestamp".equals(p_VSNode.getName()))
                {
                    VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
                    String p_ts = p_VSNode.getStringValue();

                    if (null != p_ts)
                    {
                        VaultTrace.println("  INFO: element value: <" + p_ts + ">");
                        // The timestamp string is parsed with VaultTimestamp.valueOf; if no
                        // Timestamp node is sent, null is passed as the since-value.
                        l_pSinceLastAccess = VaultTimestamp.valueOf(p_ts);
                    }
                    else
                        VaultTrace.println("  INFO: element value: <null>");
                }

                // OID
                if ("OId".equals(p_VSNode.getName()))
                {
                    VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");

                    byte[] p_biValue = p_VSNode.getByteValue();

                    if( null != p_biValue )
                    {
                        // The vector is created on the first non-null OId, so it stays null when
                        // the client sent none.
                        if (null == p_vOids)
                            p_vOids = new Vector();

                        p_vOids.addElement(p_biValue);
                    }
                    else
                        VaultTrace.println("  INFO: element value: <null>");
                }
            } // end while loop.

            // Get first the current timestamp.
            VaultTimestamp p_lDocTimestamp = new VaultTimestamp(System.currentTimeMillis());

            //-----------------------//
            //--- Construct Values ---///
            //-----------------------///
            Enumeration p_pUpdateOIdsEnum;
            // A null vector selects the one-argument overload that covers all documents; otherwise
            // only the listed OIds are checked.
            if (null == p_vOids)
            p_pUpdateOIdsEnum = p_IVSUserSession.getUpdatedDocs(l_pSinceLastAccess);
            else
            p_pUpdateOIdsEnum = p_IVSUserSession.getUpdatedDocs(l_pSinceLastAccess, p_vOids);

            //-------------------------------------------------------------------------//
            //--- Construct the structure of the response with the specific nodes.
            //-------------------------------------------------------------------------//
            VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short)3, "SequenceOfENOVIMandAttHolder");

            // Variable used to send the ENOVIDocMandAtt holder.
            byte[] l_bvOId = null;
            // These holders keep the last non-null element's values from one loop pass to the
            // next.
            VaultTimestamp l_dvCreationTimestamp = null;

            // Send timestamp.
            if ( null != p_viSVDocNodeSequence && null != p_lDocTimestamp)
            {
               // The server time was taken before the query ran, so a change made during the query
               // falls after this mark; it is sent as the first entry of the sequence.
               String p_sv = p_lDocTimestamp.toString();
               p_viSVDocNodeSequence.create((short)2, "Timestamp").setStringValue(p_sv);
            }

            //---------------------------------------//
            //--- Check conditions to send the IVSDocMandAttHolder.
            //---------------------------------------//
            if ( null != p_pUpdateOIdsEnum)
            {
                // Send the ENOVIDocMandAtt Holders with timestamps.
                while (p_pUpdateOIdsEnum.hasMoreElements())
                {
                    // Get element.
                    VSDocMandAttHolder l_VSDocMandAttHolder =(VSDocMandAttHolder) p_pUpdateOIdsEnum.nextElement();

                    // Get OId value.
                    if ( null != l_VSDocMandAttHolder )
                    {
                        // Each entry gets its OId and creation timestamp from the session's
                        // VSDocMandAttHolder.
                        l_bvOId = l_VSDocMandAttHolder._bvOId;

                        // Get Creation timestamp.
                        l_dvCreationTimestamp = l_VSDocMandAttHolder._dvCreationTimestamp;
                    }
                    else
                        VaultTrace.println("  INFO: l_VSDocMandAttHolderIter is null.");

                    // Send the ENOVIDocMandAtt Holders with timestamps.
                    if ( null != p_viSVDocNodeSequence && (null != l_bvOId || null != l_dvCreationTimestamp))
                    {
                        // An entry node is added only when at least one of its two values is
                        // non-null, and each value node is written only when its own value is
                        // non-null.
                        VaultNode p_viSVDocMandAttNode = p_viSVDocNodeSequence.create((short)1, "ENOVIMandAttHolder");

                        if (null != p_viSVDocMandAttNode && null != l_bvOId)
                        p_viSVDocMandAttNode.create((short)2, "OId").setByteValue(l_bvOId);

                        if (null != p_viSVDocMandAttNode && null != l_dvCreationTimestamp)
                        {
                            String p_sv = l_dvCreationTimestamp.toString();

                            p_viSVDocMandAttNode.create((short)2, "CreationTimestamp").setStringValue(p_sv);
                        }
                    } // end if send.
                }// end while loop.
            } // end if
            else
                VaultTrace.println("  INFO: l_VSDocMandAttHolderEnum is null.");

       } // End Method getUpdatedDocs.


     else if (p_svMethodName.equals("getDeletedDocs"))
       {
            // Retrieve nodes.
            Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

            // Stays null unless the first child is a Timestamp node with a non-null value.
            VaultTimestamp l_pSinceLastAccess = null;

            // Read the first received node
            if (true == p_VSEnum.hasMoreElements())
            {
                // VaultNode
                VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();
                // Only the first child is examined here; any further children are ignored.
                VaultTrace.println("  INFO: has more elements.");

                // Timestamp
                if ("Timestamp".equals(p_VSNode.getName()))
                {
                    VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
                    String p_ts = p_VSNode.getStringValue();
                    if (null != p_ts)
                    {
                        VaultTrace.println("  INFO: element value: <" + p_ts + ">");
                        // The since-value is parsed from the string form, the same way as in
                        // getUpdatedDocs.
                        l_pSinceLastAccess = VaultTimestamp.valueOf(p_ts);
                    }
                    else
                        VaultTrace.println("  INFO: element value: <null>");
                }
                else
                    VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
            }
            else
                VaultTrace.println("  INFO: no more elements.");

            // Get first the current timestamp.
            VaultTimestamp p_lDocTimestamp = new VaultTimestamp(System.currentTimeMillis());

            // Documents deleted since last access.
            Enumeration l_pENOVIDocMandAttHolderEnum = p_IVSUserSession.getDeletedDocs( l_pSinceLastAccess );

            //--- Construct the structure of the response with the specific nodes.
            VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short)3, "SequenceOfENOVIMandAttHolder");

            // Variable used to send the ENOVIDocMandAtt holder.
            byte[] l_bvOId = null;

            // Send timestamp.
            if ( null != p_viSVDocNodeSequence && null != p_lDocTimestamp)
            {
               // The current server time, captured before the query, goes first in the reply
               // sequence.
               String p_sv = p_lDocTimestamp.toString();
               p_viSVDocNodeSequence.create((short)2, "Timestamp").setStringValue(p_sv);
            }

            // A null enumeration only produces a log line; the reply then holds just the
            // Timestamp.
            if ( null != l_pENOVIDocMandAttHolderEnum )
            {
                while (l_pENOVIDocMandAttHolderEnum.hasMoreElements())
                {
                    // Get element.
                    ENOVIDocMandAttHolder l_pENOVIDocMandAttHolderIter =(ENOVIDocMandAttHolder) l_pENOVIDocMandAttHolderEnum.nextElement();

                    if ( null != l_pENOVIDocMandAttHolderIter )
                    {
                        // Deleted documents are reported by OId only; no creation timestamp is
                        // sent.
                        l_bvOId = l_pENOVIDocMandAttHolderIter._bvOId;
                    }
                    else
                        VaultTrace.println("  INFO: l_ENOVIDocMandAttHolderIter is null.");

                    // Send the ENOVIDocMandAtt Holders.
                    if ( null != p_viSVDocNodeSequence && null != l_bvOId )
                    {
                        // An entry is added for an element only once some non-null OId has been
                        // seen.
                        VaultNode p_viSVDocMandAttNode = p_viSVDocNodeSequence.create((short)1, "ENOVIMandAttHolder");

                        if (null != p_viSVDocMandAttNode && null != l_bvOId)
                        p_viSVDocMandAttNode.create((short)2, "OId").setByteValue(l_bvOId);
                    }
                } // end while.
            }
            else
                VaultTrace.println("  INFO: l_ENOVIDocMandAttHolderEnum is null.");

       }// End getDeletedDocs.

       //--------------------
       // getDocuments
       //--------------------
       // return  Enumeration getDocuments (int batchSize, byte[] startOId)

       else if (p_svMethodName.equals("getDocuments"))
       {
           // FetchSize
           int p_nvBatchSize = 1000;

           // StartOId
           byte[] p_bvstartOId = null;

           // Retrieve nodes.
           Enumeration p_VSEnum = p_VSUserSessionNode.getChildNodes();

           // Loop on the received node
           while( true == p_VSEnum.hasMoreElements())
           {
                   // Children are read in any order; FetchSize and OId are the only names used.
                   VaultTrace.println("  INFO: has more elements.");
                   // VaultNode
                   VaultNode p_VSNode = (VaultNode) p_VSEnum.nextElement();

                   // FetchSize
                   if ("FetchSize".equals(p_VSNode.getName()))
                   {
                       VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
                       // Without a FetchSize node the batch size stays at 1000.
                       p_nvBatchSize = p_VSNode.getIntValue();
                       VaultTrace.println("  INFO: element value: <" + p_nvBatchSize + ">");
                   }

                   // OID
                   else if ("OId".equals(p_VSNode.getName()))
                   {
                       VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
                       // Without an OId node the start OId stays null, and that null is passed to
                       // getDocuments.
                       p_bvstartOId = p_VSNode.getByteValue();
                   }
           } // end while loop.

      // The session returns the batch as VSDocMandAttHolder elements, which are serialised the
      // same way as in getUpdatedDocs.
      Enumeration l_pENOVIDocms = null;

      // Get build ENOVIDocMandAtt Enumeration.
      l_pENOVIDocms = p_IVSUserSession.getDocuments( p_nvBatchSize, p_bvstartOId);

      //--- Construct the structure of the response with the specific nodes.
      VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short)3, "SequenceOfENOVIMandAttHolder");

      byte[] l_bvOId = null;

      // Declared outside the loop, so each pass overwrites the previous element's holder.
      VSDocMandAttHolder l_VSDocMandAttHolder = null;
      VaultTimestamp l_dvCreationTimestamp = null;

       //---------------------------------------//
       //--- Check conditions to send the IVSDocMandAttHolder.
       //---------------------------------------//

       if ( null != l_pENOVIDocms)
       {
         // Send the ENOVIDocMandAtt Holders with timestamps.
         while ( l_pENOVIDocms.hasMoreElements())
         {
                      // Get element.
                       l_VSDocMandAttHolder =(VSDocMandAttHolder)l_pENOVIDocms.nextElement();

                      // Get OId value.
                      if ( null != l_VSDocMandAttHolder )
                      {
                      // OId and creation timestamp are the only holder fields sent for this
                      // operation.
                      l_bvOId = l_VSDocMandAttHolder._bvOId;

                      // Get Creation timestamp.
                      l_dvCreationTimestamp = l_VSDocMandAttHolder._dvCreationTimestamp;

                    }
                     else
                     VaultTrace.println("  INFO: l_VSDocMandAttHolderIter is null.");

             // Send the ENOVIDocMandAtt Holders with timestamps.
             if ( null != p_viSVDocNodeSequence && (null != l_bvOId || null != l_dvCreationTimestamp))
             {
                      // Each batch element becomes one ENOVIMandAttHolder entry under the sequence
                      // node.
                      VaultNode p_viSVDocMandAttNode = p_viSVDocNodeSequence.create((short)1, "ENOVIMandAttHolder");

                if (null != p_viSVDocMandAttNode && null != l_bvOId)
                   p_viSVDocMandAttNode.create((short)2, "OId").setByteValue(l_bvOId);

                 if (null != p_viSVDocMandAttNode && null != l_dvCreationTimestamp)
                    {
                   String p_sv = l_dvCreationTimestamp.toString();

                   p_viSVDocMandAttNode.create((short)2, "CreationTimestamp").setStringValue(p_sv);
                    }
             }
          } // end while loop.
      } // end if
      else
            VaultTrace.println("  INFO: l_VSDocMandAttHolderEnum is null.");

       }

     //////////////////////////////////////////////
       //--- Start getMandAttrs.              --- ////
     /////////////////////////////////////////////
     else if (p_svMethodName.equals("getMandAttrs"))
       {
      // Unlike the other branches, the OIds are read from the children of the request node's first
      // child, not from its direct children.
      VaultTrace.println("  INFO: Method name: getMandAttrs");

      //--- Construct the structure of the response with the specific nodes.
      VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short)3, "SequenceOfENOVIMandAttHolder");

      // Retrieve nodes.
      Enumeration l_vpNodes = p_VSUserSessionNode.getFirstChild().getChildNodes();

      // Loop on the received node
      while( true == l_vpNodes.hasMoreElements())
      {
          // Only children named "oid" with a non-null value produce an entry; any other node is
          // skipped.
          VaultTrace.println("  INFO: has more elements.");
          // VaultNode
          VaultNode p_VSNode = (VaultNode) l_vpNodes.nextElement();

          // OId
          if ((null != p_VSNode)  && "oid".equals(p_VSNode.getName()))
          {
              VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
              // The OId is converted to text with VaultServices.seqToString only for the trace
              // output.
              byte[] p_biValue = p_VSNode.getByteValue();

              if( null != p_biValue )
              {
                  String p_docOId=VaultServices.seqToString(p_biValue);
                  VaultTrace.println("  INFO: Vault document OId: <" + p_docOId + ">");
                  // The document is looked up by the received OId, and its mandatory attributes
                  // are then fetched with the caller's OId p_bvOId.
                  IVSDocument l_pDocument = p_IVSUserSession.getDocumentByOId(p_biValue);

                  // Mandatory attributes
                  VaultNode p_viSVDocMandAttNode = p_viSVDocNodeSequence.create((short)1, "ENOVIMandAttHolder");

                  // All fourteen value nodes are created before the attributes are fetched, so
                  // every entry has the same fixed set of fields.
                  VaultNode p_OIdNode                 = p_viSVDocMandAttNode.create((short)2, "OId");
                  VaultNode p_CreationTimestampNode   = p_viSVDocMandAttNode.create((short)2, "CreationTimestamp");
                  VaultNode p_LastModifyTimestampNode = p_viSVDocMandAttNode.create((short)2, "LastModTimestamp");
                  // ENOVIMandAttHolder
                  VaultNode p_vNameNode          = p_viSVDocMandAttNode.create((short)2, "Name");
                  VaultNode p_vDescriptionNode   = p_viSVDocMandAttNode.create((short)2, "Description");
                  VaultNode p_vMimeTypeNode      = p_viSVDocMandAttNode.create((short)2, "MimeType");
                  VaultNode p_LocationPathNode   = p_viSVDocMandAttNode.create((short)2, "LocationPath");
                  VaultNode p_SizeNode           = p_viSVDocMandAttNode.create((short)2, "Size");
                  VaultNode p_vOriginalNameNode  = p_viSVDocMandAttNode.create((short)2, "OriginalName");
                  VaultNode p_vOriginalPathNode  = p_viSVDocMandAttNode.create((short)2, "OriginalPath");
                  VaultNode p_vOriginalHostNode  = p_viSVDocMandAttNode.create((short)2, "OriginalHost");
                  // ENOVIAttDocVersHolder
                  VaultNode p_vAttDocVersOIdNode = p_viSVDocMandAttNode.create((short)2, "AttDocVersOId");
                  // Status and Size are sent as ints, the three OIds as bytes, and every other
                  // field as a string in which null becomes "".
                  VaultNode p_vStatusNode        = p_viSVDocMandAttNode.create((short)2, "Status");
                  // IVSDocument
                  VaultNode p_vEXTOId            = p_viSVDocMandAttNode.create((short)2, "EXTOId");

                  //-----------------------//
                  //--- Construct Values ---///
                  //-----------------------///
                  VSDocMandAttHolder l_dvDocMandAttHolder  = l_pDocument.getMandAtt(p_bvOId);

                  // Set Attributes value.

                  // OId Property.
                  p_OIdNode.setByteValue(l_dvDocMandAttHolder._bvOId);

                  // CreationTimestamp Property.
                  if (null != l_dvDocMandAttHolder._dvCreationTimestamp)
                  p_CreationTimestampNode.setStringValue(l_dvDocMandAttHolder._dvCreationTimestamp.toString());
                  else
                  p_CreationTimestampNode.setStringValue("");

                  // LastModifyTimestamp Property.
                  if(null != l_dvDocMandAttHolder._dvLastModTimestamp)
                  p_LastModifyTimestampNode.setStringValue(l_dvDocMandAttHolder._dvLastModTimestamp.toString());
                  else
                  p_LastModifyTimestampNode.setStringValue("");

                  // Name Property.
                  if(null != l_dvDocMandAttHolder._svName)
                  p_vNameNode.setStringValue(l_dvDocMandAttHolder._svName);
                  else
                  p_vNameNode.setStringValue("");

                  // Description Property.
                  if(null != l_dvDocMandAttHolder._svDescription)
                  p_vDescriptionNode.setStringValue(l_dvDocMandAttHolder._svDescription);
                  else
                  p_vDescriptionNode.setStringValue("");

                  // MimeType Property.
                  if(null != l_dvDocMandAttHolder._svMimeType)
                  p_vMimeTypeNode.setStringValue(l_dvDocMandAttHolder._svMimeType);
                  else
                  p_vMimeTypeNode.setStringValue("");

                  // LocationPath Property.
                  if(null != l_dvDocMandAttHolder._svLocation)
                  p_LocationPathNode.setStringValue(l_dvDocMandAttHolder._svLocation);
                  else
                  p_LocationPathNode.setStringValue("");

                  // Size Property.
                  p_SizeNode.setIntValue(l_dvDocMandAttHolder._nvSize);

                  // Original Name Property.
                  if(null != l_dvDocMandAttHolder._svOriginalName)
                  p_vOriginalNameNode.setStringValue(l_dvDocMandAttHolder._svOriginalName);
                  else
                  p_vOriginalNameNode.setStringValue("");

                  // Original Path Property.
                  if(null != l_dvDocMandAttHolder._svOriginalPath)
                  p_vOriginalPathNode.setStringValue(l_dvDocMandAttHolder._svOriginalPath);
                  else
                  p_vOriginalPathNode.setStringValue("");

                  // Original Host Property.
                  if(null != l_dvDocMandAttHolder._svOriginalHost)
                  p_vOriginalHostNode.setStringValue(l_dvDocMandAttHolder._svOriginalHost);
                  else
                  p_vOriginalHostNode.setStringValue("");

                  // AttDocVersOId Property.
                  p_vAttDocVersOIdNode.setByteValue(l_dvDocMandAttHolder._bvAttDocVersOId);

                  // Status Property.
                  p_vStatusNode.setIntValue(l_dvDocMandAttHolder._nvStatus);

                  // EXTOId Property.
                  p_vEXTOId.setByteValue(l_dvDocMandAttHolder._bvEXTOId);
              }
          }
      }
     }

     /////////////////////////////////////////////
       //--- Start getDocsCacheInfo.         ---///
     /////////////////////////////////////////////
     else if (p_svMethodName.equals("getDocsCacheInfo"))
       {
      // This branch uses the same nested request layout as getMandAttrs: the OIds sit under the
      // request's first child.
      VaultTrace.println("  INFO: Method name: getDocsCacheInfo");

      // OIds
      Vector p_vOids = null;

      // Retrieve nodes.
      IVaultNode l_node = p_VSUserSessionNode.getFirstChild();

         // Each level is null-checked, so a request with no first child or no grandchildren sends
         // a null vector to the session.
         if (null != l_node)
         {
         Enumeration l_vpNodes = l_node.getChildNodes();

         if (null != l_vpNodes)
         {
         // Loop on the received node
         while (l_vpNodes.hasMoreElements())
             {
             // The loop collects every "oid" grandchild with a non-null value, in the order
             // received.
             VaultTrace.println("  INFO: has more elements.");
             // VaultNode
             VaultNode l_VSNode = (VaultNode) l_vpNodes.nextElement();

             // OId
             if ((null != l_VSNode) && "oid".equals(l_VSNode.getName()))
                 {
           VaultTrace.println("  INFO: element name: <" + l_VSNode.getName() + ">");
               byte[] p_biValue = l_VSNode.getByteValue();

               if( null != p_biValue )
               {
                if (null == p_vOids)
                p_vOids = new Vector();

                // Raw OId arrays are stored here, whereas frozeDocImg wraps each one in a
                // VSDocOIdLocationHolder.
                p_vOids.addElement(p_biValue);

                // The text form of the OId is used only for the trace line.
                String p_docOId=VaultServices.seqToString(p_biValue);
                VaultTrace.println("  INFO: Vault document OId: <" + p_docOId + ">");

               }
           }
         }
         }
         }

      //-----------------------//
      //--- Construct Values ---///
      //-----------------------///
      Vector p_vpDocsCacheInfo = p_IVSUserSession.getDocsCacheInfo( p_vOids);

            // The sequence node is created even when the session returns no cache info, so the
            // reply always contains it.
            VaultNode p_viSVDocNodeSequence = p_pClientRootNode.create((short)3, "SequenceOfVaultCacheInfo");

            if (null != p_vpDocsCacheInfo)
            {
                   for (Enumeration l_Enum = p_vpDocsCacheInfo.elements(); l_Enum.hasMoreElements();)
                   {
                     VaultCacheInfo l_DocCacheInfo = (VaultCacheInfo) l_Enum.nextElement();

            // Each VaultCacheInfo becomes one entry holding the document id (_DocId) as OId and
            // the cache state (_DocState) as an int Status.
            VaultNode p_viSVDocMandAttNode = p_viSVDocNodeSequence.create((short)1, "VaultCacheInfo");
            VaultNode p_OIdNode            = p_viSVDocMandAttNode.create((short)2, "OId");
            VaultNode p_vStatusNode        = p_viSVDocMandAttNode.create((short)2, "Status");

                          // OId Property.
            p_OIdNode.setByteValue(l_DocCacheInfo._DocId);

                          // Status Property.
            p_vStatusNode.setIntValue(l_DocCacheInfo._DocState);
                   }
            }
       }

     /////////////////////////////////////////////
       //--- Start frozeDocImg.
     /////////////////////////////////////////////

     else if (p_svMethodName.equals("frozeDocImg"))
       {
          // The OIds are read from the grandchildren of the request node, in the same layout as
          // getDocsCacheInfo.
          VaultTrace.println("  INFO: Method name: frozeDocImg");

      // OIds
      Vector p_vOids = null;

      // Retrieve nodes.
      IVaultNode l_node = p_VSUserSessionNode.getFirstChild();

      // If the first child or its child enumeration is missing, the vector stays null.
      if (null != l_node)
      {
      Enumeration l_vpNodes = l_node.getChildNodes();

      if (null != l_vpNodes)
      {
          // Loop on the received node
          while ( true == l_vpNodes.hasMoreElements())
          {
              VaultTrace.println("  INFO: has more elements.");
              // VaultNode
              VaultNode p_VSNode = (VaultNode) l_vpNodes.nextElement();

              // OId
              if ((null != p_VSNode) && "oid".equals(p_VSNode.getName()))
              {
                  VaultTrace.println("  INFO: element name: <" + p_VSNode.getName() + ">");
                  byte[] p_biValue = p_VSNode.getByteValue();

                  if( null != p_biValue )
                  {
                   if (null == p_vOids)
                   p_vOids = new Vector();

                   // Each OId is wrapped in a VSDocOIdLocationHolder whose two other fields are
                   // null.
                   p_vOids.addElement(new VSDocOIdLocationHolder(p_biValue, null, null));

                   String p_docOId=VaultServices.seqToString(p_biValue);
                   VaultTrace.println("  INFO: Vault document OId: <" + p_docOId + ">");

              }
          }
      }
      }
      }

      // The image is named by the header's document OId, and the OId list is null when no OId was
      // received.
      p_IVSUserSession.frozeDocImg( p_bvDocOId, p_vOids);
     }

       else
       {
      // raise exception.
          VaultTrace.println("ERROR: DUserSession.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!");
          // Any method name not matched above ends here, so the caller gets an error rather than
          // an empty reply.
          Object p_OBJ = null;
          // The error carries VAULT_E_UNKNOWN_METHODE, and the finally block still traces the
          // method end.
          throw new ENOVIVaultError("ERROR: DUserSession.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!",
                                     ENOVIVaultError.VAULT_E_UNKNOWN_METHODE);
      }
      }// End try

      finally
      {
     // Runs for every branch, including the thrown errors, so each beginMethod trace is paired
     // with an endMethod.
     VaultTrace.endMethod("DUserSession.decodeExecute");
      }

      // Only getDocContent replaces this value; every other operation returns VaultNode.NULLBYTE
      // and sends its results through the client root node.
      return p_bvOreturn;
 }

 //==============================================//
 //===   createDocument                         ===//
 //==============================================//

 void createDocument( IVSUserSession p_IVSUserSession,
                      String         p_svMethodName,
                      byte[]         p_bvOId,
                      byte[]         p_bvDocOId,
                      VaultNode      p_VSUserSessionNode,
                      VaultNode      p_pClientRootNode )
            throws ENOVIVaultError
 {
   // Creates a document from the request's child nodes and replies with its creation timestamp and
   // OId; the OId is generated on the server when the client sends none.
   VaultTrace.beginMethod("DUserSession.createDocument");

   // The method end is traced whatever the outcome.
   try
   {
       // A null OId, or one whose length equals that of VaultNode.NULLBYTE, counts as "not given"
       // and triggers server generation.
       if ((null == p_bvDocOId) || (VaultNode.NULLBYTE.length == p_bvDocOId.length))
         {
           VaultTrace.println("  Document OId not valuated --> server generated it.");
           // A fresh 16-byte buffer is allocated and filled by OID.getOID; the reassignment is
           // local to this method.
           p_bvDocOId = new byte[16]; // Alloc space for OId.
           OID.getOID(p_bvDocOId);
           VaultTrace.println("  Document to create OId: <" + VaultServices.seqToString(p_bvDocOId) + ">");
         }

       // Retrieve the parameters from the received node
       Enumeration l_VSEnum = p_VSUserSessionNode.getChildNodes();

       // Any attribute the client omits is passed to createDocumentByOId as null.
       String p_svName         = null;
       String p_svDescription  = null;
       String p_svMimeType     = null;
       String p_svOriginalName = null;
       String p_svOriginalPath = null;
       String p_svOriginalHost = null;

       // Names are matched case-sensitively; unknown children are ignored, and for a repeated name
       // the last value wins.
       while (true == l_VSEnum.hasMoreElements())
       {
         // VaultNode
         VaultNode l_VSNode = (VaultNode) l_VSEnum.nextElement();

         // Get arg name
         String l_svName = l_VSNode.getName();

         // Name
         if (l_svName.equals("Name"))
           p_svName = l_VSNode.getStringValue();

         // Description
         else if (l_svName.equals("Description"))
           p_svDescription = l_VSNode.getStringValue();

         // MimeType
         else if (l_svName.equals("MimeType"))
           p_svMimeType = l_VSNode.getStringValue();

         // OriginalName
         else if (l_svName.equals("OriginalName"))
           p_svOriginalName = l_VSNode.getStringValue();

         // OriginalPath
         else if (l_svName.equals("OriginalPath"))
           p_svOriginalPath = l_VSNode.getStringValue();

         // OriginalHost
         else if (l_svName.equals("OriginalHost"))
           p_svOriginalHost = l_VSNode.getStringValue();
       }

       // The creation timestamp is read from the new document with the caller's OId p_bvOId and
       // sent as its string form.
       String p_lv = p_IVSUserSession.createDocumentByOId(p_bvDocOId,
                                                         p_svName,
                                                         p_svDescription,
                                                         p_svMimeType,
                                                         p_svOriginalName,
                                                         p_svOriginalPath,
                                                         p_svOriginalHost)
                                     .getCreationTimestamp(p_bvOId).toString();

       // The reply is an IVSDocument node holding the CreationTimestamp and the OId.
       VaultNode p_iSVDocNode = p_pClientRootNode.create((short)1, "IVSDocument");

       p_iSVDocNode.create((short)2, "CreationTimestamp").setStringValue(p_lv);
       // The OId is sent back because the server may have generated it, and the client has no
       // other way to learn it.
       p_iSVDocNode.create((short)2, "oid").setByteValue(p_bvDocOId);
   }

   finally
   {
   VaultTrace.endMethod("DUserSession.createDocument");
   }
 }

}
