package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>ENOVaultDocData</CODE> is one datum given to the document indexer.
 */
public class ENOVaultDocData
{
    /** Data types: 1 external OId, 2 action, 3 location, 4 mime type. */
    public byte[] _bvEXTOId   = null;
    public int    _nvDataType = 0;
    public String _svValue    = null;

    public ENOVaultDocData(byte[] EXTOId, int DataType, String Value)
    {
        _bvEXTOId   = EXTOId;
        _nvDataType = DataType;
        _svValue    = Value;
    }
}
