package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Main DataSource
 */
public class VSDataSource implements IVSDataSource {
	
	protected IVSDBCnxPool _IVSDBCnxPool = null;//connection Pool
	protected byte[]       _USOId = null;       //User Object Ids
	
	/**
	 * Fill in the document location of each doc OId holder of the list.
	 * Stops at the first document that is not found in the database.
	 */
	public void getDocsLocation(Vector docOIds) throws ENOVIVaultError {
		// The trace opened here is closed in the finally block, so every exit, including a thrown
		// ENOVIVaultError, ends the trace.
		VaultTrace.beginMethod("VSDataSource::getDocsLocation");
		try {
			//-----------------------------------------------
			//Check parameters
			//-----------------------------------------------
			//Check doc list
			Connection cnx = null;
			StringBuffer sb = null;
			String stmt = null;
			PreparedStatement ps = null;
			Enumeration enumDocOIds = null;
			VSDocOIdLocationHolder docOIdLocHolder = null;
			byte[] bvDocOId = null;
			ResultSet rs = null;
			SQLException se = null;
			// Arguments are checked before a connection is taken, so these error paths have
			// nothing to release.
			if (null==docOIds) {
				//Bad trouble
				VaultTrace.println("  ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
			}
			else {
				enumDocOIds = docOIds.elements();
				if (null==enumDocOIds) {
					//Bad trouble
					VaultTrace.println("  ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE> Doc OId Enum is null.");
					throw new ENOVIVaultError("ERROR: VSDataSource::getDocsLocation: <VAULT_E_INVALIDMETHODUSE>Doc OId Enum is null.", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
				}
			}
			//-----------------------------------------------
			//Get Connection from pool using IVSDBCnxPool IF
			//-----------------------------------------------
			cnx = this.getDBConnection();
			//-----------------------------------------------
			//Prepare a statement
			//-----------------------------------------------
			//Prepare the select query
			sb = new StringBuffer();
			sb.append("SELECT DOCLOCATION");
			// The table is qualified with the upper-cased pool schema. For example, schema "vault"
			// gives "SELECT DOCLOCATION FROM VAULT.VAULTDOCUMENT WHERE OID=?". Only the OID is a
			// bound parameter.
			sb.append(" FROM "); sb.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
			sb.append(".VAULTDOCUMENT");
			sb.append(" WHERE OID=?");
			//Create the statement
			stmt = sb.toString();
			VaultTrace.println("  SELECT statement: <" + stmt + ">");
			//Create a prepareStatement with this SQL statement
			try {
				// One statement serves every document; only parameter 1 is rebound on each pass.
				ps = cnx.prepareStatement(stmt);
			}
			catch(SQLException e) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
				VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
				VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection is released.
				this.releaseDBConnection();
				ps = null;
				cnx = null;
				throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			//---------------------------------------------------------------
			//Loop thru the enum of docOId and update DocLocation Information
			//---------------------------------------------------------------
			boolean rc = true;
			// rc is shared by the loop test, hasMoreElements and rs.next(). The not-found branch
			// depends on returning before the loop test sees rc as false.
			while (true==rc) {
				//Read next Doc OId location
				rc = enumDocOIds.hasMoreElements();
				if (true!=rc) {
					break;
				}
				// Every non-null element must be a VSDocOIdLocationHolder; any other type throws
				// ClassCastException out of the method.
				docOIdLocHolder = (VSDocOIdLocationHolder) enumDocOIds.nextElement();
				//Continue only if data sounds valid
				if ((null==docOIdLocHolder) 
				   ||(null==docOIdLocHolder._bvOId)) {
					// Null holders and holders without an OId are skipped and left unchanged; they
					// do not stop the loop.
					continue;
				}
				bvDocOId = docOIdLocHolder._bvOId;
				//Set statement data
				try {
					ps.setBytes(1, bvDocOId);
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					// A failure to close the statement is ignored, so the caller gets the original
					// SQLException.
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
				//---------------------------------------------
				//Submit the statement and retrieve a rescultSet
				//---------------------------------------------
				try {
					rs = ps.executeQuery();
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: executeQuery failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
				//-------------------------------------------------
				//It should return only 1 row (or zero elt)
				//-------------------------------------------------
				try {
					// Only the first row is read. Any further rows for the same OID are ignored.
					rc = rs.next();
					if (true!=rc) {
						//Document not found: warning, stop here
						VaultTrace.println("  WARNING: Document not found!");
						rs.close();
						rs = null;
						try {
							ps.close();
							ps = null;
						}
				        catch(SQLException ce) {
						}
						this.releaseDBConnection();
						ps = null;
						cnx = null;
						// A missing document ends the whole call without an error. Holders before
						// it are filled, and holders after it keep whatever _svLocation they
						// already had.
						return;
					}
					//Document found
					VaultTrace.println("  INFO: Document found in database.");
					// A SQL NULL location is stored as a null _svLocation.
					docOIdLocHolder._svLocation = rs.getString(1);
					rs.close();
					rs = null;
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
			        catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
				}
			}//next document       
			//-----------------------------------------------
			//Close the statement and release the connection
			//-----------------------------------------------
			try {
				// An empty vector still takes a connection and reaches this point. It runs no
				// query and ends normally.
				ps.close();
				ps = null;
			}
	        catch(SQLException e) {
	    		VaultTrace.println("  ===========================================================");
	    		VaultTrace.println("  ERROR: close prepared statement failed!!!");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		VaultTrace.println("  ERROR: Error type : <SQLException>");
	    		VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
	    		VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
	    		VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
	    		VaultTrace.println("  ERROR: Stack trace: ");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		e.printStackTrace(VaultTrace._ps);
	    		VaultTrace.println("  ===========================================================");
	    		// A close failure is reported as VAULT_E_DBERROR even after every holder was
	    		// filled.
	    		this.releaseDBConnection();
	    		ps = null;
	    		cnx = null;
	    		throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			// The statement is closed before the connection goes back to the pool.
			this.releaseDBConnection();
			ps = null;
			cnx = null;
		}
		finally {
			VaultTrace.endMethod("VSDataSource::getDocsLocation");
		}
	}//getDocsLocation()
	
	/**
	 * Insert one VAULTFROZENDOC row per doc OId holder for the given froze OId.
	 * The connection is kept after a successful insert.
	 */
	public void insertFrozenDoc(byte[] frozeOId, 
			                    Vector docOIds) throws ENOVIVaultError {
		// The trace opened here is closed in the finally block on every exit.
		VaultTrace.beginMethod("VSDataSource::insertFrozenDoc");
		try {
			//-----------------------------------------------
			//Check parameters
			//-----------------------------------------------
			//Check doc list
			Connection cnx = null;
			StringBuffer sb = null;
			String stmt = null;
			PreparedStatement ps = null;
			Enumeration enumDocOIds = null;
			VSDocOIdLocationHolder docOIdLocHolder = null;
			byte[] bvDocOId = null;
			SQLException se = null;
			int currentDocFrozen = -1;
			VaultTimestamp frozeTime = null;
			// Arguments are checked before a connection is taken, so these error paths release
			// nothing.
			if (null==docOIds) {
				//Bad trouble
				VaultTrace.println("  ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
			}
			else {
				enumDocOIds = docOIds.elements();
				if (null==enumDocOIds) {
					//Bad trouble
					VaultTrace.println("  ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE> Doc OId Enum is null.");
					throw new ENOVIVaultError("ERROR: VSDataSource::insertFrozenDoc: <VAULT_E_INVALIDMETHODUSE>Doc OId Enum is null.", ENOVIVaultError.VAULT_E_INVALIDMETHODUSE); 
				}
			}
			//Retrieve current time
			frozeTime = new VaultTimestamp(System.currentTimeMillis());
			//-----------------------------------------------
			//Get Connection from pool using IVSDBCnxPool IF
			//-----------------------------------------------
			cnx = this.getDBConnection();
			VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");
			//-----------------------------------------------
			//Prepare a statement
			//-----------------------------------------------
			//Prepare the insert query
			sb = new StringBuffer();
			// With schema "vault" this builds "INSERT INTO VAULT.VAULTFROZENDOC (OID, DOCLOCATION,
			// FROZEOID, FROZETIME) VALUES (?, ?, ?, ?)".
			sb.append("INSERT INTO "); sb.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
			sb.append(".VAULTFROZENDOC (OID, DOCLOCATION, FROZEOID, FROZETIME) ");
			sb.append(" VALUES         (  ?,         ?,           ?,        ?)");
			//Create the statement
			stmt = sb.toString();
			VaultTrace.println("  INSERT statement: <" + stmt + ">");
			//Create a prepareStatement with this SQL statement
			try {
				ps = cnx.prepareStatement(stmt);
				VaultTrace.println("  After prepareStatement");
			}
			catch(SQLException e) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
				VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
				VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				this.releaseDBConnection();
				ps = null;
				cnx = null;
				// Failures to prepare, bind or execute all map to VAULT_E_TRANSPREPAREFAILED. Only
				// the final close maps to VAULT_E_DBERROR.
				throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
			}
			//---------------------------------------------------------------
			//Loop thru the enum of docOId and insert a frozen doc row for each
			//---------------------------------------------------------------
			boolean rc = true;
			while (true==rc) {
				//Read next Doc OId location
				rc = enumDocOIds.hasMoreElements();
				if (true!=rc) {
					break;
				}
				docOIdLocHolder = (VSDocOIdLocationHolder) enumDocOIds.nextElement();
				//Continue only if data sounds valid
				if ((null==docOIdLocHolder) 
				   ||(null==docOIdLocHolder._bvOId)) {
					// Null holders and holders without an OId produce no row.
					continue;
				}
				bvDocOId = docOIdLocHolder._bvOId;
				//Set statement data
				VaultTrace.println("  Data to Insert dump: ");
				VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(bvDocOId) + ">");
				VaultTrace.println("    DocLocation  : <" + docOIdLocHolder._svLocation + ">");
				VaultTrace.println("    FrozeOId     : <" + VaultServices.seqToString(frozeOId)   + ">");
				VaultTrace.println("    FrozeTime    : <" + frozeTime + ">");
				try {
					if (null!=bvDocOId) {
						ps.setBytes(1, bvDocOId);
					}
					// The statement is reused, and JDBC keeps a bound parameter until it is set
					// again. Binding SQL NULL explicitly keeps an earlier row's location from
					// carrying over to a holder with no location.
					if (null!=docOIdLocHolder._svLocation) {
						ps.setString(2, docOIdLocHolder._svLocation);
					}
					else {
						ps.setNull(2, Types.VARCHAR);
					}
					// The same frozeOId is written on every row.
					ps.setBytes(3, frozeOId);
					if (null!=frozeTime) {
						ps.setTimestamp(4, frozeTime.toTimestamp());
					}
					else {
						ps.setNull(4, Types.TIMESTAMP);
					}
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					// A failure to close the statement is ignored, so the original SQLException is
					// what the caller gets.
					try {
						ps.close();
						ps = null;
					}
					catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
				}
				//---------------------------------------------
				//Submit the insert statement
				//---------------------------------------------
				try {
					// Rows are executed one at a time. On a failure, earlier rows have already
					// been sent, and whether they stay depends on the connection's commit mode.
					ps.executeUpdate();
				}
				catch(SQLException e) {
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
					VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
					VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					e.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
					try {
						ps.close();
						ps = null;
					}
					catch(SQLException ce) {
					}
					this.releaseDBConnection();
					ps = null;
					cnx = null;
					throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_TRANSPREPAREFAILED);
				}
			}//next document       
			//-----------------------------------------------
			//Close the statement
			//-----------------------------------------------
			try {
				// On success only the statement is closed; the connection taken by getDBConnection
				// stays held. Every error path releases it.
				ps.close();
				ps = null;
			}
	        catch(SQLException e) {
	    		VaultTrace.println("  ===========================================================");
	    		VaultTrace.println("  ERROR: close prepared statement failed!!!");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		VaultTrace.println("  ERROR: Error type : <SQLException>");
	    		VaultTrace.println("  ERROR: SQLState   : <" + e.getSQLState()+">");
	    		VaultTrace.println("  ERROR: Message    : <" + e.getMessage()+">");
	    		VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode()+">");
	    		VaultTrace.println("  ERROR: Stack trace: ");
	    		VaultTrace.println("  -----------------------------------------------------------");
	    		e.printStackTrace(VaultTrace._ps);
	    		VaultTrace.println("  ===========================================================");
	    		this.releaseDBConnection();
	    		ps = null;
	    		cnx = null;
	    		throw new ENOVIVaultError(e.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
		}
		finally {
			VaultTrace.endMethod("VSDataSource::insertFrozenDoc");
		}
	}//insertFrozenDoc()
	
}//class
