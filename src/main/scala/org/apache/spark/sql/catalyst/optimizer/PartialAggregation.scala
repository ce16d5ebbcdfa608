package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical.{ Aggregate, LogicalPlan }
import org.apache.spark.sql.types.DoubleType

/**
 * Splits an Aggregate into an aggregate that each partition computes on its rows and a
 * global one that combines the partition results:
 * (global groups, global aggregates, partition groups, partition aggregates, child).
 * The partition aggregates list the grouping keys first. Only COUNT, SUM, AVG, MIN and MAX
 * without DISTINCT split; any other aggregate leaves the Aggregate whole.
 */
object PartialAggregation {
  type ReturnType = (Seq[Expression], Seq[NamedExpression], Seq[Expression], Seq[NamedExpression], LogicalPlan)

  private def agg(f: AggregateFunction): AggregateExpression = AggregateExpression(f, Complete, isDistinct = false)

  /** The partition aggregates of `a` and how the global aggregate combines their results. */
  private def split(a: AggregateExpression): Option[(Seq[Alias], Expression)] = a.aggregateFunction match {
    case _ if a.isDistinct => None
    case Count(children) =>
      val part = Alias(agg(Count(children)), "PartialCount")()
      Some((Seq(part), Coalesce(Seq(agg(Sum(part.toAttribute)), Literal(0L)))))
    case Sum(child) =>
      val part = Alias(agg(Sum(child)), "PartialSum")()
      Some((Seq(part), Cast(agg(Sum(part.toAttribute)), a.dataType)))
    case Min(child) =>
      val part = Alias(agg(Min(child)), "PartialMin")()
      Some((Seq(part), agg(Min(part.toAttribute))))
    case Max(child) =>
      val part = Alias(agg(Max(child)), "PartialMax")()
      Some((Seq(part), agg(Max(part.toAttribute))))
    case Average(child) =>
      val sum = Alias(agg(Sum(child)), "PartialSum")()
      val count = Alias(agg(Count(child)), "PartialCount")()
      Some((Seq(sum, count), Cast(Divide(Cast(agg(Sum(sum.toAttribute)), DoubleType),
        Cast(agg(Sum(count.toAttribute)), DoubleType)), a.dataType)))
    case _ => None
  }

  def unapply(plan: LogicalPlan): Option[ReturnType] = plan match {
    case Aggregate(groups, aggs, child) =>
      val aggregates = aggs.flatMap(_.collect { case a: AggregateExpression => a }).distinct
      val splits = aggregates.map(a => a -> split(a))
      if (splits.exists(_._2.isEmpty)) None
      else {
        val parts = splits.map { case (a, s) => a -> s.get }.toMap
        val namedGroups = groups.map {
          case n: NamedExpression => n
          case other => Alias(other, "PartialGroup")()
        }
        val globalAggs = aggs.map(_.transformDown {
          case a: AggregateExpression if parts.contains(a) => parts(a)._2
          case e => groups.zip(namedGroups).collectFirst { case (g, n) if g.semanticEquals(e) => n.toAttribute }.getOrElse(e)
        }.asInstanceOf[NamedExpression])
        Some((namedGroups.map(_.toAttribute), globalAggs, groups, namedGroups ++ aggregates.flatMap(parts(_)._1), child))
      }
    case _ => None
  }
}
