/*
 * Tags which join input an operand's columns come from; literals get Any.
 */
package org.apache.spark.sql.bluspark

object SiQLJoinSide extends Enumeration {
  type SiQLJoinSide = Value
  val Unknown, Left, Right, Any, Both = Value
}
