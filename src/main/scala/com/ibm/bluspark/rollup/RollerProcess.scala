package com.ibm.bluspark.rollup

import com.ibm.bluspark.catalog.TableSchema
import org.apache.spark.sql.SparkSession

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success}

class RollerProcess(sparkSession: SparkSession,
                    dbName: String,
                    shards: Array[Int],
                    tableSchema: TableSchema,
                    groomDir: String,
                    currentDir: String,
                    historyDir: String,
                    fileListDir: String,
                    defaultParallelism: Int,
                    needPartition: Boolean,
                    needTimeTravel: Boolean,
                    noUpdate: Boolean,
                    createPartitionDir: Boolean,
                    useExternalHiveMetaStore: Boolean,
                    hiveDbName: String) {

  /** initialize rollers for each shard */
  private val rollers: Array[Roller] = shards.map(shadId => {
      // One Roller is created per shard when this object is built, so every shard's roller exists
      // before the first round.
      new Roller(sparkSession,dbName,tableSchema, shadId,
      groomDir,currentDir,historyDir,fileListDir,
      defaultParallelism,needPartition,needTimeTravel, noUpdate, createPartitionDir, useExternalHiveMetaStore,hiveDbName)
  })

  /** do one round roll up */
  def oneRoundRollUp(): Long = {

    import ExecutionContext.Implicits.global
    val startTime = System.currentTimeMillis()

    // All shards roll up concurrently on the global execution context, one Future per shard.
    val executions = rollers.map( r => Future {
      // a pool thread can inherit the SQL execution id of the thread that started it, and Spark
      // 2.1 then refuses to run SQL on it
      sparkSession.sparkContext.setLocalProperty("spark.sql.execution.id", null)
      r.rollUp()
    })
    // These callbacks only log; a failing shard does not cancel the others.
    executions.foreach(_.onComplete( {
      case Success((shard,rsn)) => println(s":) Finished rollup round ${rsn} for shard ${shard}")
      case Failure(e) => e.printStackTrace()} ))

    //wait for all futures in this batch to finish
    val aggreateResult = Future.reduce(executions)( (r1, r2) => (r1._1 + r2._1,r1._2 + r2._2) )

    // Blocks with no timeout until every shard finishes. If any shard fails, or shards is empty,
    // the combined Future fails and this rethrows.
    Await.result(aggreateResult, Duration.Inf)

    val endTime = System.currentTimeMillis()
    println(s"Finished a round of rollup for all shards in ${endTime - startTime} millisec .... ")
    println("-----------------------------------------")

    // Wall-clock milliseconds for the whole round, including waiting for the slowest shard.
    endTime-startTime
  }

  def cleanup(): Unit = {
    /** close all rollers */
    rollers.foreach(_.close())

  }
}
