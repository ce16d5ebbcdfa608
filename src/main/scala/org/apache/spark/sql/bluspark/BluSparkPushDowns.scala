/*
 * Decides whether Catalyst filters, projections, joins and aggregates can be pushed down by
 * checking their expressions. Each node check reduces to supportExpression. It rejects any
 * expression tree containing a Scala or Python UDF and otherwise defers to
 * GenerateSiQL.supportExpression. Joins must also be inner, carry a condition and pass
 * GenerateSiQL.supportJoinExpression. No state is kept, so the checks can be called in any order.
 */
package org.apache.spark.sql.bluspark

import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.{Alias, NamedExpression, _}
import org.apache.spark.sql.catalyst.plans.Inner
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Filter, LogicalPlan, Project}
import org.apache.spark.sql.execution.aggregate.ScalaUDAF
import org.apache.spark.sql.execution.python.PythonUDF

object BluSparkPushDowns {

  def supportExpression(expr: Expression): Boolean = {
    var ret = true
    // expressions containing user defined functions cannot be pushed down
    ret = expr.find(x => x.isInstanceOf[ScalaUDF]
      || x.isInstanceOf[PythonUDF]
      ) match {
      // Any UDF anywhere in the tree, even deep inside, makes the whole expression unsupported
      // without asking GenerateSiQL.
      case Some(e : Expression) => false
      case None => true
    }
    if (ret == false) {
      return ret
    }
    GenerateSiQL.supportExpression(expr)
  }

  def supportAggExpression(expr: AggregateExpression): Boolean = {
    expr.aggregateFunction match {
      case udf: ScalaUDAF => false
      case _ =>true
    }
  }

  def pushdownPredicate(filter: Filter) = {
    supportExpression(filter.condition)
  }

  def pushdownProject(project: Project) = {
    project.projectList.forall(e => BluSparkPushDowns.supportExpression(e))
  }

  /**
   * Only the join type and condition decide the result; the left and right plans are not
   * inspected, and a join with no condition is refused.
   */
  def pushdownJoin(joinType: org.apache.spark.sql.catalyst.plans.JoinType,
                   condition: Option[Expression], left: LogicalPlan, right: LogicalPlan) = {
    //Currently, support inner join only
    if (joinType != Inner || condition == None ||
      supportExpression(condition.get) == false ||
        GenerateSiQL.supportJoinExpression(condition.get) == false) {
      false
    } else {
      GenerateSiQL.supportExpression(condition.get)
    }
  }

  private def isUDAF(expr: Expression): Boolean = {
    expr match {
      case Alias(child: AggregateExpression, _) => BluSparkPushDowns.supportAggExpression(child)
      case _ => false
    }
  }
  private def containsUDAF(aggExpressions: Seq[NamedExpression]): Boolean = {
    aggExpressions.exists(isUDAF)
  }

  def canPushDownAggregate(expr: Expression): Boolean = {
    supportExpression(expr)
  }

  /**
   * Grouping keys are checked before aggregate outputs, and both use supportExpression; the first
   * unsupported expression yields false.
   */
  def pushdownAggregate(agg: Aggregate) = {
    if (!agg.groupingExpressions.forall(e => supportExpression(e))) false
    else {
      if (!agg.aggregateExpressions.forall(e => canPushDownAggregate(e))) false
      else true
    }
  }
}
