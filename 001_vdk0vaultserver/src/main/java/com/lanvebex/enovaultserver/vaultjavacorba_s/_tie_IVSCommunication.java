/*
 * Server-side tie for IVSCommunication: each of the five operations passes its header and blob
 * unchanged to the operations object given at construction, then returns that object's reply or
 * lets its VaultException propagate. Creating the tie also registers it with the ORB.
 */
package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** Tie of IDL interface IVSCommunication: delegates each operation to its operations object, and
    is connected to the ORB when created. */
public class _tie_IVSCommunication extends org.omg.CORBA.portable.ObjectImpl implements IVSCommunication
{
   private static final String[] _IDS = { "IDL:IVSCommunication:1.0" };

   private _IVSCommunicationOperations _delegate;

   public _tie_IVSCommunication(_IVSCommunicationOperations delegate)
   {
      _delegate = delegate;
      // The delegate is assigned before this registration, so it is already set once the object is
      // connected to the ORB.
      IE.Iona.OrbixWeb._CORBA.Orbix.connect(this);
   }

   public String[] _ids()
   {
      // Returns a copy, so a caller that changes the array cannot alter the shared static
      // repository id list.
      return _IDS.clone();
   }

   public VaultOutBuffer sendCommitBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException
   {
      return _delegate.sendCommitBuffer(commonMessage, setOfBuffer);
   }

   public VaultOutBuffer sendHPBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException
   {
      return _delegate.sendHPBuffer(commonMessage, setOfBuffer);
   }

   public VaultOutBuffer sendLPBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException
   {
      return _delegate.sendLPBuffer(commonMessage, setOfBuffer);
   }

   public VaultOutBuffer sendBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException
   {
      return _delegate.sendBuffer(commonMessage, setOfBuffer);
   }

   public VaultOutBuffer sendCOMBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException
   {
      return _delegate.sendCOMBuffer(commonMessage, setOfBuffer);
   }
}
