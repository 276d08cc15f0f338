package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>VSCacheDocData</CODE> is a document of a cache server: its OId, size and file.
 */
public class VSCacheDocData
{
    public byte[] _bvOId         = null;
    public int    _nvDocSize     = 0;
    public String _svDocLocation = null;

    public VSCacheDocData(byte[] OId, int DocSize, String DocLocation)
    {
        _bvOId         = OId;
        _nvDocSize     = DocSize;
        _svDocLocation = DocLocation;
    }
}
