/*
 * Runs a background thread that checks the connection of queued user sessions one at a time. Each
 * pass takes a session from the shared manager queue, blocking until one exists, and probes its
 * cached client session by asking for the current timestamp. A successful probe switches the
 * refresh-document option on; a failed one switches it off and puts the session back at the queue
 * tail so it is probed again later. After each probe of a cached session it waits for a configured
 * timeout or a notify on this thread object. The loop stops only when disable has been called and
 * the loop head is reached again.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultUserSession;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

/** 
 *
 *  <CODE>VSCCommunityScout</CODE> class is implemented to monitor the Stand-Alone UserSession.
 *     It decides whether to continu or not the monitoring thread.
 *     It in charges of sending the ping message to the VaultServer.
 *
 */
public class VSCCommunityScout extends Thread {

    /**
     * Shared by all scouts. Only the first constructor call that finds it null sets it, so later
     * constructors ignore their manager argument.
     */
    public static VSCCommunityManager m_VSCCommunityManager;

    /**
     * Vault properties used to read the connection check timeout.
     */
    protected ENOVIVaultProperties _ENOVIVaultProperties = null;

    /**
     * <code>boolean</code> member variable: it determines if the monitoring thread is enable.
     */
    protected volatile boolean _isEnabled = true;

    /** 
     *
     * <CODE>VSCCommunityScout</CODE> constructor to begin the monitoring 
     *  of the Stand-Alone UserSession.
     *
     */
    public VSCCommunityScout(String strName, VSCCommunityManager VSCCommunityManager, 
                             ENOVIVaultProperties ENOVIVaultProperties) {
        super(strName);

        VaultTrace.beginMethod("VSCCommunityScout::VSCCommunityScout");

        if (null == m_VSCCommunityManager) {
           m_VSCCommunityManager = VSCCommunityManager;
        }

        // Read on every pass of run to get the pause length between connection checks.
        _ENOVIVaultProperties = ENOVIVaultProperties;

        VaultTrace.endMethod("VSCCommunityScout::VSCCommunityScout");
    }

    /**
     *
     * <CODE>isEnabled</CODE> : Check if the monitoring thread is active.
     *
     * @return <code>true</code> if the monitoring thread is actived,
     *         <code>false</code> if the monitoring thread is disactived.
     */
    public boolean isEnabled() {

        boolean l_boolean;

        VaultTrace.beginMethod("VSCCommunityScout::isEnabled");

        try
        {
            // The volatile field lets a disable call from another thread be seen by the loop at
            // its next check.
            l_boolean = _isEnabled;
        }
        finally {
            VaultTrace.endMethod("VSCCommunityScout::isEnabled");
        }

        return l_boolean;
    }

    /**
     *
     * <CODE>enable</CODE> : Set the monitoring thread as activated.
     *
     */
    public void enable() {

        VaultTrace.beginMethod("VSCCommunityScout::enable");

        try
        {
            _isEnabled = true;
        }
        finally {
            VaultTrace.endMethod("VSCCommunityScout::enable");
        }

        return;
    }

    /**
     *
     * <CODE>disable</CODE> : Set the monitoring thread as disactivated.
     *
     */
    public void disable() {

        VaultTrace.beginMethod("VSCCommunityScout::disable");

        try
        {
            // Only stops the loop at its next head check. A thread blocked in removeHead or in the
            // timed wait keeps waiting until that call returns.
            _isEnabled = false;
        }
        finally {
            VaultTrace.endMethod("VSCCommunityScout::disable");
        }

        return;
    }

    /** 
     *
     * <CODE>run</CODE> : Invokes the monitoring thread (override of Thread method)
     *
     */
    public void run() {


        VaultTrace.beginMethod("VSCCommunityScout::run");
    
        com.lanvebex.enovaultserver.vdk0vaultserver.IVSUserSession l_IVSUserSession = null;

       ENOVIVaultUserSession l_ENOVIVaultUserSession = null;

        boolean l_boolean = false;

        ENOVIVaultError l_ENOVIVaultError = null;
        Exception l_Exception = null;

        try
        {
            // isEnabled is tested only before taking a session, so a pass already under way always
            // completes.
            for(;isEnabled(); )
            {
                VaultTrace.println("  before removeHead");

                // Blocks until the manager queue holds a session; the session is removed from the
                // queue here.
                l_IVSUserSession = m_VSCCommunityManager.removeHead();

                VaultTrace.println("  after removeHead");

                try {
                    if (null != l_IVSUserSession) {
                        // A closed session is dropped: it is not put back, and the loop goes
                        // straight to the next session without waiting.
                        if (false == l_IVSUserSession.isClosed()) {

                            l_ENOVIVaultUserSession = l_IVSUserSession.getCachedUserSession();

                            if (null != l_ENOVIVaultUserSession) {
                                // The probe is the getCurrentTimestamp call.
                                // disallowTransMasterCall is made first, and the finally below
                                // always calls allowTransMasterCall, even when the probe throws.
                                try {
                                    // Block transaction master calls during the connection check
                                    l_ENOVIVaultUserSession.disallowTransMasterCall();

                                    l_ENOVIVaultUserSession.getCurrentTimestamp();
                                

                                    // Reached only when getCurrentTimestamp returned without
                                    // throwing; its result is not used.
                                    l_boolean = true;

                                    VaultTrace.println("  INFO: ENOVIVaultUserSession.getCurrentTimestamp OK.");
                                }
                                catch (ENOVIVaultError IVEe) {
                                    l_boolean = false;

                                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                                    VaultTrace.println("ENOVIVaultError in VSCCommunityScout::run  : <" + IVEe.toString() + ">");
                                    VaultTrace.println("ERROR: error message                       : <" + IVEe.getMessage() + ">");
                                    VaultTrace.println("ERROR: error code                          : <" + IVEe.getCode() + ">");
                                    VaultTrace.println("-----  EXCEPTION END   -----");
                                }
                                catch (Exception  Ex) {
                                    // Any other exception from the probe counts as a failed
                                    // connection, the same as an ENOVIVaultError.
                                    l_boolean = false;

                                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                                    VaultTrace.println("Exception in VSCCommunityScout::run        : <" + Ex.toString() + ">");
                                    VaultTrace.println("ERROR: error message                       : <" + Ex.getMessage() + ">");
                                    VaultTrace.println("-----  EXCEPTION END   -----");
                                }
                                finally {
                                    // Allow transaction master calls again
                                    l_ENOVIVaultUserSession.allowTransMasterCall();
                                }

                                // A session that passed the probe is not put back in the queue, so
                                // it is not probed again unless something else inserts it.
                                if (true == l_boolean) {
                                    l_IVSUserSession.enableRefreshDocForCache();
                                }
                                else {
                                    l_IVSUserSession.disableRefreshDocForCache();

                                    // Re-queueing at the tail lets other waiting sessions be
                                    // probed first. With sessions A and B queued and A failing,
                                    // the order becomes B then A.
                                    m_VSCCommunityManager.insertAtTail(l_IVSUserSession);
                                }


                                // Read the timeout between two connection checks
                                Object l_Object = null;

                                // The timeout is in milliseconds, as passed to Object.wait.
                                long l_lCacheTimeouForCnx = -1;

                                try {
                                    String l_strName = "VaultServer_Cache_TimeoutForCnxCheck";

                                    String l_strValue = 
                                            _ENOVIVaultProperties.getProperty(l_strName);

                                    if ((null != l_strValue)) {
                                        // The property must hold a whole number of milliseconds.
                                        // For example, "60000" gives a wait of up to 60 seconds,
                                        // and 0 makes wait block until notified.
                                        l_lCacheTimeouForCnx = Long.parseLong(l_strValue);
                                    }
                                    else
                                    {
                                        // Default timeout equal to
                                        // 300 seconds (5 minutes).
                                        l_lCacheTimeouForCnx = 300000;
                                    }

                                    VaultTrace.println("  INFO: Vault Cache timeout for connection checker thread: <" + 
                                                               l_lCacheTimeouForCnx + ">");

                                    // Wait for the timeout or until notified.
                                    synchronized (this)
                                    {
                                        // Waits on this scout's own monitor, not the manager's, so
                                        // a notify on the scout object ends the pause early. The
                                        // default of 300000 ms pauses for up to 300 seconds.
                                        wait(l_lCacheTimeouForCnx);
                                    }
                                }
                                catch (InterruptedException IEe) {
                                    // An interrupt only cuts the pause short; the loop then
                                    // continues with the next session.
                                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                                    VaultTrace.println("InterruptedException in VSCCommunityScout::run  : <" + IEe.toString() + ">");
                                    VaultTrace.println("ERROR: error message                            : <" + IEe.getMessage() + ">");
                                    VaultTrace.println("-----  EXCEPTION END   -----");
                                }
                            }
                            else {
                                // With no cached session, the entry is dropped without probing,
                                // re-queueing or waiting.
                                VaultTrace.println("WARNING: null != l_ENOVIVaultUserSession");
                            }
                        }
                        else {
                            VaultTrace.println("  INFO: Vault Sserver UserSession close.");
                        }
                    }
                    else {
                        VaultTrace.println("WARNING: null != l_IVSUserSession");
                    }

                }
                catch (ENOVIVaultError IVEe) {
                    // Errors from isClosed, getCachedUserSession or the refresh option calls are
                    // logged and the loop continues. A session whose call failed here is not
                    // re-queued by this handler.
                    VaultTrace.println("-----  EXCEPTION BEGIN -----");
                    VaultTrace.println("ENOVIVaultError in VSCCommunityScout::run  : <" + IVEe.toString() + ">");
                    VaultTrace.println("ERROR: error message                       : <" + IVEe.getMessage() + ">");
                    VaultTrace.println("ERROR: error code                          : <" + IVEe.getCode() + ">");
                    VaultTrace.println("-----  EXCEPTION END   -----");
                }
            }
        }
        finally {
            VaultTrace.endMethod("VSCCommunityScout::run");
        }
    }
}
