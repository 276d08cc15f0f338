/*
 * Declares a pool of java.sql connections: opening and closing the whole pool, minimum and maximum
 * size settings, getting, releasing and firing single connections, and reporting the database
 * schema and vendor names.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import java.sql.Connection;

/**
 *  <CODE>IVSDBCnxPool</CODE> interface describes the pool of database connections.
 */
public interface IVSDBCnxPool
{
    public void openPool() throws ENOVIVaultError;

    public void closePool() throws ENOVIVaultError;

    public int getPoolSize();

    public int getMINPoolSize();

    public void setMINPoolSize(int size);

    public void setMAXPoolSize(int size);

    public Connection getConnection() throws ENOVIVaultError;

    public void releaseConnection(Connection c) throws ENOVIVaultError;

    public void fireConnection(Connection c) throws ENOVIVaultError;

    public String getDBSchema();

    public String getDBVendor();
}
