package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>ENOVIStorageLocation</CODE> interface chooses the folders of the documents' files. The
 *  implementation is loaded by name from VaultServer_ENOVIStorageLocation_Implementation.
 */
public interface ENOVIStorageLocation
{
    public String getSecuredStorageLocation(String name, String description, String mimetype, int size,
                                            String curloc, int state, ENOVIVSRepoColl vsrepocoll);

    public String getTmpStorageLocation(String name, String description, String mimetype, int size,
                                        String curloc, int state, ENOVIVSRepoColl vsrepocoll);
}
