package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database-backed data source that looks up vault documents through a connection pool. Every
 * method body shown here releases its pooled connection on every exit path.
 */
public class VSDataSource implements IVSDataSource {

	/**
	 * Dereferenced for the schema name when the query is built, so it must be set before
	 * getDLUrlPath reaches that point.
	 */
	protected IVSDBCnxPool _IVSDBCnxPool = null;

	/*
	 * Returns the DB2 DATALINK URL path of the document with the given 16-byte
	 * object identifier, or null if the document is not found.
	 */
	public String getDLUrlPath(byte[] oid) throws ENOVIVaultError {
		VaultTrace.beginMethod("VSDataSource::getDLUrlPath()");
		String ret = null;
		Connection dbc = null;
		PreparedStatement ppst = null;
		ResultSet rs = null;

		try {
			// Checked before the oid, so a data source without DB2 DATALINK always fails with
			// VAULT_E_INVALIDMETHODUSE, whatever the argument.
			if (false == isDB2DATALINKUsed()) {
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use!!!");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE> Invalid method use",
						ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			}
			// Only a 16-byte identifier is accepted. Null or any other length is rejected before a
			// connection is taken, so no release is needed on this path.
			if ((null == oid) || (16 != oid.length)) {
				VaultTrace.println("  ERROR: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError("ERROR: <VAULT_E_INVALIDMETHODUSE>",
						ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
			}
			dbc = getDBConnection();
			// The schema is upper-cased and concatenated into the table name. The oid is bound as
			// a parameter instead.
			String sqlstmt = new StringBuffer().append("SELECT dlurlpath(DB2DATALINK) FROM ")
					.append(this._IVSDBCnxPool.getDBSchema().toUpperCase()).append(".VAULTDOCUMENT WHERE OID=?")
					.toString();
			VaultTrace.println(new StringBuffer().append("  SELECT statement: <").append(sqlstmt).append(">").toString());

			try {
				ppst = dbc.prepareStatement(sqlstmt);
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// No statement exists yet, so only the connection is released.
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				ppst.setBytes(1, oid);
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				// Close errors are ignored here so that the SQLException reported to the caller is
				// the one that caused the failure.
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				rs = ppst.executeQuery();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: executeQuery failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				// No matching row is not an error: the statement and connection are released and
				// null is returned.
				if (true != rs.next()) {
					VaultTrace.println("  WARNING: Document not found!");
					try {
						ppst.close();
					} catch (SQLException ee) {
					}
					releaseDBConnection();
					dbc = null;
					return ret;
				}
				VaultTrace.println("  INFO: Document found in database.");
				// Only the first row is read. Any further rows with the same OID are ignored.
				ret = rs.getString(1);
				rs.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				try {
					ppst.close();
				} catch (SQLException ee) {
				}
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			try {
				// A failure here still throws VAULT_E_DBERROR, discarding the path already read
				// into ret.
				ppst.close();
			} catch (SQLException se) {
				VaultTrace.println("  ===========================================================");
				VaultTrace.println("  ERROR: close prepared statement failed!!!");
				VaultTrace.println("  -----------------------------------------------------------");
				VaultTrace.println("  ERROR: Error type : <SQLException>");
				VaultTrace.println(new StringBuffer().append("  ERROR: SQLState   : <").append(se.getSQLState()).append(">")
						.toString());
				VaultTrace.println(new StringBuffer().append("  ERROR: Message    : <").append(se.getMessage()).append(">")
						.toString());
				VaultTrace
						.println(new StringBuffer().append("  ERROR: Vendor code: <").append(se.getErrorCode()).append(">")
								.toString());
				VaultTrace.println("  ERROR: Stack trace: ");
				VaultTrace.println("  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				dbc = null;
				throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}
			// The connection is released only after the statement is closed. The trace dump below
			// uses only local values, so it runs after the release.
			releaseDBConnection();
			dbc = null;
			VaultTrace.println("  Data retrieve from database dump: ");
			VaultTrace.println(new StringBuffer().append("    Doc OId              : <").append(VaultServices.seqToString(oid))
					.append(">").toString());
			VaultTrace.println(new StringBuffer().append("    dlurlpath            : <").append(ret).append(">").toString());
		} finally {
			// The finally block only ends the trace, pairing it with beginMethod on every exit. It
			// does not release the connection, so each return and throw below calls
			// releaseDBConnection itself.
			VaultTrace.endMethod("VSDataSource::getDLUrlPath()");
		}
		return ret;
	}


}
