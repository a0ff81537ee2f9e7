package fensarix.database;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ConnectionPool per key, where the key is the database URL followed by the username.
 */
public final class ConnectionPoolManager
{
   /** The Map in which ConnectionPool objects will be placed */
   private final static Map m_objPools = 
      Collections.synchronizedMap(new HashMap());

   protected static FDBDataManager m_objDataManager = null;


   static ConnectionPool getPool()
      throws
         SQLException
   {
      // Looks up the pool for the settings of m_objDataManager. With none set there is no pool,
      // and null is returned, as getPool(url, name) does for a key without one.
      if (m_objDataManager == null)
         return null;
      return getPool(m_objDataManager.m_settings);
   }

   
   public static synchronized void
   closePool(String url, String name)
      throws
         SQLException
   {
      ConnectionPool pool = getPool(url, name);
      if (pool == null)
         return;
      pool.closeAllConnections();
      // The map's keys are strings, so removing by the pool object takes nothing out. It is the
      // put of null below that clears the entry.
      m_objPools.remove(pool);
      String key = url + name;
      // Because the key is kept with a null value, the next getPool(prtConnectionSettings) for the
      // same URL and user builds a new pool.
      m_objPools.put(key, null);
   }

   public static synchronized ConnectionPool getPool(String url, String name)
      throws
         SQLException
   {
      // String concatenation turns null into "null", so two nulls give a non-empty key,
      // "nullnull", and the empty-key check does not fire for them.
      String key = url + name;
     
      if (key.length()==0)
         throw
            new IllegalArgumentException("URL and username not supplied.");

      return (ConnectionPool)m_objPools.get(key);
   }

   /** Get a new ConnectionPool object using the given user parameters */
   static synchronized ConnectionPool getPool(prtConnectionSettings con)
      throws
         SQLException
   {
      String key = con.getDBURL() + con.getUsername();
      if (key.length()==0)
      {
         throw
            new IllegalArgumentException("No key ConnectionPool constructor");
      }

      ConnectionPool objPool = (ConnectionPool)m_objPools.get(key);

      if (objPool==null)
      {
         objPool = new ConnectionPool(con);
         m_objPools.put(key, objPool);
      }
      return objPool;
   }

}
