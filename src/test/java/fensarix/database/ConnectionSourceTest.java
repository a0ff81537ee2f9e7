/*
 * Checks each way an FDBDataManager can get connections against H2 in-memory databases: a caller's
 * open connection, a caller's factory, the default factory over a shared pool, and no pooling. A
 * counting factory records how many connections go out and come back. The pool tests read pool
 * size and load counts through ConnectionPoolManager, keyed by URL and user. They cover growth
 * past the load limit, shrinking on return, replacement of a broken connection, and rebuilding a
 * pool after it is closed.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

public class ConnectionSourceTest
{
   /**  A caller's factory: opens a connection per use, closes it on return and counts both.  */
   public static class CountingFactory implements JDBCConnectionFactory
   {
      /**
       * Both counters are left package-visible so tests, including FDBDataManagerTest, can read
       * them after queries run.
       */
      int m_handedOut = 0;
      int m_handedBack = 0;

      public Connection getConnection()
         throws SQLException
      {
         ++m_handedOut;
         return DriverManager.getConnection("jdbc:h2:mem:counting", "sa", "");
      }

      public void returnConnection(Connection conn)
         throws SQLException
      {
         ++m_handedBack;
         conn.close();
      }
   }

   private static final FDBSQLQuery ONE = new FDBSQLQuery("SELECT 1 AS one");

   /**
    * Each test passes its own database name, so each gets a separate pool; pools are looked up by
    * URL and user.
    */
   private static FDBDataManager pooled(String db, int size, int limit)
   {
      return new FDBDataManager("org.h2.Driver", "jdbc:h2:mem:" + db, "sa", "", false, true, size, limit, null);
   }

   @Test
   public void existingConnectionStaysOpen()
      throws Exception
   {
      Connection conn = DriverManager.getConnection(FDBDataManagerTest.makeTable("existing"), "sa", "");
      FDBDataManager dm = FDBDataManager.getInstanceUsingConnection(conn);
      assertEquals(2, dm.executeOneRowQuery(new FDBSQLQuery("SELECT COUNT(*) AS n FROM t")).getInt("n"));
      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
      assertFalse(conn.isClosed());
      // The check is on the prefix because makeTable appends ";DB_CLOSE_DELAY=-1" to the URL.
      assertTrue(dm.getDBURL().startsWith("jdbc:h2:mem:existing"));
      // Expects "SA", the user name as H2 reports it, not the lowercase "sa" passed in.
      assertEquals("SA", dm.getUsername());
      conn.close();
   }

   @Test
   public void callersFactoryGetsEachConnectionBack()
      throws Exception
   {
      CountingFactory factory = new CountingFactory();
      FDBDataManager dm = FDBDataManager.getInstanceUsingFactory(factory);
      assertEquals("SA", dm.getUsername());
      FDBRowSet rs = dm.executeQuery(ONE);
      // While the row set is open, two connections have gone out but only one has come back; the
      // query's connection stays out until close.
      assertEquals(2, factory.m_handedOut);
      assertEquals(1, factory.m_handedBack);
      rs.close();
      assertEquals(2, factory.m_handedBack);

      prtConnectionSettings settings = new prtConnectionSettings("org.h2.Driver", "jdbc:h2:mem:impl", "sa", "",
                                                                 false, true, null);
      dm = FDBDataManager.getInstanceUsingFactory(new JDBCConnectionFactoryImpl(settings));
      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
      // A pool built from settings that give no size reports eight load counts, all zero once the
      // one-row query has returned its connection.
      assertArrayEquals(new int[8], ConnectionPoolManager.getPool("jdbc:h2:mem:impl", "sa").getLoadStats());
   }

   @Test
   public void poolGrowsAtTheLoadLimitAndShrinksBack()
      throws Exception
   {
      JDBCConnectionFactory factory = pooled("grow", 1, 1).getConnectionFactory();
      // With size 1 and load limit 1, the second request cannot share the first connection, so the
      // pool adds a second.
      Connection first = factory.getConnection();
      Connection second = factory.getConnection();
      assertNotSame(first, second);
      ConnectionPool pool = ConnectionPoolManager.getPool("jdbc:h2:mem:grow", "sa");
      assertEquals(2, pool.getConnectionsInPool());
      assertArrayEquals(new int[] {1, 1}, pool.getLoadStats());

      factory.returnConnection(first);
      factory.returnConnection(second);
      // Returning both shrinks the pool back to one: the first is closed and the second is kept
      // open.
      assertEquals(1, pool.getConnectionsInPool());
      assertArrayEquals(new int[] {0}, pool.getLoadStats());
      assertTrue(first.isClosed());
      assertFalse(second.isClosed());
   }

   @Test
   public void brokenConnectionIsRecycledAndBadQueryIsNot()
      throws Exception
   {
      FDBDataManager dm = pooled("recycle", 1, 8);
      // The cast to FDBPooledConnection exposes the raw connection it wraps, so the test can close
      // that connection underneath the pool.
      FDBPooledConnection conn = (FDBPooledConnection)dm.getConnectionFactory().getConnection();
      Connection broken = conn.connection;
      broken.close();
      dm.getConnectionFactory().returnConnection(conn);

      // The query must still succeed, because the pool puts a fresh raw connection into the same
      // wrapper.
      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
      Connection recycled = conn.connection;
      assertNotSame(broken, recycled);
      assertFalse(recycled.isClosed());

      try
      {
         dm.executeQuery(new FDBSQLQuery("SELECT * FROM missing"));
         fail("bad query ran");
      }
      catch (FDBSQLException ex)
      {
         // An SQL error in the query itself leaves the wrapper's raw connection as it was.
         assertSame(recycled, conn.connection);
      }
      assertArrayEquals(new int[] {0}, ConnectionPoolManager.getPool("jdbc:h2:mem:recycle", "sa").getLoadStats());
   }

   @Test
   public void closedPoolIsReplacedOnNextUse()
      throws Exception
   {
      FDBDataManager dm = pooled("close", 1, 1);
      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
      ConnectionPool pool = ConnectionPoolManager.getPool("jdbc:h2:mem:close", "sa");
      ConnectionPoolManager.closePool("jdbc:h2:mem:close", "sa");
      // closePool removes the pool from the manager and empties it. The next query then builds a
      // new pool with one connection.
      assertNull(ConnectionPoolManager.getPool("jdbc:h2:mem:close", "sa"));
      assertEquals(0, pool.getConnectionsInPool());

      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
      ConnectionPool next = ConnectionPoolManager.getPool("jdbc:h2:mem:close", "sa");
      assertNotSame(pool, next);
      assertEquals(1, next.getConnectionsInPool());
      // The no-argument getPool reads the static m_objDataManager. It is cleared afterward so
      // other tests do not see this manager.
      ConnectionPoolManager.m_objDataManager = dm;
      assertSame(next, ConnectionPoolManager.getPool());
      ConnectionPoolManager.m_objDataManager = null;
   }

   @Test
   public void withoutPoolingEachConnectionIsClosedOnReturn()
      throws Exception
   {
      // The seven-argument constructor with pooling off hands out plain connections, not
      // FDBPooledConnection wrappers.
      FDBDataManager dm = new FDBDataManager("org.h2.Driver", "jdbc:h2:mem:unpooled", "sa", "", false, false, null);
      JDBCConnectionFactory factory = dm.getConnectionFactory();
      Connection first = factory.getConnection();
      Connection second = factory.getConnection();
      assertNotSame(first, second);
      assertFalse(first instanceof FDBPooledConnection);
      factory.returnConnection(first);
      assertTrue(first.isClosed());
      assertFalse(second.isClosed());
      factory.returnConnection(second);
      // The manager must still run queries after both borrowed connections have been closed.
      assertEquals(1, dm.executeOneRowQuery(ONE).getInt("one"));
   }
}
