package org.apache.spark.sql.sources

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.sources.ExpressionContext.ExpressionContext

/**
 * A relation that can run parts of a logical plan itself. PushDownToSource moves the
 * operators it supports into a PushDownSourceNode, which PushDownSourceStrategy plans as a
 * scan of logicalPlanToRDD.
 */
trait PushDownSource {

  /** Whether the source runs a plan on several partitions, each seeing part of the data. */
  def isMultiplePartitionExecution(): Boolean

  def supportExpression(expr: Expression, context: ExpressionContext): Boolean

  def supportLogicalPlan(plan: LogicalPlan): Boolean

  /** The rows of the plan, in Spark's internal row format when the relation needs no conversion. */
  def logicalPlanToRDD(plan: LogicalPlan): RDD[Row]
}
