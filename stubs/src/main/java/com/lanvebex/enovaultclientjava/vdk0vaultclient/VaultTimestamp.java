// Stand-in for the vault client library's timestamp, written from the server's calls: milliseconds
// since the epoch, seconds only while millisecond precision is disabled.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.sql.Timestamp;

public class VaultTimestamp
{
   protected static boolean _MilliSecPrec = true;

   protected long _Time;

   public VaultTimestamp(long time)
   {
      _Time = _MilliSecPrec ? time : Math.floorDiv(time, 1000L) * 1000L;
   }

   public VaultTimestamp(Timestamp timestamp)
   {
      this(timestamp.getTime());
   }

   public VaultTimestamp(VaultTimestamp timestamp)
   {
      _Time = timestamp._Time;
   }

   public static void enableMilliSecPrec()
   {
      _MilliSecPrec = true;
   }

   public static void disableMilliSecPrec()
   {
      _MilliSecPrec = false;
   }

   public long getTime()
   {
      return _Time;
   }

   /** Milliseconds since the epoch, which is GMT based. */
   public long getGMTTime()
   {
      return _Time;
   }

   public Timestamp toTimestamp()
   {
      return new Timestamp(_Time);
   }

   public String toString()
   {
      return new Timestamp(_Time).toString();
   }

   public static VaultTimestamp valueOf(String text)
   {
      return new VaultTimestamp(Timestamp.valueOf(text));
   }
}
