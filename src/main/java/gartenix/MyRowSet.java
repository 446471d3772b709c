/*
 * Implements javax.sql.RowSet as a row set that holds a single string value and exposes exactly
 * one row. setString(int, String) stores that value, next() returns true on its first call and
 * false on every call after it, and getString(int) and getObject(int) return the stored value
 * whatever column index is passed. The two fields theString and hasNext hold all of the state, and
 * next() is the only method that changes hasNext. A typical sequence is setString, then next()
 * returning true, then the getters, then next() returning false. getMetaData returns a new
 * MyMetaData on each call. Every other method only writes a finest-level log message through the
 * statically imported logger and returns false, 0, null or nothing.
 */
package gartenix;

import static zenvifen.BaseElvis.logger;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import javax.sql.RowSet;
import javax.sql.RowSetListener;

/**
 * Most methods below never read or write a field and leave their parameters unused. These two
 * warning tokens silence the compiler warnings about methods that could be static and about unused
 * parameters.
 */
@SuppressWarnings({"unused", "static-method"})
public class MyRowSet implements RowSet
{
	// Returns false and leaves hasNext untouched, so absolute(1) does not position the cursor on
	// the single row. next() is the only method that reads or changes the cursor flag.
	@Override
	public boolean absolute(int row) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Does not change hasNext. Once next() has returned true, the following call to next() still
	// returns false.
	@Override
	public void afterLast() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Cannot rewind. After next() has returned true, calling beforeFirst() and then next() still
	// gives false, because nothing resets hasNext.
	@Override
	public void beforeFirst() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// No pending updates exist to cancel, because none of the update methods below store anything.
	@Override
	public void cancelRowUpdates() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// No warnings are ever recorded, which matches getWarnings returning null.
	@Override
	public void clearWarnings() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Keeps theString and hasNext as they are, and isClosed still returns false afterwards.
	// getString(int) called after close() therefore still returns the last stored string.
	@Override
	public void close() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Nothing is removed. getString(1) still returns the stored string after deleteRow(), and
	// rowDeleted() still reports false.
	@Override
	public void deleteRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Returns 0 for every label. JDBC column indexes start at 1, but getString(0) still returns
	// theString because the index overloads ignore their argument. For example,
	// getString(findColumn("x")) returns whatever setString last stored.
	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns false even while the single row is current, because this method never consults
	// hasNext.
	@Override
	public boolean first() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Both the index and label variants return null. Among the getters, only getString(int) and
	// getObject(int) expose the stored value.
	@Override
	public Array getArray(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// No stream is built over theString. Callers that want bytes must convert the result of
	// getString(int) themselves.
	@Override
	public InputStream getAsciiStream(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// No conversion from theString is attempted. With "12.5" stored, getBigDecimal(1) still
	// returns null.
	@Override
	public BigDecimal getBigDecimal(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Both the scale and the index are ignored, and null is returned for any pair. The label
	// variant below behaves the same way.
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int index, int scale) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns null for both overloads, so a binary stream reader sees no data even after
	// setString.
	@Override
	public InputStream getBinaryStream(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Blob access returns null for index and label alike.
	@Override
	public Blob getBlob(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns false even when the stored string is "true". No getter in this class parses
	// theString.
	@Override
	public boolean getBoolean(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Returns 0 for any column. With "7" stored, getByte(1) is still 0.
	@Override
	public byte getByte(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns null instead of the stored string's bytes.
	@Override
	public byte[] getBytes(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// No Reader is wrapped around theString. A caller that needs a stream must build it from
	// getString(int).
	@Override
	public Reader getCharacterStream(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Clob reads return null whether the column is given by index or by label.
	@Override
	public Clob getClob(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns 0 in every state. setConcurrency keeps nothing, so there is no value to report back.
	@Override
	public int getConcurrency() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// No cursor name is tracked, and null is returned.
	@Override
	public String getCursorName() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// All four date overloads return null, with or without a Calendar. The Calendar argument is
	// not read.
	@Override
	public Date getDate(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Date getDate(int index, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// With "3.5" stored, getDouble(1) returns 0.0, not 3.5.
	@Override
	public double getDouble(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// setFetchDirection and setFetchSize keep nothing, so both getters return 0 whatever value was
	// set.
	@Override
	public int getFetchDirection() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Float reads return 0 for every column, stored string or not.
	@Override
	public float getFloat(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns 0 in every state. No holdability is tracked anywhere in the class.
	@Override
	public int getHoldability() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// With "42" stored, getInt(1) returns 0. Only the string-returning index getters expose the
	// stored value.
	@Override
	public int getInt(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public int getInt(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns 0 for both overloads. There is no numeric parsing of theString.
	@Override
	public long getLong(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public long getLong(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Builds a new MyMetaData on every call and keeps no reference to it, so repeated calls give
	// distinct objects. The constructor receives no reference to this row set or its stored
	// string.
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		logger.finest("Called");
		return new MyMetaData();
	}

	// National-character streams return null for both overloads.
	@Override
	public Reader getNCharacterStream(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns null for both index and label.
	@Override
	public NClob getNClob(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Unlike getString(int), this returns null even after setString(1, "abc").
	@Override
	public String getNString(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public String getNString(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns the same reference as getString(int), typed as Object. The index appears only in the
	// log text. Before any setString call the field is null, so the log reads "returned null" and
	// null is returned.
	@Override
	public Object getObject(int index) throws SQLException
	{
		logger.finest("Called getObject(" + index + ") returned " + this.theString);
		return this.theString;
	}

	// Label lookup is not answered. getObject("name") returns null even while getObject(1) returns
	// the stored string.
	@Override
	public Object getObject(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// The type-map overloads return null without consulting the map, whatever index or label is
	// given.
	@Override
	public Object getObject(int index, Map<String, Class<?>> map) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// The Class-typed overloads return null. getObject(1, String.class) therefore gives null,
	// although getObject(1) returns the stored string.
	@Override
	public <T> T getObject(int index, Class<T> type) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Ref reads return null for both overloads.
	@Override
	public Ref getRef(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Reports 0 both before and after next() returns true, so the row number cannot be used to
	// detect that the single row is current.
	@Override
	public int getRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// RowId reads return null for both overloads.
	@Override
	public RowId getRowId(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// SQLXML reads return null for both overloads.
	@Override
	public SQLXML getSQLXML(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Short reads return 0 for every column.
	@Override
	public short getShort(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public short getShort(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// No Statement is associated with this row set, so null is returned.
	@Override
	public Statement getStatement() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Ignores the index entirely. After setString(1, "abc"), the calls getString(1), getString(2)
	// and getString(0) all return "abc". It never checks hasNext, so it returns the stored value
	// before next() is called and after next() has returned false. The log string is concatenated
	// before logger.finest is called, even when that level is disabled.
	@Override
	public String getString(int index) throws SQLException
	{
		logger.finest("Called getString(" + index + ") returned " + this.theString);
		return this.theString;
	}

	// Returns null for any label. Callers must address the value by index.
	@Override
	public String getString(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Time reads return null. The Calendar overloads do not read the Calendar either.
	@Override
	public Time getTime(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Time getTime(int index, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// All four timestamp overloads return null.
	@Override
	public Timestamp getTimestamp(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Timestamp getTimestamp(int index, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns 0 whatever setType received, because setType keeps nothing.
	@Override
	public int getType() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns null for both overloads. setURL(int, URL) stores nothing that could be read back
	// here.
	@Override
	public URL getURL(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// The deprecated Unicode stream reads return null for index and label.
	@Override
	@Deprecated
	public InputStream getUnicodeStream(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Always returns null, so a loop walking the warning chain ends at once.
	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// No row is appended. next() still returns true at most once over the object's lifetime.
	@Override
	public void insertRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Returns false even after next() has returned false, because hasNext is not consulted.
	// Callers must use next()'s result to detect the end.
	@Override
	public boolean isAfterLast() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Returns false even before the first next() call, when hasNext is still true.
	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Reports false even after close(), which changes no state.
	@Override
	public boolean isClosed() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// isFirst and isLast both return false, including while the single row is current.
	@Override
	public boolean isFirst() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	@Override
	public boolean isLast() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Returns false and leaves hasNext as it is.
	@Override
	public boolean last() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Leaves theString and hasNext unchanged.
	@Override
	public void moveToCurrentRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// No separate insert row exists. Later update calls still leave theString unchanged.
	@Override
	public void moveToInsertRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The single value shared by every column. It is written only by setString(int, String) and
	// read only by getString(int) and getObject(int). It starts null, and each write replaces the
	// previous value.
	private String theString;
	// Yields one row per instance. The first call returns true and every later call returns false,
	// because hasNext is cleared here and no method sets it back: not setString, close,
	// beforeFirst, previous or execute.
	@Override
	public boolean next() throws SQLException
	{
		boolean ret;
		logger.finest("Called");
		// The flag must be read before it is cleared. Swapping these two steps would make even the
		// first call return false, and the single row would never be visited.
		ret = this.hasNext;
		hasNext = false;
		// Logs the value captured before clearing, for example "return true" on the first call and
		// "return false" on every later one.
		logger.finest("Called , return " + ret);
		return ret;
	}
	// Starts true so that a newly created instance exposes one row. It only ever goes from true to
	// false, inside next().
	private boolean hasNext = true;

	// Does not restore hasNext, so the row cannot be revisited through the cursor. A second pass
	// needs a new instance.
	@Override
	public boolean previous() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Reloads nothing. theString keeps the last value written by setString(int, String).
	@Override
	public void refreshRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Returns false for any offset, including 0, and leaves hasNext unchanged.
	@Override
	public boolean relative(int rows) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// rowDeleted, rowInserted and rowUpdated report false in every state, since the delete, insert
	// and update methods change nothing.
	@Override
	public boolean rowDeleted() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Fetch hints are discarded. getFetchDirection and getFetchSize keep returning 0.
	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setFetchSize(int size) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// None of the update methods from here on store their value or touch hasNext. They only log,
	// whether the column is given by index or by label.
	@Override
	public void updateArray(int index, Array array) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateArray(String columnLabel, Array array) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Streams and readers passed to the update and set methods are neither read nor closed here.
	// The caller keeps ownership and must close them.
	@Override
	public void updateAsciiStream(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateAsciiStream(int index, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateAsciiStream(int index, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBigDecimal(int index, BigDecimal value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(int index, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(int index, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(int index, Blob blob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(String columnLabel, Blob blob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(int index, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBoolean(int index, boolean value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateByte(int index, byte value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateByte(String columnLabel, byte value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBytes(int index, byte[] value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(int index, Reader reader, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(int index, Clob clob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(String columnLabel, Clob clob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateDate(int index, Date value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateDate(String columnLabel, Date value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateDouble(int index, double value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateDouble(String columnLabel, double value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateFloat(int index, float value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateFloat(String columnLabel, float value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateInt(int index, int value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateInt(String columnLabel, int value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateLong(int index, long value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateLong(String columnLabel, long value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNCharacterStream(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(int index, NClob nclob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(String columnLabel, NClob nclob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNString(int index, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNString(String columnLabel, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Does not set theString to null. A value stored earlier through setString stays readable.
	@Override
	public void updateNull(int index) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The value is dropped, so updateObject(1, "x") leaves getObject(1) unchanged.
	@Override
	public void updateObject(int index, Object value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateObject(String columnLabel, Object value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateObject(int index, Object value, int scaleOrLength) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateRef(int index, Ref ref) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateRef(String columnLabel, Ref ref) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Nothing is written back, and no listener is notified.
	@Override
	public void updateRow() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateRowId(int index, RowId rowId) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateRowId(String columnLabel, RowId rowId) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateSQLXML(int index, SQLXML xml) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xml) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateShort(int index, short value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateShort(String columnLabel, short value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Does not write theString. After setString(1, "a") and then updateString(1, "x"),
	// getString(1) still returns "a".
	@Override
	public void updateString(int index, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateString(String columnLabel, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateTime(int index, Time value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateTime(String columnLabel, Time value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateTimestamp(int index, Timestamp value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Returns false even when getString(int) has just returned null because no setString happened.
	// Callers must test the returned reference instead.
	@Override
	public boolean wasNull() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}
	// Reports false for every interface passed, including RowSet itself.
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Returns null for every interface passed, even one this class implements.
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// The listener is not stored, so it receives no events when next() or setString change state.
	@Override
	public void addRowSetListener(RowSetListener listener)
	{
		logger.finest("Called uninmplemented method");
	}

	// Does not clear theString. A value set through setString(int, String) survives and is still
	// returned by getString(int).
	@Override
	public void clearParameters() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Runs no command and fills nothing. The only data comes from setString(int, String), and
	// hasNext is not reset, so calling execute after reading does not make next() return true
	// again.
	@Override
	public void execute() throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Returns null even after setCommand, which stores nothing.
	@Override
	public String getCommand()
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// The data source name is not kept, so null is returned whatever setDataSourceName received.
	@Override
	public String getDataSourceName()
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Returns false whatever setEscapeProcessing received.
	@Override
	public boolean getEscapeProcessing() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// getMaxFieldSize and getMaxRows report 0, which JDBC treats as no limit. The matching setters
	// keep nothing.
	@Override
	public int getMaxFieldSize() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	@Override
	public int getMaxRows() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Connection properties are not kept. getPassword, getUsername and getUrl each return null
	// whatever the matching setter received.
	@Override
	public String getPassword()
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Reports 0, which JDBC treats as no timeout. setQueryTimeout stores nothing.
	@Override
	public int getQueryTimeout() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// 0 is the value of Connection.TRANSACTION_NONE, and setTransactionIsolation does not change
	// what is reported.
	@Override
	public int getTransactionIsolation()
	{
		logger.finest("Called uninmplemented method");
		return 0;
	}

	// Returns null even after setTypeMap, since the map is never stored.
	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public String getUrl() throws SQLException
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	@Override
	public String getUsername()
	{
		logger.finest("Called uninmplemented method");
		return null;
	}

	// Reports false even after setReadOnly(true).
	@Override
	public boolean isReadOnly()
	{
		logger.finest("Called uninmplemented method");
		return false;
	}

	// Since addRowSetListener registers nothing, removal has nothing to act on.
	@Override
	public void removeRowSetListener(RowSetListener listener)
	{
		logger.finest("Called uninmplemented method");
	}

	// Parameter setters other than setString(int, String) drop their argument. Values given as
	// other types, or by label, never reach the getters.
	@Override
	public void setArray(int index, Array array) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setAsciiStream(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setAsciiStream(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setAsciiStream(int index, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBigDecimal(int index, BigDecimal value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBigDecimal(String columnLabel, BigDecimal value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBinaryStream(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBinaryStream(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBinaryStream(int index, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(int index, Blob blob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(int index, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(String columnLabel, Blob blob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(String columnLabel, InputStream stream) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(int index, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBlob(String columnLabel, InputStream stream, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// setBoolean(1, true) leaves theString as it is, so getString(1) does not return "true".
	@Override
	public void setBoolean(int index, boolean value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBoolean(String columnLabel, boolean value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setByte(int index, byte value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setByte(String columnLabel, byte value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBytes(int index, byte[] value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setBytes(String columnLabel, byte[] value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setCharacterStream(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setCharacterStream(int index, Reader reader, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(int index, Clob clob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(String columnLabel, Clob clob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The command is discarded, and getCommand returns null afterwards.
	@Override
	public void setCommand(String command) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setConcurrency(int concurrency) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDataSourceName(String name) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDate(int index, Date value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDate(String columnLabel, Date value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDate(int index, Date value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDate(String columnLabel, Date value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDouble(int index, double value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setDouble(String columnLabel, double value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setFloat(int index, float value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setFloat(String columnLabel, float value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// setInt(1, 42) does not store "42". Only setString(int, String) writes the value that
	// getString reads.
	@Override
	public void setInt(int index, int value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setInt(String columnLabel, int value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setLong(int index, long value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setLong(String columnLabel, long value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setMaxRows(int maxRows) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNCharacterStream(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(String columnLabel, NClob nclob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(String columnLabel, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(int index, NClob nclob) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(int index, Reader reader) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNClob(int index, Reader reader, long length) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Does not write theString. setNString(1, "abc") leaves getString(1) unchanged, unlike
	// setString(1, "abc").
	@Override
	public void setNString(int index, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNString(String columnLabel, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Does not clear theString. A value stored earlier stays readable through getString(int).
	@Override
	public void setNull(int index, int sqlType) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNull(String columnLabel, int sqlType) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNull(int index, int sqlType, String typeName) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setNull(String columnLabel, int sqlType, String typeName) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setObject(String columnLabel, Object value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// setObject(1, "abc") stores nothing, even though the value is a String.
	@Override
	public void setObject(int index, Object value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setObject(int index, Object value, int targetSqlType) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setObject(String columnLabel, Object value, int targetSqlType) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setObject(int index, Object value, int targetSqlType, int scaleOrLength) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setObject(String columnLabel, Object value, int targetSqlType, int scaleOrLength) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The argument is neither stored nor included in the log. Only the fixed message is written.
	@Override
	public void setPassword(String password) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setRef(int index, Ref ref) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setRowId(int index, RowId rowId) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setRowId(String columnLabel, RowId rowId) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setSQLXML(int index, SQLXML xml) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setSQLXML(String columnLabel, SQLXML xml) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setShort(int index, short value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setShort(String columnLabel, short value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Stores value as the one string for all columns and ignores index. After setString(1, "a")
	// and then setString(2, "b"), getString(1) returns "b". A null value is accepted, and later
	// getString calls then return null. It neither logs nor touches hasNext, so storing a value
	// after next() has returned true still leaves next() returning false.
	@Override
	public void setString(int index, String value) throws SQLException
	{
		this.theString = value;
	}

	// The label variant does not store anything. Only the index variant writes theString.
	@Override
	public void setString(String columnLabel, String value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The time and timestamp setters, with or without a Calendar, keep nothing.
	@Override
	public void setTime(int index, Time value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTime(String columnLabel, Time value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTime(int index, Time value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTime(String columnLabel, Time value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTimestamp(int index, Timestamp value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTimestamp(String columnLabel, Timestamp value) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTimestamp(int index, Timestamp value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	@Override
	public void setTimestamp(String columnLabel, Timestamp value, Calendar cal) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The level is dropped, and getTransactionIsolation keeps returning 0.
	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The type is discarded, so getType stays 0.
	@Override
	public void setType(int type) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The map is dropped, and getTypeMap returns null.
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The URL is discarded. getURL returns null for any index.
	@Override
	public void setURL(int index, URL url) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// Takes a String rather than a column index and URL. The value is discarded, and getUrl
	// returns null.
	@Override
	public void setUrl(String url) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}

	// The user name is not stored, so getUsername returns null afterwards.
	@Override
	public void setUsername(String username) throws SQLException
	{
		logger.finest("Called uninmplemented method");
	}
}
