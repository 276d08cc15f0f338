package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps JDBC statements and result sets open between calls, so that one query can be read in
 * several batches.
 */
public class VSDataSource implements IVSDataSource
{
	protected                  IVSDBCnxPool _IVSDBCnxPool                = null;

	/**
	 * When set, a full path containing this text is taken as existing without looking at the file
	 * system.
	 */
	protected                  String       _vpmCGIBinPattern            = null;
	
	// Members used to deal with  prepareStatement/resultSet context preservation
	//
	protected                  VSHTable     _ResultSetColl               = null;  // Instances of java.sql.ResultSet
	/**
	 * Filled together with _ResultSetColl under the same key, so the statement stays open for as
	 * long as its result set is being read.
	 */
	protected                  VSHTable     _StatementColl               = null;  // Instances of java.sql.PreparedStatement
	
	
/******************************************************************************
   OnlyMethods   VSDataSource 
 ******************************************************************************/

	public synchronized Enumeration getDocuments	(	int      FetchSize,
								   										String   AliasName,
								   										byte[]   OIdResultSet
								   									)	throws ENOVIVaultError
	{

		// Returns the next batch of at most FetchSize documents for the paged query identified by
		// OIdResultSet. The first call with a given key prepares and runs the query; later calls
		// with the same key continue from the stored cursor. AliasName is read only on that first
		// call. For example, with FetchSize 100 and 250 matching rows, the calls return 100, 100
		// and then 50 rows, and the third call frees the cursor. With exactly 200 rows, a third
		// call is needed: it returns an empty batch and does the cleanup.
		final String DT_METHOD = "VSDataSource::getDocuments(FetchSize, AliasName, OIdResultSet)";
		VaultTrace.beginMethod(DT_METHOD);

		Connection		   myConnection     = null;
		ResultSet		     myResultSet      = null;
		PreparedStatement  myPrepStm        = null;
		byte[]			     DocOId			      = null;
		String			     strSQLStatement  = null;
		String			     ResultKeyString  = null;

		VaultTimestamp   DataTimestamp    = null;
		Vector           Documents      = null;
		Enumeration      DocumentsEnum  = null;

		try
		{
			VaultTrace.println("  Fetch size: <" + FetchSize + ">");
			// Method useage checking...
			if (null == OIdResultSet)
			{
				VaultTrace.println("  ERROR: VSDataSource::getDocuments: <VAULT_E_INVALIDMETHODUSE>");
				throw new ENOVIVaultError ("ERROR: VSDataSource::getDocuments: <VAULT_E_INVALIDMETHODUSE>",
                                           ENOVIVaultError.VAULT_E_INVALIDMETHODUSE
                                          );
			}

			// This string is the key for both collections, so every call that continues a query
			// must pass the same OId bytes.
			ResultKeyString = VaultServices.seqToString(OIdResultSet);

			VaultTrace.println("  Result set OId: <" + ResultKeyString + ">");
			// No stored cursor means this is the first call for this key, or the last batch
			// already closed it.
			myResultSet = (ResultSet) _ResultSetColl.get(ResultKeyString);
			if (null == myResultSet)
			{
				// The connection is kept after this call returns. It is released only when a batch
				// comes back short, or when an error occurs.
				myConnection = getDBConnection();

				if (null == AliasName)
				{
					// The schema name is upper-cased before it is put into the table name.
					strSQLStatement =               "SELECT OID, CREATIONDATE FROM "  + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT";
				}
				else
				{
					strSQLStatement =               "SELECT OID, CREATIONDATE FROM "  + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE ALIASNAME=?";
				}
				VaultTrace.println("  SELECT statement: <" + strSQLStatement + ">");

				try
				{
					myPrepStm = myConnection.prepareStatement(strSQLStatement);	
					
					// Saving  java.sql.preparedStatement for next calls
					//
					_StatementColl.put(ResultKeyString, myPrepStm);
					VaultTrace.println("  INFO: JDBC statement added to collection.");
				}
				catch (SQLException se)
                {
					// The error details go to standard output, while the stack trace goes to the
					// trace stream.
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");
					System.out.println (Thread.currentThread().getName() + "  ERROR: prepareStatement creation failed!!!");
					System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + myConnection.toString() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
					System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					se.printStackTrace(VaultTrace._ps);
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");

					// The statement was never stored, so only the connection has to be given back
					// here.
					releaseDBConnection();
					myConnection = null;

                    throw new ENOVIVaultError	(	se.toString(),
                    							    ENOVIVaultError.VAULT_E_DBERROR 
                    						);
                }

				if (null != AliasName)
				{
					try
					{
						myPrepStm.setString	(	1,
												AliasName
	  										);	
					}
					catch (SQLException se)
                    {
						System.out.println (Thread.currentThread().getName() + "  ===========================================================");
						System.out.println (Thread.currentThread().getName() + "  ERROR: prepareStatement set parameters failed!!!");
						System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" +   myConnection.toString() + ">");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
						System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
						System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
						System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
						se.printStackTrace(VaultTrace._ps);
						System.out.println (Thread.currentThread().getName() + "  ===========================================================");

						// If Statement failed, Prepared statement and connection are closed
                        //
						try
						{
						   // Preventive Statement retrieval in Container/hashtable
						   //
						   _StatementColl.remove(ResultKeyString);
						   // It is removed from the collection before it is closed, so the
						   // collection never hands out a closed statement.
						   myPrepStm.close();
						   myPrepStm = null;
						}
						catch (SQLException se2) {;}

						releaseDBConnection();
						myConnection = null;
						
	                    throw new ENOVIVaultError	(	se.toString(),
                        			                    ENOVIVaultError.VAULT_E_DBERROR
                          					        );
                    }
				}
							
				try
				{
					// The result set is stored only after the query succeeds. If the query fails,
					// only the statement entry has to be undone.
					myResultSet = myPrepStm.executeQuery();

					// Saving ResultSet for next calls
					//
					_ResultSetColl.put(ResultKeyString, myResultSet);
					VaultTrace.println("  INFO: result set added to collection.");
				}	
				catch (SQLException se)
                {
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");
					System.out.println (Thread.currentThread().getName() + "  ERROR: executeQuery failed!!!");
					System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" +   myConnection.toString() + ">");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
					System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
					System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
					System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
					se.printStackTrace(VaultTrace._ps);
					System.out.println (Thread.currentThread().getName() + "  ===========================================================");

					try
					{
						// Preventive Statement retrieval in Container/hashtable
						//
						myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
						if (null != myPrepStm)
						{
    						myPrepStm.close();
						}
						myPrepStm = null;
					}
	                catch (SQLException se2) 
					{

					}
										
					releaseDBConnection();
					myConnection = null;

		            throw new ENOVIVaultError	(	se.toString(),
                           	                        ENOVIVaultError.VAULT_E_DBERROR
		            						);
				}
			}
			else
			{
				VaultTrace.println("  INFO: result set found in collection.");
			}

			try
			{

				// With a FetchSize of zero or less, no row is read and the batch is not treated as
				// short. The cursor and the connection then stay open.
				Documents = new Vector();

				// Size is checked first so that no row is consumed once the batch is full
				while	(	Documents.size() < FetchSize
                            &&
                            true == myResultSet.next()
                        )
				{
					VaultTrace.println ("  INFO: fetch data from resultset.");
					// OID
					//
					DocOId =                      myResultSet.getBytes	(1);
					   
					//
					// CREATIONDATE
					//

					DataTimestamp =               new VaultTimestamp (myResultSet.getTimestamp(2));
					
					if (null != DocOId)
					{
						VaultTrace.println ("  INFO: Document OId value : <" + VaultServices.seqToString(DocOId) + ">");
					}
					else
					{
						VaultTrace.println ("  INFO: Document OId is NULL.");
					}

					if (null != DataTimestamp)
					{
						VaultTrace.println ("  INFO: Document Creation Timestamp: <" + DataTimestamp.toString() + ">");
					}
					else
					{
						VaultTrace.println ("  INFO: Document Creation Timestamp is null.");
					}

					
					// Only the OId and the creation timestamp are filled. Every other attribute is
					// left null or -1.
					Documents.addElement	(	new VSDocMandAttHolder	(	
					                                                    DocOId,
													                    null,
													                    null,        
																		null,
																		null,
																		-1 ,         
																		null,
													                    null,
											                            null,														
											                            DataTimestamp,
									                                    null,    
																		null,
																		null,
																		-1
																            )
											 );
				}
				VaultTrace.println ("  INFO: end of fetch from result set."); 

				// A short batch means the cursor has run out, so the query is freed here. A full
				// batch keeps everything open, even when no row is left.
				if (Documents.size() < FetchSize)
				{
					_ResultSetColl.remove(ResultKeyString);
					myResultSet.close();
					myResultSet = null;
					VaultTrace.println("  INFO: result set closed and removed from collection.");
				}

				DocumentsEnum = Documents.elements();
			}	
			catch (SQLException se)
            {
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");
				System.out.println (Thread.currentThread().getName() + "  ERROR: close result set failed!!!");
				System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
				System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");

                try
                {
					if (null != myResultSet)
					{
						myResultSet.close();
						myResultSet = null;
					}
				}
                catch (SQLException se2) 
                {
                    
                }

				// Preventive Statement retrieval in Container/hashtable
				//
				try
				{
					// On a read failure, the statement and the result set are both dropped, so the
					// next call with this key starts a new query.
					myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
					if (null != myPrepStm)
					{
    					myPrepStm.close();
					}
					myPrepStm = null;
				}
                catch (SQLException se2) 
				{

				}

				releaseDBConnection();
				myConnection = null;

                throw new ENOVIVaultError	(	se.toString(),
											    ENOVIVaultError.VAULT_E_DBERROR
							              );
			}

			try
			{
				// This is the same end-of-data test as above. The statement is closed only after
				// its result set.
				if (Documents.size() < FetchSize)
				{
					myPrepStm = (PreparedStatement) _StatementColl.remove(ResultKeyString);
					if (null != myPrepStm)
					{
						myPrepStm.close();
						VaultTrace.println("  INFO: JDBC statement closed and removed from collection.");
					}
					myPrepStm = null;
				}
			}
			catch (SQLException se)
            {
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");
				System.out.println (Thread.currentThread().getName() + "  ERROR: close prepared statement failed!!!");
				System.out.println (Thread.currentThread().getName() + "  Time : <" + VSDBCnxPool.getStringTimestamp() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  DEBUG INFO: connection object reference: <" + myConnection.toString() + ">");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Error type : <SQLException>");
				System.out.println (Thread.currentThread().getName() + "  ERROR: SQLState   : <" + se.getSQLState() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Message    : <" + se.getMessage() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Vendor code: <" + se.getErrorCode() + ">");
				System.out.println (Thread.currentThread().getName() + "  ERROR: Stack trace: ");
				System.out.println (Thread.currentThread().getName() + "  -----------------------------------------------------------");
				se.printStackTrace(VaultTrace._ps);
				System.out.println (Thread.currentThread().getName() + "  ===========================================================");

				releaseDBConnection();
				myConnection = null;

                throw new ENOVIVaultError	(	se.toString(),
                       			                ENOVIVaultError.VAULT_E_DBERROR
                        				        );
            }

			if (	(null == Documents)
					||
					Documents.size() < FetchSize
				)
			{
				// The connection is held across batches and is given back only when the query has
				// finished.
				releaseDBConnection();
				myConnection = null;
			}

			return DocumentsEnum;
		}	
		finally
		{
			VaultTrace.endMethod(DT_METHOD);
		}
	} // Method getDocuments

	


	/**
	 * Returns true when FullPath names an existing regular file, or contains the configured VPM
	 * CGI-bin pattern. A null path gives false, and so does a directory. Any failure, including a
	 * runtime exception from the file checks, is rethrown as VAULT_E_IOERROR.
	 */
	public boolean isDocContentExist	(	String  FullPath																	) 
        										throws ENOVIVaultError
	{
		final String DT_METHOD = "VSDataSource::isDocContentExist()";
		VaultTrace.beginMethod(DT_METHOD);

		File	   file           = null;
			
		try
		{
			VaultTrace.println("  Document location: <" + FullPath + ">");
			if	(	null != FullPath																
				)														
			{
			    boolean FullPathIsVPM  = false;
			    if (_vpmCGIBinPattern != null)
			    {
    			    int     tmpLen         = FullPath.length();
    			    
    				// Support for JSP VPM : checking if the Full Path is a CGI-Bin
    				//	
    				if (FullPath.indexOf(_vpmCGIBinPattern, 0) != -1)
    				{
    					FullPathIsVPM = true;
    				}

    				if (FullPathIsVPM == true)
    				{
    					VaultTrace.println("  Document Full path indicates a vpm cgi-bin : " + FullPath);
    					// For a CGI-bin path, the file system is never checked.
    					return true;
    				}
    			}
			
				// Physical file is checked otherwise.
				//		
				file = new File	(	FullPath );
			
				if (null != file)
				{
					// Both checks are needed, because exists() alone is also true for a directory.
					if	(	file.exists()
							&&
							file.isFile()
						)
					{
						VaultTrace.println("  Doc exists and isFile OK.");
						return true;
					}
					else
					{
						VaultTrace.println("  NO doc content.");
						return false;
					}
				}
				else
				{
					VaultTrace.println("  NO doc content.");
					return false;
				}
			}
			else
			{
			    VaultTrace.println("  NO doc content.");
			    return false;
			}
		}
		catch (Throwable t)
		{
			VaultTrace.println("  ===========================================================");
			VaultTrace.println("  ERROR: isDocContentExist failed!!!");
			VaultTrace.println("  -----------------------------------------------------------");
			VaultTrace.println("  ERROR: Message    : <" + t.getMessage() + ">");
			VaultTrace.println("  ERROR: Stack trace: ");
			VaultTrace.println("  -----------------------------------------------------------");
			t.printStackTrace(VaultTrace._ps);
			VaultTrace.println("  ===========================================================");

			// Every Throwable, not only I/O errors, is reported to the caller with the I/O error
			// code.
			throw new ENOVIVaultError	(	t.toString(),
											ENOVIVaultError.VAULT_E_IOERROR
								   );
		}
		finally
		{
			VaultTrace.endMethod(DT_METHOD);
		}
	} // Method isDocContentExist

}
