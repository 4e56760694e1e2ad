// Example caller of the driver: prepares the SQL given as the second argument, fills its
// placeholders from the arguments after it, runs it at the jdbc:my: URL given first and prints
// each row's columns as label=value.
package examples

import java.sql.{DriverManager, Types}
import java.util.Properties

import io.github.obtetia.sjdbc.MyDriver

object Example {

  def main(args: Array[String]): Unit = {
    println(s"registered ${MyDriver.publicName}") // reading a value of MyDriver registers it
    val connection = DriverManager.getConnection(args(0), new Properties)
    val database = connection.getMetaData
    println(s"${database.getDriverName} at ${database.getURL}")
    val statement = connection.prepareStatement(args(1))
    args.drop(2).zipWithIndex.foreach { case (arg, i) =>
      arg.toLongOption.fold(statement.setString(i + 1, arg))(statement.setLong(i + 1, _))
    }
    val rows = statement.executeQuery()
    val columns = rows.getMetaData
    while (rows.next()) {
      println((1 to columns.getColumnCount).map { i =>
        val value = columns.getColumnType(i) match {
          case Types.BOOLEAN => rows.getBoolean(i)
          case Types.NUMERIC => rows.getDouble(i)
          case Types.NULL => null
          case _ => rows.getString(i)
        }
        s"${columns.getColumnLabel(i)}=$value"
      }.mkString(" "))
    }
    connection.close()
  }
}
