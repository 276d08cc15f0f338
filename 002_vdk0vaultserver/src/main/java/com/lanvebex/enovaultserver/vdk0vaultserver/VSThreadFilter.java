/*
 * Sorts incoming CORBA requests into three FIFO queues and hands them out to VSDispatcher worker
 * threads. inRequestPreMarshal picks a queue from the operation name, and insertAtTail appends to
 * it and notifies waiters. removeHead, called from each worker's run loop, waits on this filter's
 * monitor and returns the oldest request: from the commit queue first, then high-priority, then
 * standard. The queues are static Vectors, but every access here locks the filter instance, so
 * queuing and waiting stay in step only while all workers share one filter. notifyAllThreads wakes
 * blocked workers so they re-check VSDispatcher's continue and stop flags.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import IE.Iona.OrbixWeb.Features.ThreadFilter;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.omg.CORBA.Request;

public class VSThreadFilter extends ThreadFilter 
{
	private VSComImpl              m_VSComImpl        = null;    

	/**
	 * Priority 0 queue (sendCommitBuffer); every worker serves it before the other two.
	 */
	public static Vector m_CommitRequestList = new Vector();
	/**
	 * Priority 1 queue (sendHPBuffer).
	 */
	public static Vector m_HPRequestList     = new Vector();
	/**
	 * Priority 2 queue, for every other operation name.
	 */
	public static Vector m_StdRequestList    = new Vector();

	public VSThreadFilter(VSComImpl pComImpl)
    {
		super();

		// #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::VSThreadFilter");
		// #### VaultTrace
      
		m_VSComImpl = pComImpl;
                   
		// #### VaultTrace
		VaultTrace.endMethod("VSThreadFilter::VSThreadFilter.");
		// #### VaultTrace
    }
      
   	/**
   	 * Maps the operation name to a priority and queues the request: "sendCommitBuffer" goes to
   	 * priority 0, "sendHPBuffer" to 1, and any other name stays at 2. A null request or a null
   	 * operation is only logged and not queued. Every path returns false, including after an
   	 * exception.
   	 */
   	public boolean inRequestPreMarshal(Request iRequest)
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::inRequestPreMarshal(Request): <" + VaultTrace.getStringTimestamp() + ">");
		// #### VaultTrace
      
		java.lang.String         sOperation = null;
		// Read only for the trace line.
		int               nEmPortLength = 0;
		int               nPriority     = 2;
		// the request is always queued for a dispatcher thread, never dispatched directly
		boolean           bContinue     = false;

		try
		{
   			if (null != iRequest)
			{
				// #### VaultTrace
				sOperation  = ((IE.Iona.OrbixWeb.CORBA.Request)iRequest).operation();
				nEmPortLength = ((IE.Iona.OrbixWeb.CORBA.Request)iRequest).getMessageLength();

   				VaultTrace.println("  IncommingRequest          : <" + iRequest.toString()  + ">");
   				VaultTrace.println("  IncommingRequest operation: <" + sOperation           + ">");
				VaultTrace.println("  Request buffer size       : <" + nEmPortLength        + ">");
				// #### VaultTrace
      
				if (null != sOperation)
				{
					if(true == sOperation.equals("sendCommitBuffer"))
					{
						nPriority = 0;
					}
            
					if(true == sOperation.equals("sendHPBuffer"))
					{
						nPriority = 1;
					}
               
					// #### VaultTrace
					VaultTrace.println("VSThreadFilter before insertAtTail");
					// #### VaultTrace
               
					insertAtTail(iRequest, nPriority);
               
					// #### VaultTrace
					VaultTrace.println("VSThreadFilter after insertAtTail");
					// #### VaultTrace
				}
      		}
      		else
      		{
      			// #### VaultTrace
      			VaultTrace.println("ERROR: iIncommingRequest is null!!!");
      			// #### VaultTrace
      		}
      	}
      	catch (Throwable ex)
   		{
			// Same value as the initial one, so an error while queuing still does not let the
			// request go on here.
			bContinue = false;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSThreadFilter::inRequestPreMarshal(Request)");
			// #### VaultTrace
   		}

      	return bContinue;
   	}
   
   	/**
   	 * Always returns true; only the pre-marshal hook diverts requests.
   	 */
   	public boolean inRequestPostMarshal(Request iRequest)
   	{
	    // #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::inRequestPostMarshal(Request): <" + VaultTrace.getStringTimestamp() + ">");
	    // #### VaultTrace

      	boolean bContinue    = true;

		// #### VaultTrace
		VaultTrace.endMethod("VSThreadFilter::inRequestPostMarshal(Request)");
		// #### VaultTrace
      
		return bContinue;
   	}



   	/**
   	 * Must run on a VSDispatcher thread, since Thread.currentThread() is cast to one. Priority 0
   	 * waits until the commit queue is non-empty; any other priority waits until any queue is
   	 * non-empty. Either wait also ends when the continue flag is off or this thread's stop flag is
   	 * on, and then null is returned. After the wait the commit queue is checked first, so a
   	 * priority-2 worker takes a commit request ahead of older standard ones.
   	 */
   	public synchronized Request removeHead(int Priority)
   	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::removeHead");
		// #### VaultTrace

   		IE.Iona.OrbixWeb.CORBA.Request refRequest  = null;
		int              nQueueSize = -1;
		int              nHPQueueSize = -1;
		int              nSTDQueueSize = -1;
	  
		try
      	{
      		// Read under this lock; insertAtTail takes the same lock, so the sizes cannot change
      		// until wait releases it.
      		nQueueSize = m_CommitRequestList.size();
      		nHPQueueSize = m_HPRequestList.size();
      		nSTDQueueSize = m_StdRequestList.size();
     		// #### VaultTrace
      		VaultTrace.println("  CommitRequest list size: <" + nQueueSize + ">");
      		VaultTrace.println("  HPRequest     list size: <" + nHPQueueSize + ">");
            VaultTrace.println("  StdRequest    list size: <" + nSTDQueueSize + ">");
      		// #### VaultTrace
      
			if (0 == Priority)
			{
				// wait for 0 == Priority
				while((nQueueSize <= 0) &&
				  	true == VSDispatcher.getContinueFlag() &&
					false == ((VSDispatcher)Thread.currentThread()).getStopFlag())
				{
					// Wait for a commit request
					try
					{
						// #### VaultTrace
						VaultTrace.println("  Thread <" + Thread.currentThread().getName() + "> will wait for commit request ...");
						// #### VaultTrace

						wait();
					}
					catch (InterruptedException e)
					{
						// #### VaultTrace
						VaultTrace.println("Exception: <InterruptedException>.");
						// #### VaultTrace
					}
            
					// Re-read after each wake-up, because notifyAll from insertAtTail also wakes
					// commit-only workers for high-priority and standard inserts.
					nQueueSize = m_CommitRequestList.size();
            
					// #### VaultTrace
					VaultTrace.println("CommitRequest list size: <" + nQueueSize + ">");
					// #### VaultTrace
				}
			}
			else
			{
				// wait for any request
				while((nQueueSize <= 0) &&
					(nHPQueueSize <= 0) &&
                    (nSTDQueueSize <= 0) &&
				  	true == VSDispatcher.getContinueFlag() &&
					false == ((VSDispatcher)Thread.currentThread()).getStopFlag())
				{
					// Wait for any request
					try
					{
						// #### VaultTrace
						VaultTrace.println("  Thread <" + Thread.currentThread().getName() + "> will wait for request ...");
						// #### VaultTrace

						wait();
					}
					catch (InterruptedException e)
					{
						// #### VaultTrace
						VaultTrace.println("Exception: <InterruptedException>.");
						// #### VaultTrace
					}
            
					// All three sizes are re-read, since any insert wakes every waiter.
					nQueueSize = m_CommitRequestList.size();
					nHPQueueSize = m_HPRequestList.size();
                    nSTDQueueSize = m_StdRequestList.size();
            
					// #### VaultTrace
					VaultTrace.println("CommitRequest list size: <" + nQueueSize + ">");
               		VaultTrace.println("HPRequest     list size: <" + nHPQueueSize + ">");
                    VaultTrace.println("StdRequest    list size: <" + nSTDQueueSize + ">");
					// #### VaultTrace
				}
			}

			// Checked after the wait, so a worker woken for shutdown returns null rather than a
			// request, even when the queues are not empty.
			if (true != VSDispatcher.getContinueFlag() ||
				false != ((VSDispatcher)Thread.currentThread()).getStopFlag())
			{
				return null;
			}

			if ( nQueueSize > 0)
			{
				//remove an object at the front of the queue
				try
				{
					// firstElement followed by removeElementAt(0) takes the oldest entry; if
					// either fails, the JVM exits with status 1.
					refRequest = (IE.Iona.OrbixWeb.CORBA.Request)m_CommitRequestList.firstElement();
	            }
	      		catch(NoSuchElementException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [CommitRequestList.firstElement]");
					VaultTrace.println("ERROR: " + eFirst.toString());
					// #### VaultTrace

					System.exit(1);
				}
	         
				try
	         	{
	         		m_CommitRequestList.removeElementAt(0);
	         		// #### VaultTrace
	         		VaultTrace.println("  INFO: one element in commit request queue removed.");
	         		// #### VaultTrace
	            }
	      		catch(ArrayIndexOutOfBoundsException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [CommitRequestList.removeElement(1)]");
					VaultTrace.println("ERROR: " + eFirst.toString());
					// #### VaultTrace

					System.exit(1);
				}
	         
				return refRequest;
	      	}
	      	else if (0 == Priority)
	      	{
	         	// A commit-only worker never takes high-priority or standard requests.
	         	return null;
	     	}
			else if (nHPQueueSize > 0)
			{
				//remove an object at the front of the queue
				try
				{
					refRequest = (IE.Iona.OrbixWeb.CORBA.Request)m_HPRequestList.firstElement();
				}
				catch(NoSuchElementException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [HighPriorityRequestList.firstElement]");
					VaultTrace.println("ERROR: " + eFirst.toString());
	 				// #### VaultTrace

					System.exit(1);
				}
	         
				try
	         	{
	         		m_HPRequestList.removeElementAt(0);
	         		// #### VaultTrace
	         		VaultTrace.println("  INFO: one element in high priority request queue removed.");
	         		// #### VaultTrace
	            }
	      		catch(ArrayIndexOutOfBoundsException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [HighPriorityRequestList.removeElement(1)]");
					VaultTrace.println("ERROR: " + eFirst.toString());
					// #### VaultTrace

					System.exit(1);
				}
	         
				return refRequest;
			}
	        else if (nSTDQueueSize > 0)
			{
				//remove an object at the front of the queue
				try
				{
					refRequest = (IE.Iona.OrbixWeb.CORBA.Request)m_StdRequestList.firstElement();
				}
				catch(NoSuchElementException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [StdRequestList.firstElement]");
					VaultTrace.println("ERROR: " + eFirst.toString());
	 				// #### VaultTrace

					System.exit(1);
				}
	         
				try
	         	{
	         		m_StdRequestList.removeElementAt(0);
	         		// #### VaultTrace
	         		VaultTrace.println("  INFO: one element in standard request queue removed.");
	         		// #### VaultTrace
	            }
	      		catch(ArrayIndexOutOfBoundsException eFirst)
				{
					// #### VaultTrace
					VaultTrace.println("Element does not exist [StdRequestList.removeElement(1)]");
					VaultTrace.println("ERROR: " + eFirst.toString());
					// #### VaultTrace

					System.exit(1);
				}
	         
				return refRequest;
			}
	      	else
	      		return null;
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSThreadFilter::removeHead.");
	 		// #### VaultTrace
		}
   	}
   
   	/**
   	 * Inserting at index size appends, so each queue stays FIFO. A priority other than 0, 1 or 2
   	 * drops the request, but notifyAll still runs.
   	 */
   	private synchronized void insertAtTail( Request iRequest, int priority )
   	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::insertAtTail: <" + VaultTrace.getStringTimestamp() + ">");
		// #### VaultTrace
      
		int nQueueSize = -1;

		try
	  	{
			switch(priority)
			{
				case 0:
               		// commit request
					// #### VaultTrace
               		VaultTrace.println("  request priority: <commit>");
               		// #### VaultTrace
               		nQueueSize = m_CommitRequestList.size();
               		// insert the object at the end of the queue
               		m_CommitRequestList.insertElementAt( iRequest, nQueueSize );
               		break;

            	case 1:
               		// high priority request
               		// #### VaultTrace
               		VaultTrace.println("  request priority: <high>");
               		// #### VaultTrace
               		nQueueSize = m_HPRequestList.size();
               		// insert the object at the end of the queue
               		m_HPRequestList.insertElementAt( iRequest, nQueueSize );
               		break;

				case 2:
                    // standard request
					// #### VaultTrace
                    VaultTrace.println("  request priority: <standard>");
                    // #### VaultTrace
                    nQueueSize = m_StdRequestList.size();
                    // insert the object at the end of the queue
                    m_StdRequestList.insertElementAt( iRequest, nQueueSize );
                    break;

            	default:
               		break;
			}
                  
			// Wakes every worker waiting in removeHead, whatever its priority; each re-checks its
			// own condition and may wait again.
			notifyAll();
		}
		catch(ArrayIndexOutOfBoundsException eFirst)
		{
			// #### VaultTrace
			VaultTrace.println("Element does not exist [RequestList.insertElement]");
			VaultTrace.println("ERROR: " + eFirst.toString());
			// #### VaultTrace

			System.exit(1);
		}
		finally
		{
	   		// #### VaultTrace
	   		VaultTrace.endMethod("VSThreadFilter::insertAtTail.");
	   		// #### VaultTrace
		}
	}

	/**
	 * Lets a change to the continue or stop flag reach workers blocked in removeHead, which
	 * otherwise wake only when a request is inserted.
	 */
	synchronized public void notifyAllThreads()
	{
		// #### VaultTrace
		VaultTrace.beginMethod("VSThreadFilter::notifyAllThreads");
		// #### VaultTrace

		try
		{
			notifyAll();
		}
		finally
		{
			// #### VaultTrace
			VaultTrace.endMethod("VSThreadFilter::notifyAllThreads");
			// #### VaultTrace
		}
	}
}
