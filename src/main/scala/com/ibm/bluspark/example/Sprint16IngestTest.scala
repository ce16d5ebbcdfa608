/*
 * Fills the Ads and AdsShown tables with seeded random rows through the OLTP context, then reads
 * them back in Spark and sums cost per categoryId over an adId join. The shared random generator
 * and the nextKey counter carry state across calls. Each Ads row takes the next sequential adId,
 * and each AdsShown row draws one from 0 to numRowsInner-1, so every outer row finds a match. The
 * OLTP context is cleaned up before the Spark context starts.
 */
package com.ibm.bluspark.example

import java.nio.charset.Charset

import com.ibm.bluspark.oltp.OLTPContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.Row
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.{SparkConf, SparkContext}

/*
Sprint16IngestTest.scala

Example full App to test OLTP functions, setup and shutdown
 */
object Sprint16IngestTest {

  // seeded random data generation

  val rand = scala.util.Random
  // A fixed seed repeats the generated values on every run, except timeShown, which reads the wall
  // clock.
  rand.setSeed(0)

  val numRowsInner = 10
  val numRowsOuter = 100

  /**
   * Ranges are half-open: (lo, hi) yields lo to hi-1, so categoryId gives 20 to 50.
   */
  val fieldRanges = Map(
    "storeId" -> (0, 10000),
    "adId" -> (0, 100000),
    "categoryId" -> (20, 51),
    "productName" -> (0, 301),
    "budget" -> (1000, 1750),
    "cost" -> (6000, 9000),
    "userId" -> (0, 1000000)
  )

  def getRandomLongValue(field: String): Long = {
    if (field == "timeShown") {
      System.currentTimeMillis()
    }
    else if (field == "adId") {
      // this produces joins that have ~equal sized build and probe sides
      rand.nextInt(numRowsInner)
    }
    else {
      val range = fieldRanges.get(field)
      if (range.isDefined) {
        rand.nextInt(range.get._2 - range.get._1) + range.get._1
      }
      else
        // Fields without a range get an unbounded nextInt, which may be negative.
        rand.nextInt()
    }
  }

  // sequential keys for the inner table, so that rows of both tables can be joined
  var nextKey: Long = fieldRanges.get("adId").get._1
  def generateRow(schema: StructType, inner: Boolean): Row = {

    val fields = schema.fields.map {
      field => {
        val name = field.name
        field.dataType match {
          case LongType => {
            // Only inner rows use nextKey, so the ten Ads rows get adIds 0 to 9.
            if (name == "adId" && inner)
              {
                val v = nextKey
                nextKey += 1
                v
              }
            else
              getRandomLongValue(name)
          }
          case IntegerType => getRandomLongValue(name).asInstanceOf[Int]
          case ShortType   => rand.nextInt().asInstanceOf[Short]
          case ByteType    => rand.nextInt().asInstanceOf[Byte]
          case StringType => {
            // Lengths run from 0 to 9 characters, so empty strings occur.
            val bytes: Array[Byte] = rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8"))
            new String(bytes)
          }
          case FloatType   => rand.nextFloat()
          case DoubleType  => rand.nextDouble()
          case BooleanType => rand.nextBoolean()
          // main catches this and exits with status 1.
          case _ => throw new Exception("unsupported type in requestDataSimulation: " + field)
        }
      }
    }
    Row.fromSeq(fields)
  }

  def main( args: Array[String] ) {
    try {
      val context = OLTPContext.getTXContext("Sprint16TestDB")

      val error = context.openDatabase()
      // A failed open is only printed, and ingestion still goes ahead.
      if (error.isDefined)
        println("error while opening database: " + error.get)
      else
        println("database opened successfully")

      // Ingest data into Ads table
      val adsTable = context.getTable("Ads")
      for (_ <- 1 to numRowsInner) {
        val result = context.insert(adsTable,  generateRow(adsTable.schema, true))
        // A failed insert is reported and skipped, so the count printed below is rows attempted,
        // not rows stored.
        if (result.failed)
          println("single row insert failed: " + result)
      }
      println(s"Ingested $numRowsInner rows in Table Ads")

      // Ingest data into AdsShown table
      val adsShownTable = context.getTable("AdsShown")
      for (_ <- 1 to numRowsOuter) {
        val result = context.insert(adsShownTable, generateRow(adsShownTable.schema, false))
        if (result.failed)
          println("single row insert failed: " + result)
      }
      println(s"Ingested $numRowsOuter rows in Table AdsShown")

      OLTPContext.cleanUp()

      val conf = new SparkConf()
        .setAppName("Sprint16 OLAP Test")
        .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]"))

      val sc: SparkContext = new SparkContext(conf)

      val partitionsPerNode = 1
      val sqlContext = new BluSparkSQLContext(sc, "Sprint16TestDB", partitionsPerNode)

      sqlContext.openDatabase()

      val ads = sqlContext.loadBluTable("Ads")
      println(ads.schema)
      ads.registerTempTable("Ads")

      val adsShown = sqlContext.loadBluTable("AdsShown")
      println(adsShown.schema)
      adsShown.registerTempTable("AdsShown")

      val results = sqlContext.sql(
        "SELECT A.categoryId, SUM(ASh.cost) FROM AdsShown ASh, Ads A " +
          "WHERE ASh.adId = A.adId " +
          "GROUP BY A.categoryId")
      println(results.queryExecution)
          results.show(50)

    }
    catch {
      // Any exception exits with status 1 without printing its message.
      case e: Exception => { println("EXCEPTION: attempting to exit..."); sys.exit(1)}
    }
  }
}
