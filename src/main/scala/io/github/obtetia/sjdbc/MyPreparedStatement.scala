/*
 * Implements a prepared statement that stores each parameter as ready-made SQL literal text, keyed
 * by its 1-based index. At execution it splices those texts into the original SQL and hands the
 * result to the inherited MyStatement methods that take SQL text. The text is rebuilt on every
 * execute call, so setters called between executions affect the next run. Only SQL null, numeric,
 * BigDecimal and String setters record values; the others call notSupported.
 */
package io.github.obtetia.sjdbc

import java.io.{InputStream, Reader}
import java.math.BigDecimal
import java.net.URL
import java.sql._
import java.util.Calendar

class MyPreparedStatement(initialSql: String, url: String, username: String, configs: Map[String, String], connection: MyConnection) extends MyStatement(url, username, configs, connection) with PreparedStatement {

  /**
   * Setting an index again overwrites its entry. Indexes with no matching placeholder, such as 0
   * or one past the last ?, are stored but never read.
   */
  val parameters = collection.mutable.Map.empty[Int, String]

  def sql: String = {
    // each placeholder of the original text is replaced once, in order, by its value
    val builder = new StringBuilder
    // Counts the ? characters seen so far, so the first one reads key 1. Every ? counts, including
    // one inside a quoted literal.
    var pos = 0
    initialSql.foreach { c =>
      if (c == '?') {
        pos += 1
        // For "a = ? AND b = ?" with setInt(1, 5) and no value for index 2, the result is "a = 5
        // AND b = null".
        builder.append(parameters.getOrElse(pos, "null"))
      } else builder.append(c)
    }
    builder.toString
  }

  /**
   * Doubles embedded single quotes and wraps the text in them, so it's becomes 'it''s'. A null
   * string yields the unquoted keyword null.
   */
  private def quoteLiteral(x: String): String =
    if (x == null) "null" else "'" + x.replace("'", "''") + "'"

  /**
   * Expands the placeholders first, then runs the text through the inherited String overload.
   */
  override def executeQuery(): ResultSet = executeQuery(sql)

  override def executeUpdate(): Int = executeUpdate(sql)

  /**
   * sqlType is ignored and the keyword null is stored, which matches what an unset index produces.
   */
  override def setNull(parameterIndex: Int, sqlType: Int): Unit = parameters.update(parameterIndex, "null")

  override def setBoolean(parameterIndex: Int, x: Boolean): Unit = notSupported(())

  override def setByte(parameterIndex: Int, x: Byte): Unit = parameters.update(parameterIndex, x.toString)

  override def setShort(parameterIndex: Int, x: Short): Unit = parameters.update(parameterIndex, x.toString)

  override def setInt(parameterIndex: Int, x: Int): Unit = parameters.update(parameterIndex, x.toString)

  override def setLong(parameterIndex: Int, x: Long): Unit = parameters.update(parameterIndex, x.toString)

  override def setFloat(parameterIndex: Int, x: Float): Unit = parameters.update(parameterIndex, x.toString)

  override def setDouble(parameterIndex: Int, x: Double): Unit = parameters.update(parameterIndex, x.toString)

  /**
   * String.valueOf turns a null BigDecimal into the text null. A non-null value uses
   * BigDecimal.toString, which can use exponent notation such as 1E+3.
   */
  override def setBigDecimal(parameterIndex: Int, x: BigDecimal): Unit = parameters.update(parameterIndex, String.valueOf(x))

  /**
   * Strings are the only values quoted here; numbers are inserted bare.
   */
  override def setString(parameterIndex: Int, x: String): Unit = parameters.update(parameterIndex, quoteLiteral(x))

  override def setBytes(parameterIndex: Int, x: scala.Array[Byte]): Unit = notSupported(())

  override def setDate(parameterIndex: Int, x: Date): Unit = notSupported(())

  override def setTime(parameterIndex: Int, x: Time): Unit = notSupported(())

  override def setTimestamp(parameterIndex: Int, x: Timestamp): Unit = notSupported(())

  override def setAsciiStream(parameterIndex: Int, x: InputStream, length: Int): Unit = notSupported(())

  override def setUnicodeStream(parameterIndex: Int, x: InputStream, length: Int): Unit = notSupported(())

  override def setBinaryStream(parameterIndex: Int, x: InputStream, length: Int): Unit = notSupported(())

  /**
   * Because this is unsupported, stored values persist across executions and can only be replaced
   * index by index.
   */
  override def clearParameters(): Unit = notSupported(())

  override def setObject(parameterIndex: Int, x: scala.Any, targetSqlType: Int): Unit = notSupported(())

  override def setObject(parameterIndex: Int, x: scala.Any): Unit = notSupported(())

  override def execute(): Boolean = execute(sql)

  override def addBatch(): Unit = notSupported(())

  override def setCharacterStream(parameterIndex: Int, reader: Reader, length: Int): Unit = notSupported(())

  override def setRef(parameterIndex: Int, x: Ref): Unit = notSupported(())

  override def setBlob(parameterIndex: Int, x: Blob): Unit = notSupported(())

  override def setClob(parameterIndex: Int, x: Clob): Unit = notSupported(())

  override def setArray(parameterIndex: Int, x: Array): Unit = notSupported(())

  override def setDate(parameterIndex: Int, x: Date, cal: Calendar): Unit = notSupported(())

  override def setTime(parameterIndex: Int, x: Time, cal: Calendar): Unit = notSupported(())

  override def setTimestamp(parameterIndex: Int, x: Timestamp, cal: Calendar): Unit = notSupported(())

  override def setNull(parameterIndex: Int, sqlType: Int, typeName: String): Unit = notSupported(())

  override def setURL(parameterIndex: Int, x: URL): Unit = notSupported(())

  override def getParameterMetaData(): ParameterMetaData = notSupported(())

  override def setRowId(parameterIndex: Int, x: RowId): Unit = notSupported(())

  override def setNString(parameterIndex: Int, value: String): Unit = notSupported(())

  override def setNCharacterStream(parameterIndex: Int, value: Reader, length: Long): Unit = notSupported(())

  override def setNClob(parameterIndex: Int, value: NClob): Unit = notSupported(())

  override def setClob(parameterIndex: Int, reader: Reader, length: Long): Unit = notSupported(())

  override def setBlob(parameterIndex: Int, inputStream: InputStream, length: Long): Unit = notSupported(())

  override def setNClob(parameterIndex: Int, reader: Reader, length: Long): Unit = notSupported(())

  override def setSQLXML(parameterIndex: Int, xmlObject: SQLXML): Unit = notSupported(())

  override def setObject(parameterIndex: Int, x: Any, targetSqlType: Int, scaleOrLength: Int): Unit = notSupported(())

  override def setAsciiStream(parameterIndex: Int, x: InputStream, length: Long): Unit = notSupported(())

  override def setBinaryStream(parameterIndex: Int, x: InputStream, length: Long): Unit = notSupported(())

  override def setCharacterStream(parameterIndex: Int, reader: Reader, length: Long): Unit = notSupported(())

  override def setAsciiStream(parameterIndex: Int, x: InputStream): Unit = notSupported(())

  override def setBinaryStream(parameterIndex: Int, x: InputStream): Unit = notSupported(())

  override def setCharacterStream(parameterIndex: Int, reader: Reader): Unit = notSupported(())

  override def setNCharacterStream(parameterIndex: Int, value: Reader): Unit = notSupported(())

  override def setClob(parameterIndex: Int, reader: Reader): Unit = notSupported(())

  override def setBlob(parameterIndex: Int, inputStream: InputStream): Unit = notSupported(())

  override def setNClob(parameterIndex: Int, reader: Reader): Unit = notSupported(())

  /**
   * Describes the result set held from an earlier execution, or returns null when none is held.
   */
  override def getMetaData(): ResultSetMetaData = resultSet.map(new MyResultSetMetaData(_)).orNull
}
