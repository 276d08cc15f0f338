// Plain stand-in for the ORB's per-request "current" object: the connection of the request that
// runs on the calling thread.
package IE.Iona.OrbixWeb.CORBA;

public class OrbCurrent
{
   protected static final ThreadLocal<Request> _Current = new ThreadLocal<Request>();

   protected Request _Request;

   protected OrbCurrent(Request request)
   {
      _Request = request;
   }

   public static OrbCurrent current()
   {
      return new OrbCurrent(_Current.get());
   }

   public Object get_socket()
   {
      return (null == _Request) ? null : _Request.getClientConnection();
   }

   public String get_principal_string()
   {
      return System.getProperty("user.name");
   }

   public String get_server()
   {
      return ((BOA) IE.Iona.OrbixWeb._CORBA.Orbix).getServerName();
   }
}
