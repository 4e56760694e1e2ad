/*
 * Answers JDBC column questions for one MyResultSet. Count, label, type, type name and class name
 * are passed straight to that result set, so a caller such as the example's row printer sees the
 * result set's own answers. getColumnName gives the same value as getColumnLabel. The three write
 * flags are constants, and every other member, including unwrap and isWrapperFor, goes to
 * notSupported.
 */
package io.github.obtetia.sjdbc

import java.sql.ResultSetMetaData

/**
 * Metadata read from a live MyResultSet: the columns come from its records, so answers follow its
 * cursor. Result sets are read-only, so no column is writable.
 */
class MyResultSetMetaData(resultSet: MyResultSet) extends ResultSetMetaData {
  override def getColumnCount(): Int = resultSet.columnsCount
  override def isAutoIncrement(column: Int): Boolean = notSupported(())
  override def isCaseSensitive(column: Int): Boolean = notSupported(())
  override def isSearchable(column: Int): Boolean = notSupported(())
  override def isCurrency(column: Int): Boolean = notSupported(())
  override def isNullable(column: Int): Int = notSupported(())
  override def isSigned(column: Int): Boolean = notSupported(())
  override def getColumnDisplaySize(column: Int): Int = notSupported(())
  override def getColumnLabel(column: Int): String = resultSet.getColumnLabel(column)
  /**
   * Same as the label: for values (…) v(n, s, b), both give N, S, B, as describesResultColumns
   * checks.
   */
  override def getColumnName(column: Int): String = resultSet.getColumnLabel(column)
  override def getSchemaName(column: Int): String = notSupported(())
  override def getPrecision(column: Int): Int = notSupported(())
  override def getScale(column: Int): Int = notSupported(())
  override def getTableName(column: Int): String = notSupported(())
  override def getCatalogName(column: Int): String = notSupported(())
  /**
   * The column number is passed on unchanged, and the answer tracks the current row. For values
   * (null, …), (1, …), column 1 is Types.NULL on row 1 and Types.NUMERIC on row 2, so read it
   * after next.
   */
  override def getColumnType(column: Int): Int = resultSet.getColumnType(column)
  override def getColumnTypeName(column: Int): String = resultSet.getColumnTypeName(column)
  override def isReadOnly(column: Int): Boolean = true
  override def isWritable(column: Int): Boolean = false
  override def isDefinitelyWritable(column: Int): Boolean = false
  override def getColumnClassName(column: Int): String = resultSet.getColumnClassName(column)
  override def unwrap[T](iface: Class[T]): T = notSupported(())
  override def isWrapperFor(iface: Class[_]): Boolean = notSupported(())
}
