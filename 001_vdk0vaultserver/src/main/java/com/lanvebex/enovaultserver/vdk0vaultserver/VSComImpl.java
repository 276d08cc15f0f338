/*
 * Receives encoded VaultServer requests over an OrbixWeb CORBA ORB, decodes each request's header
 * into a VaultNode tree, and hands it to one of four per-interface decoders, which fill in a reply
 * node. The static side sets up the ORB and registers the server: initComImpl creates or reuses
 * the ORB and adjusts its config items, and connect then sets the orbixd port and calls
 * impl_is_ready. The static ORB field is shared by every instance, so initComImpl must run before
 * connect, setDiagnostics or the IO callback methods. On the instance side, each of the four
 * public send methods checks an availability flag where one applies, raises a per-kind in-flight
 * counter, and calls sendCOMBuffer. sendCOMBuffer does the decoding and dispatch, and it turns
 * every failure into a VaultException carrying an array of VaultORBError.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import IE.Iona.OrbixWeb.CORBA.BOA;
import IE.Iona.OrbixWeb.CORBA.OrbCurrent;
import IE.Iona.OrbixWeb.Features.ioCallback;
import IE.Iona.OrbixWeb._CORBA;
import IE.Iona.OrbixWeb._OrbixWeb;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import com.lanvebex.enovaultserver.vaultjavacorba_s.VaultException;
import com.lanvebex.enovaultserver.vaultjavacorba_s.VaultORBError;
import com.lanvebex.enovaultserver.vaultjavacorba_s.VaultOutBuffer;
import com.lanvebex.enovaultserver.vaultjavacorba_s._IVSCommunicationOperations;

import java.net.Socket;
import java.util.Enumeration;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

/** 
    The VSComImpl Class. <BR><BR>

    Receives the VaultServer requests and dispatches them to the requested interface.
<BR>
<BR>
*/
public class VSComImpl 
       implements _IVSCommunicationOperations
                , IVSCom 
{
     /*---------------------------------------------------------------------------
		Attributes
	 ---------------------------------------------------------------------------*/  
    /**
    * The CORBA ORB
    */
    static public ORB m_VaultServerOrb = null;
	/**
    * the VSSession object (non CORBA object)
    */
    protected IVSSession _IVSSession = null; 
    /**
    * the DUserSessionFactory to handle IVSUserSessionFactory interface requests (non CORBA object)
    */
    protected DUserSessionFactory _DUserSessionFactory = null; 
    /**
    * the DUserSession to handle IVSUserSession interface requests (non CORBA object)
    */
    protected DUserSession _DUserSession = null; 
    /**
    * the DDocument to handle IVSDocument interface requests (non CORBA object)
    */
    protected DDocument _DDocument = null; 
    /**
    * the DAdmin to handle IVSAdmin interface requests (non CORBA object)
    */
    protected DAdmin _DAdmin = null; 
    /**
    * VaultServer Availability mode. Control if commit request is allowed.
    * <BR><DT>true</DT> if commit request is allowed.</BR>
    * <BR><DT>false</DT> if commit request is not allowed.</BR>
    */
    protected boolean _isCommitReqAllowed = true;
    /**
    * VaultServer Availability mode. Control if high priority request is allowed.
    * <BR><DT>true</DT> if high priority request is allowed.</BR>
    * <BR><DT>false</DT> if high priority request is not allowed.</BR>
    */
    protected boolean _isHPReqAllowed = true;

    /**
    * VaultServer Availability mode. Control if low priority request is allowed.
    * <BR><DT>true</DT> if low priority request is allowed.</BR>
    * <BR><DT>false</DT> if low priority request is not allowed.</BR>
    */
    protected boolean _isLPReqAllowed = true;

    /**
    * VaultServer Availability mode. Control if standard request is allowed.
    * <BR><DT>true</DT> if standard request is allowed.</BR>
    * <BR><DT>false</DT> if standard request is not allowed.</BR>
    */
    protected boolean _isStdReqAllowed = true;

    /**
    * Number of simultaneous commit request sent to VaultServer.
    */
    protected int _NbSimCommitReq = 0;
    /**
    * Number of simultaneous high priority request sent to VaultServer.
    */
    protected int _NbSimHPReq = 0;
    /**
    * Number of simultaneous low priority request sent to VaultServer.
    */
    protected int _NbSimLPReq = 0;

    /**
    * Number of simultaneous standard request sent to VaultServer.
    */
    protected int _NbSimStdReq = 0;


    /*---------------------------------------------------------------------------
		Constructors and Factories
	 ---------------------------------------------------------------------------*/  
    /**
     * Create a new VSComImpl non CORBA object. 
     */
    public VSComImpl(IVSSession vsSessionObj)
    {
            // Builds one decoder for each interface kind plus the session. All requests handled by
            // this instance share these objects; nothing here replaces them later.
            VaultTrace.beginMethod("VSComImpl::VSComImpl");
            try
            {
                // The session is the lookup point: sendCOMBuffer asks it for the target object by
                // interface name, context bytes and oid bytes before each dispatch.
                _IVSSession = vsSessionObj;
                // These four decoders are created once and reused for every request. Each one maps
                // a method name and a parameters node onto calls on the object the session
                // returned.
                _DUserSessionFactory = new DUserSessionFactory();
                _DUserSession = new DUserSession();
                _DDocument = new DDocument();
                _DAdmin = new DAdmin();
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::VSComImpl");
            }
    }

	/*---------------------------------------------------------------------------
		Public Static Methods
	 ---------------------------------------------------------------------------*/  

    /**
     * Return the orb.
     */
    public static ORB getORB( ) 
    {
            // Static accessor for the ORB shared by all instances and by the static setup methods.
            VaultTrace.beginMethod("VSComImpl::getORB"); 
            try
            {
                // Holds null until initComImpl has run. Callers that cast the result to the
                // OrbixWeb ORB or BOA and call a method on it therefore need initComImpl to have
                // been called first.
                return m_VaultServerOrb ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::getORB"); 
            }
    }
    

    /**
     * Init the VaultServer ORB.
     * @param args ORB params 
     */
    public static int initComImpl( String[] args ) 
    {
            // Selects the ORB, traces its config, then overrides several config items. It always
            // returns 0, because the body never assigns the return code; failures show up as
            // exceptions thrown out of the method, after the finally block has traced the method
            // end.
            VaultTrace.beginMethod("VSComImpl::initComImpl");
            // Never changed below, so callers always receive 0.
            int vaultReturnCode = 0;
            try 
            {
                    // --- init ORB Instance
                    if (null != _CORBA.Orbix)
                    {
                        // Reuses the ORB instance that Orbix already exposes, so a second
                        // initialisation does not create a second ORB.
                        VaultTrace.println("_CORBA.Orbix not null");                
                        m_VaultServerOrb =  _CORBA.Orbix;
                    }
                    else
                    {
                        VaultTrace.println("_CORBA.Orbix null");
                        // Standard CORBA initialisation with the command-line arguments and no
                        // extra properties. The casts below assume the ORB returned is the
                        // OrbixWeb implementation.
                        m_VaultServerOrb = ORB.init(args, null);
                    }
                    // These traces record the values as they stood before this method changed
                    // anything, so the log shows both the external configuration and the
                    // overrides.
                    VaultTrace.println("IT_DEFAULT_TIMEOUT      : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_DEFAULT_TIMEOUT")+">");
                    VaultTrace.println("IT_DAEMON_PORT          : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_DAEMON_PORT")+">");
                    VaultTrace.println("IT_DAEMON_SERVER_BASE   : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_DAEMON_SERVER_BASE")+">");
                    VaultTrace.println("IT_DAEMON_SERVER_RANGE  : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_DAEMON_SERVER_RANGE")+">");
                    VaultTrace.println("IT_ORBIXD_IIOP_PORT     : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_ORBIXD_IIOP_PORT")+">");
                    VaultTrace.println("IT_ORBIXD_PORT          : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_ORBIXD_PORT")+">");
                    VaultTrace.println("IT_IIOP_LISTEN_PORT     : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_IIOP_LISTEN_PORT")+">");
                    VaultTrace.println("IT_IMPL_IS_READY_TIMEOUT: <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_IMPL_IS_READY_TIMEOUT")+">");
                    VaultTrace.println("IT_IMPL_REP_PATH        : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_IMPL_REP_PATH")+">");
                    VaultTrace.println("IT_LISTENER_PRIORITY    : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_LISTENER_PRIORITY")+">");
                    VaultTrace.println("IT_LOCAL_DOMAIN         : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_LOCAL_DOMAIN")+">");
                    VaultTrace.println("IT_LOCAL_HOSTNAME       : <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_LOCAL_HOSTNAME")+">");

                    ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).setConfigItem ("IT_CONNECTION_TABLE_PER_THREAD","false");
                    ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).setConfigItem ("IT_MULTI_THREADED_SERVER","true");

                    // Starts at 0 so that a missing IT_REQ_CACHE_SIZE falls below the threshold
                    // and gets the override.
                    int nbRequestCache = 0;
                    // raise IT_REQ_CACHE_SIZE to at least 100 (also when it is not set)
                    String requestCacheSize = ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem("IT_REQ_CACHE_SIZE");
                    VaultTrace.println("IT_REQ_CACHE_SIZE       : <"+requestCacheSize+">");
                    if(null != requestCacheSize)
                    {
                        // A value that is not numeric makes parseInt throw NumberFormatException,
                        // which is not caught here and ends initComImpl before the daemon port and
                        // ready-if-connected items are set.
                        nbRequestCache = Integer.parseInt(requestCacheSize);
                    }
                    // Example: "40" parses to 40 and is replaced by "100"; "250" stays as it is;
                    // an absent item leaves 0 and is set to "100". The result is never below 100.
                    if( nbRequestCache < 100)
                    {
                        ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).setConfigItem ("IT_REQ_CACHE_SIZE","100");
                    }

                    ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).setConfigItem ("IT_DAEMON_PORT","1570");

                    // Avoid to wait to be connected before telling that impl_is_ready
                    ((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).setConfigItem ("IT_IMPL_READY_IF_CONNECTED","false");

                    // Reads the items back after the overrides, so the log shows what the ORB will
                    // actually use.
                    VaultTrace.println("IT_CONNECTION_TABLE_PER_THREAD: <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_CONNECTION_TABLE_PER_THREAD")+">");
                    VaultTrace.println("IT_MULTI_THREADED_SERVER: <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_MULTI_THREADED_SERVER")+">");
                    VaultTrace.println("IT_IMPL_READY_IF_CONNECTED: <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_IMPL_READY_IF_CONNECTED")+">");
                    VaultTrace.println("IT_BIND_USING_IIOP: <"+((IE.Iona.OrbixWeb.CORBA.ORB)m_VaultServerOrb).getConfigItem ("IT_BIND_USING_IIOP")+">");

            }
            finally  
            {
                    VaultTrace.endMethod("VSComImpl::initComImpl");
            }
            // Reached only if nothing above threw.
            return vaultReturnCode;
    }
    
    /**
     * Register the srv into the VaultServer ORB.
     * Errors are only traced.
     * @param serverName String - server name 
     * @param orbixdPort String - port value of the orbixd 
     * @param timeOut int - idle time-out 
     */
	private static int connectORB(String serverName, String orbixdPort, int timeOut)
	{
            // The begin trace label differs from the end label passed to endMethod below, so begin
            // and end entries for this method carry different text in the trace.
            VaultTrace.beginMethod("Begin of VSComImpl::connectORB");
            int vaultReturnCode = 0;
            try 
            {
    			// Local copy of the orbixd port string. It is written to the ORB config unchanged,
    			// with no parsing or checks.
    			String orbixdPortLocal  = orbixdPort;

                // Relies on the static ORB set by initComImpl. If it is still null, the cast call
                // below throws, and the catch blocks only trace that failure.
                ORB serverOrb = VSComImpl.getORB();  
                // set config item , must do before send impl_is_ready
                ((IE.Iona.OrbixWeb.CORBA.ORB)serverOrb).setConfigItem("IT_ORBIXD_PORT",orbixdPortLocal);
                // Reads the item back after setting it, so the trace shows the value the ORB
                // accepted rather than the argument.
                String itOrbixDPort = ((IE.Iona.OrbixWeb.CORBA.ORB)serverOrb).getConfigItem("IT_ORBIXD_PORT");
                // Traced before impl_is_ready, so the log has the port even if registration fails.
                VaultTrace.println("IT_ORBIXD_PORT: <"+itOrbixDPort+">");
                ((BOA)serverOrb).setNoHangup(true);
                // a negative time-out is passed as -1
                if(0 <= timeOut)
                {
                    ((BOA)serverOrb).impl_is_ready(serverName, timeOut);
                }
                else
                {
                    ((BOA)serverOrb).impl_is_ready(serverName, -1);
                }
            }
            catch ( java.lang.Exception excep_ex )
            {
                    // Every exception, including CORBA SystemException from impl_is_ready, is
                    // traced with its stack and then swallowed. The caller still gets 0 and cannot
                    // tell that registration failed.
                    VaultTrace.println("ERROR: VSComImpl::connectORB: <Exception>: <"+excep_ex.toString()+">");
                    excep_ex.printStackTrace(VaultTrace._ps);
            }
            catch ( Throwable excep_t )
            {
                    // Catches errors that are not Exceptions as well, so even those never leave
                    // this method.
                    VaultTrace.println("ERROR: VSComImpl::connectORB: <Trowable Exception>: <"+excep_t.toString()+">");
                    excep_t.printStackTrace(VaultTrace._ps);
            }
            finally  
            {
                    VaultTrace.println("End of VSComImpl::connectORB");
                    VaultTrace.endMethod("VSComImpl::connectORB"); 
            }
            // Always 0, whether registration succeeded or failed.
            return vaultReturnCode;
	}
    
    /**
     * Register the srv into the VaultServer ORB.
     * @param serverName String - server name 
     * @param orbixdPort String - port value of the orbixd 
     * @param timeOut int - idle time-out 
     */
	public static int connect(String serverName, String orbixdPort, int timeOut)
	{
            // Public entry for server registration. It adds only tracing around connectORB, which
            // already catches and traces every Throwable, so this method also always returns 0.
            VaultTrace.beginMethod("Begin of VSComImpl::connect");
            int vaultReturnCode = 0;
            // The serverName and timeOut arguments are passed on unchanged. connectORB maps any
            // negative timeout to -1 before calling impl_is_ready.
            try 
            {
                // register the srv into the VaultServer ORB
                connectORB(serverName, orbixdPort, timeOut); 
            }
            finally  
            {
                VaultTrace.println("End of VSComImpl::connect");
                VaultTrace.endMethod("VSComImpl::connect"); 
            }
            // Always 0, because connectORB's result is ignored and every error is swallowed there.
            return vaultReturnCode;
	}

    /**
     * Set the VaultServer ORB diagnose level.
     * @param progress int - diagnose level 
     */
    public int setDiagnostics(int progress)
    {
            // Forwards the level straight to the OrbixWeb ORB with no range check. It needs
            // initComImpl to have set the shared ORB, and it always returns 0 when the call does
            // not throw.
            VaultTrace.beginMethod("VSComImpl::setDiagnostics");
            int vaultReturnCode = 0;
            try 
            {
                    ((IE.Iona.OrbixWeb.CORBA.ORB)VSComImpl.getORB()).setDiagnostics(progress);
            }
            finally  
            {
                    VaultTrace.endMethod("VSComImpl::setDiagnostics"); 
            }
            // Any exception from the ORB call passes through, after the finally block has traced
            // the method end.
            return vaultReturnCode;
    }

    /*---------------------------------------------------------------------------
		Public Methods
	 ---------------------------------------------------------------------------*/ 
    /**
     * Return VaultServer commit request availability mode. 
     */
    public boolean isCommitReqAllowed( ) 
    {
        // Plain read of the commit flag, wrapped in begin and end tracing.
        VaultTrace.beginMethod("VSComImpl::isCommitReqAllowed");
        try
        {
            return _isCommitReqAllowed ;
        }
        finally
        {
            VaultTrace.endMethod("VSComImpl::isCommitReqAllowed");
        }
    }
    /**
     * Allow VaultServer to receive commit request. 
     */
    public void allowCommitReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::allowCommitReq");
        try
        {
            // Has no effect on requests already in progress; it applies to later checks only.
            _isCommitReqAllowed = true ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::allowCommitReq");
        }
    }
    
    /**
     * Disallow VaultServer to receive commit request. 
     */
    public void disallowCommitReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::disallowCommitReq");
            try
            {
                // Only changes the flag; it neither waits for nor counts in-flight requests.
                _isCommitReqAllowed = false ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::disallowCommitReq");
            }
    }
    



    /**
     * Return VaultServer high priority request availability mode. 
     */
    public boolean isHPReqAllowed( ) 
    {
        VaultTrace.beginMethod("VSComImpl::isHPReqAllowed");
        try
        {
            // sendHPBuffer reads this through the method, not the field, so each check also writes
            // trace entries.
            return _isHPReqAllowed ;
        }
        finally
        {
            VaultTrace.endMethod("VSComImpl::isHPReqAllowed");
        }
    }
    /**
     * Allow VaultServer to receive high priority request. 
     */
    public void allowHPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::allowHPReq");
        try
        {
            // Reopens high priority traffic; sendHPBuffer checks the flag on every call.
            _isHPReqAllowed = true ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::allowHPReq");
        }
    }
    
    /**
     * Disallow VaultServer to receive high priority request. 
     */
    public void disallowHPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::disallowHPReq");
            try
            {
                // After this, each new sendHPBuffer call throws VAULT_E_OFFLINE. Calls that
                // already passed the check carry on.
                _isHPReqAllowed = false ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::disallowHPReq");
            }
    }
    

    /**
     * Return VaultServer low priority request availability mode. 
     */
    public boolean isLPReqAllowed( ) 
    {
        VaultTrace.beginMethod("VSComImpl::isLPReqAllowed");
        try
        {
            // Read by sendLPBuffer before each dispatch.
            return _isLPReqAllowed ;
        }
        finally
        {
            VaultTrace.endMethod("VSComImpl::isLPReqAllowed");
        }
    }
    /**
     * Allow VaultServer to receive low priority request. 
     */
    public void allowLPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::allowLPReq");
        try
        {
            // Reopens low priority traffic for later sendLPBuffer calls.
            _isLPReqAllowed = true ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::allowLPReq");
        }
    }
    
    /**
     * Disallow VaultServer to receive low priority request. 
     */
    public void disallowLPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::disallowLPReq");
            try
            {
                // Later sendLPBuffer calls are refused with VAULT_E_OFFLINE; calls already
                // dispatched are not affected.
                _isLPReqAllowed = false ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::disallowLPReq");
            }
    }
    



    /**
     * Return VaultServer standard request availability mode. 
     */
    public boolean isStdReqAllowed( ) 
    {
        VaultTrace.beginMethod("VSComImpl::isStdReqAllowed");
        try
        {
            // Read by sendBuffer before each standard request is dispatched.
            return _isStdReqAllowed ;
        }
        finally
        {
            VaultTrace.endMethod("VSComImpl::isStdReqAllowed");
        }
    }
    /**
     * Allow VaultServer to receive standard request. 
     */
    public void allowStdReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::allowStdReq");
        try
        {
            // Reopens standard traffic for later sendBuffer calls.
            _isStdReqAllowed = true ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::allowStdReq");
        }
    }
    
    /**
     * Disallow VaultServer to receive standard request. 
     */
    public void disallowStdReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::disallowStdReq");
            try
            {
                // Later sendBuffer calls throw VAULT_E_OFFLINE. Requests already inside
                // sendCOMBuffer finish normally.
                _isStdReqAllowed = false ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::disallowStdReq");
            }
    }




    /**
     * Access the VSSession.
     */
    public IVSSession getIVSSession( ) 
    {
        VaultTrace.beginMethod("VSComImpl::getIVSSession");
        try
        {
            // Returns the session given to the constructor, which sendCOMBuffer uses to look up
            // target objects.
            return _IVSSession ;
        }
        finally
        {
            VaultTrace.endMethod("VSComImpl::getIVSSession");
        }
    }


    /**
     * Get number of commit requests sent to the VaultServer and haven't reply yet.
     */
    public int getNbSimCommitReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::getNbSimCommitReq");
        try
        {
            // Read outside the lock that guards the increments and decrements, so the value is a
            // snapshot that may change right after it is returned.
            return _NbSimCommitReq ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::getNbSimCommitReq");
        }
    }

    /**
     * Get number of high priority requests sent to the VaultServer and haven't reply yet.
     */
    public int getNbSimHPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::getNbSimHPReq");
        try
        {
            // Counts only calls that passed the high priority availability check. Refused calls
            // never raise it.
            return _NbSimHPReq ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::getNbSimHPReq");
        }
    }

    /**
     * Get number of low priority requests sent to the VaultServer and haven't reply yet.
     */
    public int getNbSimLPReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::getNbSimLPReq");
        try
        {
            // Raised by sendLPBuffer after its availability check, and lowered in its finally
            // block.
            return _NbSimLPReq ;
        }
        finally
        {
                VaultTrace.endMethod("VSComImpl::getNbSimLPReq");
        }
    }

    /**
     * Get number of standard requests sent to the VaultServer and haven't reply yet.
     */
    public int getNbSimStdReq( ) 
    {
            VaultTrace.beginMethod("VSComImpl::getNbSimStdReq");
            try
            {
                // Covers sendBuffer calls only. Direct calls to sendCOMBuffer are not counted by
                // any of the four counters.
                return _NbSimStdReq ;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::getNbSimStdReq");
            }
    }


    /**
     * Sending method for commit requests: counts the request and calls this.sendCOMBuffer(java.lang.String,byte[])
     * @exception VaultException (array of VaultORBError) (IDL IN parameter): VaultORBError.
     */
    public VaultOutBuffer sendCommitBuffer( String commonMessage,  byte[] setOfBuffer)
                    throws VaultException                              
    {
            // Unlike the other three send methods, this one checks no availability flag before
            // counting and dispatching.
            VaultTrace.beginMethod("VSComImpl::sendCommitBuffer(String, byte[])");
            try
            {
                try
                {
                    // The increment is made under the instance lock, so concurrent dispatcher
                    // threads do not lose updates.
                    synchronized (this) { _NbSimCommitReq ++; }
                    // The result, or any VaultException, comes straight from sendCOMBuffer; this
                    // method adds no error handling of its own.
                    return sendCOMBuffer(commonMessage, setOfBuffer);
                }
                finally
                {
                    // Runs on both return and throw, so the counter goes back down even when
                    // dispatch fails. Each increment is matched by exactly one decrement.
                    synchronized (this) { _NbSimCommitReq --; }
                }
                
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::sendCommitBuffer(String, byte[])");
            }
    }

    /**
     * Sending method for high priority requests: calls this.sendCOMBuffer(java.lang.String,byte[]) if allowed
     * @exception VaultException (array of VaultORBError) (IDL IN parameter): VaultORBError.
     */
    public VaultOutBuffer sendHPBuffer( String commonMessage,  byte[] setOfBuffer)
                    throws VaultException                              
    {
            // Refuses the request with an offline error when high priority traffic is disallowed;
            // otherwise it counts and dispatches it like the other send methods.
            VaultTrace.beginMethod("VSComImpl::sendHPBuffer(String, byte[])");
            try
            {
                // The check comes before the counter increment, so a refused request leaves the
                // counter unchanged.
                if(true != isHPReqAllowed())
                {
                    VaultTrace.println("---------  EXCEPTION BEGIN ---------");
                    VaultTrace.println("INFO: High priority request not allowed.");
                    VaultTrace.println("INFO: VaultServer is offline.");
                    VaultTrace.println("INFO: ERROR: <VAULT_E_OFFLINE>.");
                    VaultTrace.println("---------  EXCEPTION END   ---------");

                    // throw VaultException with VaultORBError
                    String vaultErrorMessage = "Exception in VSComImpl::sendHPBuffer: <VAULT_E_OFFLINE>.";
                    // A single-element error array carries the VAULT_E_OFFLINE code and a message
                    // naming this method.
                    VaultORBError vaultORBError1 = new VaultORBError((short) 1, ENOVIVaultError.VAULT_E_OFFLINE, vaultErrorMessage, "", 0);
                    VaultORBError vaultORBError[] = new VaultORBError[1];
                    vaultORBError[0] = vaultORBError1;
                    // Thrown before the inner try, so the counter's finally block does not run for
                    // refused calls.
                    throw new VaultException(vaultORBError);
                }
                try
                {
                    // Increment under the instance lock, matched by the decrement in the finally
                    // block below.
                    synchronized (this) { _NbSimHPReq ++; }
                    return sendCOMBuffer(commonMessage, setOfBuffer );
                }
                finally
                {
                    // Always runs after sendCOMBuffer returns or throws, so the count reflects
                    // only calls still in flight.
                    synchronized (this) { _NbSimHPReq --; }
                }
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::sendHPBuffer(String, byte[])");
            }
    }

    /**
     * Sending method for low priority requests: calls this.sendCOMBuffer(java.lang.String,byte[]) if allowed
     * @exception VaultException (array of VaultORBError) (IDL IN parameter): VaultORBError.
     */
    public VaultOutBuffer sendLPBuffer( String commonMessage,  byte[] setOfBuffer)
                    throws VaultException                              
    {
            // Same flow as sendHPBuffer, gated by the low priority flag and counted in the low
            // priority counter.
            VaultTrace.beginMethod("VSComImpl::sendLPBuffer(String, byte[])");
            try
            {
                // A refused call throws before the counter is touched.
                if(true != isLPReqAllowed())
                {
                    VaultTrace.println("---------  EXCEPTION BEGIN ---------");
                    VaultTrace.println("INFO: Low priority request not allowed.");
                    VaultTrace.println("INFO: VaultServer is offline.");
                    VaultTrace.println("INFO: ERROR: <VAULT_E_OFFLINE>.");
                    VaultTrace.println("---------  EXCEPTION END   ---------");

                    // throw VaultException with VaultORBError
                    String vaultErrorMessage = "Exception in VSComImpl::sendLPBuffer: <VAULT_E_OFFLINE>.";
                    VaultORBError vaultORBError1 = new VaultORBError((short) 1, ENOVIVaultError.VAULT_E_OFFLINE, vaultErrorMessage, "", 0);
                    VaultORBError vaultORBError[] = new VaultORBError[1];
                    vaultORBError[0] = vaultORBError1;
                    throw new VaultException(vaultORBError);
                }
                try
                {
                    // Counted under the instance lock only once the request has been accepted.
                    synchronized (this) { _NbSimLPReq ++; }
                    return sendCOMBuffer(commonMessage, setOfBuffer );
                }
                finally
                {
                    // The decrement runs on success and on failure alike.
                    synchronized (this) { _NbSimLPReq --; }
                }
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::sendLPBuffer(String, byte[])");
            }
    }

    /**
     * Sending method for standard requests: calls this.sendCOMBuffer(java.lang.String,byte[]) if allowed
     * @exception VaultException (array of VaultORBError) (IDL IN parameter): VaultORBError.
     */
    public VaultOutBuffer sendBuffer( String commonMessage,  byte[] setOfBuffer)
                    throws VaultException                              
    {
            // Same flow again for standard requests, gated by the standard flag.
            VaultTrace.beginMethod("VSComImpl::sendBuffer(String, byte[])");
            try
            {
                // When standard requests are disallowed, the caller gets VAULT_E_OFFLINE without
                // any decoding taking place.
                if(true != isStdReqAllowed())
                {
                    VaultTrace.println("---------  EXCEPTION BEGIN ---------");
                    VaultTrace.println("INFO: Standard request not allowed.");
                    VaultTrace.println("INFO: VaultServer is offline.");
                    VaultTrace.println("INFO: ERROR: <VAULT_E_OFFLINE>.");
                    VaultTrace.println("---------  EXCEPTION END   ---------");

                    // throw VaultException with VaultORBError
                    String vaultErrorMessage = "Exception in VSComImpl::sendBuffer: <VAULT_E_OFFLINE>.";
                    VaultORBError vaultORBError1 = new VaultORBError((short) 1, ENOVIVaultError.VAULT_E_OFFLINE, vaultErrorMessage, "", 0);
                    VaultORBError vaultORBError[] = new VaultORBError[1];
                    vaultORBError[0] = vaultORBError1;
                    throw new VaultException(vaultORBError);
                }
                try
                {
                    // Only accepted standard requests are counted.
                    synchronized (this) { _NbSimStdReq ++; }
                    return sendCOMBuffer(commonMessage, setOfBuffer );
                }
                finally
                {
                    // Keeps the in-flight count balanced when sendCOMBuffer throws.
                    synchronized (this) { _NbSimStdReq --; }
                }
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::sendBuffer(String, byte[])");
            }
    }

    /**
     * Decode the incoming message and dispatch it to the requested interface.
     * @exception VaultException (array of VaultORBError) (IDL IN parameter): VaultORBError.
     */
    public VaultOutBuffer sendCOMBuffer( String commonMessage,  byte[] setOfBuffer)
                    throws VaultException                              
    {
            // The trace begin and end calls here use an empty label. Every outcome leaves this
            // method as either a VaultOutBuffer or a VaultException: ENOVIVaultError is expanded
            // with its stacked errors, and any other Exception is wrapped with VAULT_E_ERROR.
            VaultTrace.beginMethod("");
            VaultTrace.println("======================================================================");
            VaultTrace.println("VSComImpl::sendCOMBuffer begin: <"+VaultTrace.getStringTimestamp()+">");
            
            // Replaced below by the version in the header node. If the header carries no version,
            // "05.07.02" is stamped on the reply instead.
            String clientVersion = "";
            // The reply's byte payload. It stays as NULLBYTE unless the user session or document
            // decoder returns a buffer.
            byte[] outByteBuffer = VaultNode.NULLBYTE; 

            try
            {
                    VaultTrace.println("inHeaderAndParam: <"+commonMessage+">");
                    VaultTrace.println("inBlob length   : <"+setOfBuffer.length+">");
                    VaultTrace.println("Thread Name: <"+Thread.currentThread().getName()+">");
                    VaultTrace.println("--------------------------------------------");
 
                    // The method must run on a VSDispatcher thread. Otherwise this cast throws
                    // ClassCastException, which the generic catch turns into a VaultException, and
                    // the cast in the finally block also depends on it.
                    VSDispatcher vsDispatcherThread = ( VSDispatcher ) Thread.currentThread();
                    // If the close callback is already running for this thread's connection, the
                    // request is aborted before any decoding.
                    if(vsDispatcherThread.isCloseCallBackRunning())
                    {
                        VaultTrace.println(Thread.currentThread().getName()+" : ERROR: Client connection failure!!!");
                        VaultTrace.println(Thread.currentThread().getName()+" :        Close call back is running.");
                        VaultTrace.println(Thread.currentThread().getName()+" :        Abort in progress.");
                        
                        // Caught by the ENOVIVaultError handler below, so the client receives a
                        // one-element error array with VAULT_E_ERROR.
                        throw new ENOVIVaultError("ERROR: Client connection failure!!!",ENOVIVaultError.VAULT_E_ERROR);
                    }
                    VaultTrace.println("  INFO: no Close call back running for this thread.");
                    // Demo and testing
                    if(true == commonMessage.equals("OJHinHeaderAndOJHinParam"))
                    {
                        // When the header matches that exact literal, the input payload is echoed
                        // back with a fixed answer string, and no header parsing or dispatch takes
                        // place.
                        VaultTrace.println("  CONNECTION TEST!");
                        VaultOutBuffer outBuffer = 
                            new VaultOutBuffer("SERVER SIDE ANSWER.",setOfBuffer);
                        return outBuffer;
                    }

                    // Pass the header string to initialize the node
                    VaultNode iParam = VaultNode.fromString(commonMessage);
                    
                    // A header that parses to null skips the whole dispatch block and falls
                    // through to the VaultNode-is-null error after it.
                    if(null != iParam)
                    {
                        // The version may be null here; that case is handled when the reply is
                        // built.
                        clientVersion = iParam._version;
                        if(null != clientVersion)
                        {
                            // The check compares strings character by character, not as numbers.
                            // For example, "05.07.03" compares greater and is rejected, while
                            // "05.06.10" compares less and passes. Equal versions pass as well.
                            if(0 < clientVersion.compareTo("05.07.02"))
                            {
                                throw new ENOVIVaultError("ERROR: client msg version upper than server msg capabilities!!!",ENOVIVaultError.VAULT_E_ERROR);
                            }
                        }
                        // A root of an unexpected type is only dumped to the trace; processing
                        // carries on with it.
                        if(1 != iParam.getType() )
                        {
                            VaultTrace.println("IVaultNode is corrupted dump");
                            VaultTrace.println(commonMessage);
                            VaultTrace.println("IVaultNode end Dump");
                        }

                        // The root's children hold the routing fields and the parameters node, in
                        // any order.
                        Enumeration iter = iParam.getChildNodes();
                        String name = null;
                        VaultNode parameters = null;
                        VaultNode context = null;
                        VaultNode oid = null;
                        // Each routing node stays null if the matching child is missing. The loop
                        // keeps the last matching child when a name appears more than once.
                        VaultNode interfaceNode = null;// beware interface is a java key word
                        VaultNode method = null;
                        VaultNode version = null;
                        VaultNode child = null;
                        byte[] oidBuffer= null;
                        byte[] contextBuffer = null;
                        String interfaceName = null;
                        String methodName = null;
                        IVSUserSessionFactory vsUserSessionFactory = null;
                        IVSUserSession vsUserSession = null;
                        IVSAdmin vsAdmin = null;
                        IVSDocument vsDocument = null;
                        // Only traced here; the loop below still calls hasMoreElements on the
                        // result.
                        if (iter == null)
                        {
                            VaultTrace.println("iter == null");
                        }
                        /*
                        *   extract context, oid, interface, method
                        */
                        while (iter.hasMoreElements()) 
                        {
                            
                            // Children are matched by both type and name. A known name under the
                            // wrong type is ignored.
                            child = (VaultNode) iter.nextElement();
                            name = child.getName() ;
                            // The type value picks which set of names is looked for.
                            switch (child.getType()) 
                            {
                                // Type 1 children are kept only when named parameters, and that
                                // node is passed whole to the decoder.
                                case 1: 
                                    if(name.equals("parameters"))
                                    {
                                        parameters = child;
                                    }
                                    break;
                                // Type 2 children supply the routing values. The version child is
                                // captured but not used further below.
                                case 2: 
                                    if(name.equals("version"))
                                    {
                                        version = child;
                                    }
                                    else if(name.equals("context"))
                                    {
                                        context = child;
                                    }
                                    else if(name.equals("oid"))
                                    {
                                        oid = child;
                                    }
                                    else if(name.equals("interface"))
                                    {
                                        interfaceNode = child;
                                    }
                                    else if(name.equals("method"))
                                    {
                                        method = child;
                                    }
                                    break;
                                // Children of any other type are skipped.
                                default: 
                                    break;
                            }
                        }

                        // The oid, context, interface and method children must all have been
                        // found. A missing one throws here, and the generic catch turns that into
                        // a VAULT_E_ERROR VaultException.
                        oidBuffer = oid.getByteValue();
                        contextBuffer = context.getByteValue();
                        interfaceName = interfaceNode.getStringValue();
                        methodName = method.getStringValue();

                        VaultTrace.println("--------------------------------------------");
                        VaultTrace.println("Request method <"+methodName+"> on interface <"+interfaceName+">");
                        // Starts the reply node that the chosen decoder fills in before endReturn
                        // closes it.
                        VaultNode oParam = VaultNode.initReturn();

                        // The reply carries the client's own version when one was sent, so a
                        // client at or below the server version gets an answer in its own format.
                        if(null == clientVersion)
                        {
                            clientVersion = "05.07.02";
                        }   
                        oParam._version = clientVersion;

                        // Switch on the receiving interface
                        if(interfaceName.equals("IVSUserSessionFactory"))
                        {
                            // The session looks up the object by interface name, context and oid.
                            // The factory decoder writes only into the reply node, so the byte
                            // payload stays NULLBYTE.
                            vsUserSessionFactory = (IVSUserSessionFactory) _IVSSession.getObject("IVSUserSessionFactory", contextBuffer, oidBuffer);
                            _DUserSessionFactory.decodeExecute(vsUserSessionFactory, methodName, contextBuffer, oidBuffer, parameters, oParam);
                        }
                        else if(interfaceName.equals("IVSUserSession"))
                        {
                            // The user session decoder's return value becomes the reply's byte
                            // payload.
                            vsUserSession = (IVSUserSession) _IVSSession.getObject("IVSUserSession", contextBuffer, oidBuffer);
                            outByteBuffer = _DUserSession.decodeExecute(vsUserSession, methodName, contextBuffer, oidBuffer, parameters, oParam);
                        }
                        else if(interfaceName.equals("IVSDocument"))
                        {
                            // Only the document decoder receives the incoming payload, and its
                            // return value becomes the outgoing payload.
                            vsDocument = (IVSDocument) _IVSSession.getObject("IVSDocument", contextBuffer, oidBuffer);
                            outByteBuffer = _DDocument.decodeExecute(vsDocument, methodName, contextBuffer, oidBuffer, parameters, oParam, setOfBuffer);
                        }
                        else if(interfaceName.equals("IVSAdmin"))
                        {
                            // Like the factory branch, the admin decoder answers through the reply
                            // node only.
                            vsAdmin = (IVSAdmin) _IVSSession.getObject("IVSAdmin", contextBuffer, oidBuffer);
                            _DAdmin.decodeExecute(vsAdmin, methodName, contextBuffer, oidBuffer, parameters, oParam);
                        }
                        else if(interfaceName.equals("TRACE")) 
                        {
                            // A TRACE request switches tracing on with level 1 or off with level
                            // 0. Any other method name, and any unknown interface name, leaves the
                            // reply empty with no error raised.
                            if(methodName.equals("ON")) 
                            {
                               VaultTrace.setTraceLevel(1);
                            } 
                            else if(methodName.equals("OFF"))
                            {
                               VaultTrace.setTraceLevel(0);
                            }
                        }  

                                    
                        // Closes the reply node before it is turned into a string.
                        VaultNode.endReturn(oParam);


                        // The incoming header variable is reused to hold the outgoing reply text.
                        commonMessage = oParam.toString();
                        VaultTrace.println("RETURN OK \n"); 

                        // The null case is traced but still sent, as a VaultOutBuffer with a null
                        // message.
                        if(null != commonMessage)
                        {
                            VaultTrace.println("VSComImpl::sendCOMBuffer: Outgoing message: <"+commonMessage+">");
                        }
                        else
                        {
                            VaultTrace.println("VSComImpl::sendCOMBuffer: Outgoing message is null.");
                        }
                        // Pairs the reply text with whichever payload the chosen branch produced.
                        VaultOutBuffer outBuffer = 
                            new VaultOutBuffer(commonMessage,outByteBuffer);
                        
                        return outBuffer;
                    }
                    // throw VaultException with VaultORBError
                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                    // Reached only when the header parsed to null.
                    VaultTrace.println("Exception in VSComImpl::sendCOMBuffer: <VaultNode is null>");
                    VaultTrace.println("ERROR: error message                 : <VaultNode is null>");
                    VaultTrace.println("-----  EXCEPTION END   -----");
                    String vaultErrorMessage = 
                        "Exception in VSComImpl::sendCOMBuffer: <VaultNode is null>"+
                        " message: <VaultNode is null>";
                        // Built with VAULT_E_ERROR. The catch clauses below may also handle this
                        // exception, depending on VaultException's type.
                        VaultORBError vaultORBError1 = new VaultORBError((short) 1, ENOVIVaultError.VAULT_E_ERROR, vaultErrorMessage, "", 0);
                    VaultORBError vaultORBError[] = new VaultORBError[1];
                    vaultORBError[0] = vaultORBError1;
                    throw new VaultException(vaultORBError);
            }
            catch( ENOVIVaultError excep )
            {
                    // Covers ENOVIVaultError raised here and by the decoders. Its code and message
                    // are kept, not replaced by a generic one.
                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                    VaultTrace.println("ENOVIVaultError in VSComImpl::sendCOMBuffer: <"+excep.toString()+">");
                    VaultTrace.println("ERROR: error message                       : <"+excep.getMessage()+">");
                    VaultTrace.println("ERROR: error code                          : <"+excep.getCode()+">");
                    VaultTrace.println("ERROR: Stack trace: ");
                    VaultTrace.println("--------------------------------------------------------------------");
                    excep.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("--------------------------------------------------------------------");
                    VaultTrace.println("-----  EXCEPTION END   -----");
                    // throw VaultException with VaultORBError
                    String vaultErrorMessage = "";
                    // Slot 0 carries the caught error's own code and message.
                    VaultORBError vaultORBError1 = new VaultORBError((short) 1, excep.getCode(), excep.getMessage(), vaultErrorMessage, 0);
                    java.util.Enumeration e = excep.getStack();
                    int idx = 0;
                    // Sized as one more than the stack size. For example, with two stacked errors
                    // the array has three slots: the top error followed by the two stacked ones in
                    // enumeration order.
                    VaultORBError vaultORBError[] = new VaultORBError[excep.getStackSize()+1];
                    vaultORBError[idx] = vaultORBError1;
                    idx++;
                    ENOVIVaultError vaultExcep = null;
                    // When getStack returns null, only slot 0 is filled in.
                    if(null != e)
                    {
                        while (e.hasMoreElements())
                        {
                            vaultExcep = (ENOVIVaultError)e.nextElement();
                            VaultTrace.println("-----  EXCEPTION BEGIN -----");
                            VaultTrace.println("ENOVIVaultError in VSComImpl::sendCOMBuffer: <"+vaultExcep.toString()+">");
                            VaultTrace.println("ERROR: error message                       : <"+vaultExcep.getMessage()+">");
                            VaultTrace.println("ERROR: error code                          : <"+vaultExcep.getCode()+">");
                            VaultTrace.println("ERROR: Stack trace: ");
                            VaultTrace.println("--------------------------------------------------------------------");
                            vaultExcep.printStackTrace(VaultTrace._ps);
                            VaultTrace.println("--------------------------------------------------------------------");
                            VaultTrace.println("-----  EXCEPTION END   -----");
                            // Each stacked error keeps its own code and message in the next slot.
                            vaultORBError1 = new VaultORBError((short) 1, vaultExcep.getCode(), vaultExcep.getMessage(), vaultErrorMessage, 0);
                            vaultORBError[idx] = vaultORBError1;
                            idx++;
                        }
                    }
                    // The whole chain goes back to the client in one exception.
                    throw new VaultException(vaultORBError);
            }
            catch ( java.lang.Exception excep )
            {
                    // Every other exception, including NullPointerException and ClassCastException
                    // from decoding, ends up here.
                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                    VaultTrace.println("Exception in VSComImpl::sendCOMBuffer: <"+excep.toString()+">");
                    VaultTrace.println("ERROR: error message                 : <"+excep.getMessage()+">");
                    VaultTrace.println("ERROR: Stack trace: ");
                    VaultTrace.println("--------------------------------------------------------------------");
                    excep.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("--------------------------------------------------------------------");
                    VaultTrace.println("-----  EXCEPTION END   -----");
                    // throw VaultException with VaultORBError
                    String vaultErrorMessage = "Exception in VSComImpl::sendCOMBuffer: <"+excep.toString()+"> message: <"+excep.getMessage()+">";
                    // The original type and message are folded into the text, and the code is
                    // always VAULT_E_ERROR.
                    VaultORBError vaultORBError1 = new VaultORBError((short) 1, ENOVIVaultError.VAULT_E_ERROR, vaultErrorMessage, "", 0);
                    VaultORBError vaultORBError[] = new VaultORBError[1];
                    vaultORBError[0] = vaultORBError1;
                    throw new VaultException(vaultORBError);
            }
            finally
            {
                // Runs for every outcome, including the connection test return and all thrown
                // exceptions.
                VaultTrace.println("VSComImpl::sendCOMBuffer end: <"+VaultTrace.getStringTimestamp()+">");
                ( ( VSDispatcher )Thread.currentThread() ).setCurrentLocalRemotePort("0");
                // Before this line, the finally block resets the dispatcher thread's port marker
                // to "0", so the next request on this thread does not see the previous request's
                // value.
                VaultTrace.println("======================================================================");
                VaultTrace.println("");
                VaultTrace.endMethod("");
            }
    }

    /**
     * Register an IO callback on the ORB.
     */
    public void registerIOCallback( ioCallback callback )
                    throws org.omg.CORBA.SystemException                              
    {
            // Hands the callback to the OrbixWeb ORB. It needs initComImpl to have set the shared
            // ORB, and CORBA SystemException passes through to the caller.
            VaultTrace.beginMethod("VSComImpl::registerIOCallback(ioCallback)");
            try
            {
                ((IE.Iona.OrbixWeb.CORBA.ORB)VSComImpl.getORB()).registerIOCallback(callback);
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::registerIOCallback(ioCallback)");
            }
    }

    /**
     * Unregister the IO callback of the ORB.
     */
    public void unregisterIOCallback( )
                    throws org.omg.CORBA.SystemException                              
    {
            // Removes the callback from the ORB. This call takes no argument.
            VaultTrace.beginMethod("VSComImpl::unregisterIOCallback");
            try
            {
                ((IE.Iona.OrbixWeb.CORBA.ORB)VSComImpl.getORB()).unregisterIOCallback();
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::unregisterIOCallback");
            }
    }

    /**
     * Return the local port of the current request connection.
     */
    public long getLocalPort( )
                    throws ENOVIVaultError                              
    {
            // Reads the connection of the request now being served, through the OrbixWeb
            // per-thread current object. It is only meaningful when called while an ORB request is
            // in progress.
            VaultTrace.beginMethod("VSComImpl::getLocalPort");
            try
            {
                // The current object belongs to the calling thread's request, so each dispatcher
                // thread sees its own connection.
                OrbCurrent orbCurrent = (OrbCurrent)_OrbixWeb.Current();
                Object connParam = orbCurrent.get_socket();
                // The casts assume get_socket returns a java.net.Socket.
                Socket socket = (Socket)connParam;
                // The local port is widened from int to long for the return value; its range is
                // unchanged.
                long nPort = (long) socket.getLocalPort();
                // The remote port, principal and server are read only to be traced.
                int remotePort = socket.getPort();
                String myPrincipalString = orbCurrent.get_principal_string();
                String myServer = orbCurrent.get_server();
                VaultTrace.println("  INFO: LocalPort         : <"+String.valueOf(nPort)+">");
                VaultTrace.println("  INFO: RemotePort        : <"+String.valueOf(remotePort)+">");
                VaultTrace.println("  INFO: PrincipalString   : <"+myPrincipalString+">");
                VaultTrace.println("  INFO: server            : <"+myServer+">");
                // Returns the server-side port of the current request's connection.
                return nPort;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::getLocalPort");
            }
    }

    /**
     * Return the remote port of the current request connection.
     */
    public long getRemotePort( )
                    throws ENOVIVaultError                              
    {
            // Same lookup as getLocalPort, but it returns the client-side port of the connection.
            VaultTrace.beginMethod("VSComImpl::getRemotePort");
            try
            {
                OrbCurrent orbCurrent = (OrbCurrent)_OrbixWeb.Current();
                Object connParam = orbCurrent.get_socket();
                Socket socket = (Socket)connParam;
                // Socket.getPort gives the peer's port, widened to long.
                long nPort = (long) socket.getPort();
                VaultTrace.println("  INFO: RemotePort        : <"+String.valueOf(nPort)+">");
                return nPort;
            }
            finally
            {
                VaultTrace.endMethod("VSComImpl::getRemotePort");
            }
    }

    /**
     * Return the socket of the current request connection.
     */
    public Socket getSocketConnection( )
                    throws ENOVIVaultError                              
    {
            // Unlike the other methods, this one writes a single trace line with no begin or end
            // entry.
            VaultTrace.println("VSComImpl::getSocketConnection");
            OrbCurrent orbCurrent;
            // Uses the per-thread current object, so the socket returned belongs to the request
            // this thread is serving.
            orbCurrent = (OrbCurrent)_OrbixWeb.Current();
            Object connParam;
            connParam = orbCurrent.get_socket();
            Socket socket;
            socket = (Socket)connParam;
            // Returns the socket without wrapping it, so the caller works on the live connection.
            return socket;
    }

}
