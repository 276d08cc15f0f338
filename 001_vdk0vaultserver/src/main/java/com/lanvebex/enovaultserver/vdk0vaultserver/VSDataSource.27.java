package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads rows of the VAULTDOCRESA table and turns one row into a VSDocResa. Every SQL failure is
 * traced, any open statement is closed, and fireDBConnection is called before an ENOVIVaultError
 * with VAULT_E_DBERROR is thrown. Paths that finish normally, including "not found", call
 * releaseDBConnection instead.
 */
public class VSDataSource implements IVSDataSource {
	
	protected IVSDBCnxPool		_IVSDBCnxPool		= null;
	
	/**
	 * Returns the reservation with the lowest OID and a null CMDOID, or null when there is none.
	 * sparePar is never assigned, so the built VSDocResa always gets null for it.
	 */
	public VSDocResa getOrderedResa() throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getOrderedResa");
		String 		strTmp 			= null;
		byte[] 		seqOID 			= null;
		String 		aliasName 		= null;
		String 		serviceName 	= null;
		String 		hostName 		= null;
		int 		listenPort 		= -1;
		int 		lockStatus 		= -1;
		VaultTimestamp lockDate 	= null;
		byte[] 		sessionOID 		= null;
		byte[] 		sparePar 		= null;
		String 		docLocation 	= null;
		Connection	cnxDB			= null;
		PreparedStatement   stmtSQL	= null;
		ResultSet			rsRes		= null;

		VSDocResa docResa = null;
		
		try {

			cnxDB = getDBConnection();			
			
			// Only the first row is read. With ORDER BY OID that is the row with the lowest OID
			// among those whose CMDOID is null. The schema name from the pool is upper-cased and
			// concatenated into the SQL text, not bound as a parameter.
			strTmp = "SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA WHERE CMDOID IS NULL ORDER BY OID";
			
			VaultTrace.println("  SELECT statement: <" + strTmp + ">");

			try {
				stmtSQL = cnxDB.prepareStatement(strTmp);
			}
			catch (SQLException se)
			{	
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection has to be fired.
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}


			try
			{ 
				rsRes = stmtSQL.executeQuery();
				//closes by default associated ResultSet object
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				// An empty result is not an error. The connection is released rather than fired
				// and the caller gets null, so callers must check for null.
				if (true != rsRes.next())
				{
					VaultTrace.println("  WARNING: Resa not found!");
					rsRes.close();
					try { stmtSQL.close(); } catch (SQLException ignore) { }

					releaseDBConnection();
					cnxDB 		= null;
					stmtSQL		= null;

					return null;
				}//End case

				VaultTrace.println("  INFO: Resa found in database.");

				seqOID = rsRes.getBytes(1);
				
				aliasName = rsRes.getString(2);
				
				serviceName = rsRes.getString(3);
				hostName = rsRes.getString(4);
				
				listenPort = rsRes.getInt(5);
				// getInt returns 0 for a SQL NULL, and any 0 read here is stored as -1, so callers
				// see -1 both for NULL and for a stored 0.
				if (0 ==listenPort)
				{
					rsRes.wasNull();
					listenPort = -1;
				}//End case

				lockStatus = rsRes.getInt(6);
				// Same mapping as the port: a lock status of 0, NULL or not, becomes -1.
				if (0 ==lockStatus)
				{
					rsRes.wasNull();
					lockStatus = -1;
				}//End case
				lockDate = new VaultTimestamp(rsRes.getTimestamp(7));

				sessionOID = rsRes.getBytes(8);

				docLocation = rsRes.getString(9);

				rsRes.close();

			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				// Under JDBC, closing the statement also closes its ResultSet, which covers
				// failures that happen before rsRes.close() is reached.
				try { stmtSQL.close(); } catch (SQLException ignore) { }

				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;

				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				// If this close fails, the row already read is discarded and an error is thrown,
				// so the caller never gets a result from a half-finished cleanup.
				stmtSQL.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// The connection is handed back before the trace dump and object construction, which
			// need no database access.
			releaseDBConnection();
			cnxDB 		= null;
			stmtSQL		= null;

			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(seqOID) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			
			// LOCKSESSION can be NULL, so the session is passed to seqToString only when present.
			if (null != sessionOID)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(sessionOID) + ">");
			else
				VaultTrace.println("    LockSession is null.");

			VaultTrace.println("    Doc Location        : <" + docLocation + ">");

			strTmp = null;
			// listenPort here already carries the 0 to -1 mapping.
			VSServerRef servRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
			
			//
			// Build OrderedResa
			//
			docResa = new VSDocResa(
					seqOID,
					servRef,
					lockStatus,
					lockDate,
					sessionOID,
					sparePar,
					docLocation);

			return docResa;
		} finally {
			// Runs on every exit, including the null return and each thrown ENOVIVaultError, so
			// the trace begin and end stay paired.
			VaultTrace.endMethod("VSDataSource::getOrderedResa");
		}
	}
	
	/**
	 * Returns the next reservation after docOId in OID order with a null CMDOID, or null when none
	 * is left. Column mapping, the 0 to -1 rule and error handling are the same as in the method
	 * above.
	 */
	public VSDocResa getOrderedResa(byte[] docOId) throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getOrderedResa(OID)");
		String 		strTmp 			= null;
		byte[] 		seqOID 			= null;
		String 		aliasName 		= null;
		String 		serviceName 	= null;
		String 		hostName 		= null;
		int 		listenPort 		= -1;
		int 		lockStatus 		= -1;
		VaultTimestamp lockDate 	= null;
		byte[] 		sessionOID 		= null;
		byte[] 		sparePar 		= null;
		String 		docLocation 	= null;
		Connection	cnxDB			= null;
		PreparedStatement   stmtSQL	= null;
		ResultSet			rsRes		= null;

		VSDocResa docResa = null;
		
		try {

			VaultTrace.println("  INFO: Document OId: <" + VaultServices.seqToString(docOId) + ">");
			
			cnxDB = getDBConnection();			

			// Only rows with a null CMDOID and an OID strictly greater than docOId, lowest first.
			// Passing back the OID of the previous result moves one row further on each call and
			// never returns that same row again.
			strTmp = "SELECT OID, ALIASNAME, SERVICENAME, HOSTNAME, LISTENPORT, LOCKSTATUS, LOCKDATE, LOCKSESSION, DOCLOCATION FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCRESA WHERE CMDOID IS NULL AND OID > ? ORDER BY OID";

 			VaultTrace.println("  SELECT statement: <" + strTmp + ">");

			try {
				stmtSQL = cnxDB.prepareStatement(strTmp);
			}
			catch (SQLException se)
			{	
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}


			try
			{ 
				// A failure while binding is handled like the other steps: the statement is closed
				// and the connection fired before throwing.
				stmtSQL.setBytes(1, docOId);
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try
			{ 
				rsRes = stmtSQL.executeQuery();
				//closes by default associated ResultSet object
			} 
			catch (SQLException se) 
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try { stmtSQL.close(); } catch (SQLException ignore) { }
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				if (true != rsRes.next())
				{
					VaultTrace.println("  WARNING: Resa not found!");
					rsRes.close();
					try { stmtSQL.close(); } catch (SQLException ignore) { }

					releaseDBConnection();
					cnxDB 		= null;
					stmtSQL		= null;

					return null;
				}//End case

				VaultTrace.println("  INFO: Resa found in database.");

				seqOID = rsRes.getBytes(1);
				
				aliasName = rsRes.getString(2);
				
				serviceName = rsRes.getString(3);
				hostName = rsRes.getString(4);
				
				listenPort = rsRes.getInt(5);
				if (0 ==listenPort)
				{
					rsRes.wasNull();
					listenPort = -1;
				}//End case

				lockStatus = rsRes.getInt(6);
				if (0 ==lockStatus)
				{
					rsRes.wasNull();
					lockStatus = -1;
				}//End case
				lockDate = new VaultTimestamp(rsRes.getTimestamp(7));

				sessionOID = rsRes.getBytes(8);

				docLocation = rsRes.getString(9);

				rsRes.close();

			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				try { stmtSQL.close(); } catch (SQLException ignore) { }

				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;

				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			try {
				stmtSQL.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				fireDBConnection();
				cnxDB 		= null;
				stmtSQL		= null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			releaseDBConnection();
			cnxDB 		= null;
			stmtSQL		= null;

			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(seqOID) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			
			if (null != sessionOID)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(sessionOID) + ">");
			else
				VaultTrace.println("    LockSession is null.");

			VaultTrace.println("    Doc Location        : <" + docLocation + ">");

			strTmp = null;
			VSServerRef servRef = new VSServerRef(aliasName, serviceName, hostName, listenPort);
			
			//
			// Build OrderedResa
			//
			docResa = new VSDocResa(
					seqOID,
					servRef,
					lockStatus,
					lockDate,
					sessionOID,
					sparePar,
					docLocation);

			return docResa;
		} finally {
			VaultTrace.endMethod("VSDataSource::getOrderedResa(OID)");
		}
	}

}
