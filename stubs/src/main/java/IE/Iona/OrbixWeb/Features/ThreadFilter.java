// Plain stand-in for the ORB's request filter. Creating a filter registers it with the ORB; the
// ORB hands each incoming request to inRequestPreMarshal, and a request for which it returns false
// waits until a thread calls BOA.continueThreadDispatch on it.
package IE.Iona.OrbixWeb.Features;

import IE.Iona.OrbixWeb.CORBA.BOA;
import IE.Iona.OrbixWeb._CORBA;

public class ThreadFilter
{
   public ThreadFilter()
   {
      ((BOA) _CORBA.Orbix).setThreadFilter(this);
   }

   public boolean inRequestPreMarshal(org.omg.CORBA.Request request)
   {
      return true;
   }

   public boolean inRequestPostMarshal(org.omg.CORBA.Request request)
   {
      return true;
   }
}
