/*
 * Generates random rows for a seven-column table and writes them through an OLTP database layer,
 * first one at a time and then in batches. It then reads the stored data back two ways: through
 * the BluSpark SQL context, and directly as Parquet files through plain Spark SQL. Both results
 * are sorted on timebucket and keybucket and compared row by row, and every mismatch is printed.
 * Row generation shares the seeded random generator and the nextKey counter, so the values
 * produced depend on the order of calls. The database is dropped, created and given its table
 * before any insert, and the OLTP layer is cleaned up before the SQL context opens the database.
 */
package com.ibm.bluspark.example

import java.nio.charset.Charset

import com.ibm.bluspark.catalog.TableSchema
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql._
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.types._

import com.ibm.bluspark.oltp.OLTPContext

import scala.concurrent.Await

object Sprint21ParquetReaderTest {
  val rand = scala.util.Random
  // A fixed seed makes the generated values repeat from run to run for the same sequence of calls;
  // timeShown values still come from the clock.
  rand.setSeed(0)
  /**
   * Upper bound, exclusive, for random keybucket values in getRandomLongValue.
   */
  var numRowsInner = 100 // number of rows in inner tables
  val numBatches = 2 // number of batches of rows
  val numRowsPerBatch = 100 // number of rows per batch
  /**
   * Each pair is a half-open range [lo, hi); hi - lo must be positive, or nextInt throws.
   */
  val fieldRanges = Map("eventid" -> (0, 10000), "keybucket" -> (0, 100000),
                        "timebucket" -> (0, 1000000))

  /**
   * Special names are matched before the range map, so keybucket yields 0 to 99 here and its map
   * entry is not used. Example: eventid gives nextInt(10000) + 0, a value from 0 to 9999. An
   * unlisted field gives any Int, negatives included.
   */
  def getRandomLongValue(field: String): Long = {
    field match {
      case "timeShown" => System.currentTimeMillis()
      case "keybucket" => rand.nextInt(numRowsInner)
      case _ => fieldRanges.get(field) match {
          case Some((lo, hi)) => (rand.nextInt(hi - lo) + lo).toLong
          case None => rand.nextInt.toLong
        }
      }
  }
  /**
   * Starts at the keybucket lower bound, 0; the .get throws if that key is ever removed from
   * fieldRanges.
   */
  var nextKey: Long = fieldRanges.get("keybucket").get._1
  /**
   * Fills values in schema field order, with i tracking the position, so the Row lines up with the
   * schema.
   */
  def generateRow(schema: StructType): Row = {
    val fields = new Array[Any](schema.fields.length)
    var i: Int = 0

    schema.fields.foreach{
      x: StructField => {
	      // generate random value of type appropriate for given field
	      val value: Any = x.dataType match {
	        // In the wuevents schema keybucket is IntegerType, so it takes this path and gets a
	        // random 0 to 99 rather than the sequential counter; duplicates are possible.
	        case IntegerType => getRandomLongValue(x.name).toInt
	        case ByteType    => rand.nextInt().toByte
	        case FloatType   => rand.nextFloat()
	        case ShortType   => rand.nextInt().toShort
	        case DoubleType  => rand.nextDouble()
	        case BooleanType =>
	          // For non-nullable fields the && short-circuits and no extra random number is drawn.
	          // A negative nextInt can also leave remainder 0, so about one in five nullable
	          // values is null.
	          if (x.nullable && rand.nextInt % 5 == 0) null
	          else rand.nextBoolean()
	        case LongType => {
	          // Only a LongType keybucket gets sequential values 0, 1, 2 and so on, which stay
	          // unique across every generated row.
	          if (x.name == "keybucket") {
              val v = nextKey
              nextKey += 1
              v
	          } else {
              getRandomLongValue(x.name)
	          }
	        }
	        // Between 0 and 14 alphanumeric characters; these are ASCII, so the UTF-8 round trip
	        // gives back the same text.
	        case StringType => new String(rand.alphanumeric.take(rand.nextInt(15))
		      .mkString("").getBytes(Charset.forName("UTF-8")))
	        case _ => throw new Exception("unsupported type in "
	          + "requestDataSimulation: " + x)
	      }
	
	      fields(i) = value
	      i += 1
      }
    }

    Row.fromSeq(fields)
  }

  /**
   * The map over the Range is strict, so all rows are built before the iterator is returned.
   */
  def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(i => generateRow(schema)).iterator
  }

  def main(args: Array[String]): Unit = {
    val sc = new SparkContext(new SparkConf()
        .setAppName("Parquet Reader Test")
        .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))
    val partitionsPerNode = 1
    val blusqlContext = new BluSparkSQLContext(sc, "Sprint21ParquetDB",
                                               partitionsPerNode)
    val sqlContext = new SQLContext(sc)
    
    
        /**
     * =================================
     * Drop any existing test database
     * =================================
     */


     OLTPContext.dropDatabase("test/Sprint21ParquetDB")

    /**
     * =================================
     * Create test database
     * =================================
     */

    println("\ncreate database")
    val oltpContext = OLTPContext.createDatabase(
      "test/Sprint21ParquetDB", "test/Sprint21ParquetDB_local",
      "config/default_tablegroup.config")
    println("\nCreate database successfully")
    
    /**
     * =================================
     * Create table
     * =================================
     */

     println("\nCreate table")

     val twcSchema = TableSchema("wuevents",
                              StructType(Array(
                              StructField("timebucket",         LongType, false),
                              StructField("eventid",           ShortType, false),
                              StructField("keybucket",           IntegerType, false),
                              StructField("twcduration",        DoubleType, false),
                              StructField("epoch",              FloatType, false),
                              StructField("customcontract",     BooleanType, false),
                              StructField("key",                StringType, false))),
                              Array(0),
                              Array(0))

     println(twcSchema.schema)

     // A defined result carries the error, printed below; None means the table was created.
     val res = oltpContext.createTable(twcSchema)

     if (res.isDefined) {
       println("Error while creating table " + twcSchema.tableName + "\n" + ": " + res.get)
     } else {
       println("Table " + twcSchema.tableName + " successfully created.")
     }

    /**
     * =================================
     * Check non-existing table
     * =================================
     */
     println("\nCheck non-existing table")

     // A lookup of an unknown table is expected to throw, and only its message is printed.
     try {
       val badTable = oltpContext.getTable("nosuchtable")
     } catch {
       case ex: Exception =>
         println(s"${ex.getMessage}")
     }

    /**
     * =================================
     * Insert data
     * =================================
     */
    println("\nInserting data")
    val wueventsTable = oltpContext.getTable("wuevents")

    // first test single row insert
    println(s"\nFirst inserting $numRowsPerBatch single rows")
    (0 until numRowsPerBatch).map { i =>
      val result = oltpContext.insert(wueventsTable,
        generateRow(wueventsTable.schema))
      // Failed single inserts are only reported; they are not counted in totalRows.
      if (result.failed) {
        println(s"single row insert failed: $result")
      }
    }

    // then test batch insert of numBatches batches
    println(s"\nInserting $numBatches batches of rows")
    var nbatch = 0
    (1 to numBatches).foreach {
      i =>
        val rowIterator = getRowGeneratorIterator(wueventsTable.schema)

        val future = oltpContext.batchInsertAsync(wueventsTable, rowIterator.toIndexedSeq)
	/**
	 * Blocks without a timeout, so the batches run strictly one after another.
	 */
	val result = Await.result(future, scala.concurrent.duration.Duration.Inf)
        if (result.failed) {
          println(s"Batch #$i failed: $result")
        } else {
          println(s"Batch #$i rows successfully inserted")
          nbatch += 1
        }
    }

    // Counts successful batches only, excluding the single-row inserts: two batches give 200
    // although up to 300 rows were written.
    val totalRows = nbatch * numRowsPerBatch
    println(s"\n$totalRows rows inserted into Engine")

    // Releases the OLTP layer before the BluSpark context opens the same database.
    OLTPContext.cleanUp()

    println("\nOpen database")
    blusqlContext.openDatabase()

    println("\nLoad BLUspark and Spark tables")
    println("\nLoad table wuevents")
    val blutable = blusqlContext.loadBluTable("wuevents")
    blutable.registerTempTable("wuevents")

    println("\nSelect parquet data through BLUspark")
    // Both sides sort on the same columns so that rows at the same position can be compared.
    val bluresult = blusqlContext.sql("select * from  wuevents").sort("timebucket", "keybucket")

    println("\nPrint BLUspark schema")
    bluresult.printSchema()
    val blurows = bluresult.collect.iterator

    println("\nLoad table wueventsspark")
    // The relative path depends on the working directory the program is started from.
    sqlContext.read
       .option("mergeSchema", "false")
       .parquet("../engine/test/Sprint21ParquetDB/data/wuevents")
       .registerTempTable("wueventsspark")

    println("\nSelect parquet data through Spark")
    val result = sqlContext.sql("select * from wueventsspark").sort("timebucket", "keybucket")

    println("\nPrint Engine schema")
    result.printSchema()

    println("\nCompare data set of BLUSpark and Spark")
    // compare SparkSQL and BLUSpark results
    val rows = result.collect.iterator
    var nrow = 0
    var errflag = false
    // A row missing from either side compares as null.
    while (rows.hasNext || blurows.hasNext) {
      val row = if (rows.hasNext) rows.next else null
      val blurow = if (blurows.hasNext) blurows.next else null
      nrow += 1
      // When the Spark side is exhausted, a mismatch is flagged only if BluSpark still has a row;
      // the loop condition rules out both being null.
      if (row == null) {
        if (blurow != null) {
          println(s"\nFAIL: Expect same but Row# $nrow is different")
          println(s"\nSpark row: ${row}")
          println(s"\nBLUSpark blurow: ${blurow.toString()}")
	  errflag = true
        }
      } else if (!row.equals(blurow)) {
        println(s"\nFAIL: Expect same but Row# $nrow is different")
        println(s"\nSpark row: ${row.toString()}")
        println(s"\nBLUSpark blurow: ${blurow}")
	errflag = true
      }
    }

    // on mismatch, show both data sets
    if (errflag) {
      println("\nBLUSpark data set:\n")
      // Shows at most 200 rows, fewer than the up to 300 rows inserted, so later rows may not
      // appear.
      bluresult.show(numBatches*numRowsPerBatch)
      println("\nSpark data set:\n")
      result.show(numBatches*numRowsPerBatch)
    } else {
      println("\nPASS: All rows are equal")
    }

  }
}
