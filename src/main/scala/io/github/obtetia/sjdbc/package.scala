/*
 * Shared helpers for the JDBC driver: request strings, guards that throw SQL exceptions, an
 * inclusive range check that ifBetween takes implicitly, and Option extensions that fall back to
 * an empty string or throw.
 */
package io.github.obtetia

import com.typesafe.scalalogging.LazyLogging

import java.sql.{SQLException, SQLFeatureNotSupportedException}

package object sjdbc extends LazyLogging {

  val notSupported: Unit => Nothing = _ => throw new SQLFeatureNotSupportedException
  val POST                          = "POST"
  val query                         = "query"
  val uname                         = "username"

  val dontSetOrError: Int => Unit = {
    // A negative index throws; zero and above do nothing.
    case idx if idx < 0 => throw new SQLException
    case _ => ()
  }

  case class FromTo(from: Int, to: Int) {
    def apply(x: Int): Boolean   = isBetween(x)
    /**
     * Both bounds are inclusive, so FromTo(1, 3) accepts 1 and 3 but rejects 0 and 4.
     */
    def isBetween(x: Int): Boolean = (from <= x) && (to >= x)

  }

  def ifBetween[T](idx: Int)(t: => T)(implicit fromTo: FromTo): T =
    // t is by-name, so it is evaluated only when idx is in range.
    if(fromTo(idx)) t else throw new SQLException

  final implicit class StringOptOps(val x: Option[String]) extends AnyVal {
    def orEmpty: String = x getOrElse ""
  }

  final implicit class MyOptOps[T](val x: Option[T]) extends AnyVal {
    def orSQLException: T = {
      logger.info(s"accessing data: $x")
      // The option is logged first; None then throws.
      x getOrElse(throw new SQLException)
    }
  }
}
