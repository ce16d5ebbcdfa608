/*
 * Exposes a partitioned table to Spark SQL and decides which query plan nodes and expressions it
 * can run itself. Spark consults supportLogicalPlan and supportExpression first. For plans that
 * pass, logicalPlanToRDD renders the plan as a SiQL string through GenerateSiQL and wraps it in a
 * BluRDD. The companion object holds option keys and builds the fixed partition map that each RDD
 * reuses.
 */
package com.ibm.bluspark.datasource

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.bluspark.BluSparkPushDowns
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.bluspark.GenerateSiQL
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.IntegerLiteral
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.catalyst.plans.logical.Except
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.Intersect
import org.apache.spark.sql.catalyst.plans.logical.Join
import org.apache.spark.sql.catalyst.plans.logical.LocalLimit
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.catalyst.plans.logical.Sort
import org.apache.spark.sql.catalyst.plans.logical.Union
import org.apache.spark.sql.catalyst.plans.logical.Window
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.sources.ExpressionContext.AGGREGATE
import org.apache.spark.sql.sources.ExpressionContext.ExpressionContext
import org.apache.spark.sql.sources.ExpressionContext.LIMIT
import org.apache.spark.sql.sources.PushDownSource
import org.apache.spark.sql.types.StructType
import com.ibm.bluspark.common.Logging

object BluRelation extends Logging {
  val BLU_TABLE = "blu.table"
  val DB_DIR = "db.dir"
  val NUM_PARTITIONS_PER_NODE = "num.partitions.per.node"
  val BLU_SPARK_NODES = "blu.spark.nodes"
  
  /**
   * Assign numPartPerNode partitions to every node, numbering them globally from 0
   * and locally from 1 on each node.
   */
  def createPartitions(bluSparkNodes: Array[(String,Int)], numPartPerNode: Int) : Map[Int,BluPartition] = {
    val partMap = scala.collection.mutable.Map[Int,BluPartition]()
    // Global id keeps counting across nodes, e.g. two nodes with 2 per node give ids 0,1 on the
    // first host (local 1,2) and 2,3 on the second (local 1,2); a count of zero or less yields an
    // empty map.
    var p: Int = 0
    bluSparkNodes.foreach{ case (hostname,port) =>
      (1 to numPartPerNode).foreach { i =>
        partMap += ( p -> BluPartition(p,hostname,port,i) )
        p+=1
      }
    }
    partMap.toMap[Int,BluPartition]
  }
    
}

/**
 * sqlContext sits in a second, transient parameter list, so it is left out of case-class equality
 * and of serialization.
 */
case class BluRelation (table: String, schm: StructType,  partMap: Map[Int,BluPartition] ) (@transient val sqlContext: SQLContext)
  extends BaseRelation with PushDownSource 
{

  override val schema: StructType = schm
  /**
   * False lets Spark treat the produced rows as already internal, so BluRDD must emit rows in that
   * form.
   */
  override val needConversion: Boolean = false
  
  /**
   * Does BLU support execution spanning across multiple data partitions?
   */
  override def isMultiplePartitionExecution(): Boolean = true

  /**
   * Return true if BLU support the specified expression
   */
  override def supportExpression(expr: Expression, context: ExpressionContext): Boolean = {
    context match {
      // A limit is pushed only when its count is a literal integer, not a computed expression.
      case LIMIT => expr match {
          case IntegerLiteral(_) => true
          case _ => false 
        }
      case AGGREGATE =>  BluSparkPushDowns.canPushDownAggregate(expr)
      case _ =>  BluSparkPushDowns.supportExpression(expr)
    }
  }
  
  /**
   * Return true if BLU support the specified LogicalPlan
   */
  override def supportLogicalPlan( plan: LogicalPlan) : Boolean = {
    plan match {
     case _: Join =>
        // Joins are decided per case from join type, condition and both child plans rather than
        // accepted outright.
        val join: Join = plan.asInstanceOf[Join]
        BluSparkPushDowns.pushdownJoin(join.joinType, join.condition, join.left, join.right)
      case _: Union     =>
          false 
      case _: Intersect =>
          false 
      case _: Except    =>
          false 
      case _: Window    =>
          false 
      case _: Filter    =>
          true
      case _: Project   =>
          true
      case _: Aggregate =>
          true
      // Sort stays in Spark even though the Filter, Project, Aggregate and LocalLimit cases above
      // it are pushed.
      case _: Sort      =>
          false
      case _: LocalLimit =>
          true
      case _ =>  
          false
    }
  }

  /**
   * Create a BluRDD given a LogicalPlan
   */
  override def logicalPlanToRDD(plan: LogicalPlan) : RDD[Row] = {
    val degree =
    // Only a BluSparkSQLContext session supplies a parallel degree; a plain session passes -1 to
    // the SiQL generator.
    sqlContext.sparkSession match {
        case bluCtx: BluSparkSQLContext   => bluCtx.getParallelDegree
        case _: SparkSession => -1 
      }
    
    val siql = generateSiql(table, plan, degree)
    // The RDD uses the pushed-down plan's output schema, which can differ from the table schema
    // after projection or aggregation.
    new BluRDD(sqlContext.sparkContext, plan.schema, siql, partMap).asInstanceOf[RDD[Row]]
  }

  def generateSiql(table: String, plan: LogicalPlan, degree: Int): String = GenerateSiQL.getSiQLString(plan, degree)
  
}
