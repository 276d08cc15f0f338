// Plain stand-in for the ORB's request: an operation with its arguments, received on a client
// connection and answered once it has run.
package IE.Iona.OrbixWeb.CORBA;

import java.net.Socket;
import org.omg.CORBA.NO_IMPLEMENT;

public class Request extends org.omg.CORBA.Request
{
   protected String _Operation;
   protected Object[] _Arguments;
   protected Socket _Connection;
   protected int _MessageLength;
   protected boolean _Done = false;
   protected boolean _Failed = false;
   protected Object _Result = null;

   public Request(String operation, Object[] arguments, Socket connection, int messageLength)
   {
      _Operation = operation;
      _Arguments = arguments;
      _Connection = connection;
      _MessageLength = messageLength;
   }

   public String operation()
   {
      return _Operation;
   }

   public int getMessageLength()
   {
      return _MessageLength;
   }

   public Object getClientConnection()
   {
      return _Connection;
   }

   protected synchronized void done(boolean failed, Object result)
   {
      _Failed = failed;
      _Result = result;
      _Done = true;
      notifyAll();
   }

   protected synchronized void waitDone() throws InterruptedException
   {
      while (!_Done)
      {
         wait();
      }
   }

   /**
    * Every standard Request operation below throws NO_IMPLEMENT in this stub, where a real ORB's
    * request carries them out: target, arguments, result and contexts can't be read, and invoke,
    * send_oneway and send_deferred send nothing.
    */
   public org.omg.CORBA.Object target() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.NVList arguments() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.NamedValue result() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Environment env() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.ExceptionList exceptions() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.ContextList contexts() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Context ctx() { throw new NO_IMPLEMENT(); }
   public void ctx(org.omg.CORBA.Context a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_in_arg() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_named_in_arg(java.lang.String a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_inout_arg() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_named_inout_arg(java.lang.String a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_out_arg() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any add_named_out_arg(java.lang.String a0) { throw new NO_IMPLEMENT(); }
   public void set_return_type(org.omg.CORBA.TypeCode a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any return_value() { throw new NO_IMPLEMENT(); }
   public void invoke() { throw new NO_IMPLEMENT(); }
   public void send_oneway() { throw new NO_IMPLEMENT(); }
   public void send_deferred() { throw new NO_IMPLEMENT(); }
   public boolean poll_response() { throw new NO_IMPLEMENT(); }
   public void get_response() throws org.omg.CORBA.WrongTransaction { throw new NO_IMPLEMENT(); }
}
