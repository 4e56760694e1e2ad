/*
 * Implements a JDBC driver that claims only URLs starting with the jdbc:my: prefix and opens a
 * MyConnection for them, passing the URL and properties through. Initializing the companion object
 * registers a fresh instance with DriverManager, and any registration failure becomes an
 * SQLException. The version numbers and the display name are derived from two constants.
 */
package io.github.obtetia.sjdbc

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLException}
import java.util.Properties
import java.util.logging.Logger

import com.typesafe.scalalogging.LazyLogging

import scala.util.Try

class MyDriver extends Driver with LazyLogging{

  override def connect(url: String, info: Properties): Connection = {
    // null tells DriverManager that the URL belongs to another driver
    if (acceptsURL(url)) new MyConnection(url, info) else null
  }

  override def acceptsURL(url: String): Boolean = {
    url.startsWith(MyDriver.acceptancePrefix)
  }

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = {
    Array()
  }

  override def getMajorVersion(): Int = MyDriver.majorVersion

  override def getMinorVersion(): Int = MyDriver.minorVersion

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger(): Logger =  Logger.getAnonymousLogger
}

object MyDriver extends LazyLogging {
  val majorVersion = 0
  val minorVersion = 1
  val acceptancePrefix = "jdbc:my:"
  /**
   * With versions 0 and 1 this yields "0.1", so publicName reads "My JDBC Driver v 0.1".
   */
  val fullVersion = s"$majorVersion.$minorVersion"
  val publicName = s"My JDBC Driver v $fullVersion"

  private def register(): Unit = {
    Try(
      DriverManager.registerDriver(new MyDriver)
    )
      .fold(
        _ => throw new SQLException("Error while registering JDBC Driver")
        , _ => ()
      )
  }

  // Runs once, when the companion object is first initialized.
  register()
}
