/*
 * Exercises a roll-up pipeline by writing synthetic Parquet block files into a groomed directory
 * and then calling RollerProcess.oneRoundRollUp to process them into current, history and
 * file-list directories. The directory paths are mutable fields shared by every entry point, and
 * commonSetup may replace them with configured values. main picks a fresh start, which builds an
 * OLTP database, clears the directories and runs three rounds, or a resume, which continues block
 * numbering at 6 over files already on disk. In each flow, directories are cleared before files
 * are generated, and files are generated before a round runs.
 */
package com.ibm.bluspark.example

import org.apache.hadoop.conf._
import org.apache.hadoop.fs.{Path, PathFilter}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkContext
import org.apache.spark.sql.Row

import org.apache.spark.sql.execution.datasources.parquet.bluspark._
import com.ibm.bluspark.catalog._
import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.rollup.{FileNameManager, Roller}
import com.ibm.bluspark.rollup.RollerProcess
import org.apache.spark.sql.SparkSession
import com.ibm.bluspark.oltp._
import org.apache.spark.sql.types._

object RollUpTest {
  val dbname = "db0s"
  val localPath: String = "db0l"

  val baseTableSchema = TableSchema("ReviewTable",
    StructType(Array(
      StructField("userId", LongType, false),
      StructField("categoryId", IntegerType, false),
      StructField("productName", StringType, false),
      StructField("boolfield", BooleanType, false),
      StructField("boolfield2", BooleanType, true),
      StructField("duration", IntegerType, false),
      StructField("review", StringType, false)
    )), Array(1), Array(0,1))

  /**
   * The three roller time columns are prepended, so every key index moves by 3: sharding column 1
   * (categoryId) becomes 4, and key columns (0,1) become (3,4).
   */
  val groomedTableSchema = TableSchema ( "ReviewTable",
    StructType(
      Array (StructField(Roller.beginTimeField, LongType, false),
             StructField(Roller.endTimeField, LongType, true),
             StructField(Roller.prevTSNField, LongType, true)) ++ baseTableSchema.schema.fields),
    baseTableSchema.shardingColumns.map(_+3), baseTableSchema.pkColumns.map(_+3))

  /**
   * Rows are written in sequence order against the groomed schema, so each Row must carry the
   * three leading time fields followed by the base columns; close finishes the file.
   */
  def writeParquetFile(rows: Seq[Row], file: Path, conf: Configuration): Unit = {
    val writer = new BluSparkParquetFileWriter(file, groomedTableSchema.schema, conf)
    for (row <- rows) {
      writer.writeRow(row)
    }
    writer.close()
  }

  /**
   * Writes one file per block, for block IDs startBlockID to startBlockID+numBlocks-1, so start 2
   * with count 2 gives blocks 2 and 3. Each file is named "s<shard>.t<block>.parquet" using
   * FileNameManager's string forms and holds numRowsInEach generated rows.
   */
  def generateGroomedFiles(shardID: Int, startBlockID: Long, numBlocks: Int, dir: Path, numRowsInEach: Int): Unit = {
    val fileNameGenerator = new FileNameManager(groomedTableSchema.shardKeySchema)
    val conf = new Configuration()

    for (i <- startBlockID until startBlockID+numBlocks) {
      val filename = "s" + fileNameGenerator.getShardIDString(shardID) + ".t" + fileNameGenerator.getBlockIDString(i) + ".parquet"
      val path = new Path(dir,filename)
      writeParquetFile(DataGenerator.generateRows(groomedTableSchema.schema, numRowsInEach), path, conf)
    }
  }

  //path is fully qualified, e.g. file:/// or hdfs://
  def getFileList(conf: Configuration, dir:String): Seq[String] = {
    val path = new Path(dir)
    val fs = path.getFileSystem(conf)
    val filter = new PathFilter {
      override def accept(file: Path): Boolean = {
        // Only names ending in ".parquet" pass; the listing covers the directory's direct entries
        // and returns full path strings.
        file.getName().endsWith(".parquet")
      }
    }

    fs.listStatus(path, filter).map(_.getPath.toString)
  }

  /**
   * These are vars so that commonSetup can point the groomed, history and file-list locations at
   * configured paths; currentDir keeps its default in every flow.
   */
  val shards = Array(1)
  var groomedDir = "file:///work/tmp/ReviewTable/groomed"
  var currentDir = "file:///work/tmp/ReviewTable/rolledup/current"
  var historyDir = "file:///work/tmp/ReviewTable/rolledup/history"
  var fileListDir = "file:///work/tmp/ReviewTable/rolledup/filelist"

  var defaltParallelism = 2

  /**
   * Built when the object is first used; the master comes from the MASTER environment variable,
   * falling back to local[*].
   */
  val sparkSession = SparkSession.builder
   .appName("RollUpProcess")
   .config("spark.sql.parquet.enableVectorizedReader", false)
   .master(Option(System.getenv("MASTER")).getOrElse("local[*]"))
   .getOrCreate()

  def deleteDir(sc: SparkContext, dir:String): Unit = {
    val path = new Path(dir)
    val fs = path.getFileSystem(sc.hadoopConfiguration)
    // The true flag deletes recursively, removing the directory and everything under it.
    fs.delete(path, true)
  }

  def deleteAllFiles(sc: SparkContext): Unit = {
    deleteDir(sc, groomedDir)
    deleteDir(sc, currentDir)
    deleteDir(sc, historyDir)
    deleteDir(sc, fileListDir)
  }

  def runRoller(sparkSession: SparkSession, needPartition: Boolean, needTimeTravel: Boolean, noUpdate: Boolean,
                createParititonDir:Boolean, useExternalHiveMetaStore:Boolean): Unit = {

    // Each run starts from empty directories so that files from an earlier configuration do not
    // feed this run; the read then blocks until a byte arrives on stdin.
    deleteAllFiles(sparkSession.sparkContext)
    println("Press Enter key to start ... ")
    System.in.read()

    val process = new RollerProcess(sparkSession, dbname, shards, groomedTableSchema, groomedDir, currentDir, historyDir,
      fileListDir, defaltParallelism, needPartition, needTimeTravel, noUpdate, createParititonDir,
      useExternalHiveMetaStore, null)
    // Block numbering restarts at 0 for each run; every pass adds two 10000-row blocks per shard
    // and then runs one roll-up round.
    var startBlockId = 0
    var doBreak = false
    while (!doBreak) {
      val numBlocks = 2
      for (shardId <- shards) {
        generateGroomedFiles(shardId, startBlockId, numBlocks, new Path(groomedDir), 10000)
      }
      startBlockId += numBlocks
      process.oneRoundRollUp
      println("If you want to stop, press q, otherwise press any key followed by Enter key....")
      // System.in.read returns one byte at a time: typing "q" then Enter yields 'q' here, and the
      // newline is consumed by the second read.
      val c = System.in.read()
      if (c == 'q') {
        doBreak = true
      }
      // This discards the byte after the answer, normally the newline, so that the next prompt's
      // read waits for fresh input.
      System.in.read()
    }
    process.cleanup()
    println("** rollup process stopped **")
  }

  /**
   * Runs four configurations in turn: insert-only, updates, updates with time travel, and updates
   * with time travel plus partitioning. Each run clears the directories, and partition directories
   * stay enabled with the external metastore off.
   */
  def demo(args: Array[String]): Unit = {
    Logger.getLogger("").setLevel(Level.ERROR)

    var needPartition = false
    var needTimeTravel = false
    var noUpdate = true
    val createParititonDir = true
    val useExternalHiveMetaStore = false

    println("\n***************************************")
    println("Now running roller for insert only workload without partitioning ... ")
    println("***************************************")
    runRoller(sparkSession, needPartition, needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore)

    needPartition = false
    needTimeTravel = false
    noUpdate = false
    println("\n***************************************")
    println("Now running roller for update workload without time travel support or partitioning ... ")
    println("***************************************")
    runRoller(sparkSession, needPartition, needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore)

    needPartition = false
    needTimeTravel = true
    noUpdate = false
    println("\n***************************************")
    println("Now running roller for update workload with time travel support but without partitioning ... ")
    println("***************************************")
    runRoller(sparkSession, needPartition, needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore)

    needPartition = true
    needTimeTravel = true
    noUpdate = false
    println("\n***************************************")
    println("Now running roller for update workload with time travel support and partitioning ... ")
    println("***************************************")
    runRoller(sparkSession, needPartition, needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore)
  }

  /**
   * Matches Spark simple type names, such as the "integer" of IntegerType, to Hive DDL names; any
   * other string, for example "decimal(10,0)", throws a RuntimeException.
   */
  def mapSparkTypeToHive(sparkType: String) = sparkType match {
    case "byte" => "TINYINT"
    case "integer" => "INT"
    case "long" => "BIGINT"
    case "boolean" => "BOOLEAN"
    case "float" => "FLOAT"
    case "double" => "DOUBLE"
    case "string" => "STRING"
    case "timestamp" => "TIMESTAMP"
    case "date" => "DATE"
    case "char" => "CHAR"
    case _ => {
      throw new RuntimeException(s"Don't recognize type ${sparkType}")
    }
  }

  /**
   * Names beginning with "__" are backtick-quoted, so "__x" becomes "`__x`"; other names pass
   * through unchanged.
   */
  def mapNameToHive(name: String) = if (name.startsWith("__")) {
    s"`${name}`"
  } else {
    name
  }

  def startRollerFromBegining(): Unit = {
    // The database is dropped and recreated so each start begins empty; open and create failures
    // are only printed, and the flow continues.
    OLTPContext.dropDatabase(dbname)
    val context = OLTPContext.createDatabase(dbname, localPath, "config/default_tablegroup.config")
    println(s"\ncreated database ${dbname} and established OLTP context ${context}")

    val error = context.openDatabase
    if (error.isDefined) {
      println("error while opening database: " + error.get)
    } else {
      println("database opened successfully")
    }

    val res = context.createTable(baseTableSchema)
    if (res.isDefined) {
      println(s"Error while creating table ${baseTableSchema.tableName}\n: ${res.get}")
    } else {
      println(s"Table ${baseTableSchema.tableName} successfully created.")
    }

    val numBatches = 10
    val numRowsPerBatch = 100

    val reviewTable = context.getTable("ReviewTable")
    println("Got the table schema...")

    // Inserts 10 batches of 100 generated rows through the OLTP context; a failing batch is
    // reported on stderr, and the loop carries on.
    for (i <- 1 to numBatches) {
      val rowIterator: Iterator[Row] = DataGenerator.generateRows(reviewTable.schema, numRowsPerBatch).iterator
      println("Inserting a batch ...")
      val error = context.batchInsert(reviewTable, rowIterator)
      if (error.isDefined) {
        System.err.println(error)
      } else {
        System.out.println(s"batch ${i} successfully inserted")
      }
    }
    println(s"Ingested ${numBatches} batch of ${numRowsPerBatch} rows")
    OLTPContext.cleanUp()

    // Setup comes before deleteAllFiles so that the deletion targets any configured directories
    // rather than the defaults.
    val rollerProcess = commonSetup
    deleteAllFiles(sparkSession.sparkContext)
    println("Press Enter key to start rolling up ... ")
    System.in.read()

    var startBlockId = 0
    val numBlocks = 2
    // Only blocks 0 and 1 are written here, so the three rounds that follow roll up just those
    // files.
    for (shardId <- shards) {
      generateGroomedFiles(shardId, startBlockId, numBlocks, new Path(groomedDir), 100)
    }
    for (i <- 0 until 3) {
      val starttime = System.currentTimeMillis()
      val groomedDataGenTime = System.currentTimeMillis() - starttime

      // After three rounds startBlockId reaches 6, the value the resume path starts from.
      startBlockId += numBlocks
      rollerProcess.oneRoundRollUp
    }
    rollerProcess.cleanup()
  }

  /**
   * Nothing is deleted here, so files left by an earlier run remain in place, and new blocks 6–7,
   * 8–9 and 10–11 are written one pair per round.
   */
  def resumeRollerAfterFailure(): Unit = {
    val rollerProcess = commonSetup
    var startBlockId = 6
    val numBlocks = 2
    for (i <- 0 until 3) {
      val starttime = System.currentTimeMillis()
      for (shardId <- shards) {
        generateGroomedFiles(shardId, startBlockId, numBlocks, new Path(groomedDir), 100)
      }
      val groomedDataGenTime = System.currentTimeMillis() - starttime

      startBlockId += numBlocks
      rollerProcess.oneRoundRollUp
    }
    rollerProcess.cleanup()
  }

  def commonSetup(): RollerProcess = {
    val rollupPeriodTime = ConfigurationReader.rollerFrequency

    // Each configured directory replaces the default only when it is a non-empty string.
    if (!ConfigurationReader.dataGroomedDir.isEmpty) {
      groomedDir = ConfigurationReader.dataGroomedDir
    }
    if (!ConfigurationReader.rollerHistoryDir.isEmpty) {
      historyDir = ConfigurationReader.rollerHistoryDir
    }
    if (!ConfigurationReader.rollerFileList.isEmpty) {
      fileListDir = ConfigurationReader.rollerFileList
    }

    // Every flow that uses this setup runs with partitioning on, time travel off and an
    // insert-only workload.
    val needPartition = true
    val needTimeTravel = false
    val noUpdate = true
    val createParititonDir = true
    val useExternalHiveMetaStore = false
    new RollerProcess(sparkSession, dbname, shards, groomedTableSchema, groomedDir, currentDir,
      historyDir, fileListDir, defaltParallelism, needPartition, needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore, null)
  }

  def main(args: Array[String]): Unit = {
    // With no argument it prints usage and exits with -1; an unrecognized first argument only
    // prints a message and returns.
    if (args.length < 1) {
      println("RollUpTest --start or --resume")
      System.exit(-1)
    }

    if (args(0) == "--start") {
      startRollerFromBegining()
    } else if (args(0) == "--resume") {
      resumeRollerAfterFailure()
    } else {
      println(s"unrecognized command ${args(0)}!")
    }
  }

  /**
   * Moves every entry of sourceDir into targetDir under the same name, pausing 500 ms between
   * moves so files arrive one at a time.
   */
  class MoveFiles(conf: Configuration, sourceDir: String, targetDir: String) extends Runnable {
    override def run(): Unit = {
      val sourcePath = new Path(sourceDir)
      val targetPath = new Path(targetDir)
      val fs = sourcePath.getFileSystem(conf)
      val newFiles = for (file <- fs.listStatus(sourcePath)) yield {
        file.getPath
      }

      // Entries move in ascending name order by plain string comparison, so the block part of the
      // name decides order within a shard.
      val sortedFiles = newFiles.sortWith(_.getName < _.getName)
      for (file <- sortedFiles) {
        fs.rename(file, new Path(targetPath, file.getName))
        Thread.sleep(500)
      }
    }
  }
}
