package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>VSServerRef</CODE> is the address of another vault server: its alias, service, host and
 *  listen port.
 */
public class VSServerRef
{
    protected String _svAliasName   = null;
    protected String _svServiceName = null;
    protected String _svHostName    = null;
    protected int    _nvListenPort  = -1;

    public VSServerRef(String AliasName, String ServiceName, String HostName, int ListenPort)
    {
        _svAliasName   = AliasName;
        _svServiceName = ServiceName;
        _svHostName    = HostName;
        _nvListenPort  = ListenPort;
    }

    public String getAliasName()   { return _svAliasName; }

    public String getServiceName() { return _svServiceName; }

    public String getHostName()    { return _svHostName; }

    public int getListenPort()     { return _nvListenPort; }

    /** Key of the server in a collection. */
    public String getHKey()
    {
        return _svAliasName + "/" + _svServiceName + "/" + _svHostName + "/" + _nvListenPort;
    }
}
