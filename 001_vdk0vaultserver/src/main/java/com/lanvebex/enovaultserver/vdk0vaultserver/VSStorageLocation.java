package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

/////////////////////////////////////////////////////////////////////////////
//
//  Object:         class VSStorageLocation
//  Purpose:        implements the ENOVIStorageLocation
/////////////////////////////////////////////////////////////////////////////

public class VSStorageLocation implements ENOVIStorageLocation{
     
/////////////////////////////////////////////////////////////////////////////
//
//  Method:         VSStorageLocation
//  Arguments:
//      none
/////////////////////////////////////////////////////////////////////////////
             
    public VSStorageLocation(){
	VaultTrace.println("VSStorageLocation::VSStorageLocation()");

    }
/////////////////////////////////////////////////////////////////////////////
//
//  Method:         getSecuredStorageLocation
//  Arguments:
//      name            - document name
//      description     - document description
//      mimetype        - document mime type
//      size            - document size
//      curloc          - document current storage location
//      state           - document state
//      vsrepocoll      - collection of vaults
/////////////////////////////////////////////////////////////////////////////
            
     public synchronized String getSecuredStorageLocation(String name,
                                                        String description,
                                                        String mimetype,
                                                        int    size,
                                                        String curloc,
                                                        int    state,
							ENOVIVSRepoColl vsrepocoll){
		// Only curloc and vsrepocoll affect the result; the other arguments, state included, are
		// only traced. Returns null when vsrepocoll is null or empty, so callers must handle a
		// null location.
		VaultTrace.beginMethod(
			 "VSStorageLocation::getSecuredStorageLocation" +
			 "(String, String, String, int, String, String, int, ENOVIVSRepoColl)");

	String vaultloc = null;

	try {
	// Output debug print ...
	VaultTrace.println(
			 "  Document name                   : <" + name + ">");
	VaultTrace.println(
			 "  Document description            : <" + description + ">");
	VaultTrace.println(
			 "  Document MimeType               : <" + mimetype + ">");
	VaultTrace.println(
			 "  Document size                   : <" + size + ">");
	VaultTrace.println(
			 "  Current storage location        : <" + curloc + ">");
	VaultTrace.println(
			 "  Document status:");
	// States 1 to 4 are traced by name. Any other value is reported as illegal but does not stop
	// the lookup.
	switch(state){
	    case 1: VaultTrace.println(
			 "    <CREATED>: This document is under creation.");
		    break;
	    case 2: VaultTrace.println(
			 "    <UPDATED>: This document is under modification.");
		    break;
	    case 3: VaultTrace.println(
			 "    <DELETED>: This document is deleted.");
		    break;
	    case 4: VaultTrace.println(
			 "    <COMMITTED>: This document is committed.");
		    break;
	    default:VaultTrace.println(
			 "    ERROR: illegal document state.");
		    break;
	}

	// Ok, we have to choose one of the vaults for this
	// file, storage location
	
	if ( null != vsrepocoll ){
	    if ( false == vsrepocoll.isEmpty() ) {
		// The secured directory is taken from the vault found for curloc, not from a random vault,
		// so the choice depends on where the document already is.
		vaultloc = vsrepocoll.
			    getVSRepoFromLocation(curloc).getRandomSecDir();
	    }
	}
	}
	finally {
	// endMethod runs even when the lookup throws, which keeps the trace begin and end pairs
	// balanced.
	VaultTrace.endMethod(
		 "VSStorageLocation::getSecuredStorageLocation" +
		 "(String, String, String, int, String, String, int, ENOVIVSRepoColl)");
	}
	return vaultloc;
    }

/////////////////////////////////////////////////////////////////////////////
//
//  Method:         getTmpStorageLocation
//  Arguments:
//      name            - document name
//      description     - document description
//      mimetype        - document mime type
//      size            - document size
//      curloc          - document current storage location
//      state           - document state
//      vsrepocoll      - collection of vaults
/////////////////////////////////////////////////////////////////////////////
            
     public synchronized String getTmpStorageLocation(String name,
						    String description,
						    String mimetype,
						    int    size,
						    String curloc,
						    int    state,
						    ENOVIVSRepoColl vsrepocoll){
			// Unlike getSecuredStorageLocation, this ignores curloc when choosing and picks any
			// vault at random. Returns null when vsrepocoll is null or empty, or when no vault is
			// picked.
			VaultTrace.beginMethod(
					 "VSStorageLocation::getTmpStorageLocation" +
					 "(String, String, String, int, String, String, int, ENOVIVSRepoColl)");
		
	String vaultloc = null;
	ENOVIVSRepo tmpVault = null;

	try {
	 // Output debug print ...
	 VaultTrace.println(
			 "  Document name                     : <" + name + ">");
	 VaultTrace.println(
			 "  Document description              : <" + description + ">");
	 VaultTrace.println(
			 "  Document MimeType                 : <" + mimetype + ">");
	 VaultTrace.println(
			 "  Document size                     : <" + size + ">");
	 VaultTrace.println(
			 "  Current storage location          : <" + curloc + ">");
	 VaultTrace.println(
			 "  Document status:");
	 switch(state){
	    case 1: VaultTrace.println(
			 "    <CREATED>: This document is under creation.");
		    break;
	    case 2: VaultTrace.println(
			 "    <UPDATED>: This document is under modification.");
		    break;
	    case 3: VaultTrace.println(
			 "    <DELETED>: This document is deleted.");
		    break;
	    case 4: VaultTrace.println(
			 "    <COMMITTED>: This document is committed.");
		    break;
	    default:VaultTrace.println(
			 "    ERROR: illegal document state.");
		    break;
	 }
  
      // Ok, we have to choose one of the vaults for this
     // file, storage location

	if ( null != vsrepocoll ){
	    // The free disk space is refreshed before the random pick, so the pick reads current vault
	    // data.
	    if ( false == vsrepocoll.isEmpty() ) {

		// Ok, refresh the vaults (query fds) for free disk
		// space                     
		vsrepocoll.refreshVSRepoCollFDS();

		// Pick a random vault.
		tmpVault = vsrepocoll.getRandomVSRepo();
 
		// getRandomVSRepo may give null; then no tmp directory is returned.
		if ( null != tmpVault ){
		    vaultloc = tmpVault.getTmpDir();
		}
	    }
	}
	}
	finally {
	VaultTrace.endMethod(
		 "VSStorageLocation::getTmpStorageLocation" +
		 "(String, String, String, int, String, String, int, ENOVIVSRepoColl)");
	}
		 
		return vaultloc;
    }
}
