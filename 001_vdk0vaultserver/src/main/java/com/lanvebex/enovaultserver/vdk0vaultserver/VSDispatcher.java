/*
 * Runs worker threads that each take a CORBA request from a shared filter queue and hand it to the
 * ORB to be dispatched. Before dispatching, a thread builds a key from the client socket's local
 * port, remote port and remote address and publishes it, so that another thread calling
 * getCurrentLocalRemotePort(String) can wait on this dispatcher or record a pending callback key.
 * The filter, the server object and the global continue flag are static and shared by every
 * dispatcher. The stop flag, the current key and the callback state belong to one dispatcher and
 * are guarded by its own monitor.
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
	/**
	 * Shared by all dispatchers; it is set only by the first constructor that finds it null, so
	 * later constructor arguments are ignored.
	 */
	public static VSThreadFilter m_threadfilter = null;

	/**
	 * Global run flag checked by every dispatcher before each request; its synchronized static
	 * accessors lock the class object, not a dispatcher instance.
	 */
	protected static boolean m_continue = true;

	/**
	 * Set once, first-wins, in the same way as m_threadfilter.
	 */
	private static VSComImpl
		m_VSComImpl = null;

	/**
	 * Key of the connection currently being served; "0" means reset, and setting it to "0" wakes
	 * any thread waiting on this dispatcher.
	 */
	protected String		_svLocalRemotePort				= "0";
	/**
	 * Key recorded by a caller whose key did not match; it applies only to the next non-"0" key
	 * set, which clears it again.
	 */
	protected String		_svCallBackLocalRemotePort		= null;
	/**
	 * Set when the next key assigned equals the pending callback key; isCloseCallBackRunning reads
	 * and clears it.
	 */
	protected boolean		_IsCloseCallBackRunning			= false;

	/**
	 * Per-dispatcher stop request, checked only between requests, so a request already being
	 * dispatched runs to completion.
	 */
	protected boolean 	_bvStop			= false;
	/**
	 * Priority passed to removeHead when this thread fetches work.
	 */
	public    int		_nvPriority		= 2;
	/**
	 * Request being handled; it is cleared before each fetch so a failed fetch leaves null rather
	 * than the previous request.
	 */
	public Request		_request		= null;
	public byte[] 	_DataBuffer		= null;

	/**
	 * Leaves the shared filter and server object untouched, so they must be set by the other
	 * constructor before any run loop uses them.
	 */
	public VSDispatcher()
	{
		VaultTrace.beginMethod("VSDispatcher::VSDispatcher default constructor");

		VaultTrace.endMethod("VSDispatcher::VSDispatcher default constructor");
	}

	public VSDispatcher(ThreadGroup iTG, String iName, VSThreadFilter iTF, VSComImpl iVSComImpl)
	{
		super(iTG, iName);

		VaultTrace.beginMethod("VSDispatcher::VSDispatcher");

		// Null checks make the first non-null arguments win for the whole class.
		if (null == m_threadfilter)
			m_threadfilter = iTF;

		if (null == m_VSComImpl)
			m_VSComImpl = iVSComImpl;

		VaultTrace.endMethod("VSDispatcher::VSDispatcher");
	}

	/**
	 * Turns the global flag back on for all dispatchers; threads whose loops have already exited
	 * are not restarted by this.
	 */
	public synchronized static void setContinueFlagOn()
	{
		VaultTrace.beginMethod("VSDispatcher::setContinueFlagOn");

		m_continue = true;

		VaultTrace.endMethod("VSDispatcher::setContinueFlagOn");
	}

	/**
	 * Makes every dispatcher's loop end after its current request.
	 */
	public synchronized static void setContinueFlagOff()
	{
		VaultTrace.beginMethod("VSDispatcher::setContinueFlagOff");

		m_continue = false;

		VaultTrace.endMethod("VSDispatcher::setContinueFlagOff");
	}

	/**
	 * The finally block writes the trace end after the return value has been read.
	 */
	public synchronized static boolean getContinueFlag()
	{
		VaultTrace.beginMethod("VSDispatcher::getContinueFlag");

		try
		{
			return m_continue;
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::getContinueFlag");
		}
	}

	public synchronized void setStopFlagOn()
	{
		VaultTrace.beginMethod("VSDispatcher::setStopFlagOn");

		_bvStop = true;

		VaultTrace.endMethod("VSDispatcher::setStopFlagOn");
	}

	public synchronized void setStopFlagOff()
	{
		VaultTrace.beginMethod("VSDispatcher::setStopFlagOff");

		_bvStop = false;

		VaultTrace.endMethod("VSDispatcher::setStopFlagOff");
	}

	public synchronized boolean getStopFlag()
	{
		VaultTrace.beginMethod("VSDispatcher::getStopFlag");

		try
		{
			return _bvStop;
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::getStopFlag");
		}
	}

	public synchronized String getCurrentLocalRemotePort()
	{
		VaultTrace.beginMethod("VSDispatcher::getCurrentLocalRemotePort");
		try
		{
			return _svLocalRemotePort;
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::getCurrentLocalRemotePort");
		}
	}

	/**
	 * If the caller's key equals the current one, it clears any pending key and blocks on this
	 * dispatcher's monitor until setCurrentLocalRemotePort("0") calls notifyAll. It then returns
	 * the key at that moment, normally "0". Otherwise it records its key as pending and returns
	 * the current key at once. A null argument throws NullPointerException.
	 */
	public synchronized String getCurrentLocalRemotePort(String iCallBackPort) throws InterruptedException
	{
		VaultTrace.beginMethod("VSDispatcher::getCurrentLocalRemotePort(String)");
		try
		{
			if(iCallBackPort.equals(_svLocalRemotePort))
			{
				VaultTrace.println("Thread <" + Thread.currentThread().getName() + "> will wait for thread <" + getName() + "> execution completion.");
				_svCallBackLocalRemotePort = null;
				// wait releases the monitor so setCurrentLocalRemotePort can run; there is a
				// single wait, not a loop.
				wait();
			}
			else
			{
				VaultTrace.println("  INFO: no LocalRemotePort matching.");
				_svCallBackLocalRemotePort = iCallBackPort;
			}

			return _svLocalRemotePort;
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::getCurrentLocalRemotePort(String).");
		}
	}

	/**
	 * With pending key "200041000A", setting "200041000A" sets the callback flag and setting
	 * "200041001A" clears it; either way the pending key is dropped. The argument must not be
	 * null.
	 */
	public synchronized void setCurrentLocalRemotePort(String iCurrentLocalRemotePort)
	{
		VaultTrace.beginMethod("VSDispatcher::setCurrentLocalRemotePort");

		try
		{
			_svLocalRemotePort= iCurrentLocalRemotePort;

			// "0" is the reset value: it clears all callback state and releases every thread
			// blocked in getCurrentLocalRemotePort(String).
			if(iCurrentLocalRemotePort.equals("0"))	// Reset: wake up all waiting threads
			{
				VaultTrace.println("  INFO: VSDispatcher object is going to notify all waiting threads.");
				_IsCloseCallBackRunning = false;
				_svCallBackLocalRemotePort = null;
				notifyAll();
			}
			else
			{
				// Without a pending key nothing can match, so the flag is forced false.
				if(null != _svCallBackLocalRemotePort)
				{
					if(iCurrentLocalRemotePort.equals(_svCallBackLocalRemotePort))
					{
						VaultTrace.println("  INFO: This thread is the one we want.");
						VaultTrace.println("Thread <" + Thread.currentThread().getName() + "> will wait for CloseCallBack completion.");
						_IsCloseCallBackRunning = true;
					}
					else
					{
						VaultTrace.println("  INFO: This thread is not the wanted one.");
						_IsCloseCallBackRunning = false;
					}
					_svCallBackLocalRemotePort = null;
				}
				else
				{
					VaultTrace.println("  INFO: _svCallBackLocalRemotePort not set.");
					_IsCloseCallBackRunning = false;
				}
			}
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::setCurrentLocalRemotePort.");
		}
	}

	/**
	 * Read-and-clear: a match reported by setCurrentLocalRemotePort yields true once, and later
	 * calls return false until the next match.
	 */
	public synchronized boolean isCloseCallBackRunning()
	{
		VaultTrace.beginMethod("VSDispatcher::isCloseCallBackRunning");

		try
		{
			boolean l_request = _IsCloseCallBackRunning;
			_IsCloseCallBackRunning = false;
			return l_request;
		}
		finally
		{
			VaultTrace.endMethod("VSDispatcher::isCloseCallBackRunning.");
		}
	}

	/**
	 * Drops a pending callback key so that the next key assignment cannot raise the flag.
	 */
	public synchronized void resetCallBackLocalRemotePort()
	{
		VaultTrace.beginMethod("VSDispatcher::resetCallBackLocalRemotePort");
		_svCallBackLocalRemotePort = null;
		VaultTrace.endMethod("VSDispatcher::resetCallBackLocalRemotePort.");
	}

	/**
	 * Repeats fetch, key publishing and dispatch until the global flag is off or this thread's
	 * stop flag is on.
	 */
	public void run()
	{
		VaultTrace.beginMethod("VSDispatcher::run");
		long	l_lvGmtTime				= -1;
		long	l_lvLocalTime			= -1;
		Request l_req					= null;
		String	l_svLocalHostName		= null;
		String	l_svLocalHostAddress	= null;
		String	l_svRemoteHostName		= null;
		String	l_svRemoteHostAddress	= null;
		Socket	l_socketConnection		= null;

		try
		{
			ORB orb = VSComImpl.getORB();

			// The synchronized getters are used so that flag changes made by other threads are
			// seen.
			while(true == getContinueFlag() && false == getStopFlag())
			{
				try
				{
					VaultTrace.println("");
					VaultTrace.println("");
					VaultTrace.println("*********************************************************************************************");
					VaultTrace.println("Thread: <" + getName() + ">: Waiting for a request: <" + VaultTrace.getStringTimestamp() + ">" );
					VaultTrace.println( "before removeHead");
					// Cleared first, so an exception in removeHead leaves no stale request in the
					// public field.
					_request = null;
					_request = m_threadfilter.removeHead(_nvPriority);
					VaultTrace.println( "after removeHead");

					// A null request is only logged and the loop fetches again.
					if (null != _request && _request instanceof Request == true)
					{
						try
						{
							VaultTrace.println("Thread: <" + getName() + ">: Working: <" + VaultTrace.getStringTimestamp() + ">" );
							// Casts to the OrbixWeb Request to reach the client Socket; a failed
							// cast is caught by the Throwable handler below.
							l_socketConnection = (Socket) ((IE.Iona.OrbixWeb.CORBA.Request) _request).getClientConnection();

							if (null != l_socketConnection)
							{
								InetAddress iLocalHost	  = l_socketConnection.getLocalAddress();
								InetAddress iRemoteClient = l_socketConnection.getInetAddress();

								InetAddress iLocalHostGmt	  = iLocalHost;
								InetAddress iRemoteClientGmt = iRemoteClient;

								l_svLocalHostAddress  = iLocalHostGmt.getHostAddress();
								l_svLocalHostName	= iLocalHostGmt.getHostName();
								l_svRemoteHostAddress = iRemoteClientGmt.getHostAddress();
								l_svRemoteHostName	= iRemoteClientGmt.getHostName();

								long l_lvLocalCommunicationPort  = l_socketConnection.getLocalPort();
								long l_lvRemoteCommunicationPort = l_socketConnection.getPort();

								String l_svLocalCommPort	= String.valueOf(l_lvLocalCommunicationPort);
								String l_svRemoteCommPort	= String.valueOf(l_lvRemoteCommunicationPort);
								// Concatenated with no separator: local port 2000, remote port
								// 41000 and remote address A give "200041000A".
								String l_svLocalRemotePort	= l_svLocalCommPort + l_svRemoteCommPort + l_svRemoteHostAddress;

								// Published before dispatch, so callback callers can compare their
								// key with the connection being served while the request runs.
								setCurrentLocalRemotePort(l_svLocalRemotePort);

								VaultTrace.println("  INFO: RemoteHostAddress        : <" + l_svRemoteHostAddress  + ">");
								VaultTrace.println("  INFO: RemoteHostName           : <" + l_svRemoteHostName	 + ">");
								VaultTrace.println("  INFO: LocalHostAddress         : <" + l_svLocalHostAddress   + ">");
								VaultTrace.println("  INFO: LocalHostName            : <" + l_svLocalHostName	 + ">");
								VaultTrace.println("  INFO: Local  communication port: <" + l_svLocalCommPort	+ ">");
								VaultTrace.println("  INFO: Remote communication port: <" + l_svRemoteCommPort	+ ">");
								VaultTrace.println("  INFO: LocalRemote          port: <" + l_svLocalRemotePort	+ ">");

								//**** Dispatch the request
								VaultTrace.println( "before continueThreadDispatch");

								((BOA)orb).continueThreadDispatch(_request);

								VaultTrace.println( "after continueThreadDispatch: <" + VaultTrace.getStringTimestamp() + ">");
							}
							else
								VaultTrace.println("ERROR: <null == l_socketConnection>!!!");

						}

						catch(Throwable orbE)
						{
							// Failures while dispatching are printed to standard output and the
							// loop continues with the next request.
							System.out.println("----------  EXCEPTION BEGIN ----------");
							System.out.println("-- Exception in VSDispatcher::run: Throwable exception during continueThreadDispatch: Thread: " + getName() + ">");
							System.out.println("-- Exception time: " + VaultTrace.getStringTimestamp());
							System.out.println("-- ERROR: error message          : <" + orbE.toString() + ">");
							System.out.println("----------  EXCEPTION END   ----------");
						}
						finally
						{
							VaultTrace.println("***********************************************************************");
							VaultTrace.println("");
							VaultTrace.println("");
						}
					}
					else
					{
						VaultTrace.println("ERROR: <l_req CORRUPTED>!!!");

						if (null == _request)
							VaultTrace.println("ERROR: null == l_req!!!");
						else
						{
							VaultTrace.println("  INFO: null != l_req.");

							if (false == (_request instanceof Request))
								VaultTrace.println("ERROR: false == (l_req instanceof Request)!!!");
						}
					}
				}

				catch(Throwable itE)
				{
					// Failures outside dispatch, such as from removeHead, are also reported
					// without ending the loop.
					System.out.println("----------  EXCEPTION BEGIN ----------");

					System.out.println("-- Throwable Exception in VSDispatcher::run: inside while loop: Thread: " + getName() + ">");
					System.out.println("-- Exception time: " + VaultTrace.getStringTimestamp());
					System.out.println("-- ERROR: error message          : <" + itE.toString() + ">");

					System.out.println("----------  EXCEPTION END   ----------");
				}
			}
		}
		catch (Throwable itE)
		{
			 // Reached only if getting the ORB or the loop condition itself throws; the thread
			 // then ends.
			 System.out.println("----------  EXCEPTION BEGIN ----------");

			System.out.println( "-- Throwable Exception in VSDispatcher::run: Thread: <" + getName() + "> EndOfrun" );
			System.out.println( "-- Exception time: " + VaultTrace.getStringTimestamp() );
			System.out.println( "-- ERROR: error message          : <" + itE.toString() + ">");

			System.out.println("----------  EXCEPTION END   ----------");
		}
		finally
		{
			// Printed on every exit path, including a normal exit after a flag change.
			System.out.println( "VSDispatcher::run: Thread: <" + getName() + "> EndOfrun at: " + VaultTrace.getStringTimestamp());

			VaultTrace.endMethod("VSDispatcher::run");
		}
	}

}
