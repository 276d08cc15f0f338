package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Database access class for Vault server.
 */
public class VSDataSource implements IVSDataSource
{
	/**
	 * Ref. to database connection pool
	 */
	protected IVSDBCnxPool          _IVSDBCnxPool =  null;

	/**
	 * Ref. to current user security object id
	 */
	protected byte[]                _USOId        =  null;


/**
	 * Get all deleted documents' oIds from a given date on.
	 *
	 * @param aSince aVaultTimestamp Only documents deleted at or after this
	 *               timestamp are retrieved.
	 *
	 * @return Enumeration   Enumeration of ENOVIDocMandAttHolder objects
	 *                       holding only the oIds.
	 * @exception ENOVIVaultError   if an error occured
	 * <ul>
	 *  <li>VAULT_E_INVALIDMETHODUSE
	 *  <li>VAULT_E_DBERROR
	 * </ul>
	 */

	public synchronized Enumeration getDeletedDocs(VaultTimestamp aSince)
					throws ENOVIVaultError
	{
		// Runs synchronized on this instance, so two calls to this method on the same object never
		// overlap between getDBConnection and releaseDBConnection. The finally block only ends the
		// trace scope. Every exit path below must release the connection itself before it throws
		// or returns.
		VaultTrace.beginMethod("VSDataSource::getDeletedDocs");

		String              sStatement0  = null;
		PreparedStatement   pStatement0 =  null;
		ResultSet           rSet0 = null;
		Vector              result= null;
		Enumeration         iter = null;

		byte[]              oId = null;

		// Test args
		if ( null == aSince )
		{
			// This check is outside the try, so it ends the trace scope itself. No connection has
			// been taken yet, so none needs releasing.
			VaultTrace.println("  ERROR: VSDataSource::getDeletedDocs: "
				+ "<VAULT_E_INVALIDMETHODUSE>");
			VaultTrace.endMethod("VSDataSource::getDeletedDocs");
			throw new ENOVIVaultError("ERROR: VSDataSource::getDeletedDocs:"
				+ " <VAULT_E_INVALIDMETHODUSE>",
				ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
		}

		Connection con = null;

		try
		{
			con = getDBConnection();

			// prepare statement

			// Query everything from the table of deleted documents
			//  where the deletion date is not before the given one
			//  and exclude those still present in the document table.

			sStatement0 =
				 "SELECT DISTINCT(OID) FROM "
				+ this._IVSDBCnxPool.getDBSchema().toUpperCase()
				+ ".VAULTDELDOCUMENT "
				+ "WHERE DELETEDATE>=? "
				+ "AND OID NOT IN (SELECT OID FROM "
				+ this._IVSDBCnxPool.getDBSchema().toUpperCase()
				+ ".VAULTDOCUMENT)";

			// The schema name is spliced into the text in upper case at both places, so the outer
			// query and the subquery read the same schema. Only the timestamp is bound as a
			// parameter. DISTINCT returns each OID once, even if it was deleted several times.
			VaultTrace.println("  SELECT statement: <" + sStatement0 + ">");

			try
			{
				pStatement0 = con.prepareStatement(sStatement0);
			} catch(SQLException e) {
				// No statement exists when this fails, so only the connection is released.
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release connection
				releaseDBConnection();
				con =  null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// set parameters
			try
			{
				// The bound is inclusive: a document deleted exactly at aSince is returned.
				pStatement0.setTimestamp(1, aSince.toTimestamp());
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release prepared statement
				try
				{
					// A failure while closing is ignored, so the SQLException from setTimestamp is
					// the one reported.
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// execute query
			try
			{
				rSet0  = pStatement0.executeQuery();
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: executeQuery failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release prepared statement
				try
				{
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);

			} // catch(SQLException)

			// loop through result
			try
			{
				// All rows are copied into memory before the connection is released, so the
				// returned Enumeration stays usable afterwards. No matching rows gives an empty
				// Enumeration, not null.
				result = new Vector();

				while (true == rSet0.next())
				{
					// Fetch the oid
					VaultTrace.println("  INFO: fetch data from resultset.");
					// A NULL OID is not skipped; it still yields a holder whose oId is null.
					oId = rSet0.getBytes(1);
					if (null != oId)
						VaultTrace.println("  INFO: Document OId value : <"
							+ VaultServices.seqToString(oId) + ">");
					else
						VaultTrace.println("  INFO: Document OId is NULL.");

					// Construct only an instance of ENOVIDocMandAttHolder
					// holding the oid; all other attributes stay empty

					result.addElement(
						new ENOVIDocMandAttHolder(oId, null, null, null, null,
																			null, -1, null, null, null,
																			null, null, null, -1));
				}
				VaultTrace.println("  INFO: end of fetch from resultset.");

				rSet0.close();

				iter = result.elements();

			} catch (SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release result set
				try
				{
					// On failure, resources are closed from the inside out: result set, then
					// statement, then connection.
					if ( null != rSet0 )
						rSet0.close();
				} catch(SQLException e1){}
				rSet0 = null;

				// release prepared statement
				try
				{
					if ( null != pStatement0 )
						pStatement0.close();
				} catch(SQLException e1){}
				pStatement0 = null;

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// close prepared statement
			try
			{
				// If this close fails, the results already fetched are discarded and the call
				// fails with VAULT_E_DBERROR.
				if ( null != pStatement0 )
					pStatement0.close();
			} catch(SQLException e) {
				VaultTrace.println(
					 "  ===========================================================");
				VaultTrace.println(
					 "  ERROR: close prepared statement failed!!!");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println("  ERROR: SQLState   : <"
					 + e.getSQLState() + ">");
				VaultTrace.println("  ERROR: Message    : <"
					 + e.getMessage() + ">");
				VaultTrace.println("  ERROR: Vendor code: <"
					 + e.getErrorCode() + ">");

				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println(
					 "  -----------------------------------------------------------");
				e.printStackTrace(VaultTrace._ps);
				VaultTrace.println(
					 "  ===========================================================");

				// release connection
				releaseDBConnection();
				con = null;
				throw new ENOVIVaultError(e.toString(),
																	ENOVIVaultError.VAULT_E_DBERROR);
			} // catch(SQLException)

			// release connection
			releaseDBConnection();
			con = null;

		} finally	{
			VaultTrace.endMethod("VSDataSource::getDeletedDocs");
		} // try ... finally

		// Every path that reaches this line has set iter, so a successful call never returns null.
		return iter;

	 } // getDeletedDocs


	} // class VSDataSource
