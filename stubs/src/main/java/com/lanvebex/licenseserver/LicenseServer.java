// Plain stand-in for the licence server (the real one can't be had): it refuses every request, so
// a server start ends at the licence check.
package com.lanvebex.licenseserver;

public class LicenseServer
{
   /** Asks the licence server at serverPath for the licence; this stand-in always refuses. */
   public static Object acquire(String serverPath, String licenseName)
   {
      throw new SecurityException("licence server <" + serverPath + "> refused licence <" + licenseName + ">");
   }

   public static void release(Object license)
   {
   }
}
