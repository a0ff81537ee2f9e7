/*
 * Reads FDBFields values from H2 rows. It checks type conversion, NULL handling, lookups of
 * missing columns with and without defaults, and the text that getBoolean accepts. It also checks
 * how added fields and copies behave. Rows come from FDBDataManagerTest's table t, where row 2 has
 * a NULL flag.
 */
package fensarix.database;

import static org.junit.Assert.*;

import org.junit.Test;

public class FDBFieldsTest
{
   @Test
   public void gettersReadTheRow()
      throws Exception
   {
      FDBFields flds = FDBDataManagerTest.manager("getters").executeOneRowQuery(
         new FDBSQLQuery("SELECT id, name, amount, 3000000000 AS big FROM t ORDER BY id"));
      assertEquals("one", flds.getString("Name"));
      assertEquals(1, flds.getInt("id"));
      assertEquals(1, flds.getInteger("id"));
      assertEquals(3000000000L, flds.getLong("big"));
      assertEquals((short)1, flds.getShort("id"));
      assertEquals(1.5, flds.getDouble("amount"), 0.0);
      // An id of 1 reads as true both as a number and through getBoolean.
      assertTrue(flds.getBooleanFromLong("id"));
      assertTrue(flds.getBoolean("id"));
   }

   @Test
   public void missingNullAndDefaultValues()
      throws Exception
   {
      FDBFields flds = FDBDataManagerTest.manager("missing").executeOneRowQuery(
         new FDBSQLQuery("SELECT flag, amount FROM t WHERE id = 2"));
      // NULL reads as empty, zero or false
      assertEquals("", flds.getString("flag"));
      // Every getter reads a NULL column as empty, zero or false rather than failing.
      assertEquals(0, flds.getInt("flag"));
      assertEquals(0L, flds.getLong("flag"));
      assertEquals(0.0, flds.getDouble("flag"), 0.0);
      assertFalse(flds.getBoolean("flag"));
      assertFalse(flds.getBooleanFromLong("flag"));
      try
      {
         // A column that is not in the row throws IllegalArgumentException when no default is
         // given.
         flds.getString("absent");
         fail("missing column found");
      }
      catch (IllegalArgumentException ex)
      {
      }
      assertEquals("x", flds.getString("absent", "x"));
      assertEquals(4, flds.getInt("absent", 4));
      assertEquals(4, flds.getInteger("absent", 4));
      assertEquals(5L, flds.getLong("absent", 5L));
      assertEquals((short)6, flds.getShort("absent", (short)6));
      assertEquals(7.5, flds.getDouble("absent", 7.5), 0.0);
      assertTrue(flds.getBoolean("absent", true));
      assertTrue(flds.getBooleanFromLong("absent", true));
      // a default is for a missing column only
      assertEquals(2.5, flds.getDouble("amount", 7.5), 0.0);

      // once fields are added, a missing column reads as empty
      flds.add(null, null);
      assertEquals("", flds.getString("absent"));
   }

   @Test
   public void booleanTextRules()
      throws Exception
   {
      FDBFields flds = FDBDataManagerTest.manager("booleans").executeOneRowQuery(
         new FDBSQLQuery("SELECT 'Yes' AS y, 'true' AS tr, ' On ' AS o, '+' AS p, '-3' AS n,"
                         + " '0' AS z, 'no' AS f, 'off' AS x FROM t WHERE id = 1"));
      // getBoolean accepts case-insensitive words after trimming, as in " On ". It also accepts
      // "+" and any nonzero number such as "-3".
      String[] trueColumns = {"y", "tr", "o", "p", "n"};
      for (int i=0; i<trueColumns.length; ++i)
         assertTrue(trueColumns[i], flds.getBoolean(trueColumns[i]));
      // "0", "no" and "off" all read as false.
      String[] falseColumns = {"z", "f", "x"};
      for (int i=0; i<falseColumns.length; ++i)
         assertFalse(falseColumns[i], flds.getBoolean(falseColumns[i]));
      assertTrue(flds.getBooleanFromLong("n"));
      assertFalse(flds.getBooleanFromLong("z"));
   }

   @Test
   public void addAndCopyFields()
      throws Exception
   {
      FDBDataManager dm = FDBDataManagerTest.manager("addCopy");
      FDBFields first = dm.executeOneRowQuery(new FDBSQLQuery("SELECT id, name FROM t WHERE id = 1"));
      FDBRowSet rs = dm.executeQuery(new FDBSQLQuery("SELECT id, name FROM t WHERE id = 2"));
      assertTrue(rs.next());
      FDBFields second = rs.getFields();

      FDBFields plain = new FDBFields(second);
      // With an empty prefix, the added row's name hides the row's own name.
      plain.add(first, "");
      // added fields win over the row's own
      assertEquals("one", plain.getString("name"));

      FDBFields prefixed = new FDBFields(second);
      // The prefix is matched without regard to case and only as a leading part, so "id_first"
      // finds nothing. Because fields were added, it reads as empty instead of throwing.
      prefixed.add(first, "First_");
      assertEquals("two", prefixed.getString("name"));
      assertEquals("one", prefixed.getString("first_name"));
      assertEquals(1, prefixed.getInt("FIRST_ID"));
      assertEquals("", prefixed.getString("id_first"));

      // the copy re-reads the current row and leaves out added fields
      FDBFields copy = new FDBFields(prefixed);
      assertEquals(2, copy.getInt("id"));
      try
      {
         copy.getString("first_name");
         fail("added field copied");
      }
      catch (IllegalArgumentException ex)
      {
      }
      rs.close();
   }
}
