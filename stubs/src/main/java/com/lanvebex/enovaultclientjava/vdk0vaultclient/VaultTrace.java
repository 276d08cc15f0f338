// Stand-in for the vault client library's tracer: static tracing to the PrintStream _ps,
// written from the server's calls. Level 0 is off, any other level prints.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VaultTrace
{
   public static PrintStream _ps = System.out;
   public static boolean _IsInVaultServer = false;
   protected static int _TraceLevel = 0;

   public static int setTraceLevel(int level)
   {
      _TraceLevel = level;
      return _TraceLevel;
   }

   public static int getTraceLevel()
   {
      return _TraceLevel;
   }

   public static String getStringTimestamp()
   {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
   }

   public static void println(String text)
   {
      if (0 != _TraceLevel)
      {
         _ps.println(getStringTimestamp() + " [" + Thread.currentThread().getName() + "] " + text);
      }
   }

   public static void beginMethod(String method)
   {
      println("BEGIN " + method);
   }

   public static void endMethod(String method)
   {
      println("END   " + method);
   }
}
