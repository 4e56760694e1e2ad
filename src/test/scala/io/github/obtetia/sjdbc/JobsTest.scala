/*
 * Runs the driver end to end against the HTTP server of stubs.BackEnd, which executes SQL on an
 * in-memory H2 database. BackEndFixture starts a server on a free port before each test and stops
 * it after. It builds the jdbc:my: URL from that port, so every connection made through connect
 * reaches that test's server. JobsTest then walks one use per test: registration, connection
 * settings, plain and prepared statements, cursor movement, column metadata and database metadata.
 */
package io.github.obtetia.sjdbc

import java.sql.{Connection, DriverManager, SQLException, Types}
import java.util.Properties

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

/** Starts the back end stand-in of stubs/ for each test and connects through DriverManager. */
abstract class BackEndFixture {

  /**
   * Assigned in start, so endpoint, url and connect are only usable once start has run.
   */
  private var server: HttpServer = _

  def endpoint: String = s"http://127.0.0.1:${server.getAddress.getPort}/"

  /**
   * Settings are space-separated key=value pairs after the jdbc:my: prefix.
   */
  def url: String = s"jdbc:my:url=$endpoint username=alice"

  def connect(props: Properties = new Properties): Connection = DriverManager.getConnection(url, props)

  @BeforeEach def start(): Unit = {
    // Reading publicName loads MyDriver before any DriverManager lookup in the test.
    assertEquals("My JDBC Driver v 0.1", MyDriver.publicName)
    // Port 0 lets the system pick a free port, which endpoint then reads back from the server's
    // address.
    server = stubs.BackEnd.start(0)
  }

  @AfterEach def stop(): Unit = server.stop(0)
}

/** One test a job. */
class JobsTest extends BackEndFixture {

  @Test def registersAndConnects(): Unit = {
    assertTrue(connect().isInstanceOf[MyConnection])
    val driver = DriverManager.getDriver(url)
    assertTrue(driver.acceptsURL("jdbc:my:anything"))
    // The prefix match is case-sensitive, so the upper-case form is refused.
    assertFalse(driver.acceptsURL("JDBC:MY:anything"))
    assertFalse(driver.acceptsURL("jdbc:h2:mem:"))
    // No registered driver accepts this prefix, so DriverManager throws.
    assertThrows(classOf[SQLException], () => DriverManager.getConnection("jdbc:other:db", new Properties))
    assertEquals((0, 1), (driver.getMajorVersion, driver.getMinorVersion))
  }

  @Test def parsesConnectionSettings(): Unit = {
    val props = new Properties
    props.setProperty("tier", "gold")
    // Properties win over the URL: tier becomes gold, not free. The word flag has no = and is
    // dropped, and so is a=b=c, leaving four configs.
    val connection = DriverManager.getConnection(s"$url tier=free region=eu flag a=b=c", props)
      .asInstanceOf[MyConnection]
    assertEquals((endpoint, "alice"), (connection.url, connection.username))
    assertEquals(Map("url" -> endpoint, "username" -> "alice", "tier" -> "gold", "region" -> "eu"),
      connection.configs)
    connection.setClientInfo("app", "jobs")
    // An unknown client-info name gives "" rather than null.
    assertEquals(("jobs", ""), (connection.getClientInfo("app"), connection.getClientInfo("none")))
    assertEquals("select 1", connection.nativeSQL("select 1"))
    assertTrue(connection.getAutoCommit && connection.isReadOnly)
    assertTrue(connection.isValid(0))
    // A negative timeout is refused, and after close the connection reports it is no longer valid.
    assertThrows(classOf[SQLException], () => connection.isValid(-1))
    connection.close()
    assertTrue(connection.isClosed)
    assertFalse(connection.isValid(0))
  }

  @Test def runsStatement(): Unit = {
    val statement = connect().createStatement()
    assertEquals(-1, statement.getUpdateCount)
    // DDL goes through executeQuery too; the statement yields no rows.
    statement.executeQuery("create table t(id int, name varchar(9))")
    // execute reports true even for an insert, and getUpdateCount stays -1.
    assertTrue(statement.execute("insert into t values (1, 'Ann'), (2, 'Bob')"))
    val rows = statement.executeQuery("select name from t order by id")
    assertSame(rows, statement.getResultSet)
    assertTrue(rows.next())
    assertEquals((1, "Ann"), (rows.getRow, rows.getString(1)))
    assertTrue(rows.next())
    assertEquals((2, "Bob"), (rows.getRow, rows.getString(1)))
    // getMoreResults false together with an update count of -1 tells a JDBC results loop to stop.
    assertEquals((false, -1), (statement.getMoreResults, statement.getUpdateCount)) // ends a results loop
    statement.close()
    // Closing the statement closes the result set it produced.
    assertTrue(statement.isClosed && rows.isClosed)
    val onCompletion = connect().createStatement()
    val kept = onCompletion.executeQuery("select name from t")
    // Set after the query: the statement stays open while the result set is, and closes when that
    // result set is closed.
    onCompletion.closeOnCompletion()
    assertTrue(kept.next() && !onCompletion.isClosed)
    kept.close()
    assertTrue(onCompletion.isClosed)
  }

  @Test def runsPreparedStatement(): Unit = {
    val connection = connect()
    connection.createStatement().executeQuery(
      "create table n(i int, l bigint, s smallint, b tinyint, f real, d double, m decimal(5,2), t varchar(9), z int)")
    val insert = connection.prepareStatement("insert into n values (?, ?, ?, ?, ?, ?, ?, ?, ?)")
    insert.setInt(1, 1)
    insert.setLong(2, 2L)
    insert.setShort(3, 3.toShort)
    insert.setByte(4, 4.toByte)
    insert.setFloat(5, 5.5f)
    insert.setDouble(6, 6.25)
    insert.setBigDecimal(7, new java.math.BigDecimal("7.75"))
    insert.setString(8, "eight")
    insert.setNull(9, Types.INTEGER)
    assertTrue(insert.execute())
    val select = connection.prepareStatement("select * from n where t = ?")
    assertNull(select.getMetaData)
    select.setString(1, "eight")
    val rows = select.executeQuery()
    assertTrue(rows.next())
    // Every numeric column reads back as a double, e.g. the decimal 7.75 and the int 1 as 1.0.
    assertEquals(Seq(1, 2, 3, 4, 5.5, 6.25, 7.75), (1 to 7).map(rows.getDouble))
    assertEquals("eight", rows.getString(8))
    // The metadata is null before execution and comes from the result set after it. Column 9 holds
    // null, so it reports Types.NULL.
    assertEquals((9, Types.NULL), (select.getMetaData.getColumnCount, select.getMetaData.getColumnType(9)))
  }

  @Test def readsRows(): Unit = {
    val rows = connect().createStatement()
      .executeQuery("select * from (values (1, 'Ann', true, 2.5, null), (2, 'Bob', false, 3.5, 'z')) v(id, name, ok, score, z)")
    assertTrue(rows.isBeforeFirst)
    assertTrue(rows.next() && rows.isFirst)
    assertEquals(("Ann", true, 1.toByte, 1.toShort, 1, 1L, 2.5f, 2.5), (rows.getString(2), rows.getBoolean(3),
      rows.getByte(1), rows.getShort(1), rows.getInt(1), rows.getLong(1), rows.getFloat(4), rows.getDouble(4)))
    // On row 1, Z is null: getString throws, yet wasNull is still set.
    assertThrows(classOf[SQLException], () => rows.getString("Z"))
    assertTrue(rows.wasNull)
    assertTrue(rows.last() && rows.isLast)
    assertEquals(("Bob", false, 2.toByte, 2.toShort, 2, 2L, 3.5f, 3.5), (rows.getString("NAME"),
      rows.getBoolean("OK"), rows.getByte("ID"), rows.getShort("ID"), rows.getInt("ID"), rows.getLong("ID"),
      rows.getFloat("SCORE"), rows.getDouble("SCORE")))
    assertEquals(3, rows.findColumn("OK"))
    // wasNull follows the last getter, getDouble of 3.5, not the earlier null.
    assertFalse(rows.wasNull)
    assertTrue(rows.previous())
    assertEquals(1, rows.getRow)
    assertTrue(rows.relative(1))
    assertEquals(2, rows.getRow)
    assertTrue(rows.absolute(1) && rows.first())
    rows.afterLast()
    assertTrue(rows.isAfterLast)
    rows.beforeFirst()
    assertTrue(rows.isBeforeFirst)
    rows.close()
    assertTrue(rows.isClosed)
  }

  @Test def describesResultColumns(): Unit = {
    val rows = connect().createStatement()
      .executeQuery("select * from (values (null, 'x', true), (1, 'y', false)) v(n, s, b)")
    val meta = rows.getMetaData
    assertTrue(rows.next())
    assertEquals(3, meta.getColumnCount)
    assertEquals(Seq("N", "S", "B"), (1 to 3).map(meta.getColumnLabel))
    assertEquals(Seq("N", "S", "B"), (1 to 3).map(meta.getColumnName))
    // Types come from the current row's JSON values: null to NULL, string to CHAR, boolean to
    // BOOLEAN.
    assertEquals(Seq(Types.NULL, Types.CHAR, Types.BOOLEAN), (1 to 3).map(meta.getColumnType))
    assertEquals(Seq("JNull", "JString", "JBoolean"), (1 to 3).map(meta.getColumnTypeName))
    // Even the null column reports java.lang.String as its class.
    assertEquals(Seq("java.lang.String", "java.lang.String", "java.lang.Boolean"),
      (1 to 3).map(meta.getColumnClassName))
    assertTrue(rows.next()) // the columns follow the cursor's row
    assertEquals((Types.NUMERIC, "JNumber", "java.lang.Number"),
      (meta.getColumnType(1), meta.getColumnTypeName(1), meta.getColumnClassName(1)))
  }

  @Test def describesDatabase(): Unit = {
    val connection = connect()
    val meta = connection.getMetaData
    // Version 0.1 splits into major 0 and minor 1, matching the driver's own version numbers.
    assertEquals((MyDriver.publicName, "0.1", 0, 1), (meta.getDriverName, meta.getDriverVersion,
      meta.getDriverMajorVersion, meta.getDriverMinorVersion))
    // getURL gives the url setting, the endpoint, rather than the jdbc: string.
    assertEquals((endpoint, "alice"), (meta.getURL, meta.getUserName))
    assertSame(connection, meta.getConnection)
    assertTrue(meta.isReadOnly)
  }
}
