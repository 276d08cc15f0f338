// Plain stand-in for the ORB's static entry (the ORB product itself can't be had): Orbix is the
// one ORB of this process, the BOA stand-in below.
package IE.Iona.OrbixWeb;

import IE.Iona.OrbixWeb.CORBA.BOA;

public class _CORBA
{
   public static org.omg.CORBA.ORB Orbix = new BOA();
}
