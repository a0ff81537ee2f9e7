/*
 * Runs FDBDataManager against a small H2 in-memory table and checks the main query paths. These
 * cover the explicit constructors, bound parameters, one-row queries, and how a failed query is
 * reported. They also cover the debug output and profiles read from an XML settings file. The
 * static helpers makeTable and manager are shared with FDBFieldsTest and ConnectionSourceTest.
 */
package fensarix.database;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

public class FDBDataManagerTest
{
   /**  Make table t in the named in-memory database and return its URL.  */
   static String makeTable(String db)
      throws SQLException
   {
      // DB_CLOSE_DELAY=-1 keeps the in-memory database after the connection below is closed, so
      // the table is still there when the manager connects later.
      String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
      Connection conn = DriverManager.getConnection(url, "sa", "");
      Statement stmt = conn.createStatement();
      stmt.execute("CREATE TABLE t (id INT, name VARCHAR(20), flag VARCHAR(5), amount DOUBLE)");
      // Row 2 has a NULL flag; FDBFieldsTest relies on it to test how NULL is read.
      stmt.execute("INSERT INTO t VALUES (1, 'one', 'yes', 1.5), (2, 'two', NULL, 2.5)");
      conn.close();
      return url;
   }

   static FDBDataManager manager(String db)
      throws SQLException
   {
      // Pooling is on, with size 2 and load limit 2.
      return new FDBDataManager("org.h2.Driver", makeTable(db), "sa", "", false, true, 2, 2, null);
   }

   @Test
   public void queryWithExplicitSettings()
      throws Exception
   {
      FDBRowSet rs = manager("explicit").executeQuery(new FDBSQLQuery("SELECT id, name FROM t ORDER BY id"));
      assertTrue(rs.next());
      assertTrue(rs.isFirst());
      // "NAME" finds the column selected as name, so column lookup ignores case.
      assertEquals("one", rs.getFields().getString("NAME"));
      assertTrue(rs.next());
      assertFalse(rs.isFirst());
      assertEquals(2, rs.getFields().getInt("id"));
      assertFalse(rs.next());
      assertTrue(rs.isAfterLast());
      rs.close();

      // Ten-argument form with pooling off, which must still run a plain query.
      FDBDataManager dm = new FDBDataManager("org.h2.Driver", makeTable("tenArguments"), "sa", "",
                                             false, false, 1, 1, 0L, null);
      assertEquals(2, dm.executeOneRowQuery(new FDBSQLQuery("SELECT COUNT(*) AS n FROM t")).getInt("n"));
   }

   @Test
   public void queryWithBoundValues()
      throws Exception
   {
      FDBSQLQuery query = new FDBSQLQuery("SELECT name FROM t WHERE id > ? AND amount > ?");
      // A query counts as prepared only once it has a bound value.
      assertFalse(query.isPreparedStatement());
      query.addBind(Integer.valueOf(0));
      query.addBind(Double.valueOf(2.0));
      assertTrue(query.isPreparedStatement());

      // Only row 2 passes id > 0 and amount > 2.0, since its amount is 2.5 and row 1's is 1.5.
      FDBRowSet rs = manager("binds").executeQuery(query);
      assertTrue(rs.next());
      assertEquals("two", rs.getFields().getString("name"));
      assertFalse(rs.next());
      rs.close();
   }

   @Test
   public void oneRowQueryGivesFirstRowOrNull()
      throws Exception
   {
      FDBDataManager dm = manager("oneRow");
      assertEquals("one", dm.executeOneRowQuery(new FDBSQLQuery("SELECT name FROM t ORDER BY id")).getString("name"));
      // A query with no rows gives null, not an empty field set.
      assertNull(dm.executeOneRowQuery(new FDBSQLQuery("SELECT name FROM t WHERE id = 3")));
   }

   @Test
   public void failingQueryThrowsAndManagerStaysUsable()
      throws Exception
   {
      FDBDataManager dm = manager("failing");
      try
      {
         dm.executeQuery(new FDBSQLQuery("SELECT nothing FROM t", "bad column"));
         fail("no FDBSQLException");
      }
      catch (FDBSQLException ex)
      {
         // The exception carries the query's description as its message, the SQL text, the error
         // code and the underlying SQLException.
         assertEquals(FDBErrorCode.E_FDB_QUERYERROR, ex.getID());
         assertEquals("bad column", ex.getMessage());
         assertEquals("SELECT nothing FROM t", ex.getQuery());
         assertNotNull(ex.getSQLException());
      }
      // The manager must still answer a query after one has failed.
      assertEquals(1, dm.executeOneRowQuery(new FDBSQLQuery("SELECT MIN(id) AS id FROM t")).getInt("id"));
   }

   @Test
   public void debugOutputShowsEachQuery()
      throws Exception
   {
      FDBDataManager dm = manager("debug");
      dm.setDebugging(true);
      FDBSQLQuery described = new FDBSQLQuery("SELECT name FROM t WHERE id = ?", "name by id");
      described.addBind(Integer.valueOf(2));

      PrintStream out = System.out;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // System.out is swapped for a buffer to capture the debug printing. The finally block
      // restores it even if a query throws.
      System.setOut(new PrintStream(buffer, true));
      try
      {
         dm.executeOneRowQuery(described);
         dm.executeOneRowQuery(new FDBSQLQuery("SELECT COUNT(*) FROM t"));
      }
      finally
      {
         System.setOut(out);
      }
      String printed = buffer.toString();
      assertTrue(printed.contains("Time: "));
      // A described query is printed with its description in quotes followed by a colon; one with
      // an empty description shows "(Unidentified Query):" instead.
      assertTrue(printed.contains("\"name by id\":"));
      assertTrue(printed.contains("SELECT name FROM t WHERE id = ?"));
      // The bound value is printed as "Bind 1: 2", numbered from 1 like JDBC parameters.
      assertTrue(printed.contains("Bind 1: 2"));
      assertTrue(printed.contains("(Unidentified Query):"));
      assertTrue(printed.contains("Execution time (msec): "));
   }

   @Test
   public void profilesComeFromTheSettingsFile()
      throws Exception
   {
      // XMLFile is a static path that every profile lookup uses. It is saved here and restored in
      // the finally block so other tests read the usual file.
      String file = XMLUtilities.XMLFile;
      XMLUtilities.XMLFile = "src/test/resources/testconnections.xml";
      try
      {
         // Profile names come back in the order the file lists them.
         assertEquals(Arrays.asList("plain", "custom", "missingFactory"), XMLUtilities.getAvailableProfileNames());

         // Creates the table that the plain profile's count query reads.
         makeTable("profile");
         FDBDataManager dm = FDBDataManager.getInstanceUsingProfile("plain");
         assertTrue(dm.isDebugging());
         assertTrue(dm.isPooling());
         assertEquals(2, dm.executeOneRowQuery(new FDBSQLQuery("SELECT COUNT(*) AS n FROM t")).getInt("n"));

         try
         {
            // An unknown profile is rejected with an IllegalArgumentException whose message names
            // it.
            FDBDataManager.getInstanceUsingProfile("absent");
            fail("absent profile accepted");
         }
         catch (IllegalArgumentException ex)
         {
            assertTrue(ex.getMessage().contains("absent"));
         }

         // a profile that names its own factory runs through it
         dm = FDBDataManager.getInstanceUsingProfile("custom");
         assertEquals(1, dm.executeOneRowQuery(new FDBSQLQuery("SELECT 1 AS one")).getInt("one"));
         ConnectionSourceTest.CountingFactory factory =
            (ConnectionSourceTest.CountingFactory)dm.getConnectionFactory();
         // The custom profile's factory is a CountingFactory, which lent and got back exactly one
         // connection for the one-row query.
         assertEquals(1, factory.m_handedOut);
         assertEquals(1, factory.m_handedBack);
         try
         {
            FDBDataManager.getInstanceUsingProfile("missingFactory");
            fail("missing factory class accepted");
         }
         catch (RuntimeException ex)
         {
            // A profile naming a factory class that cannot be loaded fails with a RuntimeException
            // whose message names that class.
            assertTrue(ex.getMessage().contains("NoSuchFactory"));
         }
      }
      finally
      {
         XMLUtilities.XMLFile = file;
      }
   }
}
