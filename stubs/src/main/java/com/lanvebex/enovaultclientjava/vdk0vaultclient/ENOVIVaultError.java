// Stand-in for the vault client library's error class (com.lanvebex.enovaultclientjava), written
// from the server's calls: a message, a VAULT_E_* code and the errors stacked under it.
// Unchecked, as VaultServerMain.SyncCloseCallBack needs.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Enumeration;
import java.util.Vector;

public class ENOVIVaultError extends RuntimeException
{
   public static int VAULT_E_ERROR = 1;
   public static int VAULT_E_INVALIDMETHODUSE = 2;
   public static int VAULT_E_INVALIDPROPERTY = 3;
   public static int VAULT_E_MISSINGPROPERTY = 4;
   public static int VAULT_E_INVALIDSTATUS = 5;
   public static int VAULT_E_IOERROR = 6;
   public static int VAULT_E_DBERROR = 7;
   public static int VAULT_E_DBCONNECTIONERROR = 8;
   public static int VAULT_E_JDBCDRIVERLOADFAILED = 9;
   public static int VAULT_E_OPENEFILEFAILED = 10;
   public static int VAULT_E_READFILEFAILED = 11;
   public static int VAULT_E_WRITEFILEFAILED = 12;
   public static int VAULT_E_SEEKFILEFAILED = 13;
   public static int VAULT_E_CLOSEFILEFAILED = 14;
   public static int VAULT_E_MOVEFILEFAILED = 15;
   public static int VAULT_E_MEDIUMFULL = 16;
   public static int VAULT_E_ALREADYOPENED = 17;
   public static int VAULT_E_READ_ONLY = 18;
   public static int VAULT_E_OFFLINE = 19;
   public static int VAULT_E_NOMASTER_REF = 20;
   public static int VAULT_E_NOUSERSESSION_FOUND = 21;
   public static int VAULT_E_NOVAULTDOC_FOUND = 22;
   public static int VAULT_E_NOVAULTDOCUMENT_FOUND = 23;
   public static int VAULT_E_NOVAULTDOCUMENT_DELETED = 24;
   public static int VAULT_E_VAULTDOCUMENT_NOTVALUATED = 25;
   public static int VAULT_E_TRANSPREPAREFAILED = 26;
   public static int VAULT_E_TRANSCOMMITFAILED = 27;
   public static int VAULT_E_TRANSROLLBACKFAILED = 28;
   public static int VAULT_E_TRANSNOTPREPARED = 29;
   public static int VAULT_E_UNKNOWN_METHODE = 30;

   protected int _Code;
   protected Vector _Stack = new Vector();

   public ENOVIVaultError(String message, int code)
   {
      super(message);
      _Code = code;
   }

   /** Stacks an error under this one (the client library fills the stack from a server reply). */
   public void addError(ENOVIVaultError error)
   {
      _Stack.addElement(error);
   }

   public int getCode()
   {
      return _Code;
   }

   public Enumeration getStack()
   {
      return _Stack.isEmpty() ? null : _Stack.elements();
   }

   public int getStackSize()
   {
      return _Stack.size();
   }
}
