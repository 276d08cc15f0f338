package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import com.lanvebex.licenseserver.LicenseServer;

/**
 *
 * Class :          VSLicensing
 *
 * Description :    The vault server's licence, asked of the licence server when the server starts
 *                  and given back when it ends.
 */
public class VSLicensing
{
    /** Licence name used when VaultServer_LicenseName is not set. */
    public static String _svVAULTSlt  = "VAULTSlt";
    /** Property that names the licence server. */
    public static String _svCATICPath = "CATICPath";

    protected String _svLicenseName       = null;
    protected String _svLicensingServer   = null;
    protected Object _License             = null;

    public VSLicensing()
    {
    }

    public void init(String LicenseName, String LicensingServer)
    {
        _svLicenseName     = LicenseName;
        _svLicensingServer = LicensingServer;
    }

    /** Takes the licence from the licensing server; a refusal is thrown. */
    public void getLicense()
    {
        VaultTrace.println("  INFO: licence <" + _svLicenseName + "> asked of <" + _svLicensingServer + ">");
        _License = LicenseServer.acquire(_svLicensingServer, _svLicenseName);
    }

    public void releaseLicense()
    {
        if (null != _License)
        {
            LicenseServer.release(_License);
            _License = null;
        }
    }
}
