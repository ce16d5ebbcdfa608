package com.ibm.bluspark.example

import java.nio.charset.Charset

import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}

object Sprint20StringInsertTest {

  /**
   * The scala.util.Random object is one shared generator for the whole JVM, so this seed also
   * fixes the sequence for any other caller.
   */
  val rand = scala.util.Random
  // Set a seed value so we can predict what we get and make tests deterministic.
  rand.setSeed(0)

  var numRowsInner = 100
  val numBatches = 2

  val numRowsPerBatch = 100

  val fieldRanges = Map(("storeId", (0, 10000)),
    ("adId", (0, 100000)),
    ("categoryId", (20, 51)),
    ("productName", (0, 301)),
    ("budget", (1000, 1750)),
    ("cost", (6000, 9000)),
    ("userId", (0, 1000000))
  )

  def getRandomLongValue(field: String): Long = {
    if (field == "timeShown"){
      System.currentTimeMillis()
    } else {
      if (field == "adId") {
        // Only IntegerType adId fields reach this branch; LongType adId fields take sequential
        // keys from nextKey instead.
        rand.nextInt(numRowsInner)
      } else {
        fieldRanges.get(field) match {
          case Some(range) => {
            val (lo, hi) = range
            // The draw covers lo up to hi minus one, so categoryId (20, 51) yields 20 to 50.
            rand.nextInt(hi - lo) + lo
          }
          case None => {
            // Fields without a range, such as duration, get any Int, including negative values.
            rand.nextInt
          }
        }
      }
    }
  }

  /**
   * The count starts at adId's lower bound (0). It is object state, so keys keep rising across
   * batches and never repeat within one run.
   */
  var nextKey: Long = fieldRanges.get("adId").get._1
  /**
   * Generates a row based on the rules specified in the previous functions.
   *
   * @param schema The schema based on which to generate the row.
   */
  def generateRow(schema: StructType): Row = {
    val fields = schema.fields.map(f => f.dataType match {
      case IntegerType => getRandomLongValue(f.name).toInt
      case ByteType => rand.nextInt.toByte
      case FloatType => rand.nextFloat()
      case ShortType => rand.nextInt.toShort
      case DoubleType => rand.nextDouble()
      case BooleanType => rand.nextBoolean()
      case LongType => {
        if (f.name == "adId") {
          val v = nextKey
          nextKey += 1
          v
        } else {

          getRandomLongValue(f.name)
        }
      }
      case StringType => {
        // Generating a random string is notoriously complicated.

        // Just to be clear what we're dealing with here...
        // the "alphanumeric" method returns a Stream[Char].
        // mkString("") converts the input to a String
        // getBytes(Charset.forName("UTF-8")) converts the String to an Array[Byte]
        // new String( <Array[Byte]> ) converts the Array[Byte] back to a String
        // In this case, the original "alphanumeric" String and the final new String should be equal.
        val bytes:Array[Byte] = rand.alphanumeric.take(rand.nextInt(15)).mkString("").getBytes(Charset.forName("UTF-8"))
        // Alphanumeric characters are ASCII, so decoding with the platform default charset gives
        // back the same text. Lengths run from 0 to 14, so empty strings occur.
        new String(bytes)
      }
      // One unsupported column type aborts the whole row, and with it the batch.
      case _ => throw new Exception(s"unsupported type in requestDataSimulation: ${f}")
    })

    Row.fromSeq(fields)
  }

  /**
   * Returns an iterator over numRowsPerBatch randomly generated rows for the given schema.
   */
  def getRowGeneratorIterator(schema: StructType): Iterator[Row]  = {
      (0 until this.numRowsPerBatch).map(i => generateRow(schema)).iterator

  }

  def main (args: Array[String]) : Unit = {
    // Let's create a table.
    OLTPContext.dropDatabase("db0s")
    val context = OLTPContext.createDatabase("db0s", "db0l", "config/default_tablegroup.config")
    println(s"\ncreated database db0s and established OLTP context $context")
    var error = context.openDatabase
    if (error.isDefined) {
      println("error while opening database: " + error.get)
    } else {
      println("database opened successfully")
    }
    println("Creating ReviewTable table...")
    val reviewSchema: TableSchema = TableSchema(
      "ReviewTable",
      StructType(Array(
        StructField("userId", LongType, false),
        StructField("categoryId", IntegerType, false),
        StructField("productName", StringType, false),
        StructField("boolfield", BooleanType, false) ,
        StructField("boolfield2", BooleanType, true),
        StructField("duration", IntegerType, false),
        StructField("review", StringType, false)
      )),
      Array(1),
      Array(1))

    println(reviewSchema.schema)
    val res = context.createTable(reviewSchema)
    if (res.isDefined){
      println(s"Error while creating table ${reviewSchema.tableName}\n: ${res.get}")
    } else {
      println(s"Table ${reviewSchema.tableName} successfully created.")
    }

    val reviewTable = context.getTable("ReviewTable")
    println("Got the table schema...")
    for (i <- 1 to numBatches) {

      // The rows are built eagerly because mapping over a Range is strict. All numRowsPerBatch
      // rows already exist before the insert starts.
      val rowIterator= this.getRowGeneratorIterator(reviewTable.schema)

      println("Inserting a batch ...")

      val error = context.batchInsert(reviewTable, rowIterator)
      if (error.isDefined){
        System.err.println(error)
      } else {
        println(s"batch $i successfully inserted")
      }
    }
    println(s"Ingested $numBatches batch of $numRowsPerBatch rows")
    OLTPContext.cleanUp()

    println("Querying SELECT *  FROM ReviewTable")
    val sc = new SparkContext(new SparkConf()
      .setAppName("String OLAP Test")
      .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))

    val partitionsPerNode = 1

    val sqlContext = new BluSparkSQLContext(sc, "db0s", partitionsPerNode)
    sqlContext.openDatabase()
    val table = sqlContext.loadBluTable("ReviewTable")
    table.registerTempTable("ReviewTable")
    val results = sqlContext.sql("SELECT *  FROM ReviewTable")
    // Two batches of 100 rows give 200 rows, but only the first 50 are shown.
    results.show(50)

  }

}
