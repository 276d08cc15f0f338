package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;

/**
 *  <CODE>IVSSession</CODE> interface describes the main session of the vault server: its
 *  properties, its database connection pool and the objects that requests are sent to.
 */
public interface IVSSession
{
    public void open() throws ENOVIVaultError;

    public void close() throws ENOVIVaultError;

    public ENOVIVaultProperties getIVaultProperties() throws ENOVIVaultError;

    public IVSDBCnxPool getIVSDBCnxPool() throws ENOVIVaultError;

    /** Returns the object a request names: the factory, a user session, a document or the admin. */
    public Object getObject(String ObjectName, byte[] OId, byte[] DocOId) throws ENOVIVaultError;

    public VSHTable getIVSUserSessionColl() throws ENOVIVaultError;

    public void setIVSCom(IVSCom InComObj) throws ENOVIVaultError;
}
