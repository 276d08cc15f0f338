// Plain stand-in for the ORB's static helpers: Current() describes the request that runs on the
// calling thread.
package IE.Iona.OrbixWeb;

import IE.Iona.OrbixWeb.CORBA.OrbCurrent;

public class _OrbixWeb
{
   public static OrbCurrent Current()
   {
      return OrbCurrent.current();
   }
}
