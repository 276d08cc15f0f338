/*
 * Holds one reservation row as plain public fields, set by the constructor in the order document
 * OId, server reference, lock status, lock date, lock session, command OId and location. The class
 * has no behaviour of its own.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;

/**
 *  <CODE>VSDocResa</CODE> is a reservation of a document whose content another vault server
 *  holds (a row of VAULTDOCRESA).
 */
public class VSDocResa
{
    public byte[]         _bvDocOId      = null;
    public VSServerRef    _VSServerRef   = null;
    /**
     * Stays -1 until the constructor sets it; openNSRead of the vault document passes 1.
     */
    public int            _nvLockStatus  = -1;
    public VaultTimestamp _dvLockDate    = null;
    public byte[]         _bvLockSession = null;
    public byte[]         _bvCmdOId      = null;
    public String         _svDocLocation = null;

    public VSDocResa(byte[] DocOId, VSServerRef ServerRef, int LockStatus, VaultTimestamp LockDate,
                     byte[] LockSession, byte[] CmdOId, String DocLocation)
    {
        _bvDocOId      = DocOId;
        _VSServerRef   = ServerRef;
        _nvLockStatus  = LockStatus;
        _dvLockDate    = LockDate;
        _bvLockSession = LockSession;
        _bvCmdOId      = CmdOId;
        _svDocLocation = DocLocation;
    }
}
