package fensarix.database;

/** Defines error codes. */
public final class FDBErrorCode
{
     /** Invalid index. */
   public static final int E_FDB_INVALIDINDEX = 1;

     /** Establishing a database connection failed. */
   public static final int E_FDB_DBCONNECT = 2;

     /** An unknown DataID was given. */
   public static final int E_FDB_UNKNOWNID = 3;

     /** An unknown ID type was given. */
   public static final int E_FDB_UNKNOWNIDTYPE = 4;

     /** A non-unique DataID was returned. */
   public static final int E_FDB_NONUNIQUEID = 5;

     /** Invalid drug type. */
   public static final int E_FDB_INVALIDDRUGTYPE = 6;

     /** Query error. */
   public static final int E_FDB_QUERYERROR = 7;

     /** Invalid parameter. */
   public static final int E_FDB_INVALIDPARAMETER = 8;

     /** Invalid XML format. */
   public static final int E_FDB_INVALIDXML = 9;

     /** Not available. */
   public static final int E_FDB_NOTAVAILABLE = 10;

     /** Internal error. */
   public static final int E_FDB_INTERNALERROR = 11;

     /** Buffer overrun. */
   public static final int E_FDB_BUFFEROVERRUN = 12;

   /** Java specific errors below */
     // INVALID ARGUMENT TO FUNCTION
     public static final int E_INVALIDARG = 1;


   /**
    * Not meant to be instantiated; the class only holds constants.
    */
   private FDBErrorCode()
   {
   }
}
