package com.ibm.bluspark.rollup

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.parquet.bluspark.{BluSparkParquetFileReader, BluSparkParquetFileWriter}
import org.apache.hadoop.conf.Configuration
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.SparkSession
import java.io.{BufferedReader, Closeable, IOException, InputStreamReader, OutputStreamWriter}

import org.apache.hadoop.fs.{FileSystem, Path, PathFilter}
import com.ibm.bluspark.datasource.BluMutableRow
import com.ibm.bluspark.api.{BluSparkClient, ServerAddress}
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.coordination._
import java.nio.ByteBuffer

import com.ibm.bluspark.oltp.{OLTPContext, RowBuffer}
import org.apache.spark.TaskContext
import org.apache.spark.sql.Row

import collection.mutable.{ ArrayBuffer, HashMap, ListBuffer, MutableList }
import java.nio.ByteOrder

/**
 * Roller rolls up the groomed data blocks of one table shard into the current
 * (and, when time travel is needed, the history) directory
 * @param sparkSession the spark session
 * @param dbName the database name
 * @param tableSchema the table schema
 * @param shardID the shard ID
 * @param groomDir groomed directory to poll data from
 * @param currentDir current directory to save the latest versions of the rows
 * @param historyDir history directory to save the older versions of the rows
 * @param fileListDir directory to save the rolled-up file lists
 * @param defaultParallelism default spark parallelism
 * @param needTimeTravel whether to keep historical data
 * @param needPartition whether to create vertical partitions under table in SparkSQL
 * @param noUpdate whether the table will not get update
 */
class Roller (
    sparkSession: SparkSession,
    dbName: String,
    tableSchema: TableSchema,
    shardID: Int,
    groomDir: String,
    currentDir: String,
    historyDir: String,
    fileListDir: String,
    defaultParallelism: Int,
    needPartition: Boolean,
    var needTimeTravel: Boolean,
    noUpdate: Boolean,
    var createPartitionDir: Boolean,
    useExternalHiveMetaStore: Boolean,
    hiveDbName: String
) extends Serializable with Closeable {

  // force the partition to be false when no vertical partitioning is needed
  if (!needPartition)
    createPartitionDir = false

  // force needTimeTravel to be false if the table is declared to be noUpdate
  if (noUpdate)
    needTimeTravel = false

  /**
   * Shard ID zero-padded to six digits behind an "s": shard 42 gives "s000042". An ID longer than
   * six digits makes the replace start negative, and it throws.
   */
  private val shardPrefix: String = {
    val strBuilder: StringBuilder = new StringBuilder()
    val shardStr: String = Integer.toString(shardID)
    strBuilder.append("000000")
    strBuilder.replace(6-shardStr.length, 6, shardStr)
    "s" + strBuilder.toString
  }
  /**
   * These fields are null once Roller is shipped inside a Spark closure. That is why the worker
   * code builds its own Configuration, FileSystem and FileNameManager instead of using them.
   */
  @transient private val groomDirPath = new Path(groomDir)
  @transient private val currentDirPath = new Path(currentDir)
  @transient private val historyDirPath = new Path(historyDir)
  @transient private val fileListDirPath = new Path(fileListDir)
  // Instances of this roller's own, not the cached ones shared with the session: close() closes them.
  @transient private val groomDirFs = FileSystem.newInstance(groomDirPath.toUri, sparkSession.sparkContext.hadoopConfiguration)
  @transient private val currentDirFs = FileSystem.newInstance(currentDirPath.toUri, sparkSession.sparkContext.hadoopConfiguration)
  @transient private val historyDirFs = FileSystem.newInstance(historyDirPath.toUri, sparkSession.sparkContext.hadoopConfiguration)
  @transient private val fileListDirFs = FileSystem.newInstance(fileListDirPath.toUri, sparkSession.sparkContext.hadoopConfiguration)
  @transient private val fieldNames = tableSchema.schema.fieldNames
  /**
   * indexOf gives -1 for a missing field. Begin and end are checked below only when updates are
   * allowed; the prev-TSN index is not checked.
   */
  private val beginTimeFieldIndex: Int = fieldNames.indexOf(Roller.beginTimeField)
  private val endTimeFieldIndex: Int = fieldNames.indexOf(Roller.endTimeField)
  private val prevTSNFieldIndex: Int = fieldNames.indexOf(Roller.prevTSNField)
  if (! noUpdate && (beginTimeFieldIndex < 0 || endTimeFieldIndex < 0)) {
    throw new RuntimeException(s"When update is supported, the following fields must exist in the schema: ${Roller.beginTimeField} and ${Roller.endTimeField}!")
  }

  @transient private val fileNameManager = new FileNameManager(tableSchema.shardKeySchema)

  @transient private val zkCoordinator: ZkCoordinator = {
    val zkutil = new ZkUtil
    new Manager(zkutil.getZKEnsemble).getDirectZKCoordinator
  }
  @transient private val zkDB: Database = zkCoordinator.getDatabase(dbName)
  @transient private val zkTable: Table = {
    val tableOption = zkDB.getTable(tableSchema.tableName)
    if (tableOption.isEmpty) {
      throw new RuntimeException(s"Table ${tableSchema.tableName} does not exist in database $dbName!")
    }
    tableOption.get
  }
  @transient private val tableGroupShard: Shard = {
    val tableGroupIDOption = zkTable.getTableGroupID
    if (tableGroupIDOption.isEmpty) {
      throw new RuntimeException(s"Table group does not exist for Table ${tableSchema.tableName} of database $dbName!")
    }
    zkDB.getTableGroup(tableGroupIDOption.get).getShard(shardID)
  }
  /**
   * -1 when the shard or its roll-up SN is not yet in ZooKeeper, meaning there is no file list to
   * resume from.
   */
  private var lastRollUpSN: Long = {
    val tableShardOption = zkTable.getTableShard(shardID)
    if (tableShardOption.isDefined) {
      val rSNOption = tableShardOption.get.getRollUpSN
      if (rSNOption.isDefined) rSNOption.get else -1l
    } else {
      -1l
    }
  }

  /**
   * Returns 0 for the first roll-up of a shard, since lastRollUpSN starts at -1.
   */
  private def assignCurrentRollUpSN(): Long = {
    lastRollUpSN = lastRollUpSN + 1
    lastRollUpSN
  }

  /**
   * Maps the parquet name to the bitmap name for every live current file, with "" as the bitmap
   * for noUpdate tables. Seeded from the last file list and updated by each roll-up before the new
   * list is written.
   */
  @transient private val currentFilesWBitmaps = new HashMap[String,String]()
  private var currentBlockID: Long = 0l
  /**
   * History block IDs start at 4 << 35 (137438953472) and current block IDs at 0. Both are
   * replaced from the file list when a previous roll-up exists.
   */
  private var historyBlockID: Long = 4l << 35
  @transient private var lastSeenGroomedFileName: String = shardPrefix
  // Resume from the last file list. Block counters continue one past the IDs it recorded, and only
  // groom files whose names sort after the last rolled-up groom block are picked up.
  if (lastRollUpSN >= 0) {
    val (lastGroomBlockID, lastCurrentBlockID, lastHistoryBlockID) =
      readRolledUpFileList(lastRollUpSN, currentFilesWBitmaps)
    currentBlockID = lastCurrentBlockID+1
    historyBlockID = lastHistoryBlockID+1
    lastSeenGroomedFileName = fileNameManager.getGroomFileName(shardPrefix, lastGroomBlockID) + ".parquet"
  }
  @transient private val groomPathFilter = new GroomPathFilter(shardPrefix, lastSeenGroomedFileName)
  private def detectNewlyGroomedFiles(): Array[String] = {
    // The file name itself is used to determine whether the files have been read
    groomPathFilter.setLastSeenFile(lastSeenGroomedFileName)
    // Both selection and order use string comparison of names, so groom file names must sort in
    // block-ID order. The last name is remembered before the roll-up runs, so this instance will
    // not pick those files up again even if the roll-up throws.
    val newFiles = groomDirFs.listStatus(groomDirPath, groomPathFilter)
                      .map(p => p.getPath).sortWith(_.getName < _.getName)
    if (newFiles.nonEmpty) {
      lastSeenGroomedFileName = newFiles.last.getName
    }
    newFiles.map( p => p.toString)
  }

  /**
   * Lazy, so a shard missing from ZooKeeper only fails at the end of the first roll-up, after its
   * files have been written.
   */
  @transient private lazy val tableShard: TableShard = {
    val tableShardOption = zkTable.getTableShard(shardID)
    if (tableShardOption.isEmpty) {
      throw new RuntimeException(s"Shard $shardID does not exist in Table ${tableSchema.tableName} of database $dbName!")
    }
    tableShardOption.get
  }

  @transient private lazy val queryblockIDsSiql: String = {
    // SIQL that looks up the block IDs of the given primary keys
    val siql: StringBuilder = new StringBuilder
    siql.append("{blockid!I8:= transcan:TS}\n")
    siql.append("{blockid!I8:= idxlookup:").append(tableSchema.tableName)
    tableSchema.primaryKeySchema.foreach(f => siql.append(" ").append(f.name))
    siql.append("}")
    siql.toString
  }

  @transient private lazy val keyTableSchema: TableSchema = {
    val keySchema: StructType = tableSchema.primaryKeySchema
    val pkCols: Seq[Int] = tableSchema.pkColumns.map(i => {
      keySchema.indexOf(tableSchema.schema(i))
    })
    val shardCols: Seq[Int] = tableSchema.shardingColumns.map(i => {
      keySchema.indexOf(tableSchema.schema(i))
    })

    TableSchema("TempKeyTable", keySchema, shardCols, pkCols)
  }

  @transient private var daemonConnection: BluSparkClient = _
  private def getOneDaemonConnection: BluSparkClient = {
    val daemons = tableGroupShard.getDaemons
    if (daemons.isEmpty) {
      return null
    }

    var ret: BluSparkClient = null
    var i: Int = 0
    while (i < daemons.size) {
      val daemon: Daemon = daemons(i)
      try {
        ret = BluSparkClient.connect(new ServerAddress(daemon.getHostname, daemon.getPort))
      } catch {
        case e: Throwable => e.printStackTrace()
      }
      if (ret != null)
        return ret
      i += 1
    }
    null
  }

  /**
   * Compute a list of existing data blocks that contain records that are no
   * longer the latest version with regard to the newly rolled-up blocks
   * identified by the firstIndex
   */
  private def lookupAffectedBlocks(
    firstIndex: HashMap[Row, Roller.TimeStamp],
    newCurrentFiles: List[String]):
  Seq[String] = {
    // Returns every shard parquet file under current, in any subdirectory, except those just
    // written. firstIndex is not used to narrow the list, so every existing block is rescanned.
    lookupAffectedBlocksSimple(firstIndex, newCurrentFiles)
  }

  /**
   * Compute a list of existing data blocks that contain records that are no
   * longer the latest version with regard to the newly rolled-up blocks
   * identified by the firstIndex using daemon
   *
   */
  private def queryBlockIDsFromDaemon(
    client: BluSparkClient,
    firstIndex: HashMap[Row, Roller.TimeStamp]
  ): Option[Seq[String]] = {
    val rows = firstIndex.keySet
    val bufferSize: Int = OLTPContext.InternalRowSerializer(tableSchema).calculateTranscanBufferSize(rows)
    var rowBuffer = new RowBuffer(keyTableSchema, bufferSize)
    rows.foreach( row => {
      rowBuffer.add(row, keyTableSchema.computeShard(row))
    })
    rowBuffer.prepareToSend()
    val result = client.request(queryblockIDsSiql, 1, rowBuffer.buff.array(), -1)
    if (result.errorCode != 0) {
      return None
    }

    val responseIterator = result.iterator
    val returnSchem = StructType(Array(
      // the id of the block that may contain rows to be updated
      StructField("blockId", LongType, nullable = false)
    ))
    val mutableRow = new BluMutableRow(returnSchem)
    val ret = new ArrayBuffer[String]
    while (responseIterator.hasNext) {
      val message = responseIterator.next()
      val queryReply = message.getQueryReply
      val buffer = new Array[Byte](queryReply.getStride.size())
      queryReply.getStride.copyTo(buffer, 0)
      val stride: ByteBuffer = ByteBuffer.wrap(buffer)
      stride.order(ByteOrder.LITTLE_ENDIAN)
      mutableRow.setBuffer(stride, 0, stride.remaining())
      do {
        val blockID = mutableRow.getLong(0)
        ret += new Path(groomDirPath, fileNameManager.getGroomFileName(shardPrefix, blockID)).toString
      } while (mutableRow.advanceCursorSuccessful())
    }
    Some(ret)
  }

  /**
   * Compute a list of existing data blocks that contain records that are no
   * longer the latest version with regard to the newly rolled-up blocks
   * identified by the firstIndex
   *
   */
  private def lookupAffectedBlocksSimple(
    firstIndex: HashMap[Row, Roller.TimeStamp],
    newCurrentFiles: List[String]): Seq[String] = {
    val returnFileList = new ListBuffer[String]
    recurrsiveFindFiles(currentDirPath, returnFileList, newCurrentFiles)
    returnFileList
  }
  private def recurrsiveFindFiles(
    path: Path,
    returnFileList: ListBuffer[String],
    newCurrentFiles: List[String]): Unit = {
    currentDirFs.listStatus(path).foreach(f => {
      if (f.isDirectory) {
        recurrsiveFindFiles(f.getPath, returnFileList, newCurrentFiles)
      } else {
        val name = f.getPath.getName
        // Dot-prefixed names, as used for new history and bitmap files, never start with the shard
        // prefix and are skipped.
        if (name.startsWith(shardPrefix) && name.endsWith(".parquet") &&
          !newCurrentFiles.contains(name)) {
          returnFileList += f.getPath.toString
        }
      }
    })
  }

  @deprecated
  private def retireRecordsFromCurrentOld(
    affectedBlocks: Seq[String],
    currentRollUpSN: Long,
    firstIndex: HashMap[Row, Roller.TimeStamp]): Unit = {
    val groupedBlocks = affectedBlocks.groupBy( f => {
      FileNameManager.extractPartitionValueString(f)
    }).values.toSeq

    // read each block, and compare against the firstIndex to determine which row
    // is not the last version, mark them in the bitmap, and write the row to the
    // new history block file
    val numNewBlocks = sparkSession.sparkContext.longAccumulator("Number of New Blocks Round 2")
    sparkSession.sparkContext.parallelize(affectedBlocks, affectedBlocks.size).foreach(file => {
      numNewBlocks.add(1)
      val partitionId = TaskContext.get().partitionId()
      val conf = new Configuration
      val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, endTimeFieldIndex, prevTSNFieldIndex)

      val fNameManager = new FileNameManager(tableSchema.shardKeySchema)
      val historyPath = new Path(historyDirPath, s"${fNameManager.getFileName(shardPrefix, historyBlockID+partitionId, currentRollUpSN)}.parquet")
      val writerToHistory = new BluSparkParquetFileWriter(historyPath, tableSchema.schema, conf)

      val prevCurrentPath = new Path(file)
      val compactedFileName = fNameManager.getBitMapNameFromParquetName(prevCurrentPath.getName, currentRollUpSN)

      val currentPath = new Path(currentDirPath, s"${compactedFileName}.parquet")
      val outBitMapPath = new Path(currentDirPath, s"${compactedFileName}.bitmap")
      val writerToCurrent = new BluSparkParquetFileWriter(currentPath, tableSchema.schema, conf)

      val reader = new BluSparkParquetFileReader(prevCurrentPath, tableSchema.schema, conf)
      val inBitMapPath = new Path(file.replace("parquet", "bitmap"))
      var row: InternalRow = null
      var pos: Int = 0
      val compactPos = new MutableList[Int]()
      var numRowsRemained: Int = 0
      do {
        row = reader.readInternalRow()
        if (row != null) {
          val key = tableSchema.getPrimaryKey(row)
          val endTime = firstIndex.get(key)
          if (endTime.isDefined) {
            val newRow = rowManipulator.assignEndTime(row, endTime.get)
            writerToHistory.writeInternalRow(newRow)
            compactPos += pos
          } else {
            writerToCurrent.writeInternalRow(row)
            numRowsRemained += 1
          }
        }
        pos += 1
      } while(row != null)
      reader.close()
      writerToHistory.close()
      writerToCurrent.close()
      BitMap.setZerosWithBitCount(inBitMapPath, outBitMapPath, compactPos, conf)
    })
    historyBlockID += numNewBlocks.value
  }

  /**
   * Picks the bitmap whose name sorts last among those with the prefix in the parquet file's
   * directory, so the newest bitmap must sort last by name. Throws when none matches.
   */
  private def findTheLatestBitMap(fs: FileSystem, parquetPath: Path, bitmapPrefix: String): Path = {
    val filter = new PathFilter {
      override def accept(path: Path): Boolean = {
        path.getName.startsWith(bitmapPrefix) && path.getName.endsWith(".bitmap")
      }
    }
    val newFiles = fs.listStatus(parquetPath.getParent, filter).map(p => p.getPath).sortWith(_.getName < _.getName)
    newFiles.last
  }

  private def retireRecordsFromCurrent(
    affectedBlocks: Seq[String],
    currentRollUpSN: Long,
    firstIndex: HashMap[Row, Roller.TimeStamp]):
  (List[String], List[String], List[String]) = {
    if (affectedBlocks.isEmpty) {
      return (Nil, Nil, Nil)
    }
    // Each group becomes one Spark task and one history file. With partitioning, a group is headed
    // by its partition value string. Otherwise files are dealt round-robin into at most
    // defaultParallelism groups headed by null: 5 files with parallelism 2 get keys 1,0,1,0,1,
    // giving groups of 3 and 2.
    val groupedBlocks = (if (needPartition) {
      affectedBlocks.groupBy( fname => {
        FileNameManager.extractPartitionValueString(fname)
      }).map(g => g._1 +: g._2).toSeq
    } else {
      var i = 0
      affectedBlocks.groupBy(fname => {
        i=i+1
        i % defaultParallelism
      }).map(g => null +: g._2).toSeq
    })
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")
    val historyFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(historyFilesAccum, "HistoryFilesAccum")
    val garbageFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(garbageFilesAccum, "GarbageFilesAccum")
    // One slice per group, so partitionId is unique per group and historyBlockID + partitionId
    // gives each history file its own ID. The counter is advanced by the group count afterwards.
    sparkSession.sparkContext.parallelize(groupedBlocks, groupedBlocks.size).foreach( list => {
      val partitionString = list.head
      val fileList = list.tail

      val partitionId = TaskContext.get().partitionId()
      val conf = new Configuration
      val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, endTimeFieldIndex, prevTSNFieldIndex)
      val fNameManager = new FileNameManager(tableSchema.shardKeySchema)

      // Written under a dot-prefixed name and published by renameFile only after all tasks finish.
      val historyPath = if (needTimeTravel) new Path(historyDir,
        s".${fNameManager.getFileName(shardPrefix, partitionString, historyBlockID + partitionId, currentRollUpSN)}.parquet") else null
      val writerToHistory: BluSparkParquetFileWriter =
        if (needTimeTravel) new BluSparkParquetFileWriter(historyPath, tableSchema.schema, conf) else null

      val currentDirPathInWorker = new Path(currentDir)
      // an instance of this task's own, closed below; the cached one is shared with other tasks
      val currentFs = FileSystem.newInstance(currentDirPathInWorker.toUri, conf)

      fileList.foreach( file => {
        // get the file readers set up
        val currentPath = new Path(file)
        val currentFileName = FileNameManager.pathDiff(currentDirPathInWorker, currentPath)
        val reader = new BluSparkParquetFileReader(currentPath, tableSchema.schema, conf)

        // get the current bitmap reader set up
        val bitMapPrefix = FileNameManager.extractBitmapPrefix(currentPath.getName)
        val currentBitMapPath = findTheLatestBitMap(currentFs, currentPath, bitMapPrefix)
        val bitmapReader = new BitMapReader(currentBitMapPath, currentFs)

        // get the new bitmap writer set up
        val newBitmapFileName = fNameManager.getBitMapNameFromPrefix(bitMapPrefix, currentRollUpSN)
        // The new bitmap sits next to its parquet file under a dot-prefixed name until it is
        // renamed.
        val outBitMapPath = new Path(currentPath.getParent, s".${newBitmapFileName}.bitmap")
        val outBitMapName = FileNameManager.pathDiff(currentDirPathInWorker, outBitMapPath)
        val bitMapWriter = new BitMapWriter(outBitMapPath, currentFs)

        // null once the parquet reader is at its end; not null before the first read, so that a first
        // word without live rows still skips its 64 rows
        var row: InternalRow = InternalRow.empty
        val validPos = new MutableList[Int]()
        var numRowsRemained = 0
        var bitMapEOF: Boolean = false

        do {
          // Each bitmap long covers 64 consecutive rows of the parquet file, and p is the row
          // offset inside that word. Only rows whose bit is set are checked against firstIndex. A
          // hit clears the bit and, with time travel, copies the row to history with its end time
          // set to the begin time recorded in firstIndex.
          val (eof, l) = bitmapReader.readNextLong
          if (eof) {
            bitMapEOF = true
          } else {
            BitMap.indexesOfOnes(l, validPos)
          }

          if (!bitMapEOF) {
            var newL = l
            var p = 0
            for (i <- validPos.indices) {
              while (p < validPos(i)) {
                row = reader.readInternalRow()
                p += 1
              }
              row = reader.readInternalRow()
              val key = tableSchema.getPrimaryKey(row)
              val endTime = firstIndex.get(key)
              if (endTime.isDefined) {
                // The row has a newer version
                newL = BitMap.setBitToZero(newL, p)
                if (needTimeTravel) {
                  val newRow = rowManipulator.assignEndTime(row, endTime.get)
                  writerToHistory.writeInternalRow(newRow)
                }
              } else {
                numRowsRemained += 1
              }
              p += 1
            }
            // Skip the rest of this word's 64 rows so the reader lines up with the next long. The
            // loop also stops once the parquet reader returns null.
            while (p < 64 && row != null) {
              row = reader.readInternalRow()
              p += 1
            }

            bitMapWriter.writeLong(newL)
          }
        } while (row != null && !bitMapEOF)

        reader.close()
        bitmapReader.close()
        bitMapWriter.close()
        // Recorded under the final bitmap name; renameFile later derives the temporary name from
        // it to find the source.
        currentFilesAccum.add(List(currentFileName, FileNameManager.removeTemporyName(outBitMapName)))
        // numRowsRemained counts only rows that were still valid and had no newer version, so zero
        // means every row of the file is retired.
        if (numRowsRemained == 0) {
          // the emptied file is only recorded as garbage here, it is not deleted
          garbageFilesAccum.add(List(currentFileName))
        }
      })
      currentFs.close()

      if (needTimeTravel) {
        writerToHistory.close()
        // substring(1) drops the leading dot, so the list holds the name the file gets after
        // renaming.
        historyFilesAccum.add(List(historyPath.getName.substring(1)))
      }
    })
    if (needTimeTravel) {
      historyBlockID += groupedBlocks.size
    }
    (currentFilesAccum.value, historyFilesAccum.value, garbageFilesAccum.value)
  }

  /**
   * Assign each distinct shard key of the groomed files a sequential index
   * @param groomedFiles the groomed input files
   */
  private def getTheBluSparkPartitions(groomedFiles: Array[String]): Map[Row, Int] = {
    // The temp view name contains the shard prefix and roll-up SN so rollers of different shards
    // can share one session. createTempView throws if the name is taken.
    val table = sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles:_*)
    val tempName: String = "tempTable" + shardPrefix + lastRollUpSN
    table.createTempView(tempName)
    val columnStr = tableSchema.shardKeySchema.map(p => p.name).mkString(", ")
    var i = 0
    val keys = sparkSession.sql(s"select $columnStr from $tempName group by $columnStr").collect()
    sparkSession.catalog.dropTempView(tempName)
    // Each distinct shard key gets an index from 0 to n-1, in the order collect returns them. The
    // index is used as deltaBlockId below.
    keys.map( shardKey => {
      val ret = (shardKey, i)
      i += 1
      ret
    }).toMap[Row, Int]
  }

  /**
   * take the input files, write to the current in their own partitions (that can be computed in the first 
   * pass of the groomed data blocks).
   * @param groomedFiles sorted list of the input files
   * @return the first_index list, the current file list, the history file list, the new sub directory list
   */
  private def moveGroomedToOptimizedPartitioned(groomedFiles: Array[String], currentRollUpSN: Long):
      (HashMap[Row, Roller.TimeStamp], List[String], List[String], List[String]) = {
    val partitionMap = getTheBluSparkPartitions(groomedFiles)
    val firstIndex = new HashMap[Row, Roller.TimeStamp]

    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")
    val historyFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(historyFilesAccum, "HistoryFilesAccum")
    val newSubDirAccum = new ListAccumulator
    sparkSession.sparkContext.register(newSubDirAccum, "NewSubDirsAccum")

    sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles:_*)
      .rdd
      .groupBy(row => {
        // compute the partition value
        tableSchema.getShardKey(row)
      })
      .flatMap(pair => {
        val (partitionKey, rowsInPartition) = pair

        // assign deltaBlockId according to the partition Id
        val deltaBlockId = partitionMap(partitionKey)
        val conf = new Configuration

        val (targetCurrentFileNamePrefix, writerToCurrent,
        currentPath, bitmapPath, writerToHistory, historyPath, newSubDir) =
          SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
            currentDir, historyDir, shardPrefix, tableSchema,
            currentBlockID, historyBlockID, deltaBlockId,
            currentRollUpSN,
            partitionKey, needTimeTravel, noUpdate, createPartitionDir)

        var numRowsToLatest: Int = 0
        var numRowsToHistory: Int = 0
        val localFirstIndex: Map[Row, Roller.TimeStamp] =
          if (noUpdate) {
            // no need to check for update
            val iter = rowsInPartition.iterator
            while (iter.hasNext) {
              writerToCurrent.writeRow(iter.next())
              numRowsToLatest += 1
            }
            Map.empty
          } else {
            // need to check for update
            val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, endTimeFieldIndex, prevTSNFieldIndex)
            rowsInPartition.groupBy(row => {
              // compute the primary key
              tableSchema.getPrimaryKey(row)
            }).map(pair => {
              // iterate the PK groups, compute firstIndex, emit rows to Current and History
              val (pkey, pgIter) = pair
              // Versions of one key are ordered by begin time. With begin times 10, 20 and 30, the
              // first two go to history with end times 20 and 30, and 30 goes to current.
              // firstIndex gets 10, the earliest new begin time, which later becomes the end time
              // of the older row already in current.
              val sorted = pgIter.toSeq.sortWith((p, q) => {
                rowManipulator.getBeginTime(p) < rowManipulator.getBeginTime(q)
              })
              for (i <- sorted.indices) {
                if (i == sorted.size - 1) {
                  // last one of the versions, write to Current
                  writerToCurrent.writeRow(sorted(i))
                  numRowsToLatest += 1
                } else if (needTimeTravel) {
                  // not the last one, write to History, but only when history is required
                  val newRow = rowManipulator.assignEndTime(sorted(i), rowManipulator.getBeginTime(sorted(i + 1)))
                  writerToHistory.writeRow(newRow)
                  numRowsToHistory += 1
                }
              }
              (pkey, rowManipulator.getBeginTime(sorted.head))
            })
          }
        if (needTimeTravel && !noUpdate) {
          writerToHistory.close()
          // An empty history file is deleted and left out of the list, but its history block ID is
          // still counted at the end.
          if (numRowsToHistory == 0) {
            writerToHistory.deleteFile()
          } else {
            historyFilesAccum.add(List(historyPath.getName.substring(1)))
          }
        }
        writerToCurrent.close()
        if (!noUpdate) {
          // Every row just written is the newest version, so the bitmap starts as all ones.
          BitMap.generateAllOnes(bitmapPath, numRowsToLatest, conf)
          currentFilesAccum.add(List(s"${targetCurrentFileNamePrefix}.parquet",
            s"${targetCurrentFileNamePrefix}.bitmap"))
        } else {
          // Even without a bitmap, we still put a place holder such that readRolledUpFileList
          // can read-in the list by pairs. However, when noUpdate is true, the fileset should
          // never count on the existence of the empty string
          currentFilesAccum.add(List(s"${targetCurrentFileNamePrefix}.parquet", ""))
        }
        if (newSubDir != null) {
          newSubDirAccum.add(List(newSubDir))
        }
        // One (primary key, earliest new begin time) pair per key flows back through collect into
        // the driver's firstIndex.
        localFirstIndex
      })
      .collect()
      .foreach(pair => {
        firstIndex.put(pair._1, pair._2)
      })

    if (needTimeTravel && !noUpdate) {
      // Add the total count of history blocks (note: no bounds checking is done at this moment!)
      historyBlockID += partitionMap.size
    }
    // One current block per shard key; the next roll-up numbers past these.
    currentBlockID += partitionMap.size

    (firstIndex, currentFilesAccum.value, historyFilesAccum.value, newSubDirAccum.value)
  }

  /**
   * take the input files, write to the current, one block per spark partition.
   * @param groomedFiles sorted list of the input files
   * @return the first_index list, the current file list, the history file list, and null for the sub directories
   */
  private def moveGroomedToOptimized(groomedFiles: Array[String], currentRollUpSN: Long):
      (HashMap[Row, Roller.TimeStamp], List[String], List[String], List[String]) = {
    val firstIndex = new HashMap[Row, Roller.TimeStamp]
    val numNewBlocks = sparkSession.sparkContext.longAccumulator("Number of New Blocks")
    val currentFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(currentFilesAccum, "CurrentFilesAccum")
    val historyFilesAccum = new ListAccumulator
    sparkSession.sparkContext.register(historyFilesAccum, "HistoryFilesAccum")
    if (noUpdate) {
      // no need to check for update
      sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles:_*)
        .rdd
        .repartition(Math.min(defaultParallelism, groomedFiles.length))
        .foreachPartition(iter => {
          numNewBlocks.add(1)
          val partitionId = TaskContext.get().partitionId()
          val conf = new Configuration

          val (targetCurrentFileNamePrefix, writerToCurrent,
          currentPath, bitmapPath, writerToHistory, historyPath, newSubDir) =
            SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
              currentDir, historyDir, shardPrefix, tableSchema,
              currentBlockID, historyBlockID, partitionId, currentRollUpSN,
              null, needTimeTravel, noUpdate, createPartitionDir)

          while (iter.hasNext) {
            writerToCurrent.writeRow(iter.next())
          }
          writerToCurrent.close()

          // Even without a bitmap, we still put a place holder such that readRolledUpFileList
          // can read-in the list by pairs. However, when noUpdate is true, the fileset should
          // never count on the existence of the empty string
          currentFilesAccum.add(List(s"${targetCurrentFileNamePrefix}.parquet", ""))
        })
    } else {
      // need to check for update
      sparkSession.read.schema(tableSchema.schema).parquet(groomedFiles:_*)
        .rdd
        .groupBy((row: Row) => {
          // compute the primary key
          tableSchema.getPrimaryKey(row)
        }, Math.min(defaultParallelism, groomedFiles.length))
        .mapPartitions(partIter => {
          // The writers are opened when mapPartitions calls this function, so even an empty
          // partition creates a current file and a bitmap for zero rows.
          new Iterator[(Row, Roller.TimeStamp)] {
            numNewBlocks.add(1)
            // The partition ID is the block offset within this roll-up. numNewBlocks counts one
            // block per partition and is used to advance the counters afterwards.
            private val partitionId = TaskContext.get().partitionId()
            private val conf = new Configuration
            private val rowManipulator = new RowManipulator(tableSchema.schema, beginTimeFieldIndex, endTimeFieldIndex, prevTSNFieldIndex)

            private val (targetCurrentFileNamePrefix, writerToCurrent,
            currentPath, bitmapPath, writerToHistory, historyPath, newSubDir) =
              SetUpOnWorkers.setupMoveGroomedToOptimized(conf,
                currentDir, historyDir, shardPrefix, tableSchema,
                currentBlockID, historyBlockID, partitionId, currentRollUpSN,
                null, needTimeTravel, noUpdate, createPartitionDir)

            private var numRowsToLatest: Int = 0
            private var numRowsToHistory: Int = 0

            // Writers are closed and the files registered on the first false from hasNext, so the
            // consumer must drain the iterator; the collect() below does.
            override def hasNext: Boolean = {
              val ret = partIter.hasNext
              if (!ret) {
                if (needTimeTravel) {
                  writerToHistory.close()
                  if (numRowsToHistory == 0) {
                    writerToHistory.deleteFile()
                  } else {
                    historyFilesAccum.add(List(historyPath.getName.substring(1)))
                  }
                }
                writerToCurrent.close()
                currentFilesAccum.add(List(s"${targetCurrentFileNamePrefix}.parquet",
                  s"${targetCurrentFileNamePrefix}.bitmap"))
                BitMap.generateAllOnes(bitmapPath, numRowsToLatest, conf)
              }
              ret
            }

            override def next(): (Row, Roller.TimeStamp) = {
              val (key, iter) = partIter.next()

              // Same versioning as the partitioned path: the newest version goes to current, older
              // ones go to history ended by their successor's begin time, and the earliest begin
              // time is returned.
              val sorted = iter.toSeq.sortWith((p, q) => {
                rowManipulator.getBeginTime(p) < rowManipulator.getBeginTime(q)
              })
              for (i <- sorted.indices) {
                if (i == sorted.size - 1) {
                  // last one of the versions, write to Current
                  writerToCurrent.writeRow(sorted(i))
                  numRowsToLatest += 1
                } else if (needTimeTravel) {
                  // not the last one, write to History, but only when history is required
                  val newRow = rowManipulator.assignEndTime(sorted(i), rowManipulator.getBeginTime(sorted(i + 1)))
                  writerToHistory.writeRow(newRow)
                  numRowsToHistory += 1
                }
              }
              (key, rowManipulator.getBeginTime(sorted.head))
            }
          }
        })
        .collect()
        .foreach(pair => {
          firstIndex.put(pair._1, pair._2)
        })
    }

    if (needTimeTravel && !noUpdate) {
      historyBlockID += numNewBlocks.value
    }
    currentBlockID += numNewBlocks.value

    (firstIndex, currentFilesAccum.value, historyFilesAccum.value, null)
  }

  private def writeFileListForRollUp(
      currentRollUpSN: Long, newFiles: List[String],
      groomLowerBound: Long, groomUpperBound: Long,
      lastCurrentBlockID: Long, lastHistoryBlockID: Long): Unit = {
    // Created with overwrite, so rerunning an SN replaces its list.
    val file = new Path(fileListDirPath,
      fileNameManager.getFileListFileName(shardPrefix, currentRollUpSN))
    val writer = new OutputStreamWriter(fileListDirFs.create(file, true))
    val currentPathPrefix = currentDirPath.toString
    writer.write(s"groomed_range: [$groomLowerBound, $groomUpperBound]\n")
    writer.write(s"last_current_block_id: $lastCurrentBlockID\n")
    writer.write(s"last_history_block_id: $lastHistoryBlockID\n")
    writer.write(s"rollup_dir: $currentPathPrefix\n")
    // "files total" must equal the number of pair lines that follow, because readRolledUpFileList
    // reads exactly that many. New files are already in currentFilesWBitmaps when this runs, so
    // the second loop skips them to avoid writing them twice.
    writer.write(s"files total: ${currentFilesWBitmaps.size}, new: ${newFiles.size/2}\n")

    var i = 0
    while (i<newFiles.size) {
      val parquet = newFiles(i)
      val bitmap = newFiles(i+1)
      writer.write(s"${parquet}, ${bitmap}\n")
      i += 2
    }

    currentFilesWBitmaps.foreach(pair => {
      val (parquet, bitmap) = pair
      if (!newFiles.contains(parquet)) {
        writer.write(s"${parquet}, ${bitmap}\n")
      }
    })
    writer.close()
  }

  private def readRolledUpFileList(rollupSN: Long, returnParquetBitmapMap: HashMap[String, String]): (Long, Long, Long)= {
    val fname = fileNameManager.getFileListFileName(shardPrefix, rollupSN)
    val path = new Path(fileListDirPath, fname)
    val reader = new BufferedReader(new InputStreamReader(fileListDirFs.open(path)))
    var line: String = reader.readLine()
    // From "groomed_range: [12, 15]" this yields 15, the last groomed block rolled up.
    val lastGroomedBlockID = line.substring(line.indexOf('[')+1,line.length-1).split(", ").map(p => p.toLong).last
    line = reader.readLine()
    val lastCurrentBlockID = line.substring(line.indexOf(':')+2).toLong
    line = reader.readLine()
    val lastHistoryBlockID = line.substring(line.indexOf(':')+2).toLong
    line = reader.readLine()
    line = reader.readLine()
    // From "files total: 7, new: 2" n is 7; the rollup_dir line before it is read and ignored.
    val n: Int = line.substring(line.indexOf(':')+2, line.indexOf(',')).toInt
    for (i <- 0 until n) {
      line = reader.readLine()
      val splitPoint = line.indexOf(", ")
      val parquet = line.substring(0, splitPoint)
      // A noUpdate entry is written as "x.parquet, " with an empty bitmap, so the line ends right
      // after the separator.
      if (splitPoint + 2 == line.length) {
        returnParquetBitmapMap.put(parquet, "")
      } else {
        val bitmap = line.substring(splitPoint + 2)
        returnParquetBitmapMap.put(parquet, bitmap)
      }
    }
    reader.close()
    (lastGroomedBlockID, lastCurrentBlockID, lastHistoryBlockID)
  }

  private def renameFile(fs: FileSystem, dir: Path, targetName: String): Unit = {
    try {
      val targetPath = new Path(dir, targetName)
      // Moves the temporary-named file onto targetName. IOException is rethrown unchecked, so the
      // roll-up stops before the file list is written.
      fs.rename(new Path(FileNameManager.addTemporaryName(targetPath.toString)),
        targetPath)
    } catch {
      case e: IOException => throw new RuntimeException(e)
    }
  }

  /**
   * Order matters. Files are renamed to their final names and the map is updated first, then
   * garbage entries are removed, then history is published. Only after that is the file list
   * written, so a list never names a file still under a temporary name. Block IDs are stored as
   * counter minus 1, the last ID used.
   */
  private def renameNewFilesAndUpdateCurrentFileList(
      currentRollUpSN: Long,
      newCurrentFiles: List[String], updatedCurrentFiles: List[String], garbageFiles: List[String],
      groomLowerBound: Long, groomUpperBound: Long,
      newHistoryFiles: List[String]): Unit = {
    // Lists are flat (parquet, bitmap) pairs; an odd length throws at i+1.
    var i = 0
    while (i<newCurrentFiles.size) {
      val parquet = newCurrentFiles(i)
      val bitmap = newCurrentFiles(i+1)
      renameFile(currentDirFs, currentDirPath, parquet)
      if (!noUpdate) {
        renameFile(currentDirFs, currentDirPath, bitmap)
      }
      currentFilesWBitmaps.put(parquet, bitmap)
      i += 2
    }

    i = 0
    while (i<updatedCurrentFiles.size) {
      val parquet = updatedCurrentFiles(i)
      val bitmap = updatedCurrentFiles(i+1)
      if (!noUpdate) {
        // note: for noUpdate, the bitmap is empty and we don't need to actually rename it
        renameFile(currentDirFs, currentDirPath, bitmap)
      }
      currentFilesWBitmaps.put(parquet, bitmap)
      i += 2
    }

    // Garbage files drop out of the list but stay on disk.
    garbageFiles.foreach(key => {
      currentFilesWBitmaps.remove(key)
    })

    if (needTimeTravel && !noUpdate) {
      newHistoryFiles.foreach(f => renameFile(historyDirFs, historyDirPath, f))
    }

    writeFileListForRollUp(currentRollUpSN, newCurrentFiles, groomLowerBound, groomUpperBound,
      currentBlockID-1,historyBlockID-1)
  }

  /**
   * The core Roller procedure, to take the newly groomed blocks and do the roll up on them.
   * @return the shard ID and the roll up sequence number (-1 when there was nothing to roll up)
   */
  def rollUp(): (Int, Long) = {
    val recentGroomedFiles = detectNewlyGroomedFiles()
    // Returns before an SN is assigned, so an empty poll consumes no sequence number.
    if (recentGroomedFiles.isEmpty) {
      // no new files to roll up
      return (shardID, -1l)
    }

    // Files are sorted by name, so head and last give the groomed block range recorded in the file
    // list.
    val groomLowerBound: Long = FileNameManager.extractBlockID(recentGroomedFiles.head)
    val groomUpperBound: Long = FileNameManager.extractBlockID(recentGroomedFiles.last)

    // The SN comes from the in-memory counter, which stays advanced even if a later step throws.
    // ZooKeeper records it only at the very end, after the file list is written, so a new Roller
    // resumes from the last recorded list.
    val currentRollUpSN = assignCurrentRollUpSN()

    // move the groomed data to the current
    val (firstIndex, newCurrentFiles, historyFiles, newSubDirs) =
      if (needPartition)
        moveGroomedToOptimizedPartitioned(recentGroomedFiles, currentRollUpSN)
      else
        moveGroomedToOptimized(recentGroomedFiles, currentRollUpSN)

    if (noUpdate) {
      // if the table is append only, no need to retire records nor to create bitmaps
      // note: always create a new file even if this is an empty list. This will be a signal that there was
      // no input (this can happen in streaming)
      renameNewFilesAndUpdateCurrentFileList(currentRollUpSN,
        newCurrentFiles, Nil, Nil,
        groomLowerBound, groomUpperBound, historyFiles)
    } else {
      // newCurrentFiles is excluded here, so only blocks from earlier roll-ups are rescanned.
      val affectedBlocks = lookupAffectedBlocks(firstIndex, newCurrentFiles)

      val (updatedCurrentFiles, moreHistoryFiles, garbageFiles) =
        retireRecordsFromCurrent(affectedBlocks, currentRollUpSN, firstIndex)

      renameNewFilesAndUpdateCurrentFileList(currentRollUpSN,
        newCurrentFiles, updatedCurrentFiles, garbageFiles,
        groomLowerBound, groomUpperBound, historyFiles++moreHistoryFiles)
    }

    // Only runs with an external Hive metastore. Each new subdirectory string is used as the
    // partition spec, with its path under current as the location.
    if (useExternalHiveMetaStore && createPartitionDir && newSubDirs!=null && !newSubDirs.isEmpty) {
      newSubDirs.foreach(subdir => {
        sparkSession.sql(
          s"""ALTER TABLE $hiveDbName.${tableSchema.tableName}
             |ADD IF NOT EXISTS PARTITION ($subdir)
             |location '${new Path(currentDirPath, subdir).toString}' """.stripMargin)
      })
    }

    // record the finished roll up and the last rolled-up groomed block in ZooKeeper
    tableShard.putRollUpSN(currentRollUpSN)
    tableShard.putLastRolledTabletID(groomUpperBound)

    (shardID, currentRollUpSN)
  }

  override def close(): Unit = {
    zkCoordinator.release()
    if (daemonConnection != null) {
      daemonConnection.close()
    }

    groomDirFs.close()
    currentDirFs.close()
    historyDirFs.close()
    fileListDirFs.close()

    currentFilesWBitmaps.clear()
  }

  private class GroomPathFilter(prefix: String, var lastSeenFile: String)
      extends PathFilter {
    def setLastSeenFile(file: String): Unit = {
      lastSeenFile = file
    }

    override def accept(path: Path): Boolean = {
      // Strictly greater, so the last seen file itself is never accepted again.
      path.getName.startsWith(prefix) && (path.getName() > lastSeenFile)
    }
  }
}

object Roller extends Serializable {
  type TimeStamp = Long
  type TSN = Long

  val beginTimeField = "__beginTime"
  val endTimeField = "__endTime"
  val prevTSNField = "__prevRID"
}
