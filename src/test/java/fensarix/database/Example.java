package fensarix.database;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Opens the "example" profile of dataconnections.xml, makes a small table and reads it back
 * through FDBDataManager.
 */
public class Example
{
   public static void main(String[] args)
      throws Exception
   {
      FDBDataManager dm = FDBDataManager.getInstanceUsingProfile("example");

      // The library only runs queries, so the table is made with plain JDBC on a connection
      // borrowed from the manager's factory.
      Connection conn = dm.getConnectionFactory().getConnection();
      Statement stmt = conn.createStatement();
      stmt.execute("CREATE TABLE fruit (id INT, name VARCHAR(20), price DOUBLE)");
      stmt.execute("INSERT INTO fruit VALUES (1, 'apple', 0.5), (2, 'pear', 0.75), (3, 'plum', 1.25)");
      stmt.close();
      // Given back through the factory rather than closed, as its contract asks.
      dm.getConnectionFactory().returnConnection(conn);

      FDBSQLQuery query = new FDBSQLQuery("SELECT id, name, price FROM fruit WHERE price < ? ORDER BY id",
                                          "fruit under a price");
      // Binds the single '?'; rows 1 and 2 (0.5, 0.75) pass, plum at 1.25 does not.
      query.addBind(Double.valueOf(1.0));
      FDBRowSet rs = dm.executeQuery(query);
      while (rs.next())
      {
         FDBFields flds = rs.getFields();
         System.out.println(flds.getInt("id") + " " + flds.getString("name") + " " + flds.getDouble("price"));
      }
      // Closing the row set hands its connection back.
      rs.close();

      // Gives 3 after the inserts above.
      FDBFields one = dm.executeOneRowQuery(new FDBSQLQuery("SELECT COUNT(*) AS n FROM fruit"));
      System.out.println("rows in fruit: " + one.getInt("n"));
   }
}
