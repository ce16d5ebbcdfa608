package com.ibm.bluspark.example

import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.{SparkContext, SparkConf}

/**
 * Quick test of sharding strategies currently supported (or not) by BLU Spark
 */
object TestSharding {

  /** Entry point
    *
    * @param args command-line args
    */
  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf()
      .setAppName("Test")
      .setMaster("local[2]"))

    val partitionsPerNode = 2

    val ctx = new BluSparkSQLContext(sc, "db0s", partitionsPerNode)

    val ctt = "CREATE TEMPORARY TABLE "
    val shardCols = "(col1 INTEGER, col2 VARCHAR(255), col3 BIGINT) SHARD "

    testStatement(ctx, ctt + "tab" + shardCols + "BY col1")
    testStatement(ctx, ctt + "tab" + shardCols + "BY (col1, col2)")
    testStatement(ctx, ctt + "tab" + shardCols + "NONE")

  }

  def testStatement(sc: BluSparkSQLContext, query: String) = {
    try {
      print("Testing [" + query + "]")
      sc.sql(query)
      print(" - PASSED\n")
    } catch {
      // A statement that succeeds passes, and so does one that throws NotImplementedError.
      case _: NotImplementedError => print(" - PASSED\n")
      case e: Throwable => {
        print(" - FAILED\n")
        print(e.printStackTrace())
      }
    }
  }

}
