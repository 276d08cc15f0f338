package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>ENOVIVSRepo</CODE> interface describes a repository of storage folders.
 */
public interface ENOVIVSRepo
{
    public String getTmpDir();

    public String getRandomSecDir();
}
