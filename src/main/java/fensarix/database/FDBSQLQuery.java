package fensarix.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A query's SQL text with an optional description and the values bound to its parameters, in
 * order. A query with bound values runs as a PreparedStatement.
 */
public final class FDBSQLQuery
{
   private final String m_strSQL;
   private final String m_strDescription;
   private final ArrayList m_binds = new ArrayList();

   public FDBSQLQuery(String sql)
   {
      this(sql, "");
   }

   public FDBSQLQuery(String sql, String description)
   {
      m_strSQL = sql;
      m_strDescription = description;
   }

   /**  Add the value of the next parameter.  */
   public void addBind(Object value)
   {
      m_binds.add(value);
   }

   public boolean isPreparedStatement()
   {
      // True once any value has been added, a bound null included; with no binds the SQL runs as a
      // plain statement even if it contains '?'.
      return m_binds.size() > 0;
   }

   /**  Set the bound values as parameters 1..n, printing each when debugging.  */
   public void setAllBinds(PreparedStatement stmt, boolean debug)
      throws SQLException
   {
      for (int i=0; i<m_binds.size(); ++i)
      {
         if (debug)
            System.out.println("Bind " + (i+1) + ": " + m_binds.get(i));
         // JDBC numbers parameters from 1, so list index i goes to parameter i+1.
         stmt.setObject(i+1, m_binds.get(i));
      }
   }

   public String getDescription()
   {
      return m_strDescription;
   }

   public String toString()
   {
      return m_strSQL;
   }
}
