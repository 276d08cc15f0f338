package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** IDL exception VaultException: the error and the errors stacked under it. */
public final class VaultException extends org.omg.CORBA.UserException
{
   public VaultORBError[] errors = null;

   public VaultException()
   {
   }

   public VaultException(VaultORBError[] errors)
   {
      super((null != errors && errors.length > 0) ? errors[0].message : null);
      this.errors = errors;
   }
}
