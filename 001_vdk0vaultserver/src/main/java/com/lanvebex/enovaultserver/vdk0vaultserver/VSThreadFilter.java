package com.lanvebex.enovaultserver.vdk0vaultserver;

import IE.Iona.OrbixWeb.Features.ThreadFilter;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.NoSuchElementException;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////
//
//  Object:         class VSThreadFilter
//  Purpose:        used for proecessing different priority request
//		    Priorities are COMMIT, HIGH, STANDARD.
/////////////////////////////////////////////////////////////////////////////
     
public class VSThreadFilter extends ThreadFilter {

    // Functional attributes ....
    private VSComImpl m_VSComImpl 	= null;
    /**
     * Static queues shared by every VSThreadFilter, one per priority: commit (0), high (1) and
     * standard (2). Each is FIFO: insertAtTail appends and removeHead takes index 0.
     */
    public static Vector  m_CommitRequestList	= new Vector();
    public static Vector  m_HPRequestList	= new Vector();
    public static Vector  m_StdRequestList	= new Vector();

/////////////////////////////////////////////////////////////////////////////
//
//  Constructor:    VSThreadFilter
//  Arguments:
/////////////////////////////////////////////////////////////////////////////
    public VSThreadFilter(VSComImpl vsComImpl) {
	VaultTrace.beginMethod(
			"VSThreadFilter::VSThreadFilter");

	// Connect to the vault server communication implementation class
	m_VSComImpl = vsComImpl;

	VaultTrace.endMethod(
			"VSThreadFilter::VSThreadFilter.");
    }
/////////////////////////////////////////////////////////////////////////////
//
//  Method		inRequestPreMarshal(...)
//  Purpose		ThreadFilter object method. See ThreadFilter.java
//			for further information.
//  Arguments:
//	iIncommingRequest	: org.omg.CORBA.Request
//
/////////////////////////////////////////////////////////////////////////////
    public boolean inRequestPreMarshal(org.omg.CORBA.Request iIncommingRequest){
        // Maps the operation name to a queue and queues the request. Returns false on every path,
        // because the finally block overwrites returnCode, even after a swallowed Throwable.
        VaultTrace.beginMethod(
                        "VSThreadFilter::inRequestPreMarshal(Request)" +
                        ": <" + VaultTrace.getStringTimestamp() +">");
	IE.Iona.OrbixWeb.CORBA.Request IncomingRequest = null;
	String 		IncomingOperation	= null;
	int    		iBuf_Size    		= 0;
	boolean		returnCode		= false;
	// Default priority is standard. Only the names below raise it: "sendCommitBuffer" gives 0,
	// "sendHPBuffer" gives 1, and any other name gives 2.
	int   		priority		= 2;

	    try{
		// Test if request is a valid request ?
		if ( null != iIncommingRequest ) {
		    
		    IncomingOperation =
			((IE.Iona.OrbixWeb.CORBA.Request)iIncommingRequest).
							    operation();
		    iBuf_Size =
			((IE.Iona.OrbixWeb.CORBA.Request)iIncommingRequest).
							    getMessageLength();

		    // Output debug print ...
		    VaultTrace.println(
			 "  IncommingRequest          : <" +
			 iIncommingRequest.toString() + ">");
		    VaultTrace.println(
			"  IncommingRequest operation: <" +
			IncomingOperation + ">");
		    VaultTrace.println(
			"  Request buffer size       : <" +
			iBuf_Size + ">");
			    
		    // Now check the request type ..
		    if ( null != IncomingOperation ) {
			// A request whose operation is null skips this block and is never queued.
			if (true == IncomingOperation.
				    equals("sendCommitBuffer")) {
			    priority = 0;
			}
			if (true == IncomingOperation.equals("sendHPBuffer")) {
			    priority = 1;
			}
 
			//  Insert thread in prioritized queue.
			VaultTrace.println("VSThreadFilter before insertAtTail");
			insertAtTail(iIncommingRequest, priority);
			VaultTrace.println("VSThreadFilter after insertAtTail");
		    }
		}
		else {
		    VaultTrace.println(
			"ERROR: iIncommingRequest is null!!!");
		}
	    }
	    catch(Throwable e){
		returnCode = false;
	    }
	    finally {
		VaultTrace.endMethod(
			 "VSThreadFilter::inRequestPreMarshal(Request)");
		returnCode = false;
	    }
	return returnCode;
    }
/////////////////////////////////////////////////////////////////////////////
//
//  Method		inRequestPostMarshal(...)
//  Purpose		ThreadFilter object method. See ThreadFilter.java
//			for further information.
//  Arguments:
//	iIncommingRequest	: org.omg.CORBA.Request
//
/////////////////////////////////////////////////////////////////////////////
    public boolean inRequestPostMarshal(org.omg.CORBA.Request iIncommingRequest){
        VaultTrace.beginMethod(
                        "VSThreadFilter::inRequestPostMarshal(Request)" +
                        ": <" + VaultTrace.getStringTimestamp() +">");

        // Post-marshal only traces and reports true.
        boolean returnCode              = true;
   
        VaultTrace.endMethod(
                        "VSThreadFilter::inRequestPostMarshal(Request)");
 
        return returnCode;
    }
/////////////////////////////////////////////////////////////////////////////
//
//  Method		removeHead(...)
//  Purpose		Take the leading server request out of the queue and 
//			deliver to calling thread, according to thread priority
//			and request priority.
//  Arguments:
//	iThreadPriority		: int
//
/////////////////////////////////////////////////////////////////////////////
    public synchronized org.omg.CORBA.Request removeHead(int iThreadPriority){
				    
		  // Blocks until a request this thread may take is queued, or until the dispatcher is
		  // stopping, in which case it returns null. The calling thread must be a VSDispatcher,
		  // since it is cast to read its stop flag.
		  VaultTrace.beginMethod(
				"VSThreadFilter::removeHead");
	  
		  IE.Iona.OrbixWeb.CORBA.Request  theRequest=
						    (IE.Iona.OrbixWeb.CORBA.Request)  null;
	  
		  // -1 only marks a size as unread; all three are read before any test.
		  int commitRequestList_size = -1;
		  int hpRequestList_size     = -1;
		  int stdRequestList_size    = -1;
	  
		  try{
	  
		      commitRequestList_size = m_CommitRequestList.size();
		      hpRequestList_size     = m_HPRequestList.size();
		      stdRequestList_size    = m_StdRequestList.size();
	  
	  
		      // Output debug print ...
		      VaultTrace.println("  CommitRequest list size: <"+
				      commitRequestList_size + ">");
		      VaultTrace.println("  HPRequest     list size: <"+
				      hpRequestList_size + ">");
		      VaultTrace.println("  StdRequest    list size: <"+
				      stdRequestList_size + ">");
	       
		      // Now wait for a request in the prioritized queues.
		      if ( 0 == iThreadPriority ){
		 
			  // Commit thread: wait until a commit request is queued.
			  while ((commitRequestList_size  <= 0      ) && 
					  (true == VSDispatcher.getContinueFlag())  &&
					  (false == 
					      ((VSDispatcher)Thread.currentThread()).getStopFlag())) { 
			      
			      try { 
				  VaultTrace.println("  Thread <" + 
						 Thread.currentThread().getName() + 
						 "> will wait for commit request ...");
			
				 // wait() releases this instance's monitor so insertAtTail and notifyAllThreads
				 // can run. The size is re-read after each wake-up because another thread may
				 // already have taken the request.
				 wait();
			      }
			      catch(InterruptedException e){
				 VaultTrace.println( "Exception: <InterruptedException>.");
			      }
 
	  
			      commitRequestList_size = m_CommitRequestList.size();
	  
			      // Output debug print ...
			      VaultTrace.println("CommitRequest list size: <"+
						 commitRequestList_size + ">");
			 }
	  
		      }				
		      else {
			   
			  // Other threads take commit, high priority and
			  // standard requests.
			  // If all lists are empty, block !!!!
			  while ((commitRequestList_size  <= 0      ) &&
				   (hpRequestList_size      <= 0      ) && 
				   (stdRequestList_size     <= 0      ) && 
				   (true == VSDispatcher.getContinueFlag())  && 
				   (false == 
					((VSDispatcher)Thread.currentThread()).getStopFlag())){
			      
			      try { 
				  VaultTrace.println("  Thread <" + 
						 Thread.currentThread().getName() + 
						 "> will wait for request ...");
				 // Any of the three queues gaining an element ends this wait, since non-commit
				 // threads take all priorities.
				 wait();
			      }
			      catch(InterruptedException e){
				 VaultTrace.println( "Exception: <InterruptedException>.");
			      }

			      commitRequestList_size = m_CommitRequestList.size();
			      hpRequestList_size     = m_HPRequestList.size();
			      stdRequestList_size    = m_StdRequestList.size();	  
			      
			      // Output debug print ...
			      VaultTrace.println("CommitRequest list size: <"+
						 commitRequestList_size + ">");
			      VaultTrace.println("HPRequest     list size: <"+
						 hpRequestList_size + ">");
			      VaultTrace.println("StdRequest    list size: <"+
						 stdRequestList_size + ">");
			 }
		      }   
	       
		      // Test for the running flag; return no request when
		      // the dispatcher is stopping.
		      if ((true == VSDispatcher.getContinueFlag()) && 
			    (false == ((VSDispatcher)Thread.currentThread()).getStopFlag())){
		  
		      // Take the first element from the queue
		      // (fifo - a new request is always
		      // inserted to the back of the queue. So the first
		      // element has been waiting the longest time.)
		      if ( commitRequestList_size  > 0 ) {
			   
			  // Commit requests are served first, whatever the thread priority.
			  try{
			      theRequest = (IE.Iona.OrbixWeb.CORBA.Request) 
							    m_CommitRequestList.firstElement();
			  }
			  catch(NoSuchElementException e){
			      VaultTrace.println(
				    "Element does not exist [CommitRequestList.firstElement]");
			      VaultTrace.println(
				    "ERROR: " + e.toString());
			      // A failing read or removal ends the whole process with exit status 1, not just
			      // this call.
			      System.exit(1);
			  }
	       
			  try{
			      // Now delete this element from the queue.
			      m_CommitRequestList.removeElementAt(0);
			      VaultTrace.println(
				    "  INFO: one element in commit request queue removed.");
			  }
			  catch(ArrayIndexOutOfBoundsException e){
			      VaultTrace.println(
				    "Element does not exist [CommitRequestList.removeElement(1)]");
			      VaultTrace.println(
				    "ERROR: " + e.toString());
			      System.exit(1);
			  }
		      }
		      else {
			  // Commit threads never fall through to the high or standard queues.
			  if (0 == iThreadPriority){
			   
			      // Commit threads take only commit requests.
			  }
			  else {
			      // High priority is drained before standard, so a standard request waits while
			      // any high one is queued.
			      if (hpRequestList_size > 0){
				   
				  try{
				      theRequest = 
					(IE.Iona.OrbixWeb.CORBA.Request)
					  m_HPRequestList.firstElement();
				  }
				  catch(NoSuchElementException e){
				      VaultTrace.println(
					    "Element does not exist [HighPriorityRequestList.firstElement]");
				      VaultTrace.println(
					    "ERROR: " + e.toString());
				      System.exit(1);
				  }
	       
				  try{
				      // Now delete this element from the queue.
				      m_HPRequestList.removeElementAt(0);
				      VaultTrace.println(
					    "  INFO: one element in high priority request queue removed.");
				  }
				  catch(ArrayIndexOutOfBoundsException e){
				      VaultTrace.println(
					    "Element does not exist [HighPriorityRequestList.removeElement(1)]");
				      VaultTrace.println(
					    "ERROR: " + e.toString());
				      System.exit(1);
				  }
			      }	
			      else if (stdRequestList_size > 0){   
			     
				  try{
				      theRequest = 
					(IE.Iona.OrbixWeb.CORBA.Request)
					  m_StdRequestList.firstElement();
				  }
				  catch(NoSuchElementException e){
				      VaultTrace.println(
					    "Element does not exist [StdRequestList.firstElement]");
				      VaultTrace.println(
					    "ERROR: " + e.toString());
				      System.exit(1);
				  }
	       
				  try{
				      // Now delete this element from the queue.
				      m_StdRequestList.removeElementAt(0);
				      VaultTrace.println(
					    "  INFO: one element in standard request queue removed.");
				  }
				  catch(ArrayIndexOutOfBoundsException e){
				      VaultTrace.println(
					    "Element does not exist [StdRequestList.removeElement(1)]");
				      VaultTrace.println(
					    "ERROR: " + e.toString());
				      System.exit(1);
				  }
			      }
			  }
		      }
	       
		  }
	      }
	      finally {
		  VaultTrace.endMethod(
			    "VSThreadFilter::removeHead.");
	      }
	      return theRequest;
    }

/////////////////////////////////////////////////////////////////////////
//
//  Private Method	: insertAtTail (..)
//			  Insert an object on the rear of the prioritzed 
//			  queue.
//  Argument
//	iIncommingRequest	: org.omg.CORBA.Request
//	iThreadPriority		: int
//
/////////////////////////////////////////////////////////////////////////
	private synchronized void insertAtTail(org.omg.CORBA.Request 
				iIncommingRequest, int iThreadPriority){
		VaultTrace.beginMethod(
				"VSThreadFilter::insertAtTail" +
				": <" + VaultTrace.getStringTimestamp() +">");
		

		int position = -1;

	     try{
		     switch (iThreadPriority){

			 case  0: // COMMIT
				  VaultTrace.println(
					"  request priority: <commit>");

				  // Inserting at size() appends, which keeps each queue FIFO.
				  position = m_CommitRequestList.size();

				  m_CommitRequestList.
					insertElementAt(iIncommingRequest, 
							position);
				  break;            
			  case  1: // HIGH
				  VaultTrace.println(
					"  request priority: <high>");

				  position = m_HPRequestList.size();

				  m_HPRequestList.
					insertElementAt(iIncommingRequest, 
							position);
				   
				  break;
			  case  2: // STANDARD
				  VaultTrace.println(
					"  request priority: <standard>");

				  position = m_StdRequestList.size();

				  m_StdRequestList.
					insertElementAt(iIncommingRequest, 
							position);
				  break;
			  // A priority outside 0 to 2 queues nothing, yet the waiters below are still woken.
			  default:
				  break;
		     }
		     // notifyAll rather than notify: commit threads wait only for the commit queue, so a
		     // single wake-up could reach a thread unable to take the new request.
		     VSThreadFilter.this.notifyAll();
	    }
	    catch( ArrayIndexOutOfBoundsException e){
		     VaultTrace.println(
			    "Element does not exist [RequestList.insertElement]");
		     VaultTrace.println(
			    "ERROR: " + e.toString());
		     System.exit(1);
	    }
	    finally{
		     VaultTrace.endMethod(
			    "VSThreadFilter::insertAtTail.");
	    }
    }
/////////////////////////////////////////////////////////////////////////
//
//  Method              : notifyAllThreads (..)
//                        Notify for non finished ThreadFilter threads.
//
//  Argument            :
//
/////////////////////////////////////////////////////////////////////////
    public synchronized void notifyAllThreads(){
 
	// Wakes every thread blocked in removeHead on this instance so it re-reads the queues and the
	// continue and stop flags, returning null if stopping.
	VaultTrace.beginMethod(
			"VSThreadFilter::notifyAllThreads");

	try {
		// Notify 
		super.notifyAll();
	}
	finally {
		VaultTrace.endMethod(
			    "VSThreadFilter::notifyAllThreads");
	}
    }
}
