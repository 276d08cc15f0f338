package com.lanvebex.enovaultserver.vdk0vaultserver;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIVaultError;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultServices;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Data source for vault documents. Every query uses _IVSDBCnxPool for its connection and for the
 * schema name. Each method traces begin and end, and every path hands its connection back before
 * returning.
 */
public class VSDataSource implements IVSDataSource
{
  ////////////////////////////////////////////////////////////////////////////////
  protected IVSDBCnxPool   _IVSDBCnxPool = null;
  /**
   * Passed as-is to removeFile when frozen files are removed, and may be null.
   */
  protected byte[]         _USOId        = null;
  ////////////////////////////////////////////////////////////////////////////////
  // Public services
  ////////////////////////////////////////////////////////////////////////////////
  public String getDocLocation(final byte[] byaOId) throws ENOVIVaultError
  {
    // Stays null unless a row was read, so null is the result for an unknown OId.
    String         sReturn   = null;
    Connection     con       = null;
    String         sPrepStmt = null;
    PreparedStatement stmt = null;
    ResultSet      rs        = null;
    String         sData     = null;

    VaultTrace.beginMethod("VSDataSource::getDocLocation()");

    try
    {
      // A document OId is 16 bytes long
      if( null == byaOId || 16 != byaOId.length )
      {
        final String sMessage = "ERROR: <VAULT_E_INVALIDMETHODUSE>" ;
        VaultTrace.println("  " + sMessage);
        throw(new ENOVIVaultError(sMessage, ENOVIVaultError.VAULT_E_INVALIDMETHODUSE));
      }
      con = getDBConnection();

      // The schema name is upper-cased and placed in the SQL text. Only the OId is bound as a
      // parameter.
      sPrepStmt = "SELECT " + "DOCLOCATION" + " FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";
      VaultTrace.println("  SELECT statement: <" + sPrepStmt + ">");

      try
      {
        // Prepared statement creation
        stmt = con.prepareStatement(sPrepStmt);
      } // try for creation
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // Failure paths call fireDBConnection, and success or no-row paths call
        // releaseDBConnection. con is nulled after each so the finally block does no further
        // connection work.
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try
      {
        stmt.setBytes(1, byaOId);
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // Errors while closing the statement are swallowed so the SQLException from setBytes is
        // the one reported.
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      try
      {
        rs = stmt.executeQuery( );
      }
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: executeQuery failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try
      {
        if( true != rs.next() )
        {
          VaultTrace.println("  WARNING: Document location not found in database!");
          // With no matching row, close errors are swallowed and the connection is released
          // normally. The result is null.
          try{ rs.close(); rs = null; stmt.close(); stmt = null; }catch(final SQLException ex){}
          releaseDBConnection();
          con = null;
          return(sReturn);
        }
        else
        {
          VaultTrace.println("  INFO: Document location found in database.");
        }
        // Only the first row is read. A null DOCLOCATION also yields null, so the caller cannot
        // tell it apart from a missing row.
        sData = rs.getString(1); // DOCLOCATION

        // If this close throws, the handler below closes the statement and fires the connection.
        rs.close(); rs = null;
        try{ stmt.close(); stmt = null; }
        catch(final SQLException ex)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: close prepared statement failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>" );
          {
            String sSQLState = ex.getSQLState();
            if( null == sSQLState ) sSQLState = "null";
            VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
          }
          {
            String sMessage  = ex.getMessage();
            if( null == sMessage ) sMessage = "null";
            VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
          }
          VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">" );
          VaultTrace.println("  ERROR: Stack trace: " );
          VaultTrace.println("  -----------------------------------------------------------");
          ex.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
          // A close failure here turns a completed read into VAULT_E_DBERROR, and the value in
          // sData is not returned. This ENOVIVaultError is not an SQLException, so it passes
          // through the handler below unchanged.
          fireDBConnection();
          con = null;
          throw(new ENOVIVaultError(ex.toString(),ENOVIVaultError.VAULT_E_DBERROR));
        }
        releaseDBConnection();
        con = null;
      } // try for execute
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: retrieve data from result set failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        fireDBConnection();
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      // Reached only after a row was read and the connection released. sData may still be null.
      sReturn = sData;
      VaultTrace.println("  Data retrieve from database dump: ");
      VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(byaOId) + ">" );
      VaultTrace.println("    doclocation            : <" + sReturn + ">" );
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::getDocLocation()");
    }
    return(sReturn);
  } // getDocLocation()

  public void deleteDoc(final byte[] byaOId) throws ENOVIVaultError
  {
    Connection        con       = null;
    String            sPrepStmt = null;
    PreparedStatement stmt      = null;
    int               iResult   = -1;

    VaultTrace.beginMethod("VSDataSource::deleteDoc");

    try
    {
      // The connection comes straight from the pool here, and the OId length is not checked as it
      // is in getDocLocation.
      con = _IVSDBCnxPool.getConnection();

      VaultTrace.println("  DBSchema: <" +  _IVSDBCnxPool.getDBSchema() + ">");

      sPrepStmt = "DELETE FROM " + _IVSDBCnxPool.getDBSchema().toUpperCase() + ".VAULTDOCUMENT WHERE OID=?";
      VaultTrace.println("  DELETE statement: <" + sPrepStmt + ">");

      try
      {
        // Prepared statement creation
        stmt = con.prepareStatement(sPrepStmt);
        VaultTrace.println("  After prepareStatement");
      } // try for creation
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement creation failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        // On failure the connection is fired, not released. The statement is closed first on the
        // later paths.
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      VaultTrace.println("  Data to delete dump: ");
      VaultTrace.println("    Doc OId              : <" + VaultServices.seqToString(byaOId) + ">" );

      try
      {
        stmt.setBytes(1, byaOId);
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement set parameters failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      try
      {
        // The update count is not checked, so deleting an OId that has no row completes normally.
        stmt.executeUpdate();
      } // try
      catch(final SQLException e)
      { 
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: prepareStatement executeUpdate failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = e.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = e.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        e.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        try{ stmt.close(); stmt = null; } catch(final SQLException ex){}
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(e.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      } // try

      // A close failure after the delete fires the connection before commit, so the delete is not
      // committed on this path.
      try{ stmt.close(); stmt = null; }
      catch(final SQLException ex)
      {
        VaultTrace.println("  ===========================================================");
        VaultTrace.println("  ERROR: close prepared statement failed!!!");
        VaultTrace.println("  -----------------------------------------------------------");
        VaultTrace.println("  ERROR: Error type : <SQLException>" );
        {
          String sSQLState = ex.getSQLState();
          if( null == sSQLState ) sSQLState = "null";
          VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
        }
        {
          String sMessage  = ex.getMessage();
          if( null == sMessage ) sMessage = "null";
          VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
        }
        VaultTrace.println("  ERROR: Vendor code: <" + ex.getErrorCode() + ">" );
        VaultTrace.println("  ERROR: Stack trace: " );
        VaultTrace.println("  -----------------------------------------------------------");
        ex.printStackTrace(VaultTrace._ps);
        VaultTrace.println("  ===========================================================");
        _IVSDBCnxPool.fireConnection(con);
        con = null;
        throw(new ENOVIVaultError(ex.toString(),ENOVIVaultError.VAULT_E_DBERROR));
      }

      try 
      {
        try
        {
          // The delete is committed only here. A commit failure is traced but not thrown, so the
          // method still returns normally and the connection is released rather than fired.
          con.commit();
          VaultTrace.println("  INFO: Database commit done.");
        }
        catch(final SQLException e)
        {
          VaultTrace.println("  ===========================================================");
          VaultTrace.println("  ERROR: Database commit failed!!!");
          VaultTrace.println("  -----------------------------------------------------------");
          VaultTrace.println("  ERROR: Error type : <SQLException>" );
          {
            String sSQLState = e.getSQLState();
            if( null == sSQLState ) sSQLState = "null";
            VaultTrace.println("  ERROR: SQLState   : <" + sSQLState + ">");
          }
          {
            String sMessage  = e.getMessage();
            if( null == sMessage ) sMessage = "null";
            VaultTrace.println("  ERROR: Message    : <" + sMessage   + ">");
          }
          VaultTrace.println("  ERROR: Vendor code: <" + e.getErrorCode() + ">" );
          VaultTrace.println("  ERROR: Stack trace: " );
          VaultTrace.println("  -----------------------------------------------------------");
          e.printStackTrace(VaultTrace._ps);
          VaultTrace.println("  ===========================================================");
        }

        _IVSDBCnxPool.releaseConnection(con);
        con = null;
      }
      catch(final ENOVIVaultError e)
      {
        VaultTrace.println("  ERROR: Error type : <ENOVIVaultError>: IVSDBCnxPool.releaseConnection failed!");
        // ignore the error!
        con = null; 
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::deleteDoc");
    }
  } // deleteDoc()

  public void frozeDocImg( final byte[] byaOId, final Vector vData) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::frozeDocImg");

    try
    {
      int iSize = 0;
      // A null or empty vData does nothing. Otherwise the same vector goes to getDocsLocation and
      // then to insertFrozenDoc, in that order.
      if( null != vData && vData.size() > 0 )
      {
        iSize = vData.size();
        getDocsLocation(vData);
        insertFrozenDoc(byaOId, vData);
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::frozeDocImg");
    }
  } // frozeDocImg()

  public void unfrozeDocImg( final byte[] byaOId, final Vector vData) throws ENOVIVaultError
  {
    VaultTrace.beginMethod("VSDataSource::unfrozeDocImg");

    try
    {
      int     iCatch  = 0;
      Vector  vCatch  = null;
      Vector  vCatch1 = null;
  
      // Entries are read from the frozen OId only when the caller passes no data. With caller
      // data, vCatch stays null and the loop below does not run.
      if( null == vData || vData.size() <= 0 )
      {
        vCatch = getDataFromFrozeOId(byaOId);
      }
  
      if( null != vCatch && vCatch.size() > 0 )
      {
        // The holders returned by getDataFromFrozeOId are passed to getDocsLocation before each
        // one's _svLocation is compared below.
        getDocsLocation(vCatch);
        Enumeration enu = vCatch.elements();
        if( null != enu )
        {
          while( true == enu.hasMoreElements() )
          {
            VSDocOIdLocationHolder docHolder = (VSDocOIdLocationHolder)enu.nextElement();
            // The rows deleted at the end of this iteration are still present when this count is
            // taken. A count above 1 keeps the file and skips any removal.
            if( getFrozeCount(docHolder._bvOId, docHolder._svFrozenLocation) > 1 )
            {
              docHolder._bvToBeRemoved = false;
            }
            else
            {
              if( null != docHolder._svFrozenLocation )
              {
                // A frozen location equal to the current location is kept. When the frozen
                // location is null, nothing is removed and _bvToBeRemoved is left as it was.
                if( null != docHolder._svLocation && true == docHolder._svFrozenLocation.equals(docHolder._svLocation) )
                {
                  docHolder._bvToBeRemoved = false;
                }
                else
                {
                  docHolder._bvToBeRemoved = true;
                  // Any exception from removeFile leaves this holder's rows in place, since they
                  // are deleted only after the file decision.
                  removeFile(docHolder._bvOId, docHolder._svFrozenLocation, _USOId, null);
                }
              }
            }
            // Rows are deleted for every holder with a non-null OId, whether or not its file was
            // kept.
            if( null != docHolder._bvOId ) this.deleteFrozeOIdRaws(docHolder._bvOId);
          }
        }
      }
    }
    finally
    {
      VaultTrace.endMethod("VSDataSource::unfrozeDocImg");
    }
  } // unfrozeDocImg()

} // class VSDataSource
