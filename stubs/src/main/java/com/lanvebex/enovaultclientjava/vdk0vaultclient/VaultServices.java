// Stand-in for the vault client library's services, written from the server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class VaultServices
{
   /** Printable form of an OId: two hex digits a byte. */
   public static String seqToString(byte[] seq)
   {
      if (null == seq)
      {
         return null;
      }
      StringBuilder l_Text = new StringBuilder(seq.length * 2);
      for (byte b : seq)
      {
         l_Text.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return l_Text.toString();
   }

   /** Clear DB password from its stored form: Base64 of the password bytes XORed with the user name. */
   public static String decrypt(String user, String encryptedPassword) throws ENOVIVaultError
   {
      try
      {
         byte[] l_Bytes = Base64.getDecoder().decode(encryptedPassword);
         byte[] l_Key = user.getBytes(StandardCharsets.UTF_8);
         for (int i = 0; i < l_Bytes.length; i++)
         {
            l_Bytes[i] ^= l_Key[i % l_Key.length];
         }
         return new String(l_Bytes, StandardCharsets.UTF_8);
      }
      catch (IllegalArgumentException e)
      {
         throw new ENOVIVaultError("ERROR: VaultServices.decrypt: " + e.getMessage(), ENOVIVaultError.VAULT_E_INVALIDPROPERTY);
      }
   }
}
