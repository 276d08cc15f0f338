package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Data-source side of the vault server; each operation borrows a connection from _IVSDBCnxPool and
 * must hand it back on every path.
 */
public class VSDataSource implements IVSDataSource {

    /**
     * the datasource cnxpool
     */
    protected IVSDBCnxPool _IVSDBCnxPool = null;


    /**
     * Delete a Resa row from the database using the docoid
     * @param docOid the input document oid
     * @throws ENOVIVaultError
     */
    public void deleteResa(byte [] docOid) throws ENOVIVaultError
    {
        // Error contract: a JDBC failure up to and including closing the statement closes what was
        // opened, hands the connection back with fireConnection and throws VAULT_E_DBERROR. The
        // success path uses releaseConnection instead; keep that split when adding steps.
        final String funcname = "VSDataSource::deleteResa";
        // Paired with endMethod in the finally block so the trace stays balanced on every exit,
        // thrown errors included.
        VaultTrace.beginMethod(funcname); 

        // get a connection 
        Connection cnx = null;
        PreparedStatement pstmt = null;
        String dbSchema = null;
        String whereBloc = "";
        int nbProperties = -1;
        
        try 
        {
            // Anything getConnection throws passes straight out; there is no connection yet, so
            // nothing has to be handed back.
            cnx = this._IVSDBCnxPool.getConnection();

            // Get the DB Schema Name
            VaultTrace.println("  DBSchema: <" + this._IVSDBCnxPool.getDBSchema() + ">");
            dbSchema = this._IVSDBCnxPool.getDBSchema();

            // build the base SQL string
            String sql = "DELETE FROM " + dbSchema.toUpperCase() + ".VAULTDOCRESA WHERE OID=?";
            // Only the OID is bound as a parameter; the schema name is upper-cased and pasted into
            // the SQL text.
            VaultTrace.println("  DELETE statement: <" + sql + ">");

            try {
                // prepare the statement
                pstmt = cnx.prepareStatement(sql);
                VaultTrace.println("  After prepareStatement");
            }
            catch (SQLException se) {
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

                // Release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                // Drop the reference once the connection is handed back, so no later step can hand
                // it back a second time.
                cnx = null;

                // Throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // set the parameters of the prepared statement
            int rc = 1;

            // dump the data
            VaultTrace.println("  Data to Insert dump: ");
            VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(docOid) + ">");

            // JDBC parameter indexes start at 1; OID is the only placeholder, so rc ends at 2.
            try {
                // set the parameters of the prepared statement
                pstmt.setBytes(rc++, docOid);
            }
            catch (SQLException se) {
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

                // close the pstmt and release the connection to the pool
                try {
                    // A close failure is ignored here so that the original SQLException is the one
                    // thrown to the caller.
                    pstmt.close();
                    pstmt = null;
                }
                catch (SQLException se2) {
                    // hide any error of the preparer in that case only   
                }

                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // apply the delete
            try {
                // The row count is not checked, so deleting an OID with no reservation row is not
                // an error.
                pstmt.executeUpdate();
            }
            catch (SQLException se) {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                se.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");

                // close the prepared statement
                try {
                    pstmt.close();
                    pstmt = null;
                }
                catch (SQLException se2) {
                    // hide any error of the preparer in that case only   
                }

                // release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // close the prepared statement
            try {
                // A close failure on the success path is treated like the others: the connection
                // is fired, commit is never reached and VAULT_E_DBERROR is thrown.
                pstmt.close();
                pstmt = null;
            }
            catch (SQLException se) {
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

                // release the connection to the pool
                this._IVSDBCnxPool.fireConnection(cnx);
                cnx = null;

                // throw an exception
                throw new ENOVIVaultError(se.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            // Commit the database, then release the connection
            // if the release fails, only trace the error because the connection maybe corrupted
            try {
                // A commit failure is only traced; the connection is still released and the method
                // returns normally, so the caller gets no error.
                try {
                    // commit the last modifications
                    cnx.commit();
                    VaultTrace.println("  INFO: Database commit done.");
                }
                catch (SQLException se) {
                    VaultTrace.println("  ===========================================================");
                    VaultTrace.println("  ERROR: Database commit failed!!!");
                    VaultTrace.println("  -----------------------------------------------------------");
                    VaultTrace.println("  ERROR: Error type : <SQLException>");
                    VaultTrace.println("  ERROR: SQLState   : <" + se.getSQLState() + ">");
                    VaultTrace.println("  ERROR: Message    : <" + se.getMessage() + ">");
                    VaultTrace.println("  ERROR: Vendor code: <" + se.getErrorCode() + ">");
                    VaultTrace.println("  ERROR: Stack trace: ");
                    VaultTrace.println("  -----------------------------------------------------------");
                    se.printStackTrace(VaultTrace._ps);
                    VaultTrace.println("  ===========================================================");
                }
                this._IVSDBCnxPool.releaseConnection(cnx);
                cnx = null;
            }
            catch (ENOVIVaultError ev) {
                VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
                cnx = null;
            }
        }
        finally {
            VaultTrace.endMethod(funcname);
        }
    }


}
