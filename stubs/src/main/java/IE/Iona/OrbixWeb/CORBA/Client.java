// Plain stand-in for the client side of the ORB: one connection to a server that the BOA
// stand-in serves; invoke sends an operation with its arguments and returns the result, or
// throws the exception the operation threw.
package IE.Iona.OrbixWeb.CORBA;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Client
{
   protected Socket _Socket;
   protected ObjectOutputStream _Out;
   protected ObjectInputStream _In;

   public Client(String host, int port) throws IOException
   {
      _Socket = new Socket(host, port);
      _Out = new ObjectOutputStream(_Socket.getOutputStream());
      _Out.flush();
      _In = new ObjectInputStream(_Socket.getInputStream());
   }

   public synchronized Object invoke(String operation, Object... arguments) throws Exception
   {
      _Out.writeObject(operation);
      _Out.writeObject(arguments);
      _Out.reset();
      _Out.flush();
      boolean l_Failed = ((Boolean) _In.readObject()).booleanValue();
      Object l_Result = _In.readObject();
      if (l_Failed)
      {
         throw (l_Result instanceof Exception) ? (Exception) l_Result : new RuntimeException(String.valueOf(l_Result));
      }
      return l_Result;
   }

   public void close() throws IOException
   {
      _Socket.close();
   }
}
