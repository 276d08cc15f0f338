// Plain-Java stand-in for the vault client library's native OID call: fills the 16 bytes it is
// given with a new unique id.
package com.lanvebex.enovaultclientjava.jnivault;

import java.nio.ByteBuffer;
import java.util.UUID;

public class OID
{
   public static void getOID(byte[] buffer)
   {
      UUID l_Id = UUID.randomUUID();
      ByteBuffer.wrap(buffer, 0, 16).putLong(l_Id.getMostSignificantBits()).putLong(l_Id.getLeastSignificantBits());
   }
}
