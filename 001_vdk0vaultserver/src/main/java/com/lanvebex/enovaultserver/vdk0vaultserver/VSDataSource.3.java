package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Data source for vault documents, backed by the connection pool in _IVSDBCnxPool.
 */
public class VSDataSource implements IVSDataSource
{

	///////////////////////////////////////////////////////////////////////////
	//  Private constants
	///////////////////////////////////////////////////////////////////////////
	private static final String cDocumentsQuery = "SELECT OID FROM ";

	///////////////////////////////////////////////////////////////////////////
	//  Protected members
	///////////////////////////////////////////////////////////////////////////
	//----------------------------------------------------------------------------
	/**
	*	The database connection pool this source pulls from.
	*/
	protected IVSDBCnxPool _IVSDBCnxPool = null;

	//        METHODS
	public synchronized Enumeration getDocumentOIds() throws ENOVIVaultError
	{
		Enumeration			documentOIds = null;
		
		VaultTrace.beginMethod("VSDataSource::getDocumentOIds");

		// Step 1: Establish connection
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Vector<Object> vector = null;		
		try
		{
			connection = getDBConnection();

			// Step 2: Create statement
			String statementString = cDocumentsQuery + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT";
			// The query text upper-cases the schema, so a schema "vault" gives "SELECT OID FROM
			// VAULT.VAULTDOCUMENT".
			try
			{
				statement = connection.prepareStatement(statementString);
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 3: Execute the query
			try
			{
				resultSet = statement.executeQuery();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: executeQuery failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				// A failure while closing the statement is ignored, so the query error is the one
				// reported to the caller.
				try
				{
					statement.close();
				}
				catch (SQLException closeException)
				{
				}
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 4: Loop through the result set
			try
			{
				// The vector is created only after the query succeeds. An empty table gives an
				// empty enumeration, not null.
				vector = new Vector<Object>();
				// Each element is the raw byte array of the OID column. A SQL NULL OID adds a null
				// element, since getBytes returns null for it.
				while (true == resultSet.next())
				{
					// Get the current document OID
					vector.addElement(resultSet.getBytes(1));
				}
				// Close the result set
				resultSet.close();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				// A close failure is ignored here as well, so the caller sees the read error.
				try
				{
					statement.close();
				}
				catch (SQLException closeException)
				{
				}
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Step 5: Close the prepared statement
			try
			{
				statement.close();
			}
			catch (SQLException ex) {
				  VaultTrace.println("  ===========================================================");
				  VaultTrace.println("  ERROR: close prepared statement failed!!!");
				  VaultTrace.println("  -----------------------------------------------------------");
				  VaultTrace.println("  ERROR: Error type : <SQLException>");
				  VaultTrace.println("  ERROR: SQLState   : <" + ex.getSQLState() + ">");
				  VaultTrace.println("  ERROR: Message    : <" + ex.getMessage() + ">");
				  VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">");
				  VaultTrace.println("  ERROR: Stack trace: ");
				  VaultTrace.println("  -----------------------------------------------------------");
				  ex.printStackTrace(VaultTrace._ps);
				  VaultTrace.println("  ===========================================================");
				releaseDBConnection();
				connection = null;
				throw new ENOVIVaultError(ex.toString(), ENOVIVaultError.VAULT_E_DBERROR);
			}

			// Release connection
			releaseDBConnection();
			connection = null;

			// Return the document OIDs
			documentOIds = vector.elements();
		}
		finally
		{
			// Placed in finally so every beginMethod is matched by endMethod, even when an
			// ENOVIVaultError is thrown.
			VaultTrace.endMethod("VSDataSource::getDocumentOIds");
		}

		return documentOIds;
	}

	//----------------------------------------------------------------------------
	public Enumeration getDocumentEnum(Enumeration objectOIds_i) throws ENOVIVaultError
	{
		VaultTrace.beginMethod("VSDataSource::getDocumentEnum");

		/*      the below returning null may provoke exceptions in the caller               */
		Enumeration enumeration = null;

		VaultTrace.endMethod("VSDataSource::getDocumentEnum");

		return enumeration;
	}

	//----------------------------------------------------------------------------
	public synchronized void prepareCREATEDDocs(String transactionId_i, VSHTable SKHTable_i) throws ENOVIVaultError
	{
		// Synchronized like getDocumentOIds, so the two do not run at the same time on one
		// instance.
		VaultTrace.beginMethod("VSDataSource::prepareCREATEDDocs(VSHTable)");

		// The same transaction id and table go to whichever branch is chosen. The choice depends
		// only on isDB2DATALINKUsed().
		try
		{
			// Prepare the documents
			if (false == isDB2DATALINKUsed())
			{
				// ----------------------------------------------------
				// Step 1: Using a regular file server
				// ----------------------------------------------------
				this.prepareCREATEDDocsFile(transactionId_i, SKHTable_i);
			}
			else
			{
				// ---------------------------------------------------
				// Step 2: Using IBM DB2 DATALINK filer
				// ---------------------------------------------------
				this.prepareCREATEDDocsDB2DL(transactionId_i, SKHTable_i);
			}
		}
		finally
		{
			// Closes the trace scope even when either prepare branch throws.
			VaultTrace.endMethod("VSDataSource::prepareCREATEDDocs(VSHTable)");
		}
	} // End of member function prepareCREATEDDocs().
}
