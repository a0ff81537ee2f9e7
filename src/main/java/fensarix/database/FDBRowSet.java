package fensarix.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class FDBRowSet
{

	/**
	 * Constructs a FDBRowSet from a statement, its result set and a connection. This is package-private since it
	 * should never be directly instantiated, only through a query.
	 *
	 * @param vStmt the statement from which this result set was generated
	 * @param vRs the <code>java.sql.ResultSet</code> for the result set.
	 * @param con the connection the statement belongs to
	 *
	 */
	FDBRowSet(Statement vStmt, ResultSet vRs, FDBDataManager con) throws SQLException
	{
		rs = vRs;
		stmt = vStmt;
		// Fields are built before any row is read, so getFields() is never null, but its values
		// mean nothing until next() returns true.
		flds = new FDBFields(this);

		m_connection = con;
	}

	/**
	 * Returns the Connection associated with this resultset.
	 */
	public FDBDataManager getConnection()
	{
		return m_connection;
	}

    /**
     * Returns a <code>FDBFields</code> object that contains the field values for the current row. The recommended
     * way to use this object is:
     *
     * <pre><code>
     *
     * if (!rs.isAfterLast()) // checks for presence of data
     * 	while (rs.next())
     * {
     *	// do something
     * }
     *
     * </code></pre>
     *
     * @return A <code>FDBFields</code> object containing an array of objects representing the fields.
     *
     */
	public FDBFields getFields()
	{
		return flds;
	}

	/**
	 * Removes the underlying <code>Statement</code> from the connection.
	 */
	public synchronized void close()
	{
		// Only the first close() removes the statement; later calls just keep the flag set.
		if (!m_bIsClosed)
			m_connection.removeStatement(stmt);
		
		m_bIsClosed = true;
	}

	/**
	 * Moves the <code>FDBRowSet</code> pointer to the next row. If there is no subsequent row,
	 * <code>FDBRowSet.isAfterLast()</code> will be <code>true</code>.
	 *
	 * @return <code>true</code> if it moved to the next row, or <code>false</code> if not.
	 *
	 */
	public synchronized boolean next()
	{
		try
		{
			if (rs.next())
			{
				rowCount++;
				// A fresh FDBFields is made for each row, so a FDBFields obtained earlier keeps
				// the values of its own row and is not overwritten.
				flds = new FDBFields(this);
				flds.setFields(rs);

				afterLast = false;
			}
			else
				afterLast = true;
		}
		catch (SQLException ex)
		{
			// The SQLException is turned into an unchecked exception carrying only its text, so
			// callers of next() need no throws clause but lose the original cause.
			throw new RuntimeException(ex.toString());
		}

		return (!afterLast);
	}

	/**
	 * Returns the SQL ResultSet object.
	 */
	ResultSet getResultSet()
	{
		return rs;
	}

	/**
	 * Indicates whether the cursor is pointing at the first row in the result set.
	 */
	public boolean isFirst()
	{
		// Counts rows actually read, so this is true only after the first successful next() and
		// stays false for an empty result.
		return (rowCount == 1);
	}

	/**
	 * Indicates whether the cursor is after the last row in the result set.
	 */
	public boolean isAfterLast()
	{
		return afterLast;
	}

	private boolean m_bIsClosed = false;
	private ResultSet rs;
	private Statement stmt;
	private int rowCount = 0;
	private FDBFields flds = null;
	private boolean afterLast = false;

	private final FDBDataManager m_connection;
	

}
