/*
 * Wraps one JSON value as a JDBC-style row: when the value is a JSON object, its fields become
 * columns numbered from 1 in the object's key order, reachable by label or by index, and any other
 * JSON value yields zero columns. Typed getters look up the field, convert it through circe, and
 * hand a missing or mismatched result to orSQLException. Metadata getters classify a field with
 * the companion's fold-based mappers, and fromArray turns a JSON array into records.
 */
package io.github.obtetia.sjdbc

import java.sql.Types
import io.circe._
import MyDBRecord._

case class MyDBRecord(rowId:Int, data:Json) {

  private val dataObj:Option[JsonObject] = data.asObject

  // column label -> 1-based column index
  private val stringToIntColMap:Map[String, Int] = dataObj.fold(List.empty[(String, Int)])(p => p.keys.zipWithIndex.toList
      .map { case (key, idx) => key -> (idx + 1) }).toMap

  lazy val toList:List[MyDBRecord] = List(this)

  def getColumnIdx(columnLabel:String): Int = stringToIntColMap.get(columnLabel).orSQLException

  private val stringMap:Map[String, Json] = dataObj.fold(Map.empty[String, Json])(_.toMap)

  val columnCount:Int = stringMap.size

  /**
   * Built from the same key order as stringToIntColMap, so index n and the label mapped to n name
   * the same field; e.g. {"a":1,"b":"x"} gives 1 -> 1 and 2 -> "x".
   */
  private val intMap:Map[Int, Json] = dataObj.fold(Map.empty[Int, Json])(x =>
    x.keys.toList // keys
      .flatMap(stringMap.get(_)) // to Circe Json
      .zipWithIndex
      .map { case (json, i) => (i + 1) -> json } // Integer -> Circe JSON
      .toMap[Int, Json]
  )

  /**
   * Inverts the label map on every call; labels are distinct object keys, so the inverse drops no
   * entry.
   */
  def getColumnLabel(idx: Int) : String = stringToIntColMap.toList.map(_.swap).toMap.get(idx).orSQLException

  def getColumnType(idx: Int) : Int = intMap.get(idx).map(jsonToSQLType).orSQLException

  def getColumnType(name:String) : Int = stringMap.get(name).map(jsonToSQLType).orSQLException

  def getColumnTypeName(idx: Int) : String = intMap.get(idx).map(jsonType).orSQLException

  def getColumnTypeName(name:String) : String = stringMap.get(name).map(jsonType).orSQLException

  def getColumnClassName(idx: Int): String =  intMap.get(idx).map(javaType).orSQLException

  def getColumnClassName(name:String): String = stringMap.get(name).map(javaType).orSQLException

  def getString(idx: Int): String = intMap.get(idx).flatMap(_.asString).orSQLException

  def getBoolean(idx: Int): Boolean = intMap.get(idx).flatMap(_.asBoolean).orSQLException

  /**
   * Returns None rather than going through orSQLException, so a caller can test whether the field
   * is numeric.
   */
  def getJNumber(idx: Int): Option[JsonNumber] = intMap.get(idx).flatMap(_.asNumber)

  /**
   * circe's toByte gives None for a non-integral or out-of-range number such as 300, which then
   * reaches orSQLException; getFloat and getDouble use map because every JsonNumber converts.
   */
  def getByte(idx: Int): Byte = getJNumber(idx).flatMap(_.toByte).orSQLException

  def getShort(idx: Int): Short = getJNumber(idx).flatMap(_.toShort).orSQLException

  def getInt(idx: Int): Int = getJNumber(idx).flatMap(_.toInt).orSQLException

  def getLong(idx: Int): Long = getJNumber(idx).flatMap(_.toLong).orSQLException

  def getFloat(idx: Int): Float = getJNumber(idx).map(_.toFloat).orSQLException

  def getDouble(idx: Int): Double = getJNumber(idx).map(_.toDouble).orSQLException

  def getString(name:String): String = stringMap.get(name).flatMap(_.asString).orSQLException

  def getBoolean(name:String): Boolean = stringMap.get(name).flatMap(_.asBoolean).orSQLException

  def getJNumber(name:String): Option[JsonNumber] = stringMap.get(name).flatMap(_.asNumber)

  def getByte(name:String): Byte = getJNumber(name).flatMap(_.toByte).orSQLException

  def getShort(name:String): Short = getJNumber(name).flatMap(_.toShort).orSQLException

  def getInt(name:String): Int = getJNumber(name).flatMap(_.toInt).orSQLException

  def getLong(name:String): Long = getJNumber(name).flatMap(_.toLong).orSQLException

  def getFloat(name:String): Float = getJNumber(name).map(_.toFloat).orSQLException

  def getDouble(name:String): Double = getJNumber(name).map(_.toDouble).orSQLException

}

object MyDBRecord {

  /**
   * Row ids count from 1, so the third array element gets rowId 3.
   */
  val fromArray: Vector[Json] => List[MyDBRecord] =
    (vector) => vector.zipWithIndex.toList.map { case (item, index) => MyDBRecord(index + 1, item) }

  /**
   * A JSON string maps to CHAR and a nested object to OTHER.
   */
  val jsonToSQLType: Json => Int = (x) => x.fold[Int](Types.NULL, _ => Types.BOOLEAN, _ => Types.NUMERIC,
    _ => Types.CHAR, _ => Types.ARRAY, _ => Types.OTHER)

  val jsonType: Json => String = (x) => x.fold[String]("JNull", _ => "JBoolean", _ => "JNumber",
    _ => "JString", _ => "JArray", _ => "JObject")

  /**
   * A JSON null reports java.lang.String as its class name.
   */
  val javaType: Json => String = (x) => x.fold[String]("java.lang.String", _ => "java.lang.Boolean", _ => "java.lang.Number",
    _ => "java.lang.String", _ => "java.lang.Object", _ => "java.lang.Object")

}
