package com.lanvebex.enovaultserver.vdk0vaultserver;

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
 * Reads vault documents from the VAULTDOCUMENT table of the schema that _IVSDBCnxPool names,
 * taking a connection from this instance for each call and releasing it before returning or
 * throwing.
 */
public class VSDataSource implements IVSDataSource
{
    protected IVSDBCnxPool _IVSDBCnxPool = null;
    protected byte[] _USOId = null;

    /*
     * Returns the documents among the given object ids that were updated since
     * the given timestamp, or null when the id vector is empty. The ids are bound
     * in full sets of 200 through statement01; the remaining ids go through statement02.
     */
    public synchronized Enumeration getUpdatedDocs(VaultTimestamp iTimestamp,
                                                   Vector iOIdVector)
                                            throws ENOVIVaultError
    {
      try
      {
        VaultTrace.beginMethod("VSDataSource::getUpdatedDocs(VaultTimestamp, iTimestamp)");

        Enumeration l_RETURN_DOCLIST = null;
        Vector l_CO_DocList = null;

        PreparedStatement l_PS_Statement01 = null;
        ResultSet l_RS_Result01 = null;
        int l_nvStatement01Prepared = 0;

        PreparedStatement l_PS_Statement02 = null;
        ResultSet l_RS_Result02 = null;
        int l_nvStatement02Prepared = 0;

        // Sets the number of OID markers in statement01 and the number of ids bound per full set.
        // Both the query text and the binding loop read this one value, so they stay in step when
        // it changes. Statement01 has 201 parameters: one timestamp and 200 ids.
        int l_nvBindValueSetSize = 200;
        int l_nvNbOIdToTest = 0;
        int l_nvNbOId = 0;

        VSDocMandAttHolder l_CO_DocHolder = null;
        byte[] l_CO_DocOId = null;
        VaultTimestamp l_CO_CreationTimestamp = null;

        Connection l_CO_DBConnection = null;
        ENOVIVaultError l_CO_Excp = null;

        byte[]  l_CO_ParentOIdUSO = _USOId;

        String l_CO_Query = null;
        StringBuffer l_CO_Buffer01 = null;

        int l_nvLoop = 0;
        int i = 0;

        String l_ST_SQLState;
        String l_ST_Message;
        int    l_nvErrCode;

        try
        {
            // Both arguments are required; a null one is rejected before any connection is taken.
            if( null == iTimestamp ||
                null == iOIdVector    )
            {
                VaultTrace.println( "  ERROR: VSDataSource::getUpdatedDocs: " +
                                    "<VAULT_E_INVALIDMETHODUSE>");
                l_CO_Excp = new ENOVIVaultError("ERROR: VSDataSource::getUpdatedDocs: " +
                                                "<VAULT_E_INVALIDMETHODUSE>",
                                                ENOVIVaultError.VAULT_E_INVALIDMETHODUSE);
                throw l_CO_Excp;
            }

            l_nvNbOId = iOIdVector.size();
            // The connection is taken before the id count is looked at, so an empty vector still
            // takes and releases a connection.
            l_CO_DBConnection = getDBConnection();

            // l_nvLoop is still 0 here, so this is the total number of ids.
            l_nvNbOIdToTest = l_nvNbOId - l_nvLoop;

            while (0 < l_nvNbOIdToTest)
            {
                VaultTrace.println( "  INFO: l_nvNbOIdToTest: <" + l_nvNbOIdToTest + ">");

                // A set of exactly 200 ids left still takes statement01, so the remainder
                // statement only ever sees 1 to 199 ids.
                if(l_nvNbOIdToTest >= l_nvBindValueSetSize)
                {
                    VaultTrace.println( "  INFO: l_nvNbOIdToTest >= l_nvBindValueSetSize");

                    // Statement01 is prepared on the first full set and reused for every later
                    // full set; only its parameters are bound again. Its marker count is fixed at
                    // l_nvBindValueSetSize, so it must not be reused for a shorter set.
                    if( 0 == l_nvStatement01Prepared)
                    {
                        VaultTrace.println( "  Statement01 not yet prepared.");

                        l_CO_Buffer01 = new StringBuffer(1024);
                        l_CO_Buffer01.append("SELECT OID, CREATIONDATE FROM ");
                        // The schema name is concatenated into the SQL text, since JDBC parameters
                        // can bind only values, not identifiers. It is upper-cased first.
                        l_CO_Buffer01.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
                        // The test is inclusive, so a document updated exactly at the given
                        // timestamp is returned.
                        l_CO_Buffer01.append(".VAULTDOCUMENT WHERE LASTUPDATEDATE>=? AND OID IN (");
                        l_CO_Buffer01.append("?");
                        // The loop starts at 1 because the first marker is already appended,
                        // giving 200 markers in total.
                        for( i=1; i<l_nvBindValueSetSize; i++)
                        {
                            l_CO_Buffer01.append(", ?");
                        }
                        l_CO_Buffer01.append(")");
                        l_CO_Query = l_CO_Buffer01.toString();
                        VaultTrace.println( "  SELECT statement01: <" + l_CO_Query + ">");

                        try
                        {
                            l_PS_Statement01 = l_CO_DBConnection.prepareStatement(l_CO_Query);
                            l_nvStatement01Prepared = 1;

                        } catch( SQLException SQLExcp)
                          {
                              l_ST_SQLState = SQLExcp.getSQLState();
                              l_ST_Message  = SQLExcp.getMessage();
                              l_nvErrCode   = SQLExcp.getErrorCode();

                              VaultTrace.println( "  ===========================================================");
                              VaultTrace.println( "  ERROR: prepareStatement01 creation failed!!!");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              VaultTrace.println( "  ERROR: Error type : <SQLException>");
                              VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                              VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                              VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                              VaultTrace.println( "  ERROR: Stack trace: ");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              SQLExcp.printStackTrace(VaultTrace._ps);
                              VaultTrace.println( "  ===========================================================");

                              // No statement exists yet when preparing fails, so only the
                              // connection is released.
                              releaseDBConnection();
                              l_CO_DBConnection = null;
                              l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                              ENOVIVaultError.VAULT_E_DBERROR);
                              throw l_CO_Excp;
                          }

                    } else
                      {
                          VaultTrace.println( "  Statement01 already prepared.");
                      }

                    try
                    {
                        // Parameter 1 is the timestamp, so the ids start at parameter 2.
                        l_PS_Statement01.setTimestamp(1,  iTimestamp.toTimestamp());
                        for( i=0; i<l_nvBindValueSetSize; i++)
                        {
                            // l_nvLoop is the offset of the current set in the id vector. On the
                            // second full set, elements 200 to 399 go to parameters 2 to 201. Each
                            // element must be a byte[].
                            l_PS_Statement01.setBytes(i+2, (byte[])iOIdVector.elementAt(l_nvLoop + i));
                        }

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: prepareStatement01 set parameters failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          // The statement is closed before the connection is released; a failure
                          // while closing is ignored so that the original SQL error is the one
                          // reported.
                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          // Every SQL failure follows the same order: close what is open, release
                          // the connection, then throw VAULT_E_DBERROR carrying the text of the
                          // SQLException.
                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        l_RS_Result01 = l_PS_Statement01.executeQuery();

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: executeQuery01 failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        // The list is created as soon as a set has been run. A non-empty id vector
                        // with no matching row therefore yields an empty enumeration, not null.
                        if( null == l_CO_DocList)
                        {
                            l_CO_DocList = new Vector();
                        }

                        // Rows are appended in the order the database returns them; the query has
                        // no ordering clause. An id repeated within one set yields its row once,
                        // since IN matches each row once. An id repeated across sets is returned
                        // once per set.
                        while (true == l_RS_Result01.next())
                        {
                            VaultTrace.println( "  INFO: fetch data from resultset01.");

                            l_CO_DocOId = l_RS_Result01.getBytes(1);
                            l_CO_CreationTimestamp = new VaultTimestamp(l_RS_Result01.getTimestamp(2));
                            if( null != l_CO_DocOId)
                            {
                                VaultTrace.println( "  INFO: Document OId value : <" +
                                                    VaultServices.seqToString(l_CO_DocOId) +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document OId is NULL.");
                              }
                            if( null != l_CO_CreationTimestamp)
                            {
                                VaultTrace.println( "  INFO: Document Creation Timestamp: <" +
                                                    l_CO_CreationTimestamp.toString() +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document Creation Timestamp is null.");
                              }

                            // only the OId and the creation timestamp are known here
                            l_CO_DocHolder = new VSDocMandAttHolder(l_CO_DocOId,
                                                                    null, null, null, null,
                                                                    -1,
                                                                    null, null, null,
                                                                    l_CO_CreationTimestamp,
                                                                    null, null, null,
                                                                    -1);

                            l_CO_DocList.addElement(l_CO_DocHolder);
                        }
                        VaultTrace.println( "  INFO: end of fetch from resultset01.");

                        l_RS_Result01.close();
                        // Clearing the reference after a successful close keeps the catch block
                        // below from closing the result set a second time.
                        l_RS_Result01 = null;

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: retrieve data from result01 set failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              // Non-null only when the failure came while reading rows or from the
                              // close above.
                              if( null != l_RS_Result01)
                              {
                                  l_RS_Result01.close();
                              }

                          } catch( SQLException __SQLExcp)
                            { }
                          l_RS_Result01 = null;

                          try
                          {
                              l_PS_Statement01.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement01 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                } else
                  {
                    VaultTrace.println( "  INFO: l_nvNbOIdToTest < l_nvBindValueSetSize");

                    // This branch runs only for the last, short set, so statement02 is prepared at
                    // most once per call and holds exactly as many OID markers as ids are left.
                    // With 450 ids it is built with 50 markers; with 400 ids it is never prepared.
                    if( 0 == l_nvStatement02Prepared)
                    {
                        VaultTrace.println( "  Statement02 not yet prepared.");

                        l_CO_Buffer01 = new StringBuffer(1024);
                        l_CO_Buffer01.append("SELECT OID, CREATIONDATE FROM ");
                        l_CO_Buffer01.append(_IVSDBCnxPool.getDBSchema().toUpperCase());
                        l_CO_Buffer01.append(".VAULTDOCUMENT WHERE LASTUPDATEDATE>=? AND OID IN (");
                        l_CO_Buffer01.append("?");
                        // With 50 ids left this yields 50 markers, matching the 50 ids bound
                        // below.
                        for( i=1; i<l_nvNbOIdToTest; i++)
                        {
                            l_CO_Buffer01.append(", ?");
                        }
                        l_CO_Buffer01.append(")");
                        l_CO_Query = l_CO_Buffer01.toString();
                        VaultTrace.println( "  SELECT statement02: <" + l_CO_Query + ">");

                        try
                        {
                            l_PS_Statement02 = l_CO_DBConnection.prepareStatement(l_CO_Query);
                            l_nvStatement02Prepared = 1;

                        } catch( SQLException SQLExcp)
                          {
                              l_ST_SQLState = SQLExcp.getSQLState();
                              l_ST_Message  = SQLExcp.getMessage();
                              l_nvErrCode   = SQLExcp.getErrorCode();

                              VaultTrace.println( "  ===========================================================");
                              VaultTrace.println( "  ERROR: prepareStatement02 creation failed!!!");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              VaultTrace.println( "  ERROR: Error type : <SQLException>");
                              VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                              VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                              VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                              VaultTrace.println( "  ERROR: Stack trace: ");
                              VaultTrace.println( "  -----------------------------------------------------------");
                              SQLExcp.printStackTrace(VaultTrace._ps);
                              VaultTrace.println( "  ===========================================================");

                              releaseDBConnection();
                              l_CO_DBConnection = null;
                              l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                              ENOVIVaultError.VAULT_E_DBERROR);
                              throw l_CO_Excp;
                          }

                    } else
                      {
                          VaultTrace.println( "  Statement02 already prepared.");
                      }

                    try
                    {
                        l_PS_Statement02.setTimestamp(1,  iTimestamp.toTimestamp());
                        // Binds exactly the ids that are left, one for each marker built into
                        // statement02.
                        for( i=0; i<l_nvNbOIdToTest; i++)
                        {
                            l_PS_Statement02.setBytes(i+2, (byte[])iOIdVector.elementAt(l_nvLoop + i));
                        }

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: prepareStatement02 set parameters failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        l_RS_Result02 = l_PS_Statement02.executeQuery();

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: executeQuery02 failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }

                    try
                    {
                        if( null == l_CO_DocList)
                        {
                            l_CO_DocList = new Vector();
                        }

                        while (true == l_RS_Result02.next())
                        {
                            VaultTrace.println( "  INFO: fetch data from resultset02.");

                            l_CO_DocOId = l_RS_Result02.getBytes(1);
                            l_CO_CreationTimestamp = new VaultTimestamp(l_RS_Result02.getTimestamp(2));
                            if( null != l_CO_DocOId)
                            {
                                VaultTrace.println( "  INFO: Document OId value : <" +
                                                    VaultServices.seqToString(l_CO_DocOId) +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document OId is NULL.");
                              }
                            if( null != l_CO_CreationTimestamp)
                            {
                                VaultTrace.println( "  INFO: Document Creation Timestamp: <" +
                                                    l_CO_CreationTimestamp.toString() +
                                                    ">");

                            } else
                              {
                                  VaultTrace.println( "  INFO: Document Creation Timestamp is null.");
                              }

                            // only the OId and the creation timestamp are known here
                            l_CO_DocHolder = new VSDocMandAttHolder(l_CO_DocOId,
                                                                    null, null, null, null,
                                                                    -1,
                                                                    null, null, null,
                                                                    l_CO_CreationTimestamp,
                                                                    null, null, null,
                                                                    -1);

                            l_CO_DocList.addElement(l_CO_DocHolder);
                        }
                        VaultTrace.println( "  INFO: end of fetch from resultset02.");

                        l_RS_Result02.close();
                        // Clearing the reference after a successful close keeps the catch block
                        // below from closing the result set a second time.
                        l_RS_Result02 = null;

                    } catch( SQLException SQLExcp)
                      {
                          l_ST_SQLState = SQLExcp.getSQLState();
                          l_ST_Message  = SQLExcp.getMessage();
                          l_nvErrCode   = SQLExcp.getErrorCode();

                          VaultTrace.println( "  ===========================================================");
                          VaultTrace.println( "  ERROR: retrieve data from result02 set failed!!!");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          VaultTrace.println( "  ERROR: Error type : <SQLException>");
                          VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                          VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                          VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                          VaultTrace.println( "  ERROR: Stack trace: ");
                          VaultTrace.println( "  -----------------------------------------------------------");
                          SQLExcp.printStackTrace(VaultTrace._ps);
                          VaultTrace.println( "  ===========================================================");

                          try
                          {
                              if( null != l_RS_Result02)
                              {
                                  l_RS_Result02.close();
                              }

                          } catch( SQLException __SQLExcp)
                            { }
                          l_RS_Result02 = null;

                          try
                          {
                              l_PS_Statement02.close();

                          } catch( SQLException __SQLExcp)
                            { }
                          l_PS_Statement02 = null;

                          releaseDBConnection();
                          l_CO_DBConnection = null;
                          l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                          ENOVIVaultError.VAULT_E_DBERROR);
                          throw l_CO_Excp;
                      }
                  }

                // The offset advances by the full set size even after the short remainder set, so
                // the count left goes to zero or below and ends the loop. With 450 ids the offsets
                // are 0, 200 and 400, then the count left is 450 - 600 = -150.
                l_nvLoop = l_nvLoop + l_nvBindValueSetSize;
                l_nvNbOIdToTest = l_nvNbOId - l_nvLoop;
            }

            // The list is null only when no set ran, which happens only for an empty id vector.
            if( null != l_CO_DocList)
            {
                l_RETURN_DOCLIST = l_CO_DocList.elements();
            }

            // The flags record which statements were prepared. The statements are closed only
            // after the loop because full sets reuse statement01.
            if( 1 == l_nvStatement01Prepared)
            {
                try
                {
                    l_PS_Statement01.close();

                } catch( SQLException SQLExcp)
                  {
                      l_ST_SQLState = SQLExcp.getSQLState();
                      l_ST_Message  = SQLExcp.getMessage();
                      l_nvErrCode   = SQLExcp.getErrorCode();

                      VaultTrace.println( "  ===========================================================");
                      VaultTrace.println( "  ERROR: close prepared statement01 failed!!!");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      VaultTrace.println( "  ERROR: Error type : <SQLException>");
                      VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                      VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                      VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                      VaultTrace.println( "  ERROR: Stack trace: ");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      SQLExcp.printStackTrace(VaultTrace._ps);
                      VaultTrace.println( "  ===========================================================");

                      // A failure to close a statement is reported as a database error even though
                      // all rows were already read, and the gathered list is not returned.
                      releaseDBConnection();
                      l_CO_DBConnection = null;
                      l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                      ENOVIVaultError.VAULT_E_DBERROR);
                      throw l_CO_Excp;
                  }
            }

            if( 1 == l_nvStatement02Prepared)
            {
                try
                {
                    l_PS_Statement02.close();

                } catch( SQLException SQLExcp)
                  {
                      l_ST_SQLState = SQLExcp.getSQLState();
                      l_ST_Message  = SQLExcp.getMessage();
                      l_nvErrCode   = SQLExcp.getErrorCode();

                      VaultTrace.println( "  ===========================================================");
                      VaultTrace.println( "  ERROR: close prepared statement02 failed!!!");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      VaultTrace.println( "  ERROR: Error type : <SQLException>");
                      VaultTrace.println( "  ERROR: SQLState   : <" + l_ST_SQLState + ">");
                      VaultTrace.println( "  ERROR: Message    : <" + l_ST_Message  + ">");
                      VaultTrace.println( "  ERROR: Vendor code: <" + l_nvErrCode   + ">");
                      VaultTrace.println( "  ERROR: Stack trace: ");
                      VaultTrace.println( "  -----------------------------------------------------------");
                      SQLExcp.printStackTrace(VaultTrace._ps);
                      VaultTrace.println( "  ===========================================================");

                      releaseDBConnection();
                      l_CO_DBConnection = null;
                      l_CO_Excp = new ENOVIVaultError(SQLExcp.toString(),
                                                      ENOVIVaultError.VAULT_E_DBERROR);
                      throw l_CO_Excp;
                  }
            }

            // Normal path: the connection is released only after both statements are closed.
            releaseDBConnection();
            l_CO_DBConnection = null;

        } finally {
            // endMethod runs in finally, so it pairs with beginMethod even when an error is
            // thrown.
            VaultTrace.endMethod("VSDataSource::getUpdatedDocs(VaultTimestamp, iTimestamp)");
        }
        return l_RETURN_DOCLIST;

      } catch( Throwable l_CO_Thrown)
        {
            // passes any throwable on unchanged
            throw rethrow$(l_CO_Thrown);
        }
    }
}
