package fensarix.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of the connections an FDBDataManager runs its queries on. Each connection handed out by
 * getConnection is given back through returnConnection once the manager is done with it.
 */
public interface JDBCConnectionFactory
{
   Connection getConnection()
      throws SQLException;

   /**
    * Expects a connection this factory handed out, once for each getConnection.
    */
   void returnConnection(Connection conn)
      throws SQLException;
}
