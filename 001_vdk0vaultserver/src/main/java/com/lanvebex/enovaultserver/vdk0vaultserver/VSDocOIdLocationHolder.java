package com.lanvebex.enovaultserver.vdk0vaultserver;

/**
 *  <CODE>VSDocOIdLocationHolder</CODE> is a document of a frozen image: its OId, its current
 *  location and the location that was frozen.
 */
public class VSDocOIdLocationHolder
{
    public byte[]  _bvOId             = null;
    public String  _svLocation        = null;
    public String  _svFrozenLocation  = null;
    public boolean _bvToBeRemoved     = false;

    /** The holder takes its arguments in the order OId, location, frozen location. */
    public VSDocOIdLocationHolder(byte[] OId, String Location, String FrozenLocation)
    {
        _bvOId            = OId;
        _svLocation       = Location;
        _svFrozenLocation = FrozenLocation;
    }
}
