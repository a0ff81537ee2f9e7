package fensarix.database;

import java.sql.SQLException;

/**
 * FDBSQLException is an exception that is passed upon a SQLException. This is
 * typically due to some sort of SQL syntax error.
 * 
 */
public final class FDBSQLException extends FDBException
{

	public FDBSQLException(SQLException ex)
	{
		// Used when no query is known; the description is empty and getQuery() returns an empty
		// string rather than null.
		super(FDBErrorCode.E_FDB_QUERYERROR, "");
		sqlException = ex;
		query = "";
	}

	/**
	 * Constructs a <code>FDBSQLException</code> from an SQL Exception, and a
	 * FDBSQLQuery object.
	 * 
	 * @param ex
	 *            the <code>java.sql.SQLException</code> that caused this
	 *            exception, usually due to a syntactically incorrect query.
	 * @param query
	 *            the FDBSQLQuery that was used.
	 * 
	 */
	public FDBSQLException(SQLException ex, FDBSQLQuery query)
	{
		// E_FDB_QUERYERROR is shared by both constructors; the query's description becomes the
		// message and its text is kept separately.
		super(FDBErrorCode.E_FDB_QUERYERROR, query.getDescription());
		sqlException = ex;
		this.query = query.toString();
	}

	/**
	 * Returns the underlying SQLException.
	 */
	public SQLException getSQLException()
	{
		return sqlException;
	}

	/**
	 * Returns the error message, SQL exception, and SQL query.
	 */
	public String toString()
	{
		// Calls toString() on the wrapped exception, so building this with a null SQLException
		// fails here.
		return "FDBSQLException: " + sqlException.toString() + ":\n" + getMessage() + ":\n" + query;
	}

	/**
	 * Returns the FDBSQLQuery string that generated this exception.
	 */
	public String getQuery()
	{
		return query;
	}

	private SQLException sqlException;
	private String query;

}
