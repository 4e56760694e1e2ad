// Stand-in for the driver's HTTP back end, for the example and the tests; not part of the driver.
// An HttpServer on 127.0.0.1 that runs each POST's `query` header on one in-memory H2 database
// living as long as the server, and answers as the driver expects: 200 with the rows as a JSON
// array of {column label: value} objects in UTF-16 ([] when the statement yields none), or 400
// with the SQL error's message.
package stubs

import java.net.InetSocketAddress
import java.sql.{Connection, ResultSet}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import org.h2.jdbcx.JdbcDataSource

import scala.util.{Failure, Success, Try}

object BackEnd {

  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt)
    println(s"back end stand-in listening on http://127.0.0.1:${server.getAddress.getPort}/")
  }

  /** Starts the server at port (0 picks a free one); its database lives until the JVM ends. */
  def start(port: Int): HttpServer = {
    val source = new JdbcDataSource
    source.setURL("jdbc:h2:mem:")
    val database = source.getConnection
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", exchange => {
      val (status, body) = Try(run(database, exchange.getRequestHeaders.getFirst("query"))) match {
        case Success(rows) => (200, rows.noSpaces)
        case Failure(error) => (400, String.valueOf(error.getMessage))
      }
      answer(exchange, status, body)
    })
    server.start()
    server
  }

  /** Sends body in UTF-16 with status and ends the exchange. */
  def answer(exchange: HttpExchange, status: Int, body: String): Unit = {
    val bytes = body.getBytes("UTF-16")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def run(database: Connection, sql: String): Json = {
    val statement = database.createStatement()
    try {
      if (statement.execute(sql)) Json.fromValues(rows(statement.getResultSet)) else Json.arr()
    } finally statement.close()
  }

  private def rows(resultSet: ResultSet): List[Json] = {
    val meta = resultSet.getMetaData
    Iterator.continually(resultSet).takeWhile(_.next()).map(row =>
      Json.fromFields((1 to meta.getColumnCount).map(i => meta.getColumnLabel(i) -> value(row.getObject(i))))
    ).toList
  }

  private def value(x: AnyRef): Json = x match {
    case null => Json.Null
    case b: java.lang.Boolean => Json.fromBoolean(b)
    case n: java.lang.Number => Json.fromBigDecimal(BigDecimal(n.toString))
    case other => Json.fromString(other.toString)
  }
}
