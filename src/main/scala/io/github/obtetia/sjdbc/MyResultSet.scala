/*
 * Serves a fixed in-memory list of MyDBRecord rows through the java.sql.ResultSet interface. One
 * Int cursor holds all position state: 0 is before the first row, 1 to rowsCount is on a row,
 * rowsCount+1 is after the last, and -1 means closed. Every move (next, previous, first, last,
 * relative) ends in absolute, which asks the implicit fromTo whether the target is allowed. The
 * typed getters look up the record under the cursor by rowId, note whether that column is null for
 * wasNull, and then read from the record. The column-metadata helpers index the list by position
 * instead, and most remaining members go to notSupported.
 */
package io.github.obtetia.sjdbc

import java.io.{InputStream, Reader}
import java.math.BigDecimal
import java.net.URL
import java.sql.{Blob, Clob, Date, NClob, Ref, ResultSet, ResultSetMetaData, RowId, SQLException, SQLWarning, SQLXML, Time, Timestamp, Types}
import java.util.Calendar

/** =ResultSet Implementation=
 * This class implements the offline-disconnected ResultSet. However, not all properties can be set during the construction,
 * to ensure that the ResultSet object is truly disconnected (for example, no valid Statement). The majority of the features
 * here are not supported through exception.
 *
 * */
class MyResultSet(statement: MyStatement, val rows: List[MyDBRecord]) extends ResultSet {
  /**
   * Column count is taken from the first row alone, so an empty result has 0 columns. Later rows
   * are assumed to match it, since nothing here checks them.
   */
  val columnsCount: Int = rows.headOption.fold(0)(_.columnCount)
  /**
   * Keys are each record's rowId, not its list position, so a getter finds a row only when some
   * rowId equals the cursor. For the cursor values 0, -1 and rowsCount+1, and for any rowId that
   * is absent, the withDefault function throws SQLException. If two records share a rowId, toMap
   * keeps the later one.
   */
  private val rowMap: Map[Int, MyDBRecord] = rows.map(row => row.rowId -> row).toMap withDefault (_ => throw new SQLException)
  val rowsCount: Int = rows.size
  /**
   * Built from 1 and rowsCount; absolute passes it the target row and moves only on true. With no
   * rows it is FromTo(1, 0). It is implicit, presumably for ifBetween in wasNull.
   */
  implicit private val fromTo: FromTo = FromTo(1, rowsCount)
  /**
   * Starts at 0, before the first row, so next must be called before any getter can find a record.
   */
  private var cursor: Int = 0
  /**
   * Whether the column that a getter last looked up holds JSON null; wasNull reports it.
   */
  private var lastReadNull = false
  /**
   * The rowMap lookup comes first, so an off-row cursor throws before lastReadNull changes. The
   * flag is then set from the column's type, before the caller's getter reads the value. For
   * example, reading a column whose type is Types.NULL leaves lastReadNull true until the next
   * getter call.
   */
  private def at(columnIndex: Int): MyDBRecord = {
    val record = rowMap(cursor)
    lastReadNull = record.getColumnType(columnIndex) == Types.NULL
    record
  }
  /**
   * Same as the index version, but the column is found by label. Both overloads write the one
   * shared lastReadNull flag.
   */
  private def at(columnLabel: String): MyDBRecord = {
    val record = rowMap(cursor)
    lastReadNull = record.getColumnType(columnLabel) == Types.NULL
    record
  }
  /**
   * Works as absolute(cursor + 1). With 3 rows and the cursor at 3, it tries absolute(4). If
   * fromTo refuses 4, it returns false and the cursor stays at 3, so isAfterLast stays false.
   */
  override def next(): Boolean = relative(1)
  /**
   * After close every getter throws through the rowMap default, and first, last and absolute return
   * false. A statement set to close on completion closes with it.
   */
  override def close(): Unit = if (!isClosed()) {
    // Any -1 cursor counts as closed. The isClosed guard above makes a second close a no-op, so
    // the statement is closed at most once.
    cursor = -1
    // The null check is needed because the companion apply methods build sets with no statement.
    if (statement != null && statement.isCloseOnCompletion()) statement.close()
  }
  /**
   * Whether the last column read on the current row was null; SQLException off the rows.
   */
  override def wasNull(): Boolean = ifBetween(cursor)(lastReadNull)
  /**
   * Each typed getter is at(...) followed by the same getter on the returned record, so wasNull
   * matches the most recent such call.
   */
  override def getString(columnIndex: Int): String = at(columnIndex).getString(columnIndex)
  override def getBoolean(columnIndex: Int): Boolean = at(columnIndex).getBoolean(columnIndex)
  override def getByte(columnIndex: Int): Byte = at(columnIndex).getByte(columnIndex)
  override def getShort(columnIndex: Int): Short = at(columnIndex).getShort(columnIndex)
  override def getInt(columnIndex: Int): Int = at(columnIndex).getInt(columnIndex)
  override def getLong(columnIndex: Int): Long = at(columnIndex).getLong(columnIndex)
  override def getFloat(columnIndex: Int): Float = at(columnIndex).getFloat(columnIndex)
  override def getDouble(columnIndex: Int): Double = at(columnIndex).getDouble(columnIndex)
  /**@deprecated API has this so deprecated.*/
  override def getBigDecimal(columnIndex: Int, scale: Int): BigDecimal = notSupported(())
  /**
   * Byte, date, time, timestamp and stream getters do not read the record. They go straight to
   * notSupported, as do the updaters, the row-change methods and getObject below.
   */
  override def getBytes(columnIndex: Int): scala.Array[Byte] = notSupported(())
  override def getDate(columnIndex: Int): Date = notSupported(())
  override def getTime(columnIndex: Int): Time = notSupported(())
  override def getTimestamp(columnIndex: Int): Timestamp = notSupported(())
  override def getAsciiStream(columnIndex: Int): InputStream = notSupported(())
  /**@deprecated API has this so deprecated.*/
  override def getUnicodeStream(columnIndex: Int): InputStream = notSupported(())
  override def getBinaryStream(columnIndex: Int): InputStream = notSupported(())
  /**
   * These are the label versions of the typed getters. The label goes to both getColumnType, which
   * sets the null flag, and the record's getter.
   */
  override def getString(columnLabel: String): String = at(columnLabel).getString(columnLabel)
  override def getBoolean(columnLabel: String): Boolean = at(columnLabel).getBoolean(columnLabel)
  override def getByte(columnLabel: String): Byte = at(columnLabel).getByte(columnLabel)
  override def getShort(columnLabel: String): Short = at(columnLabel).getShort(columnLabel)
  override def getInt(columnLabel: String): Int = at(columnLabel).getInt(columnLabel)
  override def getLong(columnLabel: String): Long = at(columnLabel).getLong(columnLabel)
  override def getFloat(columnLabel: String): Float = at(columnLabel).getFloat(columnLabel)
  override def getDouble(columnLabel: String): Double = at(columnLabel).getDouble(columnLabel)
  /**@deprecated API has this so deprecated.*/
  override def getBigDecimal(columnLabel: String, scale: Int): BigDecimal = notSupported(())
  override def getBytes(columnLabel: String): scala.Array[Byte] = notSupported(())
  override def getDate(columnLabel: String): Date = notSupported(())
  override def getTime(columnLabel: String): Time = notSupported(())
  override def getTimestamp(columnLabel: String): Timestamp = notSupported(())
  override def getAsciiStream(columnLabel: String): InputStream = notSupported(())
  /**@deprecated API has this so deprecated.*/
  override def getUnicodeStream(columnLabel: String): InputStream = notSupported(())
  override def getBinaryStream(columnLabel: String): InputStream = notSupported(())
  /**
   * No warnings are ever collected, so this returns null and clearWarnings has nothing to clear.
   */
  override def getWarnings(): SQLWarning = null
  override def clearWarnings(): Unit = {}
  override def getCursorName(): String = notSupported(())
  /**
   * Each call wraps this same set, so its answers follow the current cursor through the helper
   * methods below.
   */
  override def getMetaData(): ResultSetMetaData = new MyResultSetMetaData(this)
  override def getObject(columnIndex: Int): AnyRef = notSupported(())
  override def getObject(columnLabel: String): AnyRef = notSupported(())
  /**
   * Reads from list position cursor-1, clamped at 0. The cursor values 0 and -1 both read the
   * first row, so metadata works before next and after close. With no rows, or a cursor of
   * rowsCount+1, List.apply throws IndexOutOfBoundsException instead of SQLException.
   */
  override def findColumn(columnLabel: String): Int = rows((cursor-1).max(0)).getColumnIdx(columnLabel)
  /**
   * Like findColumn, these helpers read the record at list position cursor-1 (never below 0), not
   * through rowMap. They do not touch lastReadNull.
   */
  def getColumnLabel(columnIndex: Int): String = rows((cursor-1).max(0)).getColumnLabel(columnIndex)
  def getColumnType(columnIndex: Int): Int = rows((cursor-1).max(0)).getColumnType(columnIndex)
  def getColumnType(columnLabel: String): Int = rows((cursor-1).max(0)).getColumnType(columnLabel)
  def getColumnTypeName(columnIndex: Int): String = rows((cursor-1).max(0)).getColumnTypeName(columnIndex)
  def getColumnTypeName(columnLabel: String): String = rows((cursor-1).max(0)).getColumnTypeName(columnLabel)
  def getColumnClassName(columnIndex: Int): String = rows((cursor-1).max(0)).getColumnClassName(columnIndex)
  def getColumnClassName(columnLabel: String): String = rows((cursor-1).max(0)).getColumnClassName(columnLabel)
  override def getCharacterStream(columnIndex: Int): Reader = notSupported(())
  override def getCharacterStream(columnLabel: String): Reader = notSupported(())
  override def getBigDecimal(columnIndex: Int): BigDecimal = notSupported(())
  override def getBigDecimal(columnLabel: String): BigDecimal = notSupported(())
  /**
   * These tests compare the cursor only. With no rows, rowsCount is 0, so a fresh set reports
   * isBeforeFirst and isLast both true, and isAfterLast means a cursor of 1.
   */
  override def isBeforeFirst(): Boolean = {cursor == 0}
  override def isAfterLast(): Boolean = {cursor == rowsCount+1}
  override def isFirst(): Boolean = {cursor == 1}
  override def isLast(): Boolean = cursor == rowsCount
  /**
   * Both set the cursor directly without asking fromTo, even on a closed set.
   */
  override def beforeFirst(): Unit = {cursor = 0}
  override def afterLast(): Unit = {cursor = rowsCount+1}
  /**
   * absolute's bounds apply: on an empty list or a closed set both return false and leave the
   * cursor where it is.
   */
  override def first(): Boolean = absolute(1)
  /**
   * With no rows this is absolute(0), which leaves the cursor where it is when fromTo refuses 0.
   */
  override def last(): Boolean = absolute(rowsCount)
  /**
   * Returns the raw cursor: 0 before the first row, rowsCount+1 after afterLast, and -1 once
   * closed.
   */
  override def getRow(): Int = cursor
  /**
   * Moves only when the set is open and fromTo accepts the target, otherwise the cursor stays put.
   * A negative row goes to fromTo as is and is not counted from the end.
   */
  override def absolute(row: Int): Boolean = if (!isClosed() && fromTo(row)) {cursor = row; true} else false
  /**
   * The parameter rows shadows the rows field, so this is plain offset arithmetic. Example: cursor
   * 2, relative(-1) tries absolute(1). A very large offset wraps around in Int addition before
   * fromTo sees it.
   */
  override def relative(rows: Int): Boolean = absolute(rows + cursor)
  /**
   * From afterLast, with the cursor at rowsCount+1, this tries rowsCount and so lands on the last
   * row.
   */
  override def previous(): Boolean = relative(-1)
  /**
   * Fetch hints are discarded. The getters return fixed values that do not depend on what was set.
   */
  override def setFetchDirection(direction: Int): Unit = {}
  override def getFetchDirection(): Int = ResultSet.FETCH_FORWARD
  override def setFetchSize(rows: Int): Unit = {}
  override def getFetchSize(): Int = 0
  /**
   * These are constants. getType does not reflect that previous and absolute can move backwards
   * here.
   */
  override def getType(): Int = ResultSet.TYPE_FORWARD_ONLY
  override def getConcurrency(): Int = ResultSet.CONCUR_READ_ONLY
  override def rowUpdated(): Boolean = notSupported(())
  override def rowInserted(): Boolean = notSupported(())
  override def rowDeleted(): Boolean = notSupported(())
  /**
   * Every updater, whether by index or by label, goes to notSupported, so a caller cannot change a
   * row.
   */
  override def updateNull(columnIndex: Int): Unit = notSupported(())
  override def updateBoolean(columnIndex: Int, x: Boolean): Unit = notSupported(())
  override def updateByte(columnIndex: Int, x: Byte): Unit = notSupported(())
  override def updateShort(columnIndex: Int, x: Short): Unit = notSupported(())
  override def updateInt(columnIndex: Int, x: Int): Unit = notSupported(())
  override def updateLong(columnIndex: Int, x: Long): Unit = notSupported(())
  override def updateFloat(columnIndex: Int, x: Float): Unit = notSupported(())
  override def updateDouble(columnIndex: Int, x: Double): Unit = notSupported(())
  override def updateBigDecimal(columnIndex: Int, x: BigDecimal): Unit = notSupported(())
  override def updateString(columnIndex: Int, x: String): Unit = notSupported(())
  override def updateBytes(columnIndex: Int, x: scala.Array[Byte]): Unit = notSupported(())
  override def updateDate(columnIndex: Int, x: Date): Unit = notSupported(())
  override def updateTime(columnIndex: Int, x: Time): Unit = notSupported(())
  override def updateTimestamp(columnIndex: Int, x: Timestamp): Unit = notSupported(())
  override def updateAsciiStream(columnIndex: Int, x: InputStream, length: Int): Unit = notSupported(())
  override def updateBinaryStream(columnIndex: Int, x: InputStream, length: Int): Unit = notSupported(())
  override def updateCharacterStream(columnIndex: Int, x: Reader, length: Int): Unit = notSupported(())
  override def updateObject(columnIndex: Int, x: Any, scaleOrLength: Int): Unit = notSupported(())
  override def updateObject(columnIndex: Int, x: Any): Unit = notSupported(())
  override def updateNull(columnLabel: String): Unit = notSupported(())
  override def updateBoolean(columnLabel: String, x: Boolean): Unit = notSupported(())
  override def updateByte(columnLabel: String, x: Byte): Unit = notSupported(())
  override def updateShort(columnLabel: String, x: Short): Unit = notSupported(())
  override def updateInt(columnLabel: String, x: Int): Unit = notSupported(())
  override def updateLong(columnLabel: String, x: Long): Unit = notSupported(())
  override def updateFloat(columnLabel: String, x: Float): Unit = notSupported(())
  override def updateDouble(columnLabel: String, x: Double): Unit = notSupported(())
  override def updateBigDecimal(columnLabel: String, x: BigDecimal): Unit = notSupported(())
  override def updateString(columnLabel: String, x: String): Unit = notSupported(())
  override def updateBytes(columnLabel: String, x: scala.Array[Byte]): Unit = notSupported(())
  override def updateDate(columnLabel: String, x: Date): Unit = notSupported(())
  override def updateTime(columnLabel: String, x: Time): Unit = notSupported(())
  override def updateTimestamp(columnLabel: String, x: Timestamp): Unit = notSupported(())
  override def updateAsciiStream(columnLabel: String, x: InputStream, length: Int): Unit = notSupported(())
  override def updateBinaryStream(columnLabel: String, x: InputStream, length: Int): Unit = notSupported(())
  override def updateCharacterStream(columnLabel: String, reader: Reader, length: Int): Unit = notSupported(())
  override def updateObject(columnLabel: String, x: Any, scaleOrLength: Int): Unit =notSupported(())
  override def updateObject(columnLabel: String, x: Any): Unit = notSupported(())
  override def insertRow(): Unit = notSupported(())
  override def updateRow(): Unit = notSupported(())
  override def deleteRow(): Unit = notSupported(())
  override def refreshRow(): Unit = notSupported(())
  override def cancelRowUpdates(): Unit = notSupported(())
  override def moveToInsertRow(): Unit = notSupported(())
  override def moveToCurrentRow(): Unit = notSupported(())
  /**
   * Can be null when the set came from the companion apply methods.
   */
  override def getStatement(): java.sql.Statement = statement
  override def getObject(columnIndex: Int, map: java.util.Map[String, Class[_]]): AnyRef = notSupported(())
  override def getRef(columnIndex: Int): Ref = notSupported(())
  override def getBlob(columnIndex: Int): Blob = notSupported(())
  override def getClob(columnIndex: Int): Clob = notSupported(())
  override def getArray(columnIndex: Int): java.sql.Array = notSupported(())
  override def getObject(columnLabel: String, map: java.util.Map[String, Class[_]]): AnyRef = notSupported(())
  override def getRef(columnLabel: String): Ref = notSupported(())
  override def getBlob(columnLabel: String): Blob = notSupported(())
  override def getClob(columnLabel: String): Clob = notSupported(())
  override def getArray(columnLabel: String): java.sql.Array = notSupported(())
  override def getDate(columnIndex: Int, cal: Calendar): Date = notSupported(())
  override def getDate(columnLabel: String, cal: Calendar): Date = notSupported(())
  override def getTime(columnIndex: Int, cal: Calendar): Time = notSupported(())
  override def getTime(columnLabel: String, cal: Calendar): Time = notSupported(())
  override def getTimestamp(columnIndex: Int, cal: Calendar): Timestamp = notSupported(())
  override def getTimestamp(columnLabel: String, cal: Calendar): Timestamp = notSupported(())
  override def getURL(columnIndex: Int): URL = notSupported(())
  override def getURL(columnLabel: String): URL = notSupported(())
  override def updateRef(columnIndex: Int, x: Ref): Unit = notSupported(())
  override def updateRef(columnLabel: String, x: Ref): Unit = notSupported(())
  override def updateBlob(columnIndex: Int, x: Blob): Unit = notSupported(())
  override def updateBlob(columnLabel: String, x: Blob): Unit = notSupported(())
  override def updateClob(columnIndex: Int, x: Clob): Unit = notSupported(())
  override def updateClob(columnLabel: String, x: Clob): Unit = notSupported(())
  override def updateArray(columnIndex: Int, x: java.sql.Array): Unit = notSupported(())
  override def updateArray(columnLabel: String, x: java.sql.Array): Unit = notSupported(())
  override def getRowId(columnIndex: Int): RowId = notSupported(())
  override def getRowId(columnLabel: String): RowId = notSupported(())
  override def updateRowId(columnIndex: Int, x: RowId): Unit = notSupported(())
  override def updateRowId(columnLabel: String, x: RowId): Unit =notSupported(())
  /**
   * This is a fixed value, not taken from any statement or connection.
   */
  override def getHoldability(): Int = ResultSet.CLOSE_CURSORS_AT_COMMIT
  /**
   * Closed only means cursor == -1. beforeFirst or afterLast sets a new cursor and makes this
   * false again.
   */
  override def isClosed(): Boolean = {cursor == -1}
  override def updateNString(columnIndex: Int, nString: String): Unit = notSupported(())
  override def updateNString(columnLabel: String, nString: String): Unit = notSupported(())
  override def updateNClob(columnIndex: Int, nClob: NClob): Unit = notSupported(())
  override def updateNClob(columnLabel: String, nClob: NClob): Unit = notSupported(())
  override def getNClob(columnIndex: Int): NClob = notSupported(())
  override def getNClob(columnLabel: String): NClob = notSupported(())
  override def getSQLXML(columnIndex: Int): SQLXML = notSupported(())
  override def getSQLXML(columnLabel: String): SQLXML = notSupported(())
  override def updateSQLXML(columnIndex: Int, xmlObject: SQLXML): Unit = notSupported(())
  override def updateSQLXML(columnLabel: String, xmlObject: SQLXML): Unit =notSupported(())
  override def getNString(columnIndex: Int): String = notSupported(())
  override def getNString(columnLabel: String): String = notSupported(())
  override def getNCharacterStream(columnIndex: Int): Reader = notSupported(())
  override def getNCharacterStream(columnLabel: String): Reader = notSupported(())
  override def updateNCharacterStream(columnIndex: Int, x: Reader, length: Long): Unit = notSupported(())
  override def updateNCharacterStream(columnLabel: String, reader: Reader, length: Long): Unit = notSupported(())
  override def updateAsciiStream(columnIndex: Int, x: InputStream, length: Long): Unit = notSupported(())
  override def updateBinaryStream(columnIndex: Int, x: InputStream, length: Long): Unit = notSupported(())
  override def updateCharacterStream(columnIndex: Int, x: Reader, length: Long): Unit = notSupported(())
  override def updateAsciiStream(columnLabel: String, x: InputStream, length: Long): Unit = notSupported(())
  override def updateBinaryStream(columnLabel: String, x: InputStream, length: Long): Unit = notSupported(())
  override def updateCharacterStream(columnLabel: String, reader: Reader, length: Long): Unit = notSupported(())
  override def updateBlob(columnIndex: Int, inputStream: InputStream, length: Long): Unit = notSupported(())
  override def updateBlob(columnLabel: String, inputStream: InputStream, length: Long): Unit = notSupported(())
  override def updateClob(columnIndex: Int, reader: Reader, length: Long): Unit = notSupported(())
  override def updateClob(columnLabel: String, reader: Reader, length: Long): Unit = notSupported(())
  override def updateNClob(columnIndex: Int, reader: Reader, length: Long): Unit = notSupported(())
  override def updateNClob(columnLabel: String, reader: Reader, length: Long): Unit = notSupported(())
  override def updateNCharacterStream(columnIndex: Int, x: Reader): Unit = notSupported(())
  override def updateNCharacterStream(columnLabel: String, reader: Reader): Unit = notSupported(())
  override def updateAsciiStream(columnIndex: Int, x: InputStream): Unit = notSupported(())
  override def updateBinaryStream(columnIndex: Int, x: InputStream): Unit = notSupported(())
  override def updateCharacterStream(columnIndex: Int, x: Reader): Unit = notSupported(())
  override def updateAsciiStream(columnLabel: String, x: InputStream): Unit = notSupported(())
  override def updateBinaryStream(columnLabel: String, x: InputStream): Unit = notSupported(())
  override def updateCharacterStream(columnLabel: String, reader: Reader): Unit = notSupported(())
  override def updateBlob(columnIndex: Int, inputStream: InputStream): Unit = notSupported(())
  override def updateBlob(columnLabel: String, inputStream: InputStream): Unit = notSupported(())
  override def updateClob(columnIndex: Int, reader: Reader): Unit = notSupported(())
  override def updateClob(columnLabel: String, reader: Reader): Unit = notSupported(())
  override def updateNClob(columnIndex: Int, reader: Reader): Unit = notSupported(())
  override def updateNClob(columnLabel: String, reader: Reader): Unit = notSupported(())
  /**
   * The typed getObject overloads go to notSupported like the untyped ones, whatever class is
   * requested.
   */
  override def getObject[T](columnIndex: Int, `type`: Class[T]): T = notSupported(())
  override def getObject[T](columnLabel: String, `type`: Class[T]): T = notSupported(())
  /**
   * The wrapper methods also go to notSupported, so callers cannot probe this class for
   * interfaces.
   */
  override def unwrap[T](iface: Class[T]): T = notSupported(())
  override def isWrapperFor(iface: Class[_]): Boolean = notSupported(())
}
/**
 * The factories build sets with a null statement, so getStatement returns null and close closes
 * only the set.
 */
object MyResultSet{
  /**
   * No rows: columnsCount and rowsCount are 0, and every getter throws SQLException because rowMap
   * is empty.
   */
  def apply(): MyResultSet = new MyResultSet(null, Nil)
  /**
   * After next the cursor is 1, so the getters find this record only if its rowId is 1. The
   * metadata helpers read it by list position whatever its rowId.
   */
  def apply(record: MyDBRecord): MyResultSet = new MyResultSet(null, record :: Nil)
  /**
   * A new instance on each call, so moving or closing one affects no other holder.
   */
  def empty: MyResultSet = MyResultSet()
}
