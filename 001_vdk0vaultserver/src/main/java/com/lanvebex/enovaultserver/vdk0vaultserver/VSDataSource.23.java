package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Data source backed by the connection pool held in _IVSDBCnxPool; each call borrows one
 * connection and hands it back before it returns or throws.
 */
public class VSDataSource implements IVSDataSource
{
	/** Database connection pool */
	protected	com.lanvebex.enovaultserver.vdk0vaultserver.IVSDBCnxPool	_IVSDBCnxPool = null;



	/**
	 * Rewrites every reservation column of the VAULTDOCRESA row whose OID equals docOid. Any
	 * failure before commit rolls back, hands the connection back through fireConnection and
	 * throws ENOVIVaultError with VAULT_E_DBERROR. A commit failure is only traced: the connection
	 * is still released and the method returns normally.
	 */
	public void updateResa(
			byte[]			docOid,
			String 			aliasName, 
			String			serviceName, 
			String			hostName, 
			int 				listenPort, 
			int 				lockStatus, 
			VaultTimestamp 	lockDate, 
			byte[]			lockSession, 
			byte[]			commandOid, 
			String			docLocation) throws com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::updateResa");
		
		try
		{
			Connection			conn = null;
			PreparedStatement	ps = null;
			String				sqlText = "";
			
					
			// Get the connection
			conn = _IVSDBCnxPool.getConnection();
			
			// The trace prints the schema as the pool returns it; the SQL uses the uppercased
			// form.
			VaultTrace.println("  DBSchema: <" + _IVSDBCnxPool.getDBSchema() + ">");

	  		// Build prepared statement
	 		sqlText = "UPDATE " +
	 			_IVSDBCnxPool.getDBSchema().toUpperCase() +  		
	 			".VAULTDOCRESA SET ALIASNAME=?, SERVICENAME=?, HOSTNAME=?, LISTENPORT=?, LOCKSTATUS=?, " +
	 			"LOCKDATE=?, LOCKSESSION=?, CMDOID=?, DOCLOCATION=? WHERE OID=?";
			// The schema name is uppercased and concatenated into the SQL text, while every value
			// goes through a bind parameter. Placeholders are numbered in SET order 1 to 9, and
			// the OID in the WHERE clause is parameter 10, so adding a column shifts that index.
			VaultTrace.println("  UPDATE statement: <" + sqlText + ">");
			
			try
			{
				// If preparing fails there is no statement to close yet, so this path only rolls
				// back and hands the connection back.
				ps = conn.prepareStatement(sqlText);
				VaultTrace.println("  After prepareStatement");
				
			}	

			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
				
				// Cleared after the connection is handed back so this method no longer uses it.
				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			}
			
			
			// Set the parameters
			
			// For traces
			VaultTrace.println("  Data to Insert dump: ");
			VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOid) + ">");
			VaultTrace.println("    AliasName            : <" + aliasName + ">");
			VaultTrace.println("    ServiceName          : <" + serviceName + ">");
			VaultTrace.println("    HostName             : <" + hostName + ">");
			VaultTrace.println("    ListenPort           : <" + listenPort + ">");
			VaultTrace.println("    LockStatus           : <" + lockStatus + ">");
			VaultTrace.println("    LockDate             : <" + lockDate + ">");
			

			// Only lockSession and commandOid are null-checked before seqToString; docOid is
			// converted unconditionally.
			if (null != lockSession)
				VaultTrace.println("    LockSession          : <" + VaultServices.seqToString(lockSession) + ">");
			else
				VaultTrace.println("    LockSession is null.");
			
			if (null != commandOid)
				VaultTrace.println("    CommandOId           : <" + VaultServices.seqToString(commandOid) + ">");
			else
				VaultTrace.println("    CommandOId is null.");
			
			VaultTrace.println("    Doc Location         : <" + docLocation + ">");

			
			try
			{
				// Nullable text columns are bound with setNull(VARCHAR), so a null argument clears
				// the column.
				if (null != aliasName) 
					ps.setString(1, aliasName);
				else
					ps.setNull(1, java.sql.Types.VARCHAR);
				
				if (null != serviceName) 
					ps.setString(2, serviceName);
				else
					ps.setNull(2, java.sql.Types.VARCHAR);
				
				if (null != hostName) 
					ps.setString(3, hostName);
				else
					ps.setNull(3, java.sql.Types.VARCHAR);
				
				// listenPort and lockStatus are primitives and are always bound, so these columns
				// can never be set to NULL here.
				ps.setInt(4, listenPort);
				ps.setInt(5, lockStatus);
		
				// The reservation timestamp is converted with toTimestamp; a null lockDate stores
				// NULL.
				if (null != lockDate) 
					ps.setTimestamp(6, lockDate.toTimestamp());
				else
					ps.setNull(6, java.sql.Types.TIMESTAMP);
					 
				// Binary columns take setNull(BINARY) when the session or command id is null.
				if (null != lockSession) 
					ps.setBytes(7, lockSession);
				else
					ps.setNull(7, java.sql.Types.BINARY);
				
				if (null != commandOid)
					ps.setBytes(8, commandOid);
				else
					ps.setNull(8, java.sql.Types.BINARY);
				
				if (null != docLocation)
					ps.setString(9, docLocation);
				else
					ps.setNull(9, java.sql.Types.VARCHAR);
		
				// docOid selects the row to update and is not null-checked here.
				ps.setBytes(10,docOid);			
			}	
			
			
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Close the statement
				try
				{
					// A close failure is ignored so that the rollback and the pool return below
					// still run.
					ps.close();
				}
				
				catch (SQLException sqle2)
				{
				}
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
				
				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			
			}
			
			
	  		// Update the reservation in the database
	  		try
	  		{
	  			// The affected-row count is not checked. If no row has this OID, nothing changes
	  			// and the method still goes on to commit.
	  			ps.executeUpdate();
	  		}
	  		
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");

				// Close the statement
				try
				{
					ps.close();
				}
				
				catch (SQLException sqle2)
				{
				}
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}

				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}		

				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}

				conn = null;
				throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
			}
			
			// Close prepared statement 
	  		try
	  		{
	  			// The update has already run, so a close failure here rolls it back rather than
	  			// committing it.
	  			ps.close();
	  		}
	  		
	  		catch (SQLException sqle)
	  		{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				
				// Rollback transaction 
				try
				{
					conn.rollback();
				}
				
				catch (SQLException sqle2)
				{
					VaultTrace.println("  ===========================================================");
					VaultTrace.println("  ERROR: Database rollback failed!!!");
					VaultTrace.println("  -----------------------------------------------------------");
					VaultTrace.println("  ERROR: Error type : <SQLException>");
					VaultTrace.println("  ERROR: SQLState   : <"+ sqle2.getSQLState() +">");
					VaultTrace.println("  ERROR: Message    : <"+  sqle2.getMessage() +">");
					VaultTrace.println("  ERROR: Vendor code: <"+  sqle2.getErrorCode() +">");
					VaultTrace.println("  ERROR: Stack trace: ");
					VaultTrace.println("  -----------------------------------------------------------");
					sqle2.printStackTrace(VaultTrace._ps);
					VaultTrace.println("  ===========================================================");
				}
	  			
				// Give back the connection to the Database pool
				try
				{
					_IVSDBCnxPool.fireConnection(conn);
				}
				
				catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
				{
					VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.fireConnection failed!");
				}
	  			
				conn = null;
	  			throw new com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError(sqle.toString(),ENOVIVaultError.VAULT_E_DBERROR);
	  		}
	  		
			
			// Commit the transaction
			try
			{
				// Commit comes only after the statement is closed; a failure in any earlier step
				// never reaches this point.
				conn.commit();
				VaultTrace.println("  INFO: Database commit done.");
			}
			
			catch (SQLException sqle)
			{
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: Database commit failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"+ sqle.getSQLState() +">");
				VaultTrace.println("  ERROR: Message    : <"+  sqle.getMessage() +">");
				VaultTrace.println("  ERROR: Vendor code: <"+  sqle.getErrorCode() +">");
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				sqle.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
			}
			
			// Give back the connection to the Database pool
			try
			{
				// The success path, including a traced commit failure, uses releaseConnection.
				// Every error path above uses fireConnection.
				_IVSDBCnxPool.releaseConnection(conn);
			}
			
			catch (com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError evve2)
			{
				VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
			}
			
			// The connection belongs to the pool from here on.
			conn = null;
		}
		finally
		{
			// Runs on every path, including the rethrows, so each beginMethod trace is paired with
			// an endMethod.
			VaultTrace.endMethod("VSDataSource::updateResa");
		}
	}
}
