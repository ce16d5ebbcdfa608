/*
 * Wraps each relation whose source implements PushDownSource in a PushDownSourceNode leaf, then,
 * walking the plan bottom-up, folds parent operators into that node's internal plan when the
 * source accepts them. Single-input operators are checked expression by expression through
 * supportExpression, and any rejected part stays above the node. Join, Union, Intersect and Except
 * merge two such nodes when either source accepts the combined plan through supportLogicalPlan.
 * Because the node reports its internal plan's output and statistics, the rest of the optimizer
 * treats it as an ordinary leaf.
 */
package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.bluspark._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{Statistics, _}
import org.apache.spark.sql.catalyst.rules._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.sources.{ExpressionContext, PushDownSource}

case class PushDownSourceNode(pds: PushDownSource, internalPlan: LogicalPlan) extends LeafNode {
  /**
   * Output comes from the wrapped plan, so parent operators resolve the same attributes as before
   * wrapping.
   */
  override def output: Seq[Attribute] = internalPlan.output
  override def toString(): String = " PushDownSourceNode: " + pds.getClass.getName +
    " [" + output + "] \n[Internal Plan:\n" + internalPlan + "]"
  override def simpleString = toString
  /**
   * Statistics are taken from the internal plan, so size estimates still reflect the pushed
   * operators.
   */
  override def statistics: Statistics = internalPlan.statistics
}

object PushDownToSource extends Rule[LogicalPlan] with PredicateHelper {
  /**
   * transformUp rewrites children first, so a scan is wrapped before its parent cases try to match
   * it, and each absorbed operator exposes the node to the next operator up.
   */
  def apply(plan: LogicalPlan): LogicalPlan = plan transformUp {
    //  [scan]  ===>  [pushdownSourceNode]
    case l @LogicalRelation(pds: PushDownSource, _, _) => PushDownSourceNode(pds, l)

    // [pushdownSourceNode] --> [filter] ===>  [filter] --->[pushdownSourceNode] (filter is pushed into pushdownSourceNode)
    case f @ Filter(condition, PushDownSourceNode(pds, internalPlan)) =>
      // The condition is split on AND into conjuncts so that each one can be accepted or rejected
      // separately.
      val predicates = splitConjunctivePredicates(condition)
      val pushDownPreds = predicates.filter {pred =>
        pds.supportExpression(pred, ExpressionContext.PREDICATE)
      }
      val remainingPreds =  predicates.filterNot {pred =>
        pds.supportExpression(pred, ExpressionContext.PREDICATE)
      }

      // With the condition a > 1 AND f(b) where only a > 1 is supported, the result is
      // Filter(f(b), node(Filter(a > 1, plan))). With no supported conjunct, the filter stays
      // unchanged.
      if (pushDownPreds.isEmpty) f
      else if (remainingPreds.isEmpty) {
        // Every conjunct is supported, so the original condition is pushed as is rather than being
        // rebuilt.
        PushDownSourceNode(pds, Filter(condition, internalPlan))
      }
      else {
        val pushDownPlan = Filter(pushDownPreds.reduceLeft(And), internalPlan)
        Filter(remainingPreds.reduceLeft(And),
          PushDownSourceNode(pds, pushDownPlan))
      }

    // [pushdownSourceNode] --> [project] ===>  [project] --->[pushdownSourceNode] (project is pushed into pushdownSourceNode)
    case p @ Project(projectList, PushDownSourceNode(pds, internalPlan)) if !internalPlan.isInstanceOf[Project] =>
      // The guard skips a node whose internal plan is already a Project, so repeated passes do not
      // stack projections inside it.
      val supported = projectList.forall(expr => pds.supportExpression(expr, ExpressionContext.PROJECTION))
      if (supported) {
        PushDownSourceNode(pds, Project(projectList, internalPlan))
      }
      else {
        // If any expression is unsupported, only the attributes it references are pushed. For
        // example, [a + g(b) AS x] pushes [a, b], and the full list is evaluated above the node.
        val pushedProjectList = projectList.flatMap(_.references).distinct
        val pushDownPlan = Project(pushedProjectList, internalPlan)
        Project(projectList, PushDownSourceNode(pds, pushDownPlan))
      }

    // [pushdownSourceNode1] --> [join] <--- [pushdownSourceNode2] ===>  [pushdownSourceNode] --> [join]
    case j @ Join(PushDownSourceNode(pds1, plan1), PushDownSourceNode(pds2, plan2), joinType, joinCondition) =>
      val pushDownPlan = Join(plan1, plan2, joinType, joinCondition)
      // pds1 is asked first, so when both sources accept the join, the merged node keeps pds1.
      if (pds1.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds1, pushDownPlan)
      }
      else if (pds2.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds2, pushDownPlan)
      }
      else {
        j
      }

    // [pushdownSourceNode] --> [aggregate] ===>  [aggregate] --->[pushdownSourceNode] (aggregate is pushed into pushdownSourceNode)
    case Aggregate(groups, aggs, PushDownSourceNode(pds, internalPlan)) if !internalPlan.isInstanceOf[Aggregate] &&
      !pds.isMultiplePartitionExecution &&
      groups.forall(expr => pds.supportExpression(expr, ExpressionContext.GROUPBY)) &&
      aggs.forall(expr => pds.supportExpression(expr, ExpressionContext.AGGREGATE)) =>
      // Matches only when all grouping and aggregate expressions are supported and the source is
      // not multi-partition; otherwise the Aggregate stays above the node.
      PushDownSourceNode(pds, Aggregate(groups, aggs, internalPlan))

   // sub_global_agg --> [PushDownSourceNode] --> agg ===> agg --> [PushDownSourceNode] --> partial_agg
    case PartialAggregation(globalGroups, globalAggs, partGroups, partAggs, PushDownSourceNode(pds, internalPlan))
      if pds.isMultiplePartitionExecution && !internalPlan.isInstanceOf[Aggregate] &&
        partGroups.forall(expr => pds.supportExpression(expr, ExpressionContext.GROUPBY)) &&
        partAggs.forall(expr => pds.supportExpression(expr, ExpressionContext.AGGREGATE)) =>
      // For multi-partition sources, the partial groups and aggregates go inside the node and the
      // global ones run above it on the partial results.
      val pushDownPlan = Aggregate(partGroups, partAggs, internalPlan)
      Aggregate(globalGroups, globalAggs, PushDownSourceNode(pds, pushDownPlan))

    // [pushdownSourceNode1] --> [union] <--- [pushdownSourceNode2] ===>  [pushdownSourceNode] --> [union]
    case u @ Union(PushDownSourceNode(pds1, plan1) :: PushDownSourceNode(pds2, plan2) :: Nil) =>
      // The pattern matches only a Union with exactly two children, both of which are pushdown
      // nodes.
      val pushDownPlan = Union(plan1, plan2)
      if (pds1.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds1, pushDownPlan)
      }
      else if (pds2.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds2, pushDownPlan)
      }
      else {
        u
      }

    // [pushdownSourceNode1] --> [intersect] <--- [pushdownSourceNode2] ===>  [pushdownSourceNode] --> [intersect]
    case i @ Intersect(PushDownSourceNode(pds1, plan1), PushDownSourceNode(pds2, plan2)) =>
      val pushDownPlan = Intersect(plan1, plan2)
      if (pds1.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds1, pushDownPlan)
      }
      else if (pds2.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds2, pushDownPlan)
      }
      else {
        i
      }

    // [pushdownSourceNode1] --> [except] <--- [pushdownSourceNode2] ===>  [pushdownSourceNode] --> [except]
    case e @ Except(PushDownSourceNode(pds1, plan1), PushDownSourceNode(pds2, plan2)) =>
      val pushDownPlan = Except(plan1, plan2)
      if (pds1.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds1, pushDownPlan)
      }
      else if (pds2.supportLogicalPlan(pushDownPlan)) {
        PushDownSourceNode(pds2, pushDownPlan)
      }
      else {
        e
      }

    // [pushdownSourceNode] --> [limit] ===>  [limit] --->[pushdownSourceNode] (limit is pushed into pushdownSourceNode)
    case l @ LocalLimit(limitExpr, PushDownSourceNode(pds, internalPlan)) if pds.supportExpression(limitExpr,
      ExpressionContext.LIMIT) =>
        // Only LocalLimit is handled, and only when the source accepts the limit expression.
        PushDownSourceNode(pds, LocalLimit(limitExpr, internalPlan))

    //[pushdownSourceNode] --> [sort] ===>  [sort] --->[pushdownSourceNode] (sort is pushed into pushdownSourceNode)
    case s @ Sort(order, global, PushDownSourceNode(pds, internalPlan)) if !pds.isMultiplePartitionExecution &&
      order.forall(so => pds.supportExpression(so.child, ExpressionContext.ORDERBY) ) =>
        // Each sort key's child expression must be supported; the ordering and the global flag are
        // carried into the internal plan unchanged.
        PushDownSourceNode(pds, Sort(order, global, internalPlan))

    //[pushdownSourceNode] --> [window] ===>  [window] --->[pushdownSourceNode] (window is pushed into pushdownSourceNode)
    case w @ Window(windowExpressions, partitionSpec, orderSpec, PushDownSourceNode(pds, internalPlan)) =>
      val pushDownPlan = Window(windowExpressions, partitionSpec, orderSpec, internalPlan)
      // The whole window plan is built first so the source can judge it as one unit; if it is
      // rejected or the source is multi-partition, the original Window is kept.
      if (pds.isMultiplePartitionExecution || !pds.supportLogicalPlan(pushDownPlan)) {
        w
      }
      else {
        PushDownSourceNode(pds, pushDownPlan)
      }
  }
}
