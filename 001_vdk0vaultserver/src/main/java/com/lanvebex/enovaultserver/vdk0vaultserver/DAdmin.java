/*
 * Dispatches an administrative request, named by a method string, to an IVSAdmin implementation
 * and packs any reply into the caller's out node. decodeExecute reads input parameters from the
 * children of the in node, calls the matching IVSAdmin operation, then appends result children to
 * out and returns that same node. Shutdown, reload, offline and online requests add nothing to
 * out. Trace level, properties and queue state requests append named integer or string children,
 * with queue sizes read from static lists held by VSThreadFilter.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.util.Enumeration;

public class DAdmin
{
	/**
	 * Holds no state; construction only records a trace entry and exit.
	 */
	public DAdmin()
	{
		VaultTrace.beginMethod("DAdmin::DAdmin");
		VaultTrace.endMethod("DAdmin::DAdmin");
	}
	
	/**
	 * Matches method by exact, case-sensitive comparison down a chain of branches, and a null
	 * method throws NullPointerException before any branch runs. Returns out itself, so the caller
	 * sees the appended children on the object it passed in.
	 */
	public VaultNode decodeExecute(IVSAdmin vSAdmin,
	        String method,
	        byte[] context,
	        byte[] typeData,
	        VaultNode in,
	        VaultNode out) throws ENOVIVaultError
	{
		VaultTrace.beginMethod("DAdmin.decodeExecute");
		
		// The finally block closes the trace on every path, including the unknown-method error and
		// any error thrown by IVSAdmin.
		try {
			if(method.equals("shutdown"))
			{
				//	Le Mode du shutdown
				int InMode = 1;
				
				//	Lecture des parametres depuis le VaultNode in
				Enumeration aSoapParms = in.getChildNodes();
				// Every child is scanned, so if ShutdownMode appears more than once the last one
				// wins, and if it is absent the mode stays 1.
				while(aSoapParms.hasMoreElements())
				{
					VaultNode aInNode = (VaultNode)aSoapParms.nextElement();
					if(aInNode.getName().equals("ShutdownMode"))
						InMode = aInNode.getIntValue();
				}
				
				//	Arret en fonction du mode!!!
				vSAdmin.shutdown(InMode);
			}
			else
				if(method.equals("setVSTraceLevel"))
				{
					//	%dInTraceLevel : Le TraceLevel en Input
					int InTraceLevel = 0;
					
					//	%dOutTraceLevel : Le TraceLevel en Output
					int OutTraceLevel = 0;
					
					//	Lecture des parametres depuis le VaultNode in
					Enumeration aSoapParms = in.getChildNodes();
					// A missing TraceLevel child leaves the level at 0 before it is passed on.
					while(aSoapParms.hasMoreElements())
					{
						VaultNode aInNode = (VaultNode)aSoapParms.nextElement();
						if(aInNode.getName().equals("TraceLevel"))
							InTraceLevel = aInNode.getIntValue();
					}
					
					//	Modification du TraceLevel
					OutTraceLevel = vSAdmin.setVSTraceLevel(InTraceLevel);
					
					//	Pack de la reponse
					VaultNode aSoapNode;
					// The reply carries the value that setVSTraceLevel returns rather than the
					// input level.
					aSoapNode = out.create((short) 2,"TraceLevel");
					aSoapNode.setIntValue(OutTraceLevel);
				}
				else
					if(method.equals("getVSTraceLevel"))
					{
						//	%dOutTraceLevel : Le TraceLevel en Output
						int OutTraceLevel = 0;
						
						//	Recuperation du TraceLevel
						OutTraceLevel = vSAdmin.getVSTraceLevel();
								
						//	Pack de la reponse
						VaultNode aSoapNode;
						aSoapNode = out.create((short) 2,"TraceLevel");
						aSoapNode.setIntValue(OutTraceLevel);
					}
					else
						if(method.equals("reloadProperties"))
							vSAdmin.reloadProperties();
						else
							if(method.equals("offLine"))
								vSAdmin.offLine();
							else
								if(method.equals("onLine"))
									vSAdmin.onLine();
								else
									if(method.equals("getProperties"))
    								{
    									ENOVIVaultProperties aIVaultProperties = null;
    									aIVaultProperties = vSAdmin.getIVaultProperties();
    									
    									Enumeration aSoapParms = aIVaultProperties.propertyNames();
    									// A null enumeration gives an empty reply with no children
    									// added.
    									if(null!=aSoapParms)
    									{
    										VaultNode aSoapNodeKey;
    										VaultNode aSoapNodeValue;
    									
    										while(aSoapParms.hasMoreElements())
    										{
    											String sItemKey = (String)aSoapParms.nextElement();
    											String sItemValue = aIVaultProperties.getProperty(sItemKey);
    											// Each property becomes two consecutive children,
    											// AttributKey then AttributValue, so a reader pairs
    											// them by position; for example, two properties give
    											// four children in key, value, key, value order.
    											aSoapNodeKey = out.create((short) 2,"AttributKey");
    											aSoapNodeKey.setStringValue(sItemKey);
    											
    											aSoapNodeValue = out.create((short) 2,"AttributValue");
    											
    											//	Ne jamais avoir la pass dans un client ?
    											if(sItemKey.equals("VaultServer_DBPassword"))
    												aSoapNodeValue.setStringValue("********");
    											else
    												aSoapNodeValue.setStringValue(sItemValue);
    										}
    									}
    								}
    								else
    									if(method.equals("getQState"))
    									{
    										VaultNode aSoapNodeCommitQueue;
    										VaultNode aSoapNodeHPQueue;
    										VaultNode aSoapNodeStdQueue;
    										
    										int iCommitQueue = 0, iHPQueue = 0, iStdQueue = 0;
									 		// The three sizes are read one after another, so each
									 		// is a separate snapshot of its VSThreadFilter list.
									 		iCommitQueue = VSThreadFilter.m_CommitRequestList.size();
									 		iHPQueue = VSThreadFilter.m_HPRequestList.size();
									 		iStdQueue = VSThreadFilter.m_StdRequestList.size();
    									
    										aSoapNodeCommitQueue =  out.create((short) 2,"CommitQueue");
    										aSoapNodeCommitQueue.setIntValue(iCommitQueue);
    									
    										aSoapNodeHPQueue = out.create((short) 2,"HPQueue");
    										aSoapNodeHPQueue.setIntValue(iHPQueue);
    									
    										aSoapNodeStdQueue = out.create((short) 2,"StdQueue");
    										aSoapNodeStdQueue.setIntValue(iStdQueue);
    									}
    									else {
    									    // Any name not matched above is traced and reported as
    									    // VAULT_E_UNKNOWN_METHODE, leaving out as it was.
    									    VaultTrace.println("ERROR: DAdmin.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!");
    									    throw new ENOVIVaultError("ERROR: DAdmin.decodeExecute:: <VAULT_E_UNKNOWN_METHODE>!!!",ENOVIVaultError.VAULT_E_UNKNOWN_METHODE);
    									}
		} finally {
			VaultTrace.endMethod("DAdmin.decodeExecute");
		}
		
		return out;
	 }
}
