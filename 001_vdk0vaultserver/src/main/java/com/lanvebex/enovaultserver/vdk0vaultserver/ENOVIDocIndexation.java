package com.lanvebex.enovaultserver.vdk0vaultserver;

import java.util.Enumeration;

/**
 *  <CODE>ENOVIDocIndexation</CODE> interface of the optional document indexer, loaded by name
 *  from VaultServer_ENOVIDocIndexation_Implementation. It is given the committed changes as
 *  ENOVaultDocData.
 */
public interface ENOVIDocIndexation
{
    public void index(Enumeration DocData);
}
