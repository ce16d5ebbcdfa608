package com.ibm.bluspark.example

import java.nio.charset.Charset

import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.bluspark.BluSparkSQLContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types._
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Random

/**
 * Run with
 *  spark-submit --master local[3] --class com.ibm.bluspark.example.BluSparkUtil <path to assembly jar>
 */

object BluSparkUtil {
  
  /* name of the database */
  val databaseName = "PlaygroundDB"
  /**
   * The shared name is also used when dropping the database.
   */
  val sharedDBPath = databaseName // for service as shared database name
  /**
   * This gives "PlaygroundDB_local".
   */
  val localDBPath = databaseName + "_local" // for service as local database name
  
  // Tables will be created with this tablegroup config.
  val tableGroupConfigFilePath = "config/default_tablegroup.config"
  // number of partitions per node used by the BluSpark SQL context
  val partitionsPerNode = 1
  
  /* tables in this example */
  val adsRows = 1000
  val adsShownRows = 1000
  val reviewTableRows = 1000
  val testerTableRows = 3
  
  val batchSize = 100 // how many rows to insert at once
  val fieldRanges = Map[String, (Int, Int)](
    // attribute name -> (min, limit) for generating random values
    "storeId" -> (0, 10000),
    "adId" -> (0, 100000),
    "categoryId" -> (20, 51),
    "productName" -> (0, 301),
    "budget" -> (1000, 1750),
    "cost" -> (6000, 9000),
    "userId" -> (0, 1000000)
  )
  /* schema of all tables */
  val tables = List(
    (adsRows,
      TableSchema("Ads", StructType(Array(
        StructField("storeId", LongType, nullable = false),
        StructField("adId", LongType, nullable = false),
        StructField("categoryId", IntegerType, nullable = false),
        StructField("productName", LongType, nullable = false),
        StructField("budget", LongType, nullable = false),
        StructField("cost", LongType, nullable = false))),
        shardingColumns = Array(1),
        pkColumns = Array(1)
      )),
    (adsShownRows,
      TableSchema("AdsShown", StructType(Array(
        StructField("adId", LongType, nullable = false),
        StructField("userId", LongType, nullable = false),
        StructField("timeShown", LongType, nullable = false),
        StructField("cost", LongType, nullable = false))),
        shardingColumns = Array(0),
        pkColumns = Array(0)
      )),
    (reviewTableRows,
      TableSchema("ReviewTable", StructType(Array(
        StructField("userId", LongType, nullable = false),
        StructField("categoryId", IntegerType, nullable = false),
        StructField("productName", StringType, nullable = false),
        StructField("review", StringType, nullable = false))),
        shardingColumns = Array(1),
        pkColumns = Array(1)
      )),
(testerTableRows,
        TableSchema("TesterTable", StructType(Array(
        StructField("longCol", LongType, nullable = true),
        StructField("intCol", IntegerType, nullable = true),
        StructField("shortCol", ShortType, nullable = true),
        StructField("byteCol", ByteType, nullable = true),
        StructField("booleanCol", BooleanType, nullable = true),
        StructField("floatCol", FloatType, nullable = true),
        StructField("doubleCol", DoubleType, nullable = true),
        StructField("stringCol", StringType, nullable = true))),
        shardingColumns = Array(1),
        pkColumns = Array(1)
      ))
  )
  
  /**
   * Names follow the order of tables, so the index constants below refer to positions in this
   * list.
   */
  val tableNames = tables.map(_._2.tableName)
  
  /* index of table in above table list that should be used for asynchronous insert example */
  val asyncInsertTableIdx = 1
  
  /*index of table in above table list that should be used for testing with nulls in single row inserts*/
  val testerTableInsertIdx = 3
  
  /* get OLTPContext (used for OLTP operations) */
  lazy val oltpContext =
    new OLTPContext(OLTPContext.getTXContext(sharedDBPath))
  
  /* get a Spark context */
  lazy val sparkContext =
    // The MASTER environment variable overrides the default local[3].
    new SparkContext(
      new SparkConf()
        .setAppName("BluSparkUtil Application")
        .setMaster(Option(System.getenv("MASTER")).getOrElse("local[3]")))
  var tableDataFrames = Seq[DataFrame]()
  
  /* get Spark SQL context */
  lazy val sparkSqlContext = {
    
    val sqlctx = new SQLContext(sparkContext)

      // register the parquet files of each table as temp tables for SparkSQL
    for ((numRows, schema) <- tables) {
      val path = "../engine/" + sharedDBPath + "/data/" + schema.tableName

      // The path is relative to the working directory. If a table's files are missing, the lazy
      // initialisation throws and is attempted again on the next access.
      sqlctx.read.option("mergeSchema", "false").parquet(path).registerTempTable(schema.tableName+"_parq")
    }
    sqlctx
  }
  
  /* get BluSpark SQL context */
  lazy val sqlContext = {
    val ctx =
      new BluSparkSQLContext(
        sparkContext, /* spark context */
        sharedDBPath, /* database name */
        partitionsPerNode)
    ctx.openDatabase() // opened before registering the tables

    // create DataFrame (=SchemaRDD) for accessing BLU table via SparkSQL
    for ((numRows, schema) <- tables) {
      // A table that fails to register is reported and skipped, so the remaining tables still
      // register. Queries naming it then fail.
      try {
        ctx.loadBluTable(schema.tableName).registerTempTable(schema.tableName)
      } catch {
        case e: Exception => printlnError(s"error while registering table ${schema.tableName} with SparkSQL: " + e.getMessage)
      }
    }
    ctx
  }
  
  val rand = Random
  /**
   * Starts at the adId minimum, which is 0.
   */
  var nextKey: Long = fieldRanges("adId")._1
  
  def initializeRowGenerator() = {
      // This seeds the shared scala.util.Random instance, so every insert command produces the
      // same value sequence.
      rand.setSeed(0)
      nextKey = fieldRanges("adId")._1
  }
  var terminate = false
  
  // supported commands
  val commands = List(
    new Command(s"Create Database [${databaseName}]")({
      
      val ctx = OLTPContext.createDatabase(sharedDBPath, localDBPath, tableGroupConfigFilePath)
      println("created database " + databaseName)

      val error = ctx.openDatabase()
      if (error.isDefined) {
        // Throws, so the rest of this command does not run.
        sys.error(s"error while opening database: ${error.get}")
      }
      println("database opened")
    }),
    new Command(s"Create Tables ${tableNames.mkString("[", ",", "]")}")({
      for ((numRows, schema) <- tables) {
        val error = oltpContext.createTable(schema)
        if (error.isDefined) {
          // A failure on one table does not stop creation of the others.
          printlnError(s"Error while creating table ${schema.tableName}\n: ${error.get}")
        } else {
          println(s"Table ${schema.tableName} successfully created.")
        }
      }
    }),
    new Command(s"Batch Insert into ${tableNames.mkString(",")}")({
      for ((numRows, tableSchema) <- tables) {
        // Ceiling division, so a partial final batch still counts as a batch: 1000 rows give 10
        // batches, 1050 rows would give 11.
        val numBatches = (numRows + batchSize - 1) / batchSize
        println(s"inserting ${numRows} rows in ${numBatches} batches into ${tableSchema.tableName}")
        val resolvedSchema = oltpContext.getTable(tableSchema.tableName)
        // The generator is reset for every table, so each table gets the same reproducible values
        // and Ads keys start again at the adId minimum.
        initializeRowGenerator()
        var successfulBatches = 0
        for (i <- 0 until numBatches) {
          // the last batch only gets the remaining rows
          val rowsRemaining = numRows - i * batchSize
          // For 1050 rows the last pass has i = 10, so rowsRemaining is 50 and only 50 rows are
          // generated.
          val rowIterator = getRowGeneratorIterator(tableSchema, if (rowsRemaining > batchSize) batchSize else rowsRemaining)
          val error = oltpContext.batchInsert(resolvedSchema, rowIterator)
          if (error.isDefined) {
            printlnError(error.get.toString)
          } else {
            successfulBatches += 1
          }
        }
        // Failed batches are only counted and reported; they are not retried.
        println(s"${successfulBatches}/${numBatches} successfully inserted into ${tableSchema.tableName}")
      }
    }),
    new Command(s"Asynchronous Insert into ${tableNames(asyncInsertTableIdx)}")({
      val (numRows, tableSchema) = tables(asyncInsertTableIdx)
      println(s"preparing 2 batches of rows for ${tableSchema.tableName} (${numRows} rows in total)...")
      val resolvedSchema = oltpContext.getTable(tableSchema.tableName)
      initializeRowGenerator()
      // An odd count puts the extra row in the second batch: 1001 rows split into 500 and 501.
      // Both batches are materialised before either insert starts.
      val rowBatch1 = getRowGeneratorIterator(tableSchema, numRows / 2).toIndexedSeq
      val rowBatch2 = getRowGeneratorIterator(tableSchema, numRows - numRows / 2).toIndexedSeq
      println(s"firing off 2 batches of rows asynchronously for ${tableSchema.tableName}...")
      val future1 = oltpContext.batchInsertAsync(resolvedSchema, rowBatch1)
      val future2 = oltpContext.batchInsertAsync(resolvedSchema, rowBatch2)
      println("... client continues while batches are being inserted ...")
      println("waiting for batch inserts to complete...")
      // Blocks with no timeout until both inserts finish.
      val (result1, result2) = Await.result(future1.zip(future2), Duration.Inf)
      if (result1.failed) {
        println(s"batch insert 1 incomplete: ${result1}")
      } else {
        println(s"batch insert 1 complete: ${result1}")
      }
      if (result2.failed) {
        println(s"batch insert 2 incomplete: ${result2}")
      } else {
        println(s"batch insert 2 complete: ${result2}")
      }
    }),
    new Command(s"Asynchronous Insert into ${tableNames(asyncInsertTableIdx)} with fault injection")({
      val (numRows, tableSchema) = tables(asyncInsertTableIdx)
      println(s"preparing batch of rows for ${tableSchema.tableName} (${numRows} rows)...")
      val resolvedSchema = oltpContext.getTable(tableSchema.tableName)
      initializeRowGenerator()
      val rowBatch = getRowGeneratorIterator(tableSchema, numRows).toIndexedSeq
      println(s"firing off batch of rows asynchronously for ${tableSchema.tableName}...")
      // 0.1 is the probability of a shard failing during the insert
      val future = oltpContext.batchInsertAsync(resolvedSchema, rowBatch, 0.1)
      println("waiting for batch inserts to complete...")
      var result = Await.result(future, Duration.Inf)
      // There is no retry limit. With a 0.1 shard failure probability, several rounds may be
      // needed before a result reports no failure.
      while (result.failed) {
        println(s"batch insert incomplete: ${result}\nretrying...")
        result = Await.result(result.retryFailed(), Duration.Inf)
      }
      println(s"batch insert complete: ${result}")
    }),
    new Command(s"Single Row Inserts into ${tableNames(testerTableInsertIdx)}")({
      val (_, tableSchema) = tables(testerTableInsertIdx)
      println(s"preparing insert of 3 rows (2 non-null and 1 null row) for ${tableSchema.tableName}...")
      val resolvedSchema = oltpContext.getTable(tableSchema.tableName)
      for (i <- 1 to 3) {
        var row = Row()
        // Rows 1 and 2 carry identical values. Row 3 is null in every column except stringCol.
        if (i < 3) {
          row = Row(1L, 2, 3.toShort, 4.toByte, true, 5.6.toFloat, 7.8, "hello")
        } else {
          row = Row(null, null, null, null, null, null, null, "hello")
        }
        println(s"Insert row ${i} which contains: " + row)
        val result = oltpContext.insert(resolvedSchema, row)
        if (result.failed) {
          println(s"single row insert failed: ${result}")
        } else {
          println(s"Row ${i} successfully inserted into ${tableSchema.tableName}")
        }
      }
    }),
    new Command("OLAP Query Join Ads:AdsShown")({
      submitSQL("SELECT A.categoryId, SUM(ASh.cost) FROM AdsShown ASh, Ads A WHERE ASh.adId = A.adId GROUP BY A.categoryId")
    }),
    new Command("OLAP Query on Review Table")({
      submitSQL("SELECT * FROM ReviewTable")
    }),
    new Command("OLAP Query on Tester Table")({
      // The same query is run on the parquet copies and through BluSpark, so the two outputs can
      // be compared.
      val sql = "SELECT * FROM TesterTable"
      submitSparkSQL(sql)
      submitSQL(sql)
    }),
    new Command("Submit SQL Command for BluSpark")({
      print("SparkSQL for BluSpark> ")
      submitSQL(Console.readLine)
    }),
    new Command("Submit SPARK SQL Command for raw parquet files")({
      print("Spark SQL for parquet files only> ")
      submitSparkSQL(Console.readLine)
    }),
    new Command("Show OLTP Connection Pool Stats")({
      OLTPContext.showConnectionPoolStats()
    }),
    
    new Command(s"Drop Tables ${tableNames.mkString("[", ",", "]")}")({
      for ((numRows, tableSchema) <- tables) {
        println(s"dropping table ${tableSchema.tableName}")
        oltpContext.dropTable(tableSchema.tableName)
      }
    }),
    new Command(s"Drop Database [${databaseName}]")({
      
      println(s"dropping database ${databaseName}")
      OLTPContext.dropDatabase(databaseName)
    }),
    new Command("Exit")({
      println("exiting...")
      OLTPContext.cleanUp()
      terminate = true
    })
  )

  /**
   * Returns an iterator which generates rows for a specified table,
   * using fieldRanges to bound values to a specific range if the
   * column is present in fieldRanges.
   * @param tableSchema table for which the rows will be generated
   * @param numRows number of rows to be generated by the Iterator
   * @return iterator which returns numRows rows when iterated over
   */
  def getRowGeneratorIterator(tableSchema: TableSchema, numRows: Int): Iterator[Row] = (0 until numRows).map(i => generateRow(tableSchema.schema, tableSchema.tableName)).iterator

  /**
   * Generates a row for a specified schema, using fieldRanges
   * to bound values to a specific range if the column is present in
   * fieldRanges.
   * @param schema schema of the table for which the row will be generated
   * @param tableName table name associated with the schema parameter
   * @return row with the specified schema
   */
  def generateRow(schema: StructType, tableName: String): Row = {
    
    def fieldValue(field: StructField): Any = {
      val name = field.name
      field.dataType match {
        // Ads keys are sequential rather than random, so 1000 rows get adId 0 to 999.
        case LongType if (name == "adId" && tableName == "Ads") => {
          val v = nextKey
          nextKey += 1
          v
          }
        // These draws fall in 0 until adsRows, the same range as the Ads keys taken from nextKey,
        // so the join on adId finds matches. Values can repeat across rows.
        case LongType if (name == "adId" && tableName == "AdsShown") => rand.nextInt(adsRows).toLong
        // This is wall-clock time, so it does not repeat when the seed is reset.
        case LongType if (name == "timeShown") => System.currentTimeMillis()
        case LongType => fieldRanges.get(name) match {
          // Values fall in [min, limit), because nextInt excludes its bound; categoryId (20, 51)
          // yields 20 to 50.
          case Some((min, limit)) => (rand.nextInt(limit - min) + min).toLong
          // Columns without a range take any Int, including negatives, widened to Long.
          case None => rand.nextInt.toLong
        }
        case IntegerType => fieldRanges.get(name) match {
          case Some((min, limit)) => rand.nextInt(limit - min) + min
          case None => rand.nextInt
        }
        case ByteType => rand.nextInt.toByte
        case FloatType => rand.nextFloat
        case ShortType => rand.nextInt.toShort
        case DoubleType => rand.nextDouble
        case BooleanType => rand.nextBoolean
        // The length is 0 to 14 characters, so empty strings occur.
        case StringType => new String(rand.alphanumeric.take(rand.nextInt(15)).mkString("").getBytes(Charset.forName("UTF-8")))
        // Every column type in the schemas above must be one of the cases handled here.
        case _ => throw new Exception("unsupported type in requestDataSimulation: " + field)
      }
    }

    // Values are produced in schema field order, so Row positions line up with the columns.
    val fields = for (field <- schema.fields) yield {
      // generate "random" value for this column
      fieldValue(field)
    }
    Row.fromSeq(fields)
  }

  /**
   * Executes a sql query with spark from a parquet file
   * @param sql the sql query.
   */
  def submitSparkSQL(sql: String){
    println("SparkSQL with parquet Query: " + sql)
    // Ads is only renamed when followed by a comma or a space, which keeps AdsShown from being
    // matched. ReviewTable needs a leading space.
    val parquetQuery = sql.replace("Ads,", "Ads_parq,").replace("Ads ", "Ads_parq ").replace("AdsShown", "AdsShown_parq").replace(" ReviewTable", " ReviewTable_parq").replace("TesterTable","TesterTable_parq")
    println("Spark SQL for parquet replacement query = " + parquetQuery)
    try {
      val results = sparkSqlContext.sql(parquetQuery)
      results.show(50)
    } catch {
      case e: Exception => {
          printlnError(e.getMessage)
          e.printStackTrace
        }
    }
  }

  /**
   * Executes a sql query with blusparkSQL
   * @param sql the sql query.
   */
  def submitSQL(sql: String) {
    println("SparkSQL Query: " + sql)
    try {
      val results = sqlContext.sql(sql)
      results.show(50)
    } catch {
      case e: Exception => {
          printlnError(e.getMessage)
          e.printStackTrace
        }
    }
  }

  def main(args: Array[String]): Unit = {

    while (! terminate) {
      commands.zipWithIndex.foreach(
        e => println(f"   [${e._2 + 1}%2d] ${e._1.label}%s")
      )
      print("\n Selection: ")
      // At end of input readLine yields null, which chooses Exit, the last command.
      val line = Option(Console.readLine).getOrElse(commands.size.toString)

      val number: Option[Int] =
        try {
          Some(line.toInt)
        } catch {
          case e: Exception => None
        }

        // Accepts only 1 to commands.size, since the menu numbering starts at 1.
        if (number.isDefined && number.get > 0 && number.get <= commands.size) {
          commands(number.get - 1).execute()
          println("\n")
        } else {
          printlnError("invalid number\n")
        }
    }
  }
  
  def printlnError(str: String) {
    // The ANSI escape prints the text in red, then resets the colour.
    Console.println("\u001b[31m" + str + "\u001b[0m")
  }
  
}
