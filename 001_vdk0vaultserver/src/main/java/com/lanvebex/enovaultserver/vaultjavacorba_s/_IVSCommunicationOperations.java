package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** Operations of the IDL interface IVSCommunication: each sends a header and a blob. */
public interface _IVSCommunicationOperations
{
   VaultOutBuffer sendCommitBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException;

   VaultOutBuffer sendHPBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException;

   VaultOutBuffer sendLPBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException;

   VaultOutBuffer sendBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException;

   VaultOutBuffer sendCOMBuffer(String commonMessage, byte[] setOfBuffer) throws VaultException;
}
