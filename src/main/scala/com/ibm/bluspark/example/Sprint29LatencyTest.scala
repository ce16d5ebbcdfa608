/*
 * Creates an OLTP database and a review table, fills it with seeded random rows in fixed-size
 * batches, then reopens the same database through a BluSpark SQL context to time a full scan and
 * run a count. The order matters: the database is dropped, created and opened, the table is
 * created and filled, and the OLTP context is cleaned up before Spark starts. Row values come from
 * a shared random generator and the mutable `nextKey` counter. Timings are formatted by
 * `humanTime`.
 */
package com.ibm.bluspark.example

import java.nio.charset.Charset

import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.{ SparkConf, SparkContext }
import org.apache.spark.sql._
import org.apache.spark.sql.types._

import com.ibm.bluspark.catalog._
import com.ibm.bluspark.oltp._

/**
 * A simple main class for testing Spark OLTP and BLU light integration w/ strings
 */
object Sprint29LatencyTest {

  /**
   * Seeding with 0 makes the random values repeat from run to run, except wall-clock `timeShown`
   * values.
   */
  val rand = scala.util.Random
  rand.setSeed(0L)

  /**
   * Upper bound (exclusive) for `adId` values drawn by `getRandomLongValue`.
   */
  var numRowsInner = 100
  val numBatches = 2
  val numRowsPerBatch = 100

  val fieldRanges = Map("storeId" -> (0, 10000), "adId" -> (0, 100000), "categoryId" -> (20, 51), "productName" -> (0, 301),
    "budget" -> (1000, 1750), "cost" -> (6000, 9000), "userId" -> (0, 1000000))

  /**
   * Starts at the `adId` range's lower bound, 0, and is incremented once per generated Long
   * `adId`, so those keys are sequential and unique.
   */
  var nextKey: Long = fieldRanges("adId")._1

  /**
   * A field named in `fieldRanges` draws uniformly from [low, high); for example, `categoryId`
   * gives nextInt(31)+20, so 20 to 50. An unlisted field takes any Int. Mixing the Long and Int
   * branches makes the result type Long.
   */
  def getRandomLongValue(field: String) = if (field == "timeShown") {
    System.currentTimeMillis()
  } else if (field == "adId") {
    rand.nextInt(numRowsInner)
  } else {
    fieldRanges.get(field) match {
      case Some(range) => {
        rand.nextInt(range._2 - range._1) + range._1
      }
      case None => rand.nextInt()
    }
  }

  /**
   * Builds one value per schema field, in schema order; any data type not matched below throws.
   */
  def generateRow(schema: StructType): Row = {
    val fields = schema.fields.map((field) => field.dataType match {
      // Int columns reuse the same ranges, narrowed with toInt.
      case IntegerType => getRandomLongValue(field.name).toInt
      case ByteType => rand.nextInt.toByte
      case FloatType => rand.nextFloat
      case ShortType => rand.nextInt.toShort
      case DoubleType => rand.nextDouble
      case BooleanType => rand.nextBoolean
      case LongType if field.name == "adId" => { val v = nextKey; nextKey += 1; v }
      case LongType => getRandomLongValue(field.name)
      // Produces 0 to 14 ASCII letters and digits, so the UTF-8 round trip leaves the text
      // unchanged.
      case StringType => new String(rand.alphanumeric.take(rand.nextInt(15)).mkString("").getBytes(Charset.forName("UTF-8")))
      case _ => throw new Exception("unsupported type in requestDataSimulation: " + field)
    })
    Row.fromSeq(fields)
  }

  def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    // The whole batch is built before the iterator is returned.
    val rows = for (_ <- 0 until numRowsPerBatch) yield generateRow(schema)
    rows.iterator
  }

  def main(args: Array[String]): Unit = {

    // Demonstrate usage of OLTP APIs
    OLTPContext.dropDatabase("db0s")
    val database = OLTPContext.createDatabase("db0s", "db0l", "config/default_tablegroup.config")
    println(s"\ncreated database db0s and established OLTP context $database")

    database.openDatabase() match {
      case Some(err) => println("error while opening database: " + err)
      case _         => println("database opened successfully")
    }

    println("Creating ReviewTable table...")
    // Here `userId` falls in 0 to 999999, `categoryId` in 20 to 50, and `duration` may be any Int.
    val reviewTableSchema = TableSchema("ReviewTable", new StructType(Array(
      StructField("userId", LongType, nullable = false),
      StructField("categoryId", IntegerType, nullable = false),
      StructField("productName", StringType, nullable = false),
      StructField("boolfield", BooleanType, nullable = false),
      StructField("boolfield2", BooleanType, nullable = true),
      StructField("duration", IntegerType, nullable = false),
      StructField("review", StringType, nullable = false))),
      Array(1),
      Array(1))
    println(reviewTableSchema.schema)
    val res = database.createTable(reviewTableSchema)
    if (res.isDefined) {
      println(s"Error while creating table ${reviewTableSchema.tableName}\n: ${res.get}")
    } else {
      println(s"Table ${reviewTableSchema.tableName} successfully created.")
    }

    val reviewTable = database.getTable("ReviewTable")
    println("Got the table schema...")

    // Ingest few batches of synthetic ad data...

    (1 to numBatches).foreach((i) => {
      // The stored table's schema, not the local definition, drives row generation.
      val rowIterator = getRowGeneratorIterator(schema = reviewTable.schema)
      println("Inserting a batch ...")
      // `batchInsert` returns an optional error; a failed batch is reported and the loop still
      // continues.
      val error = database.batchInsert(reviewTable, rowIterator)
      if (error.isDefined) {
        System.err.println(error)
      } else {
        System.out.println(s"batch $i successfully inserted")
      }
    })
    println(s"Ingested $numBatches batch of $numRowsPerBatch rows")

    // cleanup OLTP part
    OLTPContext.cleanUp()

    // Uses the MASTER environment variable if it is set; otherwise it runs locally with 3 threads.
    val sc = new SparkContext(new SparkConf()
      .setAppName("String OLAP Test")
      .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))

    val partitionsPerNode = 1
    val sqlContext = new BluSparkSQLContext(sc, "db0s", partitionsPerNode)
    sqlContext.openDatabase()
    val table = sqlContext.loadBluTable("ReviewTable")
    table.registerTempTable("ReviewTable")
    var sql = "SELECT * FROM ReviewTable"
    println(s"Executing $sql")
    val results0 = sqlContext.sql(sql)
    // Only a query that can be pushed down is read through `getData`, which bypasses Spark's
    // execution.
    if (sqlContext.canPushDown(results0)) {
      println("Executing bypassing spark")

      var startTime = System.currentTimeMillis()
      getData(sqlContext, results0)
      println("Execution time: " + humanTime(System.currentTimeMillis() - startTime) + "\n\n")
    } else {
      println("Can't push down this query\n\n")
    }

    println("Executing using spark")
    var startTime = System.currentTimeMillis()

    // This timing includes collecting every row to the driver.
    results0.collect()
    println("Execution time: " + humanTime(System.currentTimeMillis() - startTime))

    sql = "SELECT COUNT(*) FROM ReviewTable"
    println(s"Executing $sql")
    val results1 = sqlContext.sql(sql)

    if (sqlContext.canPushDown(results1)) {
      println("Executing bypassing spark")
      getData(sqlContext, results1)
    } else {
      println("Can't push down this query\n\n")
      println("Executing using spark")
      startTime = System.currentTimeMillis
      results1.show(200)
    }

    throw sys.exit()

  }

  /**
   * Prints the rows from the context's data iterator as a table, taking column names and types
   * from the optimized plan.
   */
  def getData(sc: BluSparkSQLContext, df: DataFrame): Unit = {
    val showData = true
    val it = sc.getDataIterator(df)
    val fields = df.queryExecution.optimizedPlan.schema.fields
    val names = fields.map(_.name)
    // Each name is right-aligned to 15 characters; two columns give 33 characters, so `headFooter`
    // is 35 characters long.
    val namesStr = names.map("%15s".format(_)).mkString(" | ")
    val headFooter = "+" + "-" * namesStr.length + "+"

    def displayResult(s: String): Unit = if (showData) println(s)

    displayResult(headFooter)
    // Dropping the first character lets "|" plus the names plus " |" match the border width: 1 +
    // 32 + 2 = 35.
    displayResult(s"|${namesStr.substring(1)} |")
    displayResult(headFooter)

    while (it.hasNext) {
      val data = it.next
      // Each value is read by position with its column's type.
      displayResult(fields.indices.map(i => "%15s".format(data.get(i, fields(i).dataType))).mkString(" | "))
    }
    displayResult(headFooter)
  }

  /**
   * Splits milliseconds into hours, minutes, seconds and ms; whole days are dropped. For example,
   * 3723004 becomes "01:02:03:004".
   */
  def humanTime(time: Long): String = {
    var t = time
    val ms = t % 1000
    t = t / 1000
    val ss = t % 60
    t = t / 60
    val mm = t % 60
    t = t / 60
    val hr = t % 24
    "%02d:%02d:%02d:%03d".format(hr, mm, ss, ms)
  }
}
