/*
 * Lists the administrative requests of the vault server: shutdown with a sleep time, reading and
 * setting the trace level, reloading properties, switching on-line or off-line, and getting the
 * properties object. Each request may fail with ENOVIVaultError.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;

/**
 *  <CODE>IVSAdmin</CODE> interface describes the administration requests of the vault server.
 */
public interface IVSAdmin
{
    public void shutdown(int SleepTime) throws ENOVIVaultError;

    public int setVSTraceLevel(int NewTraceLevel) throws ENOVIVaultError;

    public int getVSTraceLevel() throws ENOVIVaultError;

    public void reloadProperties() throws ENOVIVaultError;

    public void onLine() throws ENOVIVaultError;

    public void offLine() throws ENOVIVaultError;

    public ENOVIVaultProperties getIVaultProperties() throws ENOVIVaultError;
}
