/*
 * An exception that carries an integer ID next to its message, set to 0 when a constructor is
 * given no ID; setID can change the ID later.
 */
package fensarix.database;

public class FDBException extends java.lang.Exception
{
   private int m_iID;

   public FDBException()
   {
      this.m_iID = 0;
   }

   public FDBException(String aMessageText)
   {
      super(aMessageText);
      this.m_iID = 0;
   }

   public FDBException(int aID)
   {
      this.m_iID = aID;
   }

   public FDBException(int aID, String aMessageText)
   {
      super(aMessageText);
      this.m_iID = aID;
   }

   public int getID()
   {
      return this.m_iID;
   }

   public void setID(int aID)
   {
      this.m_iID = aID;
   }

   public String toString()
   {
      StringBuffer retStr = new StringBuffer();

      // Output starts with a line break, then the ID and the inherited text, each after four
      // spaces.
      retStr.append("\n");
      retStr.append("    FDBException ID = " + Integer.toString(this.m_iID));
      retStr.append("    " + super.toString());

      return retStr.toString();
   }
}
