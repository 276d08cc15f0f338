/*
 * Holds a first-in first-out queue of user sessions in a static Vector that every instance shares.
 * Producers append through insertAtTail, and consumers block in removeHead until an entry exists.
 * Both methods, and notifyAllThreads, are synchronized on the manager instance, so waiting and
 * waking happen on that instance's monitor. A producer's notifyAll releases only the consumers
 * waiting on the same manager object.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.NoSuchElementException;
import java.util.Vector;

/** 
 *
 *  <CODE>VSCCommunityManager</CODE> class is implemented to handle a 
 *     shared queue of Stand-Alone UserSessions.
 *
 */
public class VSCCommunityManager {
    
    /**
     * Queue of Stand-Alone UserSessions
     */
    public static Vector m_VSUserSessionList = new Vector();

    /** 
     * <CODE>VSCCommunityManager</CODE> constructor.
     *
     */
    public VSCCommunityManager() {

        VaultTrace.beginMethod("VSCCommunityManager::VSCCommunityManager");


        VaultTrace.endMethod("VSCCommunityManager::VSCCommunityManager.");
    }

    /** 
     *
     * insertAtTail: Inserts a new Stand-Alone UserSession
     *                      into the Stand-Alone UserSession Vector queue. 
     *
     */
    public synchronized void insertAtTail(IVSUserSession l_IVSUserSession) {
        
        VaultTrace.beginMethod("VSCCommunityManager::insertAtTail: <" + VaultTrace.getStringTimestamp() + ">");

        int l_iIdx = -1;

        try {
            // Using the current size as the insertion index appends at the end. With 3 queued
            // sessions, the new one goes to index 3 and is served after those three.
            l_iIdx =  m_VSUserSessionList.size();

            m_VSUserSessionList.insertElementAt(l_IVSUserSession, l_iIdx);

            // Wakes every thread blocked in removeHead on this manager. Each one rechecks the
            // size, so only as many proceed as there are entries.
            notifyAll();
        }
        catch (ArrayIndexOutOfBoundsException AIOOBe) {
            VaultTrace.println("Element does not exist [RequestList.insertElement]");
            VaultTrace.println("ERROR: " + AIOOBe.toString());
            // Any failure to insert terminates the whole JVM rather than returning to the caller.
            System.exit(1);
        }
        finally {
            VaultTrace.endMethod("VSCCommunityManager::insertAtTail.");
        }

        return;
    }

    /** 
     *
     * removeHead: Get the next available Stand-Alone UserSession 
     *                      from the Stand-Alone UserSession queue,
     *                      waiting until one is available. 
     *
     */
    public synchronized IVSUserSession removeHead() {

       VaultTrace.beginMethod("VSCCommunityManager::removeHead");

        int l_iIdx = -1;

        IVSUserSession l_IVSUserSession = null;

        try {
            l_iIdx = m_VSUserSessionList.size();

            // This is a loop, not a single test, because a woken thread may find the queue empty
            // again. That happens when another consumer took the entry first, or when
            // notifyAllThreads woke it with nothing added.
            while (l_iIdx <= 0)
            {
                try {
                    VaultTrace.println("  Thread <" + Thread.currentThread().getName() + "> will wait for Stand-Alone UserSession ...");

                    // wait releases this monitor so insertAtTail can enter while this thread
                    // sleeps.
                    wait();
                }
                catch (InterruptedException IE) {
                    // Interruption is only logged and the loop goes on waiting, so an interrupt
                    // never makes this method return early.
                    VaultTrace.println("Exception: <InterruptedException>.");
                }

                l_iIdx = m_VSUserSessionList.size();

                VaultTrace.println("VSUserSession list size: <" + l_iIdx + ">");
            }

            if(l_iIdx > 0) {
                try {
                    // Get first user session in the VSUserSessionList
                    l_IVSUserSession = 
                               (IVSUserSession) m_VSUserSessionList.firstElement();
                }
                catch (NoSuchElementException NSEe) {
                    VaultTrace.println("Element does not exist [VSUserSessionList.firstElement]");
                    VaultTrace.println("ERROR: " + NSEe.toString());
                    System.exit(1);
                }
   
                try {
                    // Reading index 0 and then removing it under the same lock gives first-in
                    // first-out order. The oldest entry is returned and the next one moves to
                    // index 0.
                    m_VSUserSessionList.removeElementAt(0);

                    VaultTrace.println("  INFO: one element in VSUserSessionList queue removed.");
                }
                catch (ArrayIndexOutOfBoundsException AIOOBe) {
                    VaultTrace.println("Element does not exist [VSUserSessionList.removeElement(1)]");
                    VaultTrace.println("ERROR: " + AIOOBe.toString());
                    System.exit(1);
                }
            }
        }
        finally {
            VaultTrace.endMethod("VSCCommunityManager::removeHead.");
        }

        return l_IVSUserSession;
    }

    /** 
     *
     * notifyAllThreads: Notify all threads for a new available Stand-Alone UserSession 
     *                    has been added to the community of Stand-Alone UserSession.
     *
     */
    public synchronized void notifyAllThreads() {

       VaultTrace.beginMethod("VSCCommunityManager::notifyAllThreads");

        try {
            // Wakes waiters without adding anything. They find the size unchanged and wait again
            // unless an entry was added meanwhile.
            notifyAll();
        }
        finally {
            VaultTrace.endMethod("VSCCommunityManager::notifyAllThreads");
        }
    }
}
