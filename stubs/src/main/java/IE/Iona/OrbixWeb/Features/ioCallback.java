// Plain stand-in for the ORB's connection callback: called with the connection's Socket when a
// client connection opens and when it closes.
package IE.Iona.OrbixWeb.Features;

import org.omg.CORBA.SystemException;

public interface ioCallback
{
   void OpenCallBack(String serverName, Object connection) throws SystemException;

   void CloseCallBack(String serverName, Object connection) throws SystemException;
}
