/*
 * Names six places an expression may appear, numbered 0 to 5 in declaration order.
 */
package org.apache.spark.sql.sources

object ExpressionContext extends Enumeration {
  type ExpressionContext = Value
  val PREDICATE, PROJECTION, GROUPBY, AGGREGATE, LIMIT, ORDERBY = Value
}
