/*
 * Pins the edge cases the driver relies on: how it reads the server's HTTP answers, how it fills
 * placeholders, where the cursor may move and which getter calls must fail. Most tests use the
 * fixture's H2 server. fixedAnswer instead starts a short-lived HttpServer that returns one fixed
 * body and records the request headers, so a test can check what the driver sends and how it copes
 * with odd bodies. The last test builds a MyResultSet directly from parsed JSON records.
 */
package io.github.obtetia.sjdbc

import java.net.InetSocketAddress
import java.sql.{DriverManager, SQLException, Types}
import java.util.Properties

import com.sun.net.httpserver.HttpServer
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

/** The rules the jobs rest on: answers of the back end, placeholders, cursor bounds and getters. */
class RulesTest extends BackEndFixture {

  /**
   * Each call is run separately and must throw SQLException, so one line can check many refusals.
   */
  private def throwsSQL(calls: (() => Any)*): Unit =
    calls.foreach(call => assertThrows(classOf[SQLException], () => call()))

  /** A server of the test's own that answers every POST with body and keeps its headers. */
  private def fixedAnswer(body: String)(use: (String, collection.Map[String, String]) => Unit): Unit = {
    // Names are lower-cased and only the last value is kept, so the checks don't depend on
    // header-name case.
    val headers = collection.mutable.Map.empty[String, String]
    val fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    fixed.createContext("/", exchange => {
      exchange.getRequestHeaders.asScala.foreach { case (k, v) => headers(k.toLowerCase) = v.asScala.last }
      // Answers through BackEnd.answer, so the body uses the same UTF-16 encoding as the H2
      // server.
      stubs.BackEnd.answer(exchange, 200, body)
    })
    fixed.start()
    // The finally block stops the server even when an assertion in use fails.
    try use(s"jdbc:my:url=http://127.0.0.1:${fixed.getAddress.getPort}/ username=alice", headers)
    finally fixed.stop(0)
  }

  @Test def sqlErrorGivesEmptyResultSet(): Unit = {
    // The server answers 400 for the missing table; the driver gives an empty result set instead
    // of throwing.
    assertFalse(connect().createStatement().executeQuery("select * from missing").next())
  }

  @Test def sendsHeadersAndReadsNonArrayAnswerAsOneRow(): Unit = fixedAnswer("""{"a": 1}""") { (url, headers) =>
    val props = new Properties
    props.setProperty("tier", "gold")
    // The SQL goes in the query header, and each setting goes in a header of its own. tier is gold
    // because the property wins over the URL.
    val rows = DriverManager.getConnection(s"$url tier=free region=eu", props).createStatement()
      .executeQuery("select a")
    assertEquals(("select a", "alice", "gold", "eu"),
      (headers("query"), headers("username"), headers("tier"), headers("region")))
    // A lone JSON object is read as one row.
    assertTrue(rows.next())
    assertEquals(1, rows.getInt("a"))
    assertFalse(rows.next())
  }

  @Test def unparsableAnswerGivesEmptyResultSet(): Unit = fixedAnswer("not json") { (url, _) =>
    assertFalse(DriverManager.getConnection(url, new Properties).createStatement().executeQuery("x").next())
  }

  @Test def fillsPlaceholders(): Unit = {
    val statement = connect().prepareStatement("select ? as a, ? as b")
    statement.setString(1, "O'Brien")
    // The second placeholder stays unset, so column b comes back null and reports Types.NULL.
    statement.setInt(3, 3) // beyond the placeholders: ignored
    val rows = statement.executeQuery()
    assertTrue(rows.next())
    // The apostrophe survives substitution, and the row returns O'Brien unchanged.
    assertEquals("O'Brien", rows.getString("A"))
    assertEquals(Types.NULL, rows.getMetaData.getColumnType(2))
  }

  @Test def keepsCursorWithinRows(): Unit = {
    val rows = connect().createStatement().executeQuery("select * from (values 1, 2) v(x)")
    // The cursor starts before the first row, so a getter fails until next succeeds.
    throwsSQL(() => rows.getInt(1))
    assertFalse(rows.previous())
    assertTrue(rows.next() && rows.next())
    // A failed next leaves the cursor on row 2, so getRow and getInt still read it.
    assertFalse(rows.next())
    assertEquals(2, rows.getRow)
    // Out-of-range positions return false and don't move the cursor.
    assertFalse(rows.absolute(0) || rows.absolute(3) || rows.absolute(-1))
    assertEquals(2, rows.getInt(1))
    rows.afterLast()
    throwsSQL(() => rows.getInt(1))
    val none = connect().createStatement().executeQuery("select * from (values 1) v(x) where x > 1")
    // With no rows, first and last both return false.
    assertFalse(none.first() || none.last())
  }

  @Test def gettersRefuseMissingColumnsAndOtherTypes(): Unit = {
    // A null statement is passed, and the columns follow the JSON field order: s, n, a, o.
    val rows = new MyResultSet(null, MyDBRecord.fromArray(parse("""[{"s": "x", "n": 2.5, "a": [1], "o": {}}]""")
      .toOption.get.asArray.get))
    assertTrue(rows.next())
    // Getters don't convert across JSON kinds. getInt refuses the string s and also the number
    // 2.5, and arrays and objects can't be read as strings.
    throwsSQL(() => rows.getString(5), () => rows.getString("none"), () => rows.findColumn("none"),
      () => rows.getInt("s"), () => rows.getString("n"), () => rows.getInt("n"), () => rows.getBoolean("n"),
      () => rows.getString("a"), () => rows.getString("o"))
    val meta = rows.getMetaData
    // Types map string to CHAR, number to NUMERIC, array to ARRAY and object to OTHER.
    assertEquals(Seq(Types.CHAR, Types.NUMERIC, Types.ARRAY, Types.OTHER), (1 to 4).map(meta.getColumnType))
    assertEquals(Seq("JString", "JNumber", "JArray", "JObject"), (1 to 4).map(meta.getColumnTypeName))
  }
}
