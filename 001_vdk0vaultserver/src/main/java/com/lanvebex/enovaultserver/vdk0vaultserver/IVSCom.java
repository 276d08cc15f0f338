package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import java.net.Socket;

/**
 *  <CODE>IVSCom</CODE> interface gives the client connection of the request being run.
 */
public interface IVSCom
{
    public long getLocalPort() throws ENOVIVaultError;

    public long getRemotePort() throws ENOVIVaultError;

    public Socket getSocketConnection() throws ENOVIVaultError;
}
