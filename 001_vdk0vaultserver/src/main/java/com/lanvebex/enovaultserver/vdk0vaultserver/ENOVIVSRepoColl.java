package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>ENOVIVSRepoColl</CODE> interface describes the collection of repositories.
 */
public interface ENOVIVSRepoColl
{
    public boolean isEmpty();

    public ENOVIVSRepo getVSRepoFromLocation(String iLocation);

    public void refreshVSRepoCollFDS();

    public ENOVIVSRepo getRandomVSRepo();
}
