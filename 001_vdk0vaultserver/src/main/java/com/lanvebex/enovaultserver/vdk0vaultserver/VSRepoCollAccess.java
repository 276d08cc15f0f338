/*
 * Implements ENOVIVSRepoColl by passing each call to the matching static method of VSRepo, so an
 * instance holds no state, and all instances see the same repository collection. Each method
 * writes trace begin and end lines, with the end written in a finally block so it appears even
 * when VSRepo throws.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.Vector;

public class VSRepoCollAccess implements ENOVIVSRepoColl
{
	public VSRepoCollAccess()
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::VSRepoCollAccess()");
		VaultTrace.endMethod   ("VSRepoCollAccess::VSRepoCollAccess()");
	}

	public Vector getVSRepoColl()
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::getVSRepoColl()");
    	try
	    {
		   return VSRepo.getVSRepoColl();
	    }
		finally
		{
			VaultTrace.endMethod ("VSRepoCollAccess::getVSRepoColl()");
		}
	}

	public ENOVIVSRepo getRandomVSRepo()
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::getRandomVSRepo()");

    	try
	    {
		   return VSRepo.getRandomVSRepo();
	    }
		finally
		{
			VaultTrace.endMethod ("VSRepoCollAccess::getRandomVSRepo()");
		}
	}

	public ENOVIVSRepo getVSRepoFromLocation(String iLocation)
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::getVSRepoFromLocation(String)");
    	try
	    {
		   return VSRepo.getVSRepoFromLocation(iLocation);
	    }
		finally
		{
			VaultTrace.endMethod ("VSRepoCollAccess::getVSRepoFromLocation(String)");
		}
	}

	/**
	 * Treats a null collection the same as one with size 0: both report empty.
	 */
	public boolean isEmpty()
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::isEmpty()");
    	try
	    {
		   	Vector l_coll = VSRepo.getVSRepoColl();

			if (null != l_coll && 0 < l_coll.size())
			{
				VaultTrace.println ("  Collection not empty.");
				return false;
			}
			else
			{
				VaultTrace.println ("  Collection empty.");
				return true;
			}
	    }

		finally
		{
			VaultTrace.endMethod ("VSRepoCollAccess::isEmpty()");
		}
	}

	/**
	 * Only passes the call on to VSRepo; this class caches nothing, so later calls return whatever
	 * VSRepo then holds.
	 */
	public void refreshVSRepoCollFDS()
	{
		VaultTrace.beginMethod ("VSRepoCollAccess::refreshVSRepoCollFDS()");

    	try
	    {
		   VSRepo.refreshVSRepoCollFDS();
	    }
		finally
		{
			VaultTrace.endMethod ("VSRepoCollAccess::refreshVSRepoCollFDS()");
		}
	}
}
