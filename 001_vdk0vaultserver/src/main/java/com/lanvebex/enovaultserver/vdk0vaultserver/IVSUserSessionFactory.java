package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;

/**
 *  <CODE>IVSUserSessionFactory</CODE> interface creates, gets and removes the user sessions.
 */
public interface IVSUserSessionFactory extends IVSSession
{
    public IVSUserSession createIVSUserSession(byte[] NewIVSUserSessionOId, byte[] CATletCtxtOId,
                                               String V6VaultName, boolean MultiUser) throws ENOVIVaultError;

    public IVSUserSession createIVSUserSession(byte[] NewIVSUserSessionOId, byte[] CATletCtxtOId,
                                               String V6VaultName, boolean MultiUser, String TMServerMarker,
                                               String TMServerHostName, int TMServerPort, boolean IsTMServer)
                                               throws ENOVIVaultError;

    public IVSUserSession getIVSUserSession(byte[] OIdToGet) throws ENOVIVaultError;

    public void removeIVSUserSession(byte[] OIdToRemove) throws ENOVIVaultError;

    public void removeIVSUserSession(byte[] OIdToRemove, boolean IsAborted) throws ENOVIVaultError;

    public boolean isUserSession(byte[] OIdToTest) throws ENOVIVaultError;

    /** Counts a reference of the current client connection on the user session. */
    public void addCnxRef(IVSUserSession InIVSUserSession) throws ENOVIVaultError;

    /** Drops the references of a client connection, removing the sessions left without one. */
    public void releaseCnxRef(Object InRemoteConnectionObject) throws ENOVIVaultError;
}
