/*
 * Holds one error record carried inside a VaultException: a severity, a numeric code, a message,
 * an extra message and a minor number. VaultException takes its own message from the first
 * record's message.
 */
package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** IDL struct VaultORBError: one error of a VaultException. */
public final class VaultORBError implements org.omg.CORBA.portable.IDLEntity
{
   public short severity = 0;
   public int code = 0;
   public String message = null;
   public String extraMessage = null;
   public int minor = 0;

   public VaultORBError()
   {
   }

   public VaultORBError(short severity, int code, String message, String extraMessage, int minor)
   {
      this.severity = severity;
      this.code = code;
      this.message = message;
      this.extraMessage = extraMessage;
      this.minor = minor;
   }
}
