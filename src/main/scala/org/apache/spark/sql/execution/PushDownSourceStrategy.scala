package org.apache.spark.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.optimizer.PushDownSourceNode
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * Plans a PushDownSourceNode as a scan of the rows its source computes for the plan it
 * holds; those rows are already internal rows.
 */
object PushDownSourceStrategy extends Strategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case node @ PushDownSourceNode(pds, internalPlan) =>
      RDDScanExec(node.output, pds.logicalPlanToRDD(internalPlan).asInstanceOf[RDD[InternalRow]], "PushDownSource") :: Nil
    case _ => Nil
  }
}
