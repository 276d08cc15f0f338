/*
 * Carries the reply of each IVSCommunication operation: a string header and a byte blob, the same
 * pair of arguments each operation receives.
 */
package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** IDL struct VaultOutBuffer: the reply header and blob. */
public final class VaultOutBuffer implements org.omg.CORBA.portable.IDLEntity
{
   public String commonMessage = null;
   public byte[] setOfBuffer = null;

   public VaultOutBuffer()
   {
   }

   public VaultOutBuffer(String commonMessage, byte[] setOfBuffer)
   {
      this.commonMessage = commonMessage;
      this.setOfBuffer = setOfBuffer;
   }
}
