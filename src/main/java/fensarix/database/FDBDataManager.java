package fensarix.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
  This class is used to manage database connections.
 */
public class FDBDataManager
{

   protected Connection m_connection;
   private final ArrayList m_statements;
   protected final prtConnectionSettings m_settings;

   private JDBCConnectionFactory factory = null;


   /**
     Default constructor - only usable within this package.
    */
   FDBDataManager()
   {
      m_connection = null;
      this.m_statements = new ArrayList();
      this.m_settings = new prtConnectionSettings();
   }

   /**
    * Two managers are equal when their URL and username match; the password and driver are
    * ignored. hashCode uses the same pair, so the two methods stay consistent.
    */
   public boolean equals(Object o)
   {
      if ( !(o instanceof FDBDataManager) )
         return false;

      FDBDataManager obj = (FDBDataManager)o;

      return obj.getDBURL().equals(this.getDBURL()) &&
            obj.getUsername().equals(this.getUsername());
   }

   public int hashCode()
   {
      return (this.getDBURL() + this.getUsername()).hashCode();
   }
   /** Constructor using the default pool size and load limit.
     @param   strDriver      Name of the data driver (JDBC format).
     @param   strURL         Database pathdescription (JDBC format).
     @param   strUserName    The login.
     @param   strPassword    The password.
     @param   bDebugging     true - for debugging , false for normal use.
     @param   pooling        true for pooling
     @param   factory        connection factory, or null for the default one
    */
   public FDBDataManager(String strDriver,
                         String strURL,
                         String strUserName,
                         String strPassword,
                         boolean bDebugging,
                         boolean pooling,
                         JDBCConnectionFactory factory)
   {
      // Uses a pool size of 8 and a load limit of 8, the same defaults that ConnectionPool falls
      // back to when a value is 0.
      this(strDriver,
           strURL,
           strUserName,
           strPassword,
           bDebugging,
           pooling,
           8,8,factory);
   }

   /** Constructor.
       @param   strDriver      Name of the data driver (JDBC format).
       @param   strURL         Database pathdescription (JDBC format).
       @param   strUserName    The login.
       @param   strPassword    The password.
       @param   bDebugging     true - for debugging , false for normal use.
       @param   pooling        true if pooling connections
       @param   poolSize       connections at start/low water mark
       @param   loadLimit      max load on each connection in pool
       @param   factory        connection factory, or null for the default one
     */
   public FDBDataManager(String strDriver,
                         String strURL,
                         String strUserName,
                         String strPassword,
                         boolean bDebugging,
                         boolean pooling,
                         int poolSize,
                         int loadLimit,
                         JDBCConnectionFactory factory)
   {
      if (strDriver == null)
      {
         throw new IllegalArgumentException("Driver is null");
      }

      // The URL must be non-empty, but the driver, user and password only need to be non-null.
      // Empty strings are accepted for them, as getInstanceUsingConnection relies on.
      if (strURL == null || "".equals(strURL))
      {
         throw new IllegalArgumentException("URL is empty");
      }

      if (strUserName == null)
      {
         throw new IllegalArgumentException("UserName is null");
      }
      if (strPassword == null)
      {
         throw new IllegalArgumentException("Password is null");
      }

      this.m_connection = null;
      this.m_statements = new ArrayList();
      this.m_settings = new prtConnectionSettings(
               strDriver,
               strURL,
               strUserName,
               strPassword,
               bDebugging,
               pooling,
               poolSize,
               loadLimit,
               factory);
      
      // A factory passed in goes both into the settings and into this field. Without one, the
      // default factory is built from the settings.
      this.factory = (factory == null)
                     ? new JDBCConnectionFactoryImpl(this.m_settings)
                     : factory;
   }

   /** Constructor. The pool size, max pool size and timeout are ignored;
       the defaults are used instead.
       @param   strDriver      Name of the data driver (JDBC format).
       @param   strURL         Database pathdescription (JDBC format).
       @param   strUserName    The login.
       @param   strPassword    The password.
       @param   bDebugging     true - for debugging , false for normal use.
       @param   bPooling       true if pooling connections
       @param   iPoolSize      ignored
       @param   maxPoolSize    ignored
       @param   lTimeout       ignored
       @param   factory        connection factory, or null for the default one
    */
   public FDBDataManager(String strDriver,
                         String strURL,
                         String strUserName,
                         String strPassword,
                         boolean bDebugging,
                         boolean bPooling,
                         int    iPoolSize,
                         int    maxPoolSize,
                         long   lTimeout,
                         JDBCConnectionFactory factory)
   {
      this(strDriver,
           strURL,
           strUserName,
           strPassword,
           bDebugging,
           bPooling,
           factory);
   }

   /**
	 @param profile String identifying connection profile.
    */
   protected FDBDataManager(String profile)
   {
      this.m_connection = null;
      this.m_statements = new ArrayList();
      this.m_settings = new prtConnectionSettings(profile);

      // If the profile names a factory class, it is loaded by reflection. Any failure is turned
      // into a RuntimeException, so a bad profile fails at construction time.
      if (m_settings.getFactoryClass().length() > 0)
      {
         try
         {
            this.loadFactory(m_settings.getFactoryClass());
         }
         catch (Exception e)
         {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
         }
      }
      else
      {
         this.factory = new JDBCConnectionFactoryImpl(this.m_settings);
      }
   }

   /**
    * Provide a connection that is used to create this instance. NOTE, if it is
    * closed the returned instance cannot be used.
    * @param conn Connection to information provided in instance.
    */
   public static final FDBDataManager getInstanceUsingConnection
   (Connection conn)
   {
      FDBDataManager retVal = null;
      
      try
      {
         DatabaseMetaData md = conn.getMetaData();
         // The driver and password are left empty because the given connection is already open.
         // The factory wraps that one connection and does not open new ones.
         retVal = new FDBDataManager("",
                       md.getURL(),
                       md.getUserName(),
                       "",
                       false,
                       false,
                       new JDBCConnectionFactoryImpl(conn));
      }
      catch (SQLException ex)
      {
         // If the metadata cannot be read, this falls back to empty settings. The factory is still
         // set below, so the instance can run queries.
         retVal = new FDBDataManager();
      }
      if (retVal.factory == null)
      {
         retVal.factory = new JDBCConnectionFactoryImpl(conn);
      }
      
      return retVal;
   }

   /**
    * Construct an instance that will use the supplied factory to obtain
    * connections.
    * @param factory factory used to obtain connections
    * @return the new instance
    */
   public static final FDBDataManager getInstanceUsingFactory
   (JDBCConnectionFactory factory)
   {
      FDBDataManager retVal = new FDBDataManager();
      retVal.factory = factory;
      
      try
      {
         // The connection is borrowed only to read the URL and user, which equals and hashCode
         // use, and goes back to the factory even when the metadata cannot be read. On
         // SQLException both stay at their default values.
         Connection conn = factory.getConnection();
         try
         {
            DatabaseMetaData md = conn.getMetaData();
            retVal.m_settings.m_strDBURL = md.getURL();
            retVal.m_settings.m_strUsername = md.getUserName();
         }
         finally
         {
            factory.returnConnection(conn);
         }
      }
      catch (SQLException ex)
      {
      }
      
      return retVal;
   }
   
   /**
    * Construct an instance whose settings and connection factory
    * come from the given profile.
    * @param profile String identifying profile to use.
    * @return the new instance
    */
   public static final FDBDataManager getInstanceUsingProfile
   (String profile)
   {
      return new FDBDataManager(profile);
   }

   /**
     Load the factory from a fully-qualified classname, using its
     no-argument constructor.
    */
   private void loadFactory(String className)
      throws Exception
   {
      // Needs a public no-argument constructor.
      factory =
         (JDBCConnectionFactory)Class.forName(className).getConstructor().newInstance();
   }

   public final synchronized void setDebugging(boolean value)
   {
      m_settings.setDebugging(value);
   }

   public final synchronized boolean isDebugging()
   {
      return m_settings.isDebugging();
   }

   /**
     Close the statement and take it off the list of open statements.
     When no statements remain, the connection is returned.
    */
   final synchronized void
   removeStatement(Statement stmt)
   {
      if (stmt != null)
      {
         try
         {
            stmt.close();
         }
         catch (SQLException ex)
         {
         }
      }
      // Once the last open statement goes away, the shared connection is handed back, so the next
      // query gets a fresh one from the factory.
      m_statements.remove(stmt);
      if (m_statements.size() == 0)
         returnConnection();
   }


   public final JDBCConnectionFactory getConnectionFactory()
   {
      return factory;
   }


   public final synchronized String getDBDriver()
   {
      return m_settings.getDBDriver();
   }

   public final synchronized String getDBURL()
   {
      return m_settings.getDBURL();
   }

   /**
    * These three always return -1. The constructor that takes these values ignores them.
    */
   public final synchronized int getMaxPoolSize()
   {
      return -1;
   }

   public final synchronized int getPoolSize()
   {
      return -1;
   }

   public final synchronized long getTimeout()
   {
      return -1;
   }

   public final synchronized String getPassword()
   {
      return m_settings.getPassword();
   }

   public final synchronized String getUsername()
   {
      return m_settings.getUsername();
   }


   public final synchronized boolean isPooling()
   {
      return m_settings.isPooling();
   }


   /**
     Throws SQLException if the open connection failed rather
     than wrapping that exception in an %FDBSQLException instance.
    */
   private void
   openConnection()
      throws
         SQLException
   {
      // Opens a connection only when none is held. It is kept until returnConnection, so every
      // query between the two calls shares one connection.
      if( m_connection==null )
         m_connection = factory.getConnection();
   }


   /**
    Returns the fields of the first row, or null if there is no row.
    Throws a FDBSQLException when any SQLException is encountered.
    */
   public final synchronized FDBFields
   executeOneRowQuery(FDBSQLQuery query)
      throws
         FDBSQLException
   {
      FDBFields flds = null;

      try
      {
         openConnection();
      }
      catch (SQLException ex)
      {
         throw new FDBSQLException(ex, query);
      }
      FDBRowSet rs = null;
      try
      {
         // FDBRowSet.close is expected to remove its statement, which can return the connection
         // once no statements remain.
         rs = executeQuery(query);
         if (rs.next())
            flds = rs.getFields();
      }
      finally
      {
         if (rs != null)
            rs.close();
      }
      return flds;
   }


   /**
     Execute some query on the database.
     @param query    The query.

     @exception
      FDBSQLException    Exception during execute.
    */
   public final synchronized FDBRowSet
   executeQuery(FDBSQLQuery query)
      throws
         FDBSQLException
   {
      try
      {
         openConnection();
      }
      catch (SQLException ex)
      {
         throw new FDBSQLException(ex, query);
      }
      if (isDebugging())
      {
         Date currentDate = new Date();

         System.out.println("");
         System.out.println("Time: " + currentDate.toString());

         if (query.getDescription().equals(""))
            System.out.println("(Unidentified Query):");
         else
            System.out.println("\"" + query.getDescription() + "\":");

         System.out.println(query.toString());
      }
      long timeStart = System.currentTimeMillis();

      Statement stmt = null;
      FDBRowSet retObj = null;
      ResultSet rs = null;

      // With pooling, a failed query is retried once on a recycled connection. Without pooling, it
      // is tried once.
      int numTries = 1;
      if (isPooling())
         ++numTries;

      for (int t=0; t < numTries; ++t)
      {
         try
         {
            if (query.isPreparedStatement())
            {
               stmt = m_connection.prepareStatement(query.toString());
               query.setAllBinds((PreparedStatement)stmt , isDebugging());
               rs = ((PreparedStatement)stmt).executeQuery();
            }
            else
            {
               stmt = m_connection.createStatement();
               rs = stmt.executeQuery(query.toString());
            }

            m_statements.add(stmt);
            retObj = new FDBRowSet(stmt, rs, this);
            // Setting t to numTries ends the loop after a success.
            t = numTries; /* break out of loop */
         }
         catch (SQLException ex)
         {
            if (rs != null)
            {
               try
               {
                  rs.close();
               }
               catch (SQLException ex1)
               {
               }
            }

            // give up if not pooling, on the last try, or if the connection is not pooled
            if ((!isPooling() || (numTries-1)<=t)
                || (!(m_connection instanceof FDBPooledConnection)) )
            {
               removeStatement(stmt);
               throw new FDBSQLException(ex, query);
            }

            // a still-valid connection means the query itself failed; otherwise recycle and retry
            try
            {
               FDBPooledConnection pooledConn = (FDBPooledConnection)m_connection;

               // A connection that is still valid means the SQL itself failed, so retrying would
               // not help.
               if (pooledConn.isValid())
               {
                  removeStatement(stmt);
                  throw new FDBSQLException(ex, query);
               }

               if (stmt != null)
               {
                  try
                  {
                     stmt.close();
                  }
                  catch (SQLException ex1)
                  {
                  }
               }

               // Only this one statement is dropped, and removeStatement is not called. That keeps
               // the connection from being returned while it is being recycled for the retry.
               m_statements.remove(stmt);
               pooledConn.recycleConnection();
            }
            catch (SQLException e)
            {
               throw new FDBSQLException(e);
            }
         }
      }

      if (isDebugging())
         System.out.println("Execution time (msec): "
                            + (System.currentTimeMillis() - timeStart));
      return retObj;
   }


   /**
     Close all open statements and return the connection to the factory.
    */
   public final synchronized void
   returnConnection()
   {

      // A failed close does not stop the loop, and the list is cleared afterward.
      Iterator i = m_statements.iterator();
      while (i.hasNext())
      {
         Statement s = (Statement)i.next();
         try
         {
            s.close();
         }
         catch (SQLException ex)
         {
         }
      }
      m_statements.clear();
      try
      {
         // A factory failure comes out unchecked, because this method declares no exception.
         factory.returnConnection(m_connection);
      }
      catch (SQLException e)
      {
         throw new RuntimeException(e);
      }
      // Cleared so that the next query opens a new connection instead of using the one just
      // returned.
      this.m_connection = null;
   }
}
