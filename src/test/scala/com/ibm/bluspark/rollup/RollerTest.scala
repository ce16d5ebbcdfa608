/*
 * Tests the roll-up of groomed Parquet blocks into current files, row-validity bitmaps, history
 * files and per-shard file lists, along with the Parquet, file-name and bitmap helpers the roller
 * uses. Setup starts the engine server, creates rolldb with an items table and clears the working
 * directory. The roller tests write groomed files with groom, run rounds through a RollerProcess,
 * then read back the current rows through the file list and the roll-up number stored in
 * ZooKeeper. The server, database and Spark session are shared by all tests and torn down at the
 * end.
 */
package com.ibm.bluspark.rollup

import java.io.File
import java.sql.{ Date, Timestamp }

import scala.collection.mutable.MutableList
import scala.io.Source

import com.ibm.bluspark.api.test.BluSparkServer
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{ FileSystem, Path }
import org.apache.spark.sql.{ Row, SparkSession }
import org.apache.spark.sql.execution.datasources.parquet.bluspark.{ BluSparkParquetFileReader, BluSparkParquetFileWriter }
import org.apache.spark.sql.types._
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, BeforeClass, Test }

class RollerTest {
  private val server = new BluSparkServer(5555)
  private val base = StructType(Seq(StructField("k", LongType, false), StructField("v", StringType, true)))
  /**
   * The roller's three bookkeeping columns come before the base columns, so k and v sit at indexes
   * 3 and 4, and the table shards and keys on column 3.
   */
  private val schema = StructType(Seq(StructField(Roller.beginTimeField, LongType, false),
    StructField(Roller.endTimeField, LongType, true), StructField(Roller.prevTSNField, LongType, true)) ++ base.fields)
  private val table = TableSchema("items", schema, Seq(3), Seq(3))
  private val dir = new File("target/roller").getAbsolutePath
  private val conf = new Configuration()
  private var spark: SparkSession = null

  @BeforeClass def start(): Unit = {
    server.start()
    // The engine table uses the base schema only, where k is column 0.
    OLTPContext.createDatabase("rolldb", "rolldbl", "config/default_tablegroup.config")
      .createTable(TableSchema("items", base, Seq(0), Seq(0)))
    // Deleting the working directory first keeps file lists and roll-up files from an earlier run
    // from being picked up.
    FileSystem.getLocal(conf).delete(new Path(dir), true)
    spark = SparkSession.builder.master("local[2]").appName("roller").getOrCreate()
  }

  @AfterClass(alwaysRun = true) def stop(): Unit = {
    if (spark != null) spark.stop()
    OLTPContext.dropDatabase("rolldb")
    OLTPContext.cleanUp()
    server.stop()
  }

  /**
   * Writes one groomed file for a block of a shard, giving each row its begin time with a null end
   * time and prevTSN. The prefix is s00000 plus the shard, so only shards 0 to 9 yield a six-digit
   * ID.
   */
  private def groom(shard: Int, block: Long, rows: (Long, String, Long)*): Unit = {
    val names = new FileNameManager(table.shardKeySchema)
    val writer = new BluSparkParquetFileWriter(new Path(s"$dir/groomed/${names.getGroomFileName("s00000" + shard, block)}.parquet"), schema, conf)
    rows.foreach { case (k, v, begin) => writer.writeRow(Row(begin, null, null, k, v)) }
    writer.close()
  }

  private def read(file: String): Seq[Row] = {
    val reader = new BluSparkParquetFileReader(new Path(file), schema, conf)
    // Reads until null; strings come back as UTF8String and are turned into String so rows compare
    // with Scala literals.
    val rows = Iterator.continually(reader.readInternalRow()).takeWhile(_ != null).map(r => Row.fromSeq(r.toSeq(schema).map {
      case s: org.apache.spark.unsafe.types.UTF8String => s.toString
      case other => other
    })).toList
    reader.close()
    rows
  }

  /** The (k, v) rows that the file list of a roll-up holds as current, as their bitmaps mark them. */
  private def current(rollUpSN: Long, shard: Int = 0): Set[(Long, String)] = {
    // The roll-up number is zero-padded to 16 digits, and the first five lines of a file list are
    // header, so each remaining line names a current Parquet file and its bitmap.
    val list = Source.fromFile(s"$dir/filelist/s00000$shard.r${"%016d".format(rollUpSN)}.filelist").getLines().drop(5)
    list.flatMap { line =>
      val Array(parquet, bitmap) = line.split(", ")
      val reader = new BitMapReader(new Path(s"$dir/current/$bitmap"), FileSystem.getLocal(conf))
      // Words are read until the reader's first tuple element turns true; a one at bit b of word w
      // marks row w × 64 + b, e.g. bit 5 of word 1 is row 69.
      val valid = Iterator.continually(reader.readNextLong()).takeWhile(!_._1).zipWithIndex.flatMap { case ((_, l), word) =>
        BitMap.indexesOfOnes(l, MutableList[Int]()).map(word * 64 + _)
      }.toList
      reader.close()
      val rows = read(s"$dir/current/$parquet")
      // Only rows whose bit is set count as current, with k and v taken from columns 3 and 4.
      valid.map(i => (rows(i).getLong(3), rows(i).getString(4)))
    }.toSet
  }

  private def rollUpSN: Option[Long] = {
    val zk = new Manager().getDirectZKCoordinator()
    // Always reads the roll-up number of shard 0, so only the shard-0 test uses it.
    try zk.getDatabase("rolldb").getTable("items").get.getTableShard(0).get.getRollUpSN finally zk.release()
  }

  private def process(shard: Int = 0) = new RollerProcess(spark, "rolldb", Array(shard), table, s"$dir/groomed", s"$dir/current",
    s"$dir/history", s"$dir/filelist", 2, false, true, false, false, false, null)

  @Test def rollerRetiresOlderVersionsAndResumes(): Unit = {
    val shared = FileSystem.get(conf)
    val rollers = process()
    // Block 0 holds keys 1 and 2, and the first round yields roll-up 0 with both current.
    groom(0, 0, (1L, "a", 10L), (2L, "b", 11L))
    rollers.oneRoundRollUp()
    assertEquals(rollUpSN, Some(0L))
    assertEquals(current(0), Set((1L, "a"), (2L, "b")))

    // Block 1 replaces key 1 and adds key 3 twice; only the version with the later begin time, c2
    // at 22, stays current.
    groom(0, 1, (1L, "a2", 20L), (3L, "c", 21L), (3L, "c2", 22L))
    rollers.oneRoundRollUp()
    assertEquals(rollUpSN, Some(1L))
    assertEquals(current(1), Set((1L, "a2"), (2L, "b"), (3L, "c2")))
    val history = new File(s"$dir/history").listFiles.filter(_.getName.startsWith("s000000")).flatMap(f => read(f.getPath))
    // Each retired version is kept in history with its end time set to the begin time of the
    // version that replaced it: a ends at 20 by a2, c at 22 by c2.
    assertEquals(history.map(r => (r.getLong(3), r.getString(4), r.getLong(1))).toSet, Set((1L, "a", 20L), (3L, "c", 22L)))

    // A round with no new groomed block leaves the roll-up number at 1.
    rollers.oneRoundRollUp()
    assertEquals(rollUpSN, Some(1L))
    rollers.cleanup()

    // a new process resumes from ZooKeeper and the last file list, and rolls only the new block
    groom(0, 2, (2L, "b2", 30L))
    // A fresh process on the same directories must carry on from roll-up 1 to produce roll-up 2,
    // and the header's first line must show [2, 2].
    val resumed = process()
    resumed.oneRoundRollUp()
    resumed.cleanup()
    assertEquals(rollUpSN, Some(2L))
    assertEquals(current(2), Set((1L, "a2"), (2L, "b2"), (3L, "c2")))
    assertTrue(Source.fromFile(s"$dir/filelist/s000000.r0000000000000002.filelist").getLines().next().contains("[2, 2]"))
    // the rollers closed no file system that they share with the session: it is still the cached one
    assertSame(FileSystem.get(conf), shared)
  }

  @Test def rollerKeepsTheRowsAfterARetiredFirstBitmapWord(): Unit = {
    val rollers = process(1)
    // Seventy rows in block 0 give one current file whose bitmap needs two words, one of 64 bits
    // and one of 6.
    groom(1, 0, (0L until 70L).map(k => (k, "a", 10L)): _*)
    rollers.oneRoundRollUp()
    // newer versions of the first 64 rows of that current file make its first bitmap word zero
    val parquet = Source.fromFile(s"$dir/filelist/s000001.r0000000000000000.filelist").getLines().drop(5).next().split(", ")(0)
    // Keys are taken in file order, because the first bitmap word covers the file's first 64 rows
    // and not necessarily keys 0 to 63.
    val first = read(s"$dir/current/$parquet").take(64).map(_.getLong(3))
    groom(1, 1, first.map(k => (k, "b", 20L)): _*)
    rollers.oneRoundRollUp()
    // the next round reads that bitmap again, and keeps the six rows after the zero word
    groom(1, 2, (99L, "c", 30L))
    rollers.oneRoundRollUp()
    rollers.cleanup()
    // Expected: the 64 replaced keys hold b, the other six hold a, and key 99 holds c.
    assertEquals(current(2, 1), (0L until 70L).map(k => (k, if (first.contains(k)) "b" else "a")).toSet + ((99L, "c")))
  }

  @Test def parquetWriterAndReaderRoundTrip(): Unit = {
    val types = StructType(Seq(StructField("i", IntegerType, false), StructField("l", LongType, true),
      StructField("s", StringType, true), StructField("d", DateType, true), StructField("t", TimestampType, true),
      StructField("b", BooleanType, true), StructField("f", DoubleType, true), StructField("a", ArrayType(IntegerType), true)))
    // One row with a value in each of the eight types, including a leap day, a millisecond
    // timestamp and an int array, and one row null in every nullable column.
    val rows = Seq(Row(1, 2L, "x", Date.valueOf("2016-02-29"), new Timestamp(1456704000123L), true, 1.5, Seq(1, 2)),
      Row(2, null, null, null, null, null, null, null))
    val file = new Path(s"$dir/roundtrip.parquet")
    val writer = new BluSparkParquetFileWriter(file, types, conf)
    rows.foreach(writer.writeRow)
    writer.close()
    val reader = new BluSparkParquetFileReader(file, types, conf)
    val back = Iterator.continually(reader.readInternalRow()).takeWhile(_ != null).map(_.copy()).toList
    reader.close()
    // Turns the Catalyst internal values read back into external Row values so they compare with
    // the inputs.
    val converter = org.apache.spark.sql.catalyst.CatalystTypeConverters.createToScalaConverter(types)
    assertEquals(back.map(converter(_).asInstanceOf[Row]), rows.map(r => Row.fromSeq(r.toSeq.map {
      case s: Seq[_] => s.toList
      case v => v
    })))
  }

  @Test def fileNamesEncodeShardBlockAndRollUp(): Unit = {
    val names = new FileNameManager(StructType(Seq(StructField("region", StringType), StructField("year", IntegerType))))
    val key = Row("eu", 2016)
    // Shard 42 is padded to six digits, the block to twelve after t and the roll-up to sixteen
    // after r, with the key values joined by dots in between.
    val file = names.getFileName("s" + names.getShardIDString(42), key, 345L, 7L)
    assertEquals(file, "s000042.eu.2016.t000000000345.r0000000000000007")
    assertEquals(names.getGroomFileName("s000042", 345L), "s000042.t000000000345")
    assertEquals(names.getPartitionDirName(key), "region=eu/year=2016")
    assertEquals(FileNameManager.extractBlockID(s"/x/$file.parquet"), 345L)
    assertEquals(FileNameManager.extractPartitionValueString(s"/x/$file.parquet"), "eu.2016")
    // The bitmap name is the Parquet name without its extension and with the given roll-up number,
    // here 8 in place of 7.
    assertEquals(names.getBitMapNameFromParquetName(file + ".parquet", 8L), "s000042.eu.2016.t000000000345.r0000000000000008")
    assertEquals(FileNameManager.removeTemporyName(FileNameManager.addTemporaryName("/d/x.parquet")), "/d/x.parquet")
    assertEquals(names.getFileListFileName("s000042", 7L), "s000042.r0000000000000007.filelist")
    // Zero padding keeps lexical order equal to block order: t000000000009 sorts before
    // t000000000010, while unpadded 9 would sort after 10.
    assertTrue(names.getGroomFileName("s000042", 9L) < names.getGroomFileName("s000042", 10L))
  }

  @Test def bitMapsMarkAndClearRows(): Unit = {
    val ones = new Path(s"$dir/ones.bitmap")
    // Seventy ones need two 64-bit words: the first all ones, -1, and the second only its six top
    // bits, -1L << 58.
    BitMap.generateAllOnes(ones, 70, conf)
    val reader = new BitMapReader(ones, FileSystem.getLocal(conf))
    val words = Iterator.continually(reader.readNextLong()).takeWhile(!_._1).map(_._2).toList
    reader.close()
    assertEquals(words, List(-1L, -1L << 58))
    // Bit indexes count from the most significant bit, so clearing index 3 of the second word
    // leaves 0, 1, 2, 4 and 5.
    assertEquals(BitMap.indexesOfOnes(BitMap.setBitToZero(words(1), 3), MutableList[Int]()).toList, List(0, 1, 2, 4, 5))
    val cleared = new Path(s"$dir/cleared.bitmap")
    // Clearing rows 0, 63 and 65 takes two bits from word 0, leaving 62, and index 1 from word 1,
    // leaving 5.
    BitMap.setZerosWithBitCount(ones, cleared, Seq(0, 63, 65), conf)
    val again = new BitMapReader(cleared, FileSystem.getLocal(conf))
    val bits = Iterator.continually(again.readNextLong()).takeWhile(!_._1).map(_._2).toList
    again.close()
    assertEquals(bits.map(java.lang.Long.bitCount), List(62, 5))
    assertEquals(BitMap.indexesOfOnes(bits(1), MutableList[Int]()).toList, List(0, 2, 3, 4, 5))
  }
}
