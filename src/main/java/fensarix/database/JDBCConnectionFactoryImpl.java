package fensarix.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The default connection factory. Built from settings, it takes connections from the
 * ConnectionPool for those settings, looked up at each call so that a closed pool is replaced.
 * Built from a connection, it hands out that one connection and leaves it open on return.
 */
public class JDBCConnectionFactoryImpl implements JDBCConnectionFactory
{
   private prtConnectionSettings m_settings = null;
   private Connection m_connection = null;

   /**  Keeps the settings only; no connection is opened until one is asked for.  */
   public JDBCConnectionFactoryImpl(prtConnectionSettings settings)
   {
      m_settings = settings;
   }

   /**  The connection belongs to the caller and is never closed here.  */
   public JDBCConnectionFactoryImpl(Connection conn)
   {
      m_connection = conn;
   }

   public Connection getConnection()
      throws SQLException
   {
      // A wrapped connection takes precedence; the settings are null in that case, so the pool
      // lookup must not be reached.
      if (m_connection != null)
         return m_connection;
      return ConnectionPoolManager.getPool(m_settings).getConnection();
   }

   public void returnConnection(Connection conn)
      throws SQLException
   {
      // Only pooled connections go back, and the pool is found again from the settings rather than
      // kept from getConnection.
      if (m_connection == null)
         ConnectionPoolManager.getPool(m_settings).returnConnection(conn);
   }
}
