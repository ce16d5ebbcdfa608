/*
 * Session state whose optimizer gains the PushDownToSource rule and whose planner adds
 * PushDownSourceStrategy after any extra strategies.
 */
package org.apache.spark.sql.bluspark

import org.apache.spark.sql.catalyst.optimizer.{Optimizer, PushDownToSource}
import org.apache.spark.sql.execution.{PushDownSourceStrategy, SparkOptimizer, SparkPlanner}
import org.apache.spark.sql.internal.SessionState
import org.apache.spark.sql.SparkSession

private[spark] class BluSparkSessionState(sparkSession: SparkSession) extends SessionState(sparkSession) {

  override lazy val optimizer: Optimizer = {
    // Runs once, on first access to the lazy optimizer, and appends to the session's shared
    // extraOptimizations.
    experimentalMethods.extraOptimizations ++= Seq(PushDownToSource)
    new SparkOptimizer(catalog, conf, experimentalMethods)
  }

  /**
   * As a def, this builds a new planner on every access.
   */
  override def planner: SparkPlanner = {
    new SparkPlanner(sparkSession.sparkContext, conf, experimentalMethods.extraStrategies ++
      Seq(PushDownSourceStrategy))
  }
}
