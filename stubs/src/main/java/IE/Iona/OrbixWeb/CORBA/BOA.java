// Plain stand-in for the ORB's object adapter (the ORB product itself can't be had).
// impl_is_ready serves clients over TCP on this machine's loopback address, on the port of the
// configuration item IT_ORBIXD_PORT, until the idle time-out (milliseconds, -1 for none) or
// shutdown. Each connection reads requests (operation and arguments) one after the other; each
// goes to the registered ThreadFilter, runs on the connected servant (the object given to
// connect) by its operation name, on the thread that calls continueThreadDispatch, and its result
// or exception is written back. The connection callback hears of each connection opened and closed.
package IE.Iona.OrbixWeb.CORBA;

import IE.Iona.OrbixWeb.Features.ThreadFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import org.omg.CORBA.BAD_OPERATION;

public class BOA extends ORB
{
   protected String _ServerName = null;
   protected boolean _NoHangup = false;
   protected ThreadFilter _ThreadFilter = null;
   protected Object _Servant = null;
   protected ServerSocket _Listener = null;
   protected volatile long _LastActivity = 0;
   protected volatile int _InFlight = 0;
   protected Vector<Socket> _Connections = new Vector<Socket>();

   public void setServerName(String serverName)
   {
      _ServerName = serverName;
   }

   public String getServerName()
   {
      return _ServerName;
   }

   public void setNoHangup(boolean noHangup)
   {
      _NoHangup = noHangup;
   }

   public void setThreadFilter(ThreadFilter threadFilter)
   {
      _ThreadFilter = threadFilter;
   }

   public void connect(org.omg.CORBA.Object servant)
   {
      _Servant = servant;
   }

   public void disconnect(org.omg.CORBA.Object servant)
   {
      if (_Servant == servant)
      {
         _Servant = null;
      }
   }

   /** Ends impl_is_ready. */
   public void shutdown(boolean waitForCompletion)
   {
      // waitForCompletion is ignored in this stub: closing the listener makes impl_is_ready leave
      // its loop at once and close every open connection, even while requests still run, whereas
      // org.omg.CORBA.ORB.shutdown(true) blocks until all request processing has completed.
      try
      {
         if (null != _Listener)
         {
            _Listener.close();
         }
      }
      catch (IOException e)
      {
      }
   }

   public void impl_is_ready(String serverName, int timeOut) throws IOException
   {
      _ServerName = serverName;
      int l_Port = Integer.parseInt(getConfigItem("IT_ORBIXD_PORT"));
      _Listener = new ServerSocket(l_Port, 50, InetAddress.getLoopbackAddress());
      try
      {
         _Listener.setSoTimeout(200);
         _LastActivity = System.currentTimeMillis();
         while (!_Listener.isClosed())
         {
            try
            {
               final Socket l_Socket = _Listener.accept();
               _LastActivity = System.currentTimeMillis();
               Thread l_Thread = new Thread(() -> serve(l_Socket), "ORB-connection-" + l_Socket.getPort());
               l_Thread.setDaemon(true);
               l_Thread.start();
            }
            catch (SocketTimeoutException e)
            {
               if ((0 <= timeOut) && (0 == _InFlight) && (System.currentTimeMillis() - _LastActivity > timeOut))
               {
                  break;
               }
            }
            catch (IOException e)
            {
               break;
            }
         }
      }
      finally
      {
         _Listener.close();
         for (Socket l_Socket : new Vector<Socket>(_Connections))
         {
            l_Socket.close();
         }
      }
   }

   protected void serve(Socket socket)
   {
      _Connections.addElement(socket);
      if (null != _IOCallback)
      {
         _IOCallback.OpenCallBack(_ServerName, socket);
      }
      try
      {
         ObjectOutputStream l_Out = new ObjectOutputStream(socket.getOutputStream());
         l_Out.flush();
         ObjectInputStream l_In = new ObjectInputStream(socket.getInputStream());
         while (true)
         {
            String l_Operation = (String) l_In.readObject();
            Object[] l_Arguments = (Object[]) l_In.readObject();
            _InFlight++;
            try
            {
               int l_Length = 0;
               for (Object l_Argument : l_Arguments)
               {
                  l_Length += (l_Argument instanceof byte[]) ? ((byte[]) l_Argument).length
                            : (l_Argument instanceof String) ? ((String) l_Argument).length() : 0;
               }
               Request l_Request = new Request(l_Operation, l_Arguments, socket, l_Length);
               if ((null == _ThreadFilter) || _ThreadFilter.inRequestPreMarshal(l_Request))
               {
                  continueThreadDispatch(l_Request);
               }
               l_Request.waitDone();
               l_Out.writeObject(Boolean.valueOf(l_Request._Failed));
               l_Out.writeObject(l_Request._Result);
               l_Out.reset();
               l_Out.flush();
            }
            finally
            {
               _InFlight--;
               _LastActivity = System.currentTimeMillis();
            }
         }
      }
      catch (Exception e)
      {
         // The client closed the connection, or it broke.
      }
      finally
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
         }
         _Connections.removeElement(socket);
         if (null != _IOCallback)
         {
            _IOCallback.CloseCallBack(_ServerName, socket);
         }
      }
   }

   /** Runs the request on the calling thread and hands its result to the waiting connection. */
   public void continueThreadDispatch(org.omg.CORBA.Request request)
   {
      Request l_Request = (Request) request;
      OrbCurrent._Current.set(l_Request);
      try
      {
         Method l_Method = null;
         for (Method l_Candidate : _Servant.getClass().getMethods())
         {
            if (l_Candidate.getName().equals(l_Request._Operation)
                && (l_Candidate.getParameterCount() == l_Request._Arguments.length))
            {
               l_Method = l_Candidate;
            }
         }
         if (null == l_Method)
         {
            throw new BAD_OPERATION("unknown operation " + l_Request._Operation);
         }
         l_Request.done(false, l_Method.invoke(_Servant, l_Request._Arguments));
      }
      catch (InvocationTargetException e)
      {
         l_Request.done(true, e.getCause());
      }
      catch (Throwable e)
      {
         l_Request.done(true, e);
      }
      finally
      {
         OrbCurrent._Current.remove();
         if (null != _ThreadFilter)
         {
            _ThreadFilter.inRequestPostMarshal(l_Request);
         }
      }
   }
}
