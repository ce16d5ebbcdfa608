/*
 * Runs a never-ending Spark driver that periodically rolls up every table of the first database
 * found through the coordination service. main reads settings and, if a metastore URI is
 * configured, opens a Hive-enabled SparkSession plus a catalog client, then polls until a database
 * exists. Each pass of its loop lists that database's tables, builds or rebuilds a RollerProcess
 * per table over a schema with three extra leading long columns, and evicts tables no longer
 * listed. It then runs one rollup round per cached table and sleeps out the rest of the period.
 * The two object-level maps share (database name, table name) keys and must be updated together,
 * because both bluRollupExit and the rollup loop fetch a roller for every cached schema key.
 */
package com.ibm.bluspark.example

import com.ibm.bluspark.rollup.RollerProcess
import com.ibm.bluspark.oltp.OLTPContext
import scala.collection.mutable.Map
import org.apache.log4j._
import com.ibm.bluspark.rollup.Roller
import com.ibm.bluspark.common.Logging
import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.coordination.ZkUtil
import com.ibm.bluspark.catalog.HCatalogClient
import com.ibm.bluspark.common.ConfigurationReader

object BLURollUpApp extends Logging {

  /**
   * Maps a lowercase Spark type name to its Hive DDL name, for example "long" to "BIGINT" or
   * "integer" to "INT"; any name not listed, such as "short" or "decimal", throws a
   * RuntimeException.
   */
  def mapSparkTypeToHive(sparkType: String): String = {
    sparkType match {
      case "byte"      => "TINYINT"
      case "integer"   => "INT"
      case "long"      => "BIGINT"
      case "boolean"   => "BOOLEAN"
      case "float"     => "FLOAT"
      case "double"    => "DOUBLE"
      case "string"    => "STRING"
      case "timestamp" => "TIMESTAMP"
      case "date"      => "DATE"
      case "char"      => "CHAR"
      case _ => {
        throw new RuntimeException(s"Don't recognize type $sparkType")
      }
    }
  }
  /**
   * For example "__ts" becomes "`__ts`", while "_ts" and "ts" are returned unchanged.
   */
  def mapNameToHive(name: String): String = {
    //add backtick if name starts with '__'
    if (name.startsWith("__")) "`" + name + "`" else name
  }
  /**
   * Scratch slot for the table being processed in the current pass; it first holds the listed
   * schema and is then replaced by the extended one.
   */
  var tableSchema: com.ibm.bluspark.catalog.ResolvedTableSchema = null;
  /**
   * Cache of set-up tables: (database name, table name) maps to (database id, extended schema),
   * and the stored tableID is what detects a dropped and recreated table.
   */
  val tableNameMap = Map[(String, String), (Long, com.ibm.bluspark.catalog.ResolvedTableSchema)]()
  /**
   * One roller per cached table, keyed like tableNameMap.
   */
  val tableNameRollerMap = Map[(String, String), RollerProcess]()
  /**
   * Handed unchanged to each new RollerProcess.
   */
  var defaltParallelism = 5
  /**
   * Always ends the JVM with status 0, even when called after an error; with cleanup it first
   * releases the OLTP context and each cached table's roller, and a cached key without a roller
   * would throw NoSuchElementException instead of exiting.
   */
  def bluRollupExit(cleanup: Boolean): Unit = {
    if (cleanup) {
      OLTPContext.cleanUp()
      for (t <- tableNameMap.toArray) {
        val rollerProcess = tableNameRollerMap(t._1)
        rollerProcess.cleanup()
      }
    }
    System.exit(0)
  }
  def main(args: Array[String]) {
    Logger.getLogger("").setLevel(Level.toLevel(ConfigurationReader.blusparkLoggerLevel));
    val HIVE_LOCATION_ROOTPATH = "/ibm/htap/"
    val HIVE_DEFAULT_DATABASE = "default"
    val HIVE_TMP_PATH = "/tmp/hive"
    import org.apache.spark.sql.types.{ StructType, StructField, LongType }
    // These three nullable long fields are prepended to every table schema, which is why sharding
    // and key ordinals are shifted by 3 below.
    val newFieldArray = Array(
      StructField(Roller.beginTimeField, LongType, true),
      StructField(Roller.prevTSNField, LongType, true),
      StructField(Roller.endTimeField, LongType, true))
    //initial rollup period time in msecs
    var rollupPeriodTime = 600000L
    // Seconds to milliseconds in Int arithmetic, e.g. 30 gives 30000; a value of 0 or less leaves
    // the 600000 ms default in place.
    val rollupFrequency = ConfigurationReader.rollerFrequency * 1000

    val sc = new SparkContext(new SparkConf())
    var sqlContext: org.apache.spark.sql.SparkSession = null
    var useExternalHiveMetaStore: Boolean = false
    var oltpContext: OLTPContext = null
    var tableAndSchemaList: Iterator[(String, com.ibm.bluspark.catalog.ResolvedTableSchema)] = null
    var hcat: HCatalogClient = null
    var hiveSetup: Boolean = false

    //some hardcoded flags for now
    val needTimeTravel = false
    val noUpdate = true
    val createParititonDir = true
    var dblist: Array[com.ibm.bluspark.coordination.Database] = Array()
    var foundBluTable: Boolean = false

    if (rollupFrequency > 0) {
      rollupPeriodTime = rollupFrequency.toLong
    }
    println(s"Roller period time = $rollupPeriodTime")
    val dataGroomDir = ConfigurationReader.dataGroomedDir
    // sys.error throws a RuntimeException, so main stops here before any Spark session is built.
    if (dataGroomDir.isEmpty()) {
      sys.error(s"Error: The DB directory is needed as an input in bluspark.conf using: internal.data.groomedDir")
    }

    val hiveMetastoreURIS = ConfigurationReader.hiveMetastoreURIS
    //Try to connect to an external Hive Metastore only if the parameter hive.metastore.uris is defined. 
    if (hiveMetastoreURIS.isEmpty()) {
      logWarning(s"Hive Metastore URIS is empty")
    } else {
      hiveSetup = true
      println(s"Using external Hive Metastore")
    }

    //Get the hive metastore database. 
    var hiveDatabase = ConfigurationReader.hiveMetastoreDB
    if (hiveDatabase.isEmpty()) {
      hiveDatabase = HIVE_DEFAULT_DATABASE
      logWarning(s"Hive Metastore Database name not found, using 'default' database ")
    } else {
      println(s"Hive Metastore Database : $hiveDatabase")
    }

    if (hiveSetup) {
      val hiveTmpPath = new org.apache.hadoop.fs.Path(HIVE_TMP_PATH)
      val fs = org.apache.hadoop.fs.FileSystem.get(sc.hadoopConfiguration);
      // The Hive scratch directory is created world-writable before the Hive-enabled session is
      // built.
      org.apache.hadoop.fs.FileSystem.mkdirs(fs, hiveTmpPath, new org.apache.hadoop.fs.permission.FsPermission("777"))

      //Create spark session with hive support
      sqlContext = org.apache.spark.sql.SparkSession.builder().appName("BLURollUpApp Hive SparkSession").
        config("hive.metastore.uris", hiveMetastoreURIS).enableHiveSupport().getOrCreate()
      // A missing database ends the process with status 0 and no cleanup, since nothing is cached
      // yet.
      try {
        //This will throw if the database does not exist.
        sqlContext.sql(s"use $hiveDatabase")
      } catch {
        case e: Exception => {
          logError(s"Could not connect to Hive Metastore Database: $hiveDatabase " + e.getMessage)
          bluRollupExit(false)
        }
      }
      //create Hive Catalog client. Need this to query Hive catalog
      val hConf = new org.apache.hadoop.hive.conf.HiveConf()
      hConf.setVar(org.apache.hadoop.hive.conf.HiveConf.ConfVars.METASTOREURIS, hiveMetastoreURIS)
      hcat = new HCatalogClient(hConf)

    } else {
      //Create spark session with no hive support
      sqlContext = org.apache.spark.sql.SparkSession.builder().appName("BLURollUpApp SparkSession").getOrCreate()
    }

    println(s"DB directory = $dataGroomDir")
    // While no database is registered, the loop sleeps one full rollup period and asks again with
    // a fresh coordinator; any exception ends the process instead of retrying.
    while (dblist.isEmpty) {
      try {
        val zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator();
        dblist = zkCoordinator.getDatabases()
        if (!dblist.isEmpty) {
        } else {
          logError(s"Database not found in Bluspark")
          Thread.sleep(rollupPeriodTime)

        }
      } catch {
        case e: Exception => {
          logError(s"Error loading database from Bluspark: " + e.getMessage)
          bluRollupExit(false)
        }
      }
    }
    // Just get the 1st DB
    val dbname = dblist(0).getName()
    val dbid = dblist(0).getId()

    try {
      oltpContext = new OLTPContext(OLTPContext.getTXContext(dbname))

    } catch {
      case e: Exception => {
        logError(s"Error loading OLTPContext: " + e.getMessage())
        bluRollupExit(false)
      }
    }

    while (true) {
      println(s"Get DB tables and setup roller process for each")
      try {
        // A listing failure exits after cleaning up the OLTP context and every cached roller.
        tableAndSchemaList = oltpContext.listTablesAndSchemas()

      } catch {
        case e: Exception => {
          logError(s"Error loading tables from Bluspark: " + e.getMessage)
          bluRollupExit(true)
        }
      }

      // Names seen in this pass, used after the loop to evict cached tables that disappeared.
      val listedTables = scala.collection.mutable.Set[String]()
      for (t <- tableAndSchemaList) {
        listedTables += t._1
        tableSchema = t._2
        //handle dropped table. look for tablename and id in the cache
        //if the table id does not match, drop the cached entry and set the table up again
        if (tableNameMap.contains((dbname, t._1))) {
          // Same name with a different tableID means the table was recreated, so its old cache
          // entry and roller are discarded and it is set up again below.
          if (tableSchema.tableID != tableNameMap((dbname, t._1))._2.tableID) {
            tableNameMap -= ((dbname, t._1))
            if (tableNameRollerMap.contains((dbname, t._1))) {
              tableNameRollerMap((dbname, t._1)).cleanup()
              tableNameRollerMap -= ((dbname, t._1))
            }
            foundBluTable = false
            logWarning(s"table id is not matched with cache entry: " + tableSchema.tableName)
          } else
            foundBluTable = true
        } else
          foundBluTable = false
        if (!foundBluTable) {
          println(s"Found a new table = " + t._1)
          println(s"Original schema = " + t._2)
          // Ordinals shift by the three prepended fields, e.g. sharding columns (0, 2) become (3,
          // 5); tableID is copied so the next pass's comparison still works.
          val newTableSchema = new com.ibm.bluspark.catalog.ResolvedTableSchema(tableSchema.tableName,
            StructType(newFieldArray ++ tableSchema.schema.fields),
            tableSchema.shardingColumns.map(i => i + 3), //update sharding column ordinal to reflect new fields
            tableSchema.pkColumns.map(i => i + 3), //update pk column ordinal to refect new fields
            tableSchema.tableID, tableSchema.tableGroupName, tableSchema.tableGroupID, tableSchema.numShards)
          println(s"New schema = " + newTableSchema)
          tableNameMap((dbname, t._1)) = (dbid, newTableSchema)
          tableSchema = newTableSchema
          var groomedDir = ""
          var currentDir = ""
          var historyDir = ""
          var fileListDir = ""
          var locType = ""
          var needPartition = false
          var foundHiveTable = false
          var hTable: org.apache.hadoop.hive.metastore.api.Table = null
          // Always taken in practice, because an empty groomed directory already stopped main
          // during startup.
          if (!dataGroomDir.isEmpty()) {
            groomedDir = dataGroomDir + "/data/" + tableSchema.tableName
            fileListDir = dataGroomDir + "/data/" + tableSchema.tableName + "/rolledup/filelist"
            historyDir = dataGroomDir + "/data/" + tableSchema.tableName + "/rolledup/history"
            if (hiveSetup) {
              try {
                //This will throw if the table does not exist
                hTable = hcat.getTable(hiveDatabase, tableSchema.tableName)
                foundHiveTable = true
              } catch {
                case e: Exception => {
                  logWarning(s"Could not locate table in Hive Metastore: " + e.getMessage)

                }
              }
              if (foundHiveTable) {

                val hPartSize = hTable.getPartitionKeysSize()
                val hPartCols = hTable.getPartitionKeys()

                val hLocation = hTable.getSd().getLocation()
                //Get the type of path from location
                val i = hLocation.indexOf(":")
                locType = hLocation.substring(0, i)
                //Get the rollup directory from location: from the root path on, or, for a location
                //outside it, the location's path
                val rootAt = hLocation.indexOf(HIVE_LOCATION_ROOTPATH)
                currentDir = if (rootAt >= 0) hLocation.substring(rootAt) else new org.apache.hadoop.fs.Path(hLocation).toUri.getPath
                needPartition = hTable.isSetPartitionKeys()
                //check that the partitions in the Hive table match with that of BLUSpark table
                //Number of partition columns
                if (hPartSize != tableSchema.shardingColumns.length) {
                  logError(s"Number of Partition columns from Hive does not match with BLUspark Sharding columns")
                } else {
                  //partition column names
                  for (i <- 0 until hPartSize) {
                    val hCol = hPartCols.get(i).getName()
                    // Columns are compared pairwise by position and without regard to case, so
                    // "Region" matches "region" only at the same index.
                    val sCol = tableSchema.shardKeySchema(i).name
                    if (sCol.toLowerCase() != hCol.toLowerCase()) {
                      logError(s"Partition columns from Hive does not match with BLUspark Sharding columns")
                    }
                  }
                }
              } else {
                // Without a matching Hive table, rolled-up output goes under the groomed directory
                // instead.
                currentDir = dataGroomDir + "/data/" + tableSchema.tableName + "/rolledup/current"

              }

            } else {
              currentDir = dataGroomDir + "/data/" + tableSchema.tableName + "/rolledup/current"
            }

            println(s"For table " + tableSchema.tableName + " the groomDir is: " + groomedDir)
            println(s"For table " + tableSchema.tableName + " the currentDir is: " + currentDir)
            println(s"For table " + tableSchema.tableName + " the fileListDir is: " + fileListDir)
            println(s"For table " + tableSchema.tableName + " the historyDir is: " + historyDir)
            println(s"For table " + tableSchema.tableName + " the foundHiveTable is: " + foundHiveTable)
          }

          //get num of shards
          val numShards = oltpContext.getNumShards(t._2)
          val shards = (0 until numShards).toArray
          if (currentDir.isEmpty()) {
            sys.error(s"Error: Hive table location not found for " + tableSchema.tableName)
          }
          // Reflects only the table being set up now and is passed to its roller.
          useExternalHiveMetaStore = foundHiveTable

          val tableRollerProcess = new RollerProcess(sqlContext,
            dbname, shards, tableSchema, groomedDir,
            currentDir, historyDir, fileListDir, defaltParallelism, needPartition,
            needTimeTravel, noUpdate, createParititonDir, useExternalHiveMetaStore, hiveDatabase)
          tableNameRollerMap((dbname, t._1)) = tableRollerProcess
        }

      }
      //handle dropped table: a cached table no longer listed loses its entry and its roller
      for (k <- tableNameMap.keys.toArray if !listedTables.contains(k._2)) {
        tableNameMap -= k
        tableNameRollerMap.remove(k).foreach(_.cleanup())
      }
      // Runs once per pass, after table setup and before the rollups.
      OLTPContext.cleanUp()
      val tableList = tableNameMap.toArray
      var totalRollupTime = 0L
      for (t <- tableList) {
        println(s"Perform rollup for table: " + t._1._2)
        val rollerProcess = tableNameRollerMap(t._1)
        // Each round returns its elapsed milliseconds, which are summed to size the sleep.
        val rollupTime = rollerProcess.oneRoundRollUp()
        totalRollupTime += rollupTime
        println(s"Rollup took this many msecs = $rollupTime")

      }
      //Sleep for the rest of rollupPeriodTime if rollup finished earlier or 
      //no tables found in catalog for rollup
      if (totalRollupTime < rollupPeriodTime) {
        println(s"rollupperiodtime " + rollupPeriodTime)
        println(s"rolluptime " + totalRollupTime)
        Thread.sleep(rollupPeriodTime - totalRollupTime)
      }
    }

  }

}
