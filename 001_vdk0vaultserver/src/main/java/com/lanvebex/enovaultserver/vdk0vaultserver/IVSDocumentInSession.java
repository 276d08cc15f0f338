/*
 * Declares a shared collection of IVSDocument objects keyed by document OId: add, get and remove
 * by OId, plus access to the backing VSHTable. addIVSDocument returns an IVSDocument.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;

/**
 *  <CODE>IVSDocumentInSession</CODE> interface keeps the documents shared by the user sessions.
 */
public interface IVSDocumentInSession
{
    public VSHTable getIVSDocInSessionColl();

    public IVSDocument addIVSDocument(byte[] NewIVSDocOId, IVSDocument NewIVSDocument) throws ENOVIVaultError;

    public IVSDocument getIVSDocument(byte[] OIdToGet) throws ENOVIVaultError;

    public void removeIVSDocument(byte[] DocOIdToRemove) throws ENOVIVaultError;
}
