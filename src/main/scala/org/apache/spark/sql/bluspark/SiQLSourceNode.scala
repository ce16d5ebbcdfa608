/*
 * Leaf node that stands in for a subtree already translated to SiQL. It carries the partial SiQL
 * text and the shared properties, so parent rules can match on it and extend it.
 */
package org.apache.spark.sql.bluspark

import org.apache.spark.sql.sources._
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.LeafNode
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.Statistics

case class SiQLSourceNode(pds:PushDownSource, partialSiQL:String, siqlProperties:GenerateSiQLProperties, internalPlan:LogicalPlan) extends LeafNode {
  /**
   * Output and statistics come from the wrapped plan, so parents see the same attribute ids.
   */
  override def output: Seq[Attribute] = internalPlan.output
  // need to change this to a better string representation
  override def toString: String = " SiQLSourceNode: " + pds.getClass().getName() + " SiQL={ "+ partialSiQL + " } [" + this.output + "] \n[Internal Plan:\n" + internalPlan + "]"
  override def simpleString: String = this.toString
  override def statistics: Statistics = internalPlan.statistics
}
