/*
 * Reads table DateTime1 through a BluSparkSQLContext on a local Spark master, registers it for
 * SQL, and prints its schema, the query plan and up to ten rows with c1 split into year, month and
 * day.
 */
package com.ibm.bluspark.example

import org.apache.log4j.{Level, LogManager}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.bluspark.BluSparkSQLContext

object adsMixTypesTest {
  def main (args: Array[String]) : Unit = {
    LogManager.getRootLogger().setLevel(Level.OFF); // ERROR, INFO, OFF, ALL
    val sc = new SparkContext(new SparkConf()
      .setAppName("mixedTypes Test")
      .setMaster("local[2]"))

    val partitionsPerNode = 1

    val sqlContext = new BluSparkSQLContext(sc,"db0s", partitionsPerNode )

    val ads = sqlContext.loadBluTable("DateTime1")

    println (ads.schema)
    ads.registerTempTable("DateTime1")

    // Rows pass only when the year, month and day of c1 are all positive.
    val results = sqlContext.sql("SELECT id,year(c1), month(c1), day(c1) FROM DateTime1 where year(c1) > 0 and month(c1) >0 and day(c1) > 0")

    println(results.queryExecution)
    results.show(10)

  }
}
