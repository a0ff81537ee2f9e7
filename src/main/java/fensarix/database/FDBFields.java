package fensarix.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class FDBFields
{
   /**
     Fields merged in through add() (fieldname - fieldvalue).
    */
   private HashMap newFields = null;
   private final FDBRowSet rowSet;
   /** Fields of the current row, keyed by lowercase column name. */
   private final HashMap mapFields = new HashMap();

   /**
    * Re-reads the current row from the other object's result set. Fields merged in through add are
    * not copied, and a SQLException leaves the map empty.
    */
   public FDBFields(FDBFields flds)
   {
      if (flds == null)
         throw new IllegalArgumentException("flds == null");

      rowSet = flds.getFDBRowSet();
      try
      {
         this.setFields(rowSet.getResultSet());
      }
      catch (SQLException ex)
      {
      }
   }

   FDBFields(FDBRowSet rset)
   {
      this.rowSet = rset;
   }


   /**
     Get the rowset.
    */
   public FDBRowSet
   getFDBRowSet()
   {
      return this.rowSet;
   }


   synchronized void
   setFields(ResultSet rs)
      throws
         SQLException
   {
      // Column names are stored in lowercase and null values as "", so lookups ignore case and
      // never return null.
      String strVal = null;
      String colName = null;

      // reset the fieldset
      this.mapFields.clear();

      if (rs == null)
         return;

      ResultSetMetaData rsData = rs.getMetaData();
      int colCount = rsData.getColumnCount();
      /* get each column name, add it and value to map */
      for (int cnt=1; cnt<=colCount; ++cnt)
      {
         strVal = rs.getString(cnt);
         if (strVal == null)
            strVal = "";
         colName = rsData.getColumnName(cnt);
         // If two columns have the same name regardless of case, the later one overwrites the
         // earlier.
         this.mapFields.put(colName.toLowerCase(), strVal);
      }
   }


   public String
   getString(String FieldName, String defaultValue)
   {
      try
      {
         return getString(FieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
     Find this column's value.
     <p>
     Contract:
     (1) If the column fails to exist and no fields were added,
     throw IllegalArgumentException; if fields were added, return an empty string.
     <p>
     (2) Returns an empty string if the value was null.
     @exception IllegalArgumentException
      thrown is column fails to exist
    */
   public String
   getString(String fieldName)
   {
	   // A null name is treated as "". Unless fields have been added, that throws "column not
	   // found".
	   if(fieldName==null)
		   fieldName = "";
      fieldName = fieldName.toLowerCase();
      // Added fields win over row fields with the same name. Once add has been called, even with
      // null, a missing name returns "" instead of throwing.
      if ((newFields != null) && (newFields.containsKey(fieldName)))
         return newFields.get(fieldName).toString();
      else if (mapFields.containsKey(fieldName))
         return mapFields.get(fieldName).toString();
      else if (newFields != null)
         return "";
      else
         throw new IllegalArgumentException
            ("Could not find column \""+fieldName+"\".");
   }


   public int
   getInt(String fieldName, int defaultValue)
   {
      try
      {
         return getInt(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
     Find this column's value.
     <p>
     Contract:
     (1) If the value fails to exist, throw IllegalArgumentException
     @return
      0 will returned, if the value was null.
    */
   public int
   getInt(String fieldName)
   {
      String retStr = getString(fieldName);

      // An empty value gives 0. Text that is not a number throws NumberFormatException, and the
      // default-value overloads do not catch it, because they only catch IllegalArgumentException.
      if( retStr !=null && !"".equals(retStr) )
      {
         return  Integer.parseInt(retStr);
      }
      return 0;
   }


   public long
   getLong(String fieldName, long defaultValue)
   {
      try
      {
         return getLong(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
     Find this column's value.
     <p>
     Contract:
     (1) If the value fails to exist, throw IllegalArgumentException.
     <p>
     @return 0 will returned, if the value was null.
    */
   public long
   getLong(String FieldName)
   {
      String retStr = getString(FieldName);

      if( retStr !=null && !"".equals(retStr) )
      {
         return  Long.parseLong(retStr);
      }
      return  0;
   }

   public boolean getBooleanFromLong(String fieldName , boolean defaultValue)
   {
      try
      {
         return getBooleanFromLong(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }

   /**
    * This function returns a Java boolean value from an integer value
    * stored in the result set. Zero values are converted to false,
    * all other values are converted to true.
    *
    * @param FieldName name of the column
    * @return false if the value is zero or empty, true otherwise
    */
   public boolean getBooleanFromLong(String FieldName)
   {
      String retStr = getString(FieldName);

      if( retStr !=null && !"".equals(retStr) )
      {
         // Example: "0" gives false and "-3" gives true. A non-numeric value such as "yes" throws
         // NumberFormatException.
         return (Long.parseLong(retStr) != 0);
      }
      return  false;
   }

   /**
     Convenience for Databases that still use integers for booleans.
    */
   public int
   getInteger(String fieldName, int defaultValue)
   {
      return getInt(fieldName, defaultValue);
   }

   public int getInteger(String fieldName)
   {
      return getInt(fieldName);
   }

   public boolean
   getBoolean(String fieldName, boolean defaultValue)
   {
      try
      {
         return getBoolean(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
     Find this column's value.
     <p>
     @exception IllegalArgumentException value not found.
     <P>
     @return false is returned, if the value was NULL.
    */
   public boolean
   getBoolean(String FieldName)
   {
      String retStr = getString(FieldName);

      if ((retStr != null) && !"".equals(retStr))
      {
         // The checks run in order, so "1" gives true, and any text starting with "y" or "t" (such
         // as "yes" or "true") gives true. Other text that is not a number gives false because
         // parsing fails.
         retStr = retStr.toLowerCase().trim();

         /* empty string --> false */
         if( "".equals(retStr) )
         {
            return false;
         }

         /* special case "0" --> false */
         if( retStr.equals("0") ) { return false; }

         /* special case "1" --> true */
         if( retStr.equals("1") ) { return true; }

         /* starts with "y" --> true */
         if (retStr.charAt(0) == 'y') { return true; }

         /* starts with "t" --> true */
         if (retStr.charAt(0) == 't') { return true; }

         /* "+" --> true */
         if (retStr.equals("+")) { return true; }

         /* on --> true */
         if (retStr.equals("on")) { return true; }

         /* otherwise any non-zero number --> true */
         int i = 0;
         try { i = Integer.parseInt(retStr); }
         catch (NumberFormatException ex) { }
         return i != 0;
      }
      return false;
   }


   public short
   getShort(String fieldName, short defaultValue)
   {
      try
      {
         return getShort(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
     Find this column's value.
     <p>
     Contract:
     (1) If the value fails to exist, throw IllegalArgumentException
     <p>
     @return 0 will returned, if the value was null.
    */
   public short
   getShort(String fieldName)
   {
      short retVal = 0;
      String retStr = getString(fieldName);
      // A value outside -32768..32767 throws NumberFormatException, not IllegalArgumentException.
      if (retStr.length() > 0)
         retVal = Short.parseShort(retStr);

      return retVal;
   }


   public double
   getDouble(String fieldName, double defaultValue)
   {
      try
      {
         return getDouble(fieldName);
      }
      catch (IllegalArgumentException ex)
      {
         return defaultValue;
      }
   }


   /**
    Find this column's value.
    <p>
    Contract:
    (1) If the value fails to exist, throw IllegalArgumentException
    <p>
    @return 0 will returned, if the value was null.
    */
   public double
   getDouble(String FieldName)
   {
      double retVal = 0;
      String retStr = getString(FieldName);

      if (retStr.length() > 0)
         retVal = Double.parseDouble(retStr);
      return retVal;
   }


   /**
     Add the fields of flds. With a prefix, each of flds's row
     fields is added under the prefixed key; without one, its row
     fields and added fields are copied as they are.
    */
   public synchronized void
   add(FDBFields flds, String colPrefix)
   {
      if (this.newFields == null)
         this.newFields = new HashMap();
      if (flds == null)
         return;
      // Without a prefix, both the row fields and the added fields are copied. With a prefix, only
      // the row fields are copied, each under the prefixed name, for example "a_" plus "id" gives
      // "a_id".
      if ((colPrefix == null) || colPrefix.equals(""))
      {
         this.newFields.putAll(flds.mapFields);
         if (flds.newFields != null)
         {
            this.newFields.putAll(flds.newFields);
         }
      }
      else
      {
         Set s = flds.mapFields.keySet();
         Iterator i = s.iterator();
         String key = null;

         while (i.hasNext() )
         {
            key = i.next().toString();
            // Stored in lowercase, as getString lowercases the name it looks up.
            this.newFields.put((colPrefix+key).toLowerCase(), flds.getString(key));
         }
      }
   }
}
