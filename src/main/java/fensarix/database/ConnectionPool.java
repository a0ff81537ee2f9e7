package fensarix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a list of pooled connections for one settings object and hands them out round-robin. Each
 * entry carries a load count, and no entry should go over m_loadLimit while a less loaded one
 * exists. The pool grows by one when every entry is at the limit, and shrinks back toward
 * m_poolSize as extra entries are returned with a load of zero.
 */
public final class ConnectionPool
{
   private prtConnectionSettings m_objSettings = null;
   private int m_loadLimit = 8;
   private int m_poolSize = 8;
   /**
    * Index of the entry handed out last. advanceIndex moves it forward before each use, so the
    * first entry handed out sits at index 1, not 0.
    */
   private int m_nextConnection = 0;
   private boolean m_debugReport = false;

   /* FDBPooledConnections */
   private List m_connectionPool = Collections.synchronizedList(new ArrayList());


   /**  Return current number of connections in pool.  */
   public int getConnectionsInPool()
   {
      return m_connectionPool.size();
   }


   /**  Return array of current load on each connection in pool.  */
   public synchronized int [] getLoadStats()
   {
      // Holds the pool's lock, which getConnection, returnConnection and drain also hold while they
      // grow or shrink the list, so the array size and the indexes agree.
      int [] retVal = new int[m_connectionPool.size()];
      for (int i=0; i<m_connectionPool.size(); ++i)
      {
         FDBPooledConnection entry = (FDBPooledConnection)m_connectionPool.get(i);
         retVal[i] = entry.load;
      }
      return retVal;
   }


   /**  Set pool maintenance loadLimit.  */
   public synchronized void setLoadLimit(int limit)
   {
      m_loadLimit = limit;
   }


   /**  Set pool maintenance poolSize.  */
   public synchronized void setPoolSize(int size)
   {
      m_poolSize = size;
   }


   protected ConnectionPool(prtConnectionSettings objSettings)
      throws SQLException
   {
      if (objSettings == null)
      {
         throw
            new IllegalArgumentException(
               "Null ConnectionSettings passed in to ConnectionPool constructor");
      }

      m_objSettings = objSettings;
      m_loadLimit = objSettings.getLoadLimit();
      m_poolSize = objSettings.getPoolSize();

      /* zero int means user didn't specify */
      if (m_loadLimit == 0)
         m_loadLimit = 8;
      if (m_poolSize == 0)
         m_poolSize = 8;

      // Opens m_poolSize connections right away. The first one that fails throws out of the
      // constructor, after the connections already opened are closed.
      try
      {
         fill();
      }
      catch (SQLException ex)
      {
         drain();
         throw ex;
      }
   }


   private void fill()
      throws SQLException
   {
      for (int i=0; i<m_poolSize; ++i)
      {
         Connection conn = openConnection();
         m_connectionPool.add(new FDBPooledConnection(conn, this));
      }
   }


   /**
    * Prints nothing unless m_debugReport is set. It writes one "(load)" per entry after a header
    * of URL plus username.
    */
   private void report()
   {
      if (m_debugReport)
      {
         System.out.println("ConnectionPool: " + m_objSettings.getDBURL()
                            + m_objSettings.getUsername());
         for (int i=0; i<m_connectionPool.size(); ++i)
         {
            System.out.print("("
                             + ((FDBPooledConnection)m_connectionPool.get(i)).load
                             + ") ");
         }
         System.out.print('\n');
      }
   }


   /**  Recycle connection by opening new connection to replace old connection,
        and closing old connection.  */
   protected void recycleConnection(FDBPooledConnection pooledConn)
      throws SQLException
   {
      if (m_objSettings.isPooling())
      {
         // Holds the list lock so the index lookup, the close and the swap of the connection all
         // happen while no other thread changes the list.
         synchronized (m_connectionPool)
         {
            int index = m_connectionPool.indexOf(pooledConn);

            if (index == -1)
            {
               throw new SQLException ("Connection doesn't belong to pool");
            }

            if (m_debugReport)
               System.out.println ("recycling bad connection from pool");

            try
            {
               report();
               // An error on close is only logged. A broken connection often cannot close cleanly,
               // and the replacement should still be opened.
               pooledConn.close();
            }
            catch (SQLException ex)
            {
               System.out.println("error closing bad connection : ");
               ex.printStackTrace();
            }

            /* if opening the replacement fails, the SQLException goes to the caller */
            // The same FDBPooledConnection object stays in the list with its load unchanged. Only
            // the wrapped connection is replaced, so callers holding the wrapper keep working.
            pooledConn.connection = openConnection();

         }
      }
   }


   private Connection openConnection()
      throws SQLException
   {
      try
      {
         // Loads the driver class by name on every open, so the driver can register itself with
         // DriverManager before getConnection runs.
         Class.forName(m_objSettings.getDBDriver());
      }
      catch (ClassNotFoundException e)
      {
         throw new SQLException("Cannot find database driver : " +
                                m_objSettings.getDBDriver());
      }
      return DriverManager.getConnection(m_objSettings.getDBURL(),
                                         m_objSettings.getUsername(),
                                         m_objSettings.getPassword());
   }


   /**  Increment m_nextConnection, accounting for bend in list.  */
   private int advanceIndex()
   {
      // An empty pool makes the modulo divide by zero and throw ArithmeticException. This happens
      // after drain, or with a pool size of zero or less.
      ++m_nextConnection;
      /* wrap around to the start of the list */
      m_nextConnection %= m_connectionPool.size();
      return m_nextConnection;
   }

   /**  Seek next entry in list that is less than m_loadLimit.  */
   private FDBPooledConnection seekNextEntryNotMaxed()
   {
      FDBPooledConnection entry = null;

      for (int i=0; i<m_connectionPool.size(); ++i)
      {
         // advance connection index
         advanceIndex();

         // get entry
         entry = (FDBPooledConnection)m_connectionPool.get(m_nextConnection);

         // test entry against load limit, return if less than max
         if (entry.load < m_loadLimit)
            return entry;
      }

      // connections are all maxed out, return whatever is last in list
      return entry;
   }


   /**  If there is an available connection return it.
        If not, add one to the pool and return it.  */
   synchronized Connection getConnection()
      throws SQLException
   {
      FDBPooledConnection pooledConn = null;

      if (m_objSettings.isPooling())
      {
         synchronized (m_connectionPool)
         {
             /* get connection from pool, advancing index to next connection */
             advanceIndex();
             pooledConn =
                (FDBPooledConnection)m_connectionPool.get(m_nextConnection);

             /* test if it is maxed */
             if (pooledConn.load >= m_loadLimit)
             {
                /* look for a connection under the load limit */
                pooledConn = seekNextEntryNotMaxed();
             }

             // This check is needed because seekNextEntryNotMaxed can return an entry that is
             // still at the limit.
             if (pooledConn.load >= m_loadLimit)
             {
                /* if pool is maxed out, expand pool by one */
                Connection conn = openConnection();
                pooledConn = new FDBPooledConnection(conn, this);
                // The new entry goes to the end of the list. Round-robin reaches it later, and
                // returnConnection can remove it once it is idle.
                m_connectionPool.add(pooledConn);

                if (m_debugReport)
                   System.out.println("Expanding pool : "
                                      + m_connectionPool.size());
             }

             // The load is raised while the list lock is held, so two callers cannot both see the
             // same entry as being under the limit.
             ++pooledConn.load;
             report();
         }
         return pooledConn;
      }
      else
      {
         // Without pooling, each call opens a new connection, and returnConnection closes it.
         return openConnection();
      }
   }


   /**  Return connection to pool by decrementing its load.
        If connection has load of zero and pool is above its
        initial size, close and remove it.  */
   synchronized void returnConnection(Connection objCon)
   {
      if (objCon == null)
         return;

      if (m_objSettings.isPooling())
      {
         synchronized (m_connectionPool)
         {
            // This lookup needs FDBPooledConnection equality to match the connection that
            // getConnection returned, which is the wrapper itself.
            int index = m_connectionPool.indexOf(objCon);

            if (index != -1)
            {
               FDBPooledConnection pooledConn =
                  (FDBPooledConnection)m_connectionPool.get(index);
               --pooledConn.load;

               // Only entries above m_poolSize are removed, and only once their load is back to
               // zero. Example: with a pool size of 8 and 10 entries, a returned entry at load 0
               // is closed and the pool drops to 9.
               if (m_connectionPool.size() > m_poolSize)
               {
                  if (pooledConn.load == 0)
                  {
                     m_connectionPool.remove(index);

                     try
                     {
                        report();
                        pooledConn.close();
                     }
                     catch (SQLException ex)
                     {
                     }
                     if (m_debugReport)
                     {
                        System.out.println ("Shrinking pool : "
                                            + m_connectionPool.size());
                     }
                  }
               }
            }
            else
            {
               System.err.print("Connection returned to pool that doesn't belong:");
               new Throwable().printStackTrace();
            }
         }
      }
      else
      {
         try
         {
            objCon.close();
         }
         catch (SQLException ex)
         {
         }
      }
   }


   /**  Close all connections and clear pool.  */
   protected void closeAllConnections()
   {
      if (m_objSettings.isPooling())
         drain();
   }


   /**
    * Runs drain when the pool is garbage collected, so connections still in the list get closed
    * even if closeAllConnections was never called.
    */
   protected void finalize()
   {
      if (m_objSettings.isPooling())
         drain();
   }


   private synchronized void
   drain()
   {
      synchronized (m_connectionPool)
      {
         // Errors while closing are ignored so that every connection gets a close attempt. The
         // list is cleared afterward either way.
         for (int i=0; i<m_connectionPool.size(); ++i)
         {
            try
            {
               ((FDBPooledConnection)m_connectionPool.get(i)).connection.close();
            }
            catch (SQLException ex)
            {
            }
         }
         m_connectionPool.clear();
      }
   }
}
