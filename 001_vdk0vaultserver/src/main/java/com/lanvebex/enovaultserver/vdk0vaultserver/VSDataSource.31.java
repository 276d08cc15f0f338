package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultProperties;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 *
 * Class :          VSDataSource
 *
 * Description :    Provide tools to perform some operations on data base data.
 */

public class VSDataSource implements IVSDataSource
{
    protected IVSDBCnxPool     _IVSDBCnxPool = null;
    protected IVSSession        _IVSSession = null;
    protected IVSUserSession    _IVSUserSession = null;

    protected byte[]                _USOId = null;

    protected ENOVIVaultProperties      _ENOVIVaultProperties = null;
    protected ENOVIStorageLocation      _ENOVIStorageLocation = null;
    protected ENOVIDocIndexation        _ENOVIDocIndexation = null;

    /**
     * Database connection data.
     */
    protected Connection        _DBConnection = null;

    /**
     * Hash table of active result sets.
     */
    protected VSHTable    _ResultSetColl = null;

    /**
     * Hash table of active statements.
     */
    protected VSHTable    _StatementColl = null;

    /**
     * Hash table of document locations kept for un-prepare.
     */
    protected VSHTable    _AllDocLocationForUnprepare = null;


     /**
     *  Function to obtain data from frozen vault object with vault object id.
     *
     * @param pFrozenOId Frozen object ID.
     * @return Vector containing document OId and physical locations.<p>
     * @exception ENOVIVaultError Throw when error occur during process.<br>
     * <ul>
     * <li>If a database access fails return {@link ENOVIVaultError#VAULT_E_DBERROR}
     * </ul>
     */
    public Vector getDataFromFrozeOId(byte[] pFrozenOId) throws ENOVIVaultError
    {
        VaultTrace.beginMethod("VSDataSource::getDataFromFrozeOId");

        // Holds one VSDocOIdLocationHolder per row of VAULTFROZENDOC whose FROZEOID equals the
        // given id.
        Vector         aVFDocLocation = null;
        String         aSQLSelect = null;
        Connection     aDBConnection = null;
        PreparedStatement     aStatement = null;

        try
        {
            // get or create a new connection to data base:
            aDBConnection = getDBConnection();

            // Build select request on frozen document table:
            // OID               Where object OId is stored.
            // DOCLOCATION       Where object physical location is stored.
            aSQLSelect = new StringBuffer()
                .append("SELECT OID, DOCLOCATION")
                .append(" FROM ")
                .append(_IVSDBCnxPool.getDBSchema().toUpperCase())
                .append(".VAULTFROZENDOC")
                .append(" WHERE FROZEOID=?")
                .toString();


            // Create statement and execute request on special selected object:
            try
            {
                // The schema name is upper-cased and joined into the SQL as text; only the
                // FROZEOID value is bound as a parameter.
                aStatement = aDBConnection.prepareStatement(aSQLSelect);
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                // The statement was never created, so only the connection needs releasing here.
                releaseDBConnection();
                aDBConnection = null;
                throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
            }

            try
            {
                // Index 1 is the single FROZEOID placeholder. The object id is compared as raw
                // bytes.
                aStatement.setBytes(1, pFrozenOId);
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    // Throwing from the finally block means a second SQLException from close() is
                    // dropped and the vault error is always raised. Because that finally never
                    // completes normally, the checked SQLException from close() does not escape,
                    // so the method can declare only ENOVIVaultError. The same holds at the
                    // matching blocks below.
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            ResultSet  aResultSet = null;

            try
            {
                aResultSet = aStatement.executeQuery();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: executeQuery failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            try
            {
                // No matching row gives an empty vector, never null.
                aVFDocLocation = new Vector();

                // Get data in vector from obtained result set:
                while (true == aResultSet.next())
                {
                    byte[] aDocument = null;
                    String aLocation = null;
                    String aEncryptLocation = null;

                    // The holder's second argument is always null from this query; only the OID
                    // and the plain DOCLOCATION text are filled in.
                    aEncryptLocation = (String)null;
                    aDocument = aResultSet.getBytes(1);
                    aLocation = aResultSet.getString(2);

                    // The holder takes its arguments in the order OID, encrypted location,
                    // location, which differs from the column order of the select.
                    aVFDocLocation.addElement(new VSDocOIdLocationHolder(
                        aDocument,aEncryptLocation, aLocation));
                }

                aResultSet.close();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                try
                {
                    // Closing the statement also closes the open result set under JDBC, so a read
                    // failure part-way through the rows leaves no result set open.
                    aStatement.close();
                }
                finally
                {
                    releaseDBConnection();
                    aDBConnection = null;
                    throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                }
                // no code after this line is processed.
            }

            try
            {
                // The statement is closed only after every row has been read. A failure here drops
                // the rows already collected and fails the whole call.
                aStatement.close();
            }
            catch (SQLException cause)
            {
                VaultTrace.println("  ===========================================================");
                VaultTrace.println("  ERROR: close prepared statement failed!!!");
                VaultTrace.println("  -----------------------------------------------------------");
                VaultTrace.println("  ERROR: Error type : <SQLException>");
                VaultTrace.println("  ERROR: SQLState   : <" + cause.getSQLState() + ">");
                VaultTrace.println("  ERROR: Message    : <" + cause.getMessage() + ">");
                VaultTrace.println("  ERROR: Vendor code: <" + cause.getErrorCode() + ">");
                VaultTrace.println("  ERROR: Stack trace: ");
                VaultTrace.println("  -----------------------------------------------------------");
                cause.printStackTrace(VaultTrace._ps);
                VaultTrace.println("  ===========================================================");
                releaseDBConnection();
                aDBConnection = null;
                throw new ENOVIVaultError (cause.toString(), ENOVIVaultError.VAULT_E_DBERROR);
                // no code after this line is processed.
            }

            // On success the connection goes back the same way as on each SQL failure above, so
            // every SQL path leaves through releaseDBConnection.
            releaseDBConnection();
            aDBConnection = null;

            return (aVFDocLocation);
        }
        finally
        {
            // Placed in finally so that every beginMethod trace is matched by an endMethod,
            // whether the method returns or throws.
            VaultTrace.endMethod("VSDataSource::getDataFromFrozeOId");
        }
    }


    /**
     *  Function called when the object is no more reference.
     */
    public void finalize()
    {
        VaultTrace.beginMethod("VSDataSource::finalize()");
        _IVSDBCnxPool = null;
        _IVSSession = null;
        _IVSUserSession = null;
        _USOId = null;

        _ENOVIVaultProperties = null;
        _ENOVIStorageLocation = null;
        _ENOVIDocIndexation = null;

        // Any failure while releasing is swallowed so that the remaining fields below are still
        // cleared. The JVM ignores exceptions that escape finalize in any case.
        try
        {
            // A connection is released only when one is currently held.
            if (null != _DBConnection)
            {
                releaseDBConnection();
            }
        }
        catch (Exception cause)
        {
            // void on purpose!!!
        }

        _DBConnection = null;
        _ResultSetColl = null;
        _StatementColl = null;
        _AllDocLocationForUnprepare = null;
        VaultTrace.endMethod("VSDataSource::finalize()");
    }


}
