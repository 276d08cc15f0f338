/*
 * Runs worker threads that take queued CORBA requests from a shared VSThreadFilter and hand each
 * one back to the OrbixWeb BOA for dispatch on the worker's own thread. Each worker loops in run
 * and blocks in removeHead until a request for its priority arrives. It then publishes a key built
 * from the request's socket ports and client address before calling continueThreadDispatch. Other
 * threads can pass such a key to getCurrentLocalRemotePort(String), either to block until this
 * worker publishes "0" or to register interest, so that the worker's next matching key sets a
 * one-shot close-callback flag that isCloseCallBackRunning reads. A class-wide continue flag stops
 * all workers and a per-instance stop flag stops one, and both are checked between requests.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import IE.Iona.OrbixWeb.CORBA.BOA;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.net.InetAddress;
import java.net.Socket;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;

public class VSDispatcher extends Thread
{
	// Class Members
	protected static                   boolean m_continue                 = true;
	/**
	 * Set by the first constructor call that passes a non-null filter and ignored after that, so
	 * all dispatchers share one set of queues and one monitor.
	 */
	public    static VSThreadFilter           m_threadfilter              = null;
	/**
	 * Kept by the same first-non-null rule; run gets the ORB through the static VSComImpl.getORB
	 * instead.
	 */
	private    static VSComImpl               m_VSComImpl                  = null;    

	/**
	 * Key of the connection this worker is serving, built in run from local port, remote port and
	 * client address; "0" is the value that releases waiters.
	 */
	protected        String                   _svLocalRemotePort         = "0";
	/**
	 * One-shot key registered by getCurrentLocalRemotePort(String) when it did not match; the next
	 * setCurrentLocalRemotePort consumes it.
	 */
	protected        String                   _svCallBackLocalRemotePort = null;
	/**
	 * Set when the next published key equals the registered one; isCloseCallBackRunning reads and
	 * clears it.
	 */
	protected        boolean                  _IsCloseCallBackRunning    = false;

	protected        boolean                  _bvStop                    = false;

	/**
	 * Passed to removeHead: 0 waits only for commit requests, while any other value, including the
	 * default 2, takes commit, then high-priority, then standard requests.
	 */
	public           int                      _nvPriority                = 2;
	/**
	 * Holds the request this worker last took; it is null when removeHead returned nothing.
	 */
	public           Request                  _request                   = null;
	public           byte[]                   _DataBuffer                = null;

	// default contructor
	public VSDispatcher()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::VSDispatcher default constructor");
		// #### VaultTrace
		
		// nothing to do 

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::VSDispatcher default constructor");
		// #### VaultTrace
	}

	// contructor
	public VSDispatcher(ThreadGroup ThreadGrp, String name, VSThreadFilter threadfilter, VSComImpl pComImpl)
	{
		// Registers this thread in the given group under the given name; the filter and VSComImpl
		// are stored only if no earlier dispatcher has set them.
		super(ThreadGrp, name);

		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::VSDispatcher");
		// #### VaultTrace

		if (null == m_threadfilter)
		{
			m_threadfilter = threadfilter;
		}

		if (null == m_VSComImpl)
		{
			m_VSComImpl = pComImpl;
		}

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::VSDispatcher");
		// #### VaultTrace
	}

	/**
	 * Does not restart threads that have already left run.
	 */
	public static synchronized void setContinueFlagOn()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::setContinueFlagOn");
		// #### VaultTrace
		
		m_continue = true;

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::setContinueFlagOn");
		// #### VaultTrace
	}

	/**
	 * Every worker's loop ends once it sees this flag off, but a worker blocked in removeHead only
	 * re-checks it after the filter's monitor is notified, for example by notifyAllThreads or a
	 * new request.
	 */
	public static synchronized void setContinueFlagOff()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::setContinueFlagOff");
		// #### VaultTrace
		
		m_continue = false;

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::setContinueFlagOff");
		// #### VaultTrace
	}

	public static synchronized boolean getContinueFlag()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::getContinueFlag");
		// #### VaultTrace
    	
		try
		{
			return m_continue;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::getContinueFlag");
			// #### VaultTrace
		}
	}

	/**
	 * Stops only this worker; the same wake-up rule as for setContinueFlagOff applies.
	 */
	public synchronized void setStopFlagOn()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::setStopFlagOn");
		// #### VaultTrace
		
		_bvStop = true;

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::setStopFlagOn");
		// #### VaultTrace
	}

	public synchronized void setStopFlagOff()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::setStopFlagOff");
		// #### VaultTrace
		
		_bvStop = false;

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::setStopFlagOff");
		// #### VaultTrace
	}

	public synchronized boolean getStopFlag()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::getStopFlag");
		// #### VaultTrace
    	
		try
		{
			return _bvStop;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::getStopFlag");
			// #### VaultTrace
		}
	}
    
	/**
	 * Non-blocking read; returns "0" while no key has been published or after "0" was set.
	 */
	public synchronized String getCurrentLocalRemotePort()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::getCurrentLocalRemotePort");
		// #### VaultTrace

		try
		{
			return _svLocalRemotePort;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::getCurrentLocalRemotePort");
			// #### VaultTrace
		}
	}
    
	/**
	 * Called by another thread with a key to look for. If the key equals this worker's current
	 * key, the caller waits on this dispatcher's monitor until setCurrentLocalRemotePort("0")
	 * calls notifyAll. Otherwise the key is stored so that the next key this worker publishes is
	 * compared with it. Example: local port 1570, remote port 40012 and client address A give
	 * "157040012" followed by A; a call with that same string waits, while a call with any other
	 * string returns at once and arms the comparison.
	 */
	public synchronized String getCurrentLocalRemotePort(String svLocalRemotePort) throws InterruptedException
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::getCurrentLocalRemotePort(String)");
		// #### VaultTrace

		try
		{
			if (svLocalRemotePort.equals(_svLocalRemotePort) == true)
			{
				// #### VaultTrace
				VaultTrace.println("Thread <" + Thread.currentThread().getName() + "> will wait for thread <" + this.getName() + "> execution completion.");
				// #### VaultTrace

				_svCallBackLocalRemotePort = null;

				// wait releases this monitor so that setCurrentLocalRemotePort can run; the method
				// returns after the first wake-up.
				wait();
			}
			else
			{
				// #### VaultTrace
				VaultTrace.println("  INFO: no LocalRemotePort matching.");
				// #### VaultTrace

				_svCallBackLocalRemotePort = svLocalRemotePort;
			}

			// After a wait, this is the key at the moment of waking: "0" if no new key was set in
			// the meantime.
			return _svLocalRemotePort;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::getCurrentLocalRemotePort(String).");
			// #### VaultTrace
		}
	}

	/**
	 * Publishes this worker's key and settles any registered interest. Setting "0" clears both
	 * callback fields and wakes every thread waiting in getCurrentLocalRemotePort(String). A
	 * non-zero key is compared with the registered key, if there is one: equal sets the
	 * close-callback flag and unequal clears it. The registration is dropped either way, so it
	 * applies to one key change only.
	 */
	public synchronized void setCurrentLocalRemotePort(String svNewLocalRemotePort)
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::setCurrentLocalRemotePort");
		// #### VaultTrace

		try
		{
			_svLocalRemotePort = svNewLocalRemotePort;

			if (svNewLocalRemotePort.equals("0") == true)
			{
				// #### VaultTrace
				VaultTrace.println("  INFO: VSDispatcher object is going to notify all waiting threads.");
                // #### VaultTrace

				_IsCloseCallBackRunning = false;
				_svCallBackLocalRemotePort = null;

				// notifyAll rather than notify, because several threads may wait on the same
				// worker.
				notifyAll();
			}
			else if (null != _svCallBackLocalRemotePort)
			{
				if (svNewLocalRemotePort.equals(_svCallBackLocalRemotePort) == true)
				{
					// #### VaultTrace
					VaultTrace.println("  INFO: This thread is the one we want.");
					VaultTrace.println("Thread <" + Thread.currentThread().getName() + "> will wait for CloseCallBack completion.");
					// #### VaultTrace

					_IsCloseCallBackRunning = true;
				}
				else
				{
					// #### VaultTrace
					VaultTrace.println("  INFO: This thread is not the wanted one.");
					// #### VaultTrace

					_IsCloseCallBackRunning = false;
				}

				_svCallBackLocalRemotePort = null;
			}
			else
			{
				// #### VaultTrace
				VaultTrace.println("  INFO: _svCallBackLocalRemotePort not set.");
				// #### VaultTrace

				_IsCloseCallBackRunning = false;
			}
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::setCurrentLocalRemotePort.");
			// #### VaultTrace
		}
	}

	/**
	 * Read-and-clear: a second call returns false until another matching key is published.
	 */
	public synchronized boolean isCloseCallBackRunning()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::isCloseCallBackRunning");
		// #### VaultTrace

		try
		{
			boolean bIsCallBackRunning = _IsCloseCallBackRunning;
			_IsCloseCallBackRunning = false;

			return bIsCallBackRunning;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSDispatcher::isCloseCallBackRunning.");
			// #### VaultTrace
		}
	}

	/**
	 * Drops a registered key, so the next key change cannot set the flag.
	 */
	public synchronized void resetCallBackLocalRemotePort()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::resetCallBackLocalRemotePort");
		// #### VaultTrace

		_svCallBackLocalRemotePort = null;

		// #### VaultTrace
		VaultTrace.endMethod("VSDispatcher::resetCallBackLocalRemotePort.");
		// #### VaultTrace
	}

	/**
	 * Worker loop: block for a request, tag it with its connection key, dispatch it on this
	 * thread, and repeat until a flag says stop. Errors from a single request are printed and the
	 * loop goes on; only an error outside the loop, such as from getORB or a flag check, ends run.
	 */
	public void run()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSDispatcher::run");
		// #### VaultTrace
		
		Socket           l_socketConnection= null;
		InetAddress      l_address         = null;
		InetAddress      l_clientaddress   = null;
		String           l_LocalAddress    = null;
		String           l_LocalName       = null;
		String           l_ClientAddress   = null;
		String           l_ClientName      = null;
		long             l_LocalRemotePort = -1;
		long             l_LocalPort       = -1;

		String           l_LocalPort_str   = null;      
		String           l_RemotePort_str  = null;	
		String           l_RemoteLocalPort_str = null;


		try
		{ 
			// Get the ORB
			ORB orb = VSComImpl.getORB();
            
			// Checked once per request; after a flag changes, removeHead returns null and the loop
			// exits here.
			while (true == getContinueFlag() &&
				false == getStopFlag())
			{
				try
				{
					// ---------------------------------------------------
					// ------------ Get Request from Dispatcher ----------
					// ---------------------------------------------------

					// #### VaultTrace
					VaultTrace.println("");
					VaultTrace.println("");
					VaultTrace.println("*********************************************************************************************");
					VaultTrace.println("Thread: <" + this.getName() + ">: " + "Waiting for a request: <" + VaultTrace.getStringTimestamp() + ">");
					VaultTrace.println("before removeHead");
					// #### VaultTrace

					_request = null;
					// Blocks on the filter's monitor; returns null when the flags ask to stop.
					_request = m_threadfilter.removeHead(_nvPriority);

					// #### VaultTrace
					VaultTrace.println("after removeHead");
					// #### VaultTrace

					if (null != _request && _request instanceof Request)
					{
						// ---------------------------------------------------
						// ------------ Working on request Data --------------
						// ---------------------------------------------------
						try
						{
							// #### VaultTrace
							VaultTrace.println("Thread: <" + this.getName() + ">: " + "Working: <" + VaultTrace.getStringTimestamp() + ">");
							// #### VaultTrace

							l_socketConnection = (Socket)((IE.Iona.OrbixWeb.CORBA.Request)_request).getClientConnection();
                                                        // A request with no client socket is logged and not
                                                        // dispatched.
                                                        if (null != l_socketConnection)
                                                        {
                                                                l_address         = l_socketConnection.getLocalAddress();
                                                                l_clientaddress   = l_socketConnection.getInetAddress();
                                                                l_LocalAddress    = l_address.getHostAddress();
                                                                l_LocalName       = l_address.getHostName();
                                                                l_ClientAddress   = l_clientaddress.getHostAddress();
                                                                l_ClientName      = l_clientaddress.getHostName();

                                                                l_LocalPort       = l_socketConnection.getLocalPort();
                                                                l_LocalRemotePort = l_socketConnection.getPort();
                                                                l_LocalPort_str   = String.valueOf(l_LocalPort);
                                                                l_RemotePort_str  = String.valueOf(l_LocalRemotePort);
                                                                // Plain concatenation with no separators between the
                                                                // parts.
                                                                l_RemoteLocalPort_str = l_LocalPort_str + l_RemotePort_str + l_ClientAddress;


                                                                // Published before dispatch, so that callers of
                                                                // getCurrentLocalRemotePort(String) can find and
                                                                // wait on this connection while it is served.
                                                                setCurrentLocalRemotePort(l_RemoteLocalPort_str);

                                                                // #### VaultTrace
                                                                VaultTrace.println("  INFO: RemoteHostAddress        : <" + l_ClientAddress + ">");
                                                                VaultTrace.println("  INFO: RemoteHostName           : <" + l_ClientName    + ">");

                                                                VaultTrace.println("  INFO: LocalHostAddress         : <" + l_LocalAddress + ">");
                                                                VaultTrace.println("  INFO: LocalHostName            : <" + l_LocalName + ">");

                                                                VaultTrace.println("  INFO: Local  communication port: <" + l_LocalPort_str  + ">");
                                                                VaultTrace.println("  INFO: Remote communication port: <" + l_RemotePort_str + ">");

                                                                VaultTrace.println("  INFO: LocalRemote          port: <" + l_RemoteLocalPort_str + ">");

                                                                VaultTrace.println("before continueThreadDispatch");
                                                                // #### VaultTrace

                                                                // Hand the request back to the ORB for dispatch in this thread
                                                                ((BOA)orb).continueThreadDispatch(_request);

                                                                // #### VaultTrace
                                                                VaultTrace.println("after continueThreadDispatch" + ": <" + VaultTrace.getStringTimestamp() + ">");
                                                                // #### VaultTrace
                                                        }
                                                        else
                                                        {
                                                                // #### VaultTrace
                                                                VaultTrace.println("ERROR: <null == l_socketConnection>!!!");
                                                                // #### VaultTrace
                                                        }
						}
						catch (Throwable ex) 
						{
							// Printed and swallowed, so the worker moves on to the next request.
							System.out.println("----------  EXCEPTION BEGIN ----------");
							System.out.println("-- Exception in VSDispatcher::run: " + "Throwable exception during continueThreadDispatch: Thread: " + this.getName() + ">");
							System.out.println("-- Exception time: " + VaultTrace.getStringTimestamp());
							System.out.println("-- ERROR: error message          : <" + ex.toString() + ">");
							System.out.println("----------  EXCEPTION END   ----------");
						}
						finally
						{
							// #### VaultTrace
							VaultTrace.println("***********************************************************************");
							VaultTrace.println("");
							VaultTrace.println("");
							// #### VaultTrace
						}
					}
					else
					{
						// #### VaultTrace
						VaultTrace.println("ERROR: <l_req CORRUPTED>!!!");

						// A null request also arrives here when removeHead returned because of the
						// flags; the loop condition then ends the loop.
						if (null == _request)
						{
							VaultTrace.println("ERROR: null == l_req!!!");
						}
						else
						{
							VaultTrace.println("  INFO: null != l_req.");

							if (false == (_request instanceof Request))
							{
								VaultTrace.println("ERROR: false == (l_req instanceof Request)!!!");
							}
						}
						// #### VaultTrace
					}
				}
				catch (Throwable ex) 
				{
					System.out.println("----------  EXCEPTION BEGIN ----------");
					System.out.println("-- Throwable Exception in VSDispatcher::run: inside while loop: Thread: " + this.getName() + ">");
					System.out.println("-- Exception time: " + VaultTrace.getStringTimestamp());
					System.out.println("-- ERROR: error message          : <" + ex.toString() + ">");
					System.out.println("----------  EXCEPTION END   ----------");
				}
			}
		}
		catch (Throwable ex)
		{ 
			// Reached when getORB or a flag check in the loop condition throws; the thread then
			// ends.
			System.out.println("----------  EXCEPTION BEGIN ----------");
			System.out.println("-- Throwable Exception in VSDispatcher::run: Thread: <" + this.getName() + "> EndOfrun");
			System.out.println("-- Exception time: " + VaultTrace.getStringTimestamp());
			System.out.println("-- ERROR: error message          : <" + ex.toString() + ">");
			System.out.println("----------  EXCEPTION END   ----------");
		}
		finally
		{
			// #### VaultTrace
			System.out.println("VSDispatcher::run: Thread: <" + this.getName() + "> EndOfrun at: " + VaultTrace.getStringTimestamp());
			VaultTrace.endMethod("VSDispatcher::run");
			// #### VaultTrace
		}
	}
}
