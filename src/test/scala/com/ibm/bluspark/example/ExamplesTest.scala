/*
 * Runs the example programs end to end against a BluSparkServer on port 5555. Each test checks
 * what a program prints, its exit code, and what it leaves in ZooKeeper, the engine directories or
 * a Hive metastore. Mains that return run in this JVM through Output.of. Programs that exit, need
 * their own working directory or settings, or must run alongside the test start in a JVM of their
 * own through Output.ofProgram or Output.startProgram. After each test, the SparkContext is
 * stopped and the server restarted, so each program starts without the databases of the one
 * before.
 */
package com.ibm.bluspark.example

import java.io.{ ByteArrayInputStream, File, OutputStream, PrintStream, StringReader }
import java.net.Socket
import java.nio.file.Files

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

import com.ibm.bluspark.Output
import com.ibm.bluspark.api.test.{ BluSparkServer, SimpleTest }
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{ FileSystem, Path }
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.{ FieldSchema, SerDeInfo, StorageDescriptor, Table }
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.apache.spark.{ SparkConf, SparkContext, SparkException }
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, AfterMethod, BeforeClass, Test }

/** The example programs against the engine stand-in, run as their users run them. */
class ExamplesTest {
  private var server: BluSparkServer = null

  /**
   * Calls OLTPContext.cleanUp before stopping the old server, then starts a new one with user
   * admin and the given password; the first call has no server to stop.
   */
  private def restart(password: String): Unit = {
    if (server != null) {
      OLTPContext.cleanUp()
      server.stop()
    }
    server = new BluSparkServer(5555, "admin", password)
    server.start()
  }

  @BeforeClass def start(): Unit = restart("admin")

  /**
   * Stops the SparkContext a program left running, so that the next one can start its own, and
   * starts the stand-in afresh, without the program's databases.
   */
  @AfterMethod(alwaysRun = true) def cleanUp(): Unit = {
    // getOrCreate returns a context a program left running, or makes a local one, and stop ends it
    // either way.
    SparkContext.getOrCreate(new SparkConf().setMaster("local").setAppName("stop")).stop()
    restart("admin")
  }

  @AfterClass(alwaysRun = true) def stop(): Unit = {
    OLTPContext.cleanUp()
    server.stop()
  }

  /**
   * Sends SiQL statements or script files through SimpleTest and discards its printout; tests use
   * it to load data before a program runs.
   */
  private def siql(args: String*): Unit = Output.of(SimpleTest.main(("-p" +: "5555" +: args).toArray))

  /** The output of a main that ends in the stand-in's error for the operator it does not evaluate. */
  private def failingOn(operator: String)(main: => Unit): String = {
    var error: SparkException = null
    // The SparkException is caught inside Output.of, so the printout up to the failure is still
    // returned; a main that ends without one fails assertNotNull.
    val out = Output.of(try main catch { case e: SparkException => error = e })
    assertNotNull(error, out)
    assertTrue(error.getMessage.contains(s"SiQL operator $operator"), error.getMessage)
    out
  }

  @Test def sprint20InsertsAndShowsStrings(): Unit = {
    val out = Output.of(Sprint20StringInsertTest.main(Array()))
    assertTrue(out.contains("Ingested 2 batch of 100 rows"), out)
    assertTrue(out.contains("|userId|categoryId|") && out.contains("|boolfield|boolfield2|") && out.contains("only showing top 50 rows"), out)
  }

  @Test def sprint29LatencyScansThenStopsAtCount(): Unit = {
    // The count query is expected to fail at the group operator, after the scan that bypasses
    // Spark has printed.
    val out = failingOn("group")(Sprint29LatencyTest.main(Array()))
    assertTrue(out.contains("Executing bypassing spark") && out.contains("Executing SELECT COUNT(*) FROM ReviewTable"), out)
  }

  @Test def sprint29RollerRunsEachMode(): Unit = {
    restart("<password>")
    val (_, created) = Output.ofProgram("com.ibm.bluspark.example.Sprint29RollerTest", "createDB")
    assertTrue(created.contains("created database TWCDB"), created)
    for (mode <- Seq("createTable", "none")) {
      val (code, out) = Output.ofProgram("com.ibm.bluspark.example.Sprint29RollerTest", mode)
      assertTrue(out.contains("batch insert 1 complete: inserted 100 rows"), out)
      assertTrue(out.contains("Starting query...") && out.contains("SiQL operator group"), out)
      // Each mode inserts and then fails at the group operator, so any nonzero exit code passes.
      assertNotEquals(code, 0)
    }
  }

  @Test def sprint31RunsEachMode(): Unit = {
    val main = "com.ibm.bluspark.example.Sprint31_pkFWW"
    assertTrue(Output.ofProgram(main, "createDB")._2.contains("dropped and created database FWWDB"))
    for (mode <- Seq("createTable", "createDBandTable", "none")) {
      val (code, out) = Output.ofProgram(main, mode)
      assertEquals(code, 0, out)
      assertTrue(out.contains("Row 3 successfully inserted into indexedTab2b"), out)
      // The regex counts printed rows with values 101, true and 3: four for mode none, two for
      // each other mode.
      assertEquals("\\|   101\\|      true\\|    3\\|".r.findAllIn(out).size, if (mode == "none") 4 else 2, out)
    }
  }

  @Test def sprint16IngestsThenReportsTheJoin(): Unit = {
    siql("config/Sprint16IngestTest.siql")
    val (code, out) = Output.ofProgram("com.ibm.bluspark.example.Sprint16IngestTest")
    assertTrue(out.contains("Ingested 10 rows in Table Ads") && out.contains("Ingested 100 rows in Table AdsShown"), out)
    assertTrue(out.contains("SiQL operator buildHT") && out.contains("EXCEPTION: attempting to exit..."), out)
    // The ingest script is loaded first. The program must then report both ingests, fail at
    // buildHT and exit with code 1.
    assertEquals(code, 1)
  }

  @Test def adsMixTypesReportsTheFilter(): Unit = {
    siql("{dropDataBase:db0s}", "config/adsMixTypesTest.siql")
    val out = failingOn("filter")(adsMixTypesTest.main(Array()))
    assertTrue(out.contains("StructField(c1,TimestampType,true)"), out)
  }

  @Test def testShardingReportsEachStatement(): Unit = {
    val out = Output.of(TestSharding.main(Array()))
    // Exactly three SHARD statements are expected to report FAILED.
    assertEquals("SHARD.*\\] - FAILED".r.findAllIn(out).size, 3, out)
  }

  @Test def generateSiQLTestsRunsToItsSummary(): Unit = {
    siql("config/GenerateSiQLTests.siql")
    val out = Output.of(GenerateSiQLTests.main(Array()))
    assertTrue(out.contains("Number of tests to run = 70"), out)
    assertTrue(out.contains("Number of failed tests = "), out)
  }

  private val review = TableSchema("RollTable", StructType(Seq(StructField("userId", LongType, false),
    StructField("categoryId", IntegerType, false), StructField("review", StringType, true))), Seq(1), Seq(1))

  private def rollUpSN(table: String, shard: Int): Option[Long] = {
    val zk = new Manager().getDirectZKCoordinator()
    // Opens a direct coordinator for each call and releases it. get throws if the table or shard
    // is not registered; None means the shard has no roll-up sequence number.
    try zk.getDatabase("db0s").getTable(table).get.getTableShard(shard).get.getRollUpSN finally zk.release()
  }

  @Test def bluRollUpAppRollsNewBlocksEachRound(): Unit = {
    val ctx = OLTPContext.createDatabase("db0s", "db0l", "config/default_tablegroup.config")
    ctx.createTable(review)
    // userId runs from 0 to 39 and categoryId is i % 7, so the categories are 0 to 6.
    val rows = (0 until 40).map(i => Row(i.toLong, i % 7, s"review $i"))
    assertEquals(ctx.batchInsert(ctx.getTable("RollTable"), rows.iterator), None)
    // Shards are computeShard modulo 4, the shard count the test assumes; floorMod keeps negative
    // values in 0 to 3. groomed holds the shards that got rows.
    val groomed = rows.map(r => Math.floorMod(review.computeShard(r), 4)).toSet
    // BLURollUpApp keeps rolling up in rounds until its process is destroyed, so it runs in its
    // own JVM with local[2].
    val app = Output.startProgram(new File("."), Seq("-Dspark.master=local[2]", "-Dspark.app.name=BLURollUpApp"),
      "com.ibm.bluspark.example.BLURollUpApp")
    try {
      Output.await("the first round")(app.out.toString.contains("Finished a round of rollup"))
      // After one round, shards with rows are at SN 0 and empty shards have none. For rows in
      // shards 0, 1 and 3, the expected list is Some(0), Some(0), None, Some(0).
      assertEquals((0 to 3).map(rollUpSN("RollTable", _)), (0 to 3).map(s => if (groomed(s)) Some(0L) else None), app.out.toString)
      val table = "../engine/db0s/data/RollTable/rolledup"
      // current holds one parquet file for each groomed shard.
      assertEquals(new File(s"$table/current").list.count(_.endsWith(".parquet")), groomed.size)
      // only the shards of the new rows roll up again, and only their new blocks
      val added = Seq(Row(100L, 0, "new"), Row(101L, 2, "new"))
      val shards = added.map(r => Math.floorMod(review.computeShard(r), 4)).toSet
      assertEquals(ctx.batchInsert(ctx.getTable("RollTable"), added.iterator), None)
      // Waits until every shard that got a new row reaches SN 1; shards without new rows must keep
      // their first-round values.
      Output.await("the second round")(shards.forall(rollUpSN("RollTable", _) == Some(1L)))
      assertEquals((0 to 3).filterNot(shards).map(rollUpSN("RollTable", _)),
        (0 to 3).filterNot(shards).map(s => if (groomed(s)) Some(0L) else None))
      val second = new File(s"$table/filelist").list.filter(_.endsWith(".r0000000000000001.filelist"))
      assertEquals(second.length, shards.size)
      // Round 1 files end in .r0000000000000001.filelist, one for each shard with new rows. The
      // backreference requires both bounds of groomed_range to be the same number.
      for (f <- second) assertTrue(Source.fromFile(s"$table/filelist/$f").getLines().next().matches("groomed_range: \\[(\\d+), \\1\\]"))
    } finally app.process.destroy()
    val missing = new File("target/no-groomed-dir")
    missing.mkdirs()
    // A directory holding only a bluspark.conf that names the server; the app must report that the
    // DB directory is needed.
    Files.write(new File(missing, "bluspark.conf").toPath, "internal.client.connection.endpoints=localhost:5555\n".getBytes)
    val noDir = Output.startProgram(missing, Seq("-Dspark.master=local[1]", "-Dspark.app.name=BLURollUpApp"),
      "com.ibm.bluspark.example.BLURollUpApp")
    try Output.await("the missing directory")(noDir.out.toString.contains("The DB directory is needed")) finally noDir.process.destroy()
  }

  @Test def bluRollUpAppAddsHivePartitions(): Unit = {
    // Starts a metastore on 9083 in its own JVM. The test registers two external tables
    // partitioned by categoryId and expects BLURollUpApp to add partitions 0 to 6 to both.
    val metastore = Output.startProgram(new File("."), Nil, "com.ibm.bluspark.HiveMetaStoreServer", "9083")
    var app: Output.Program = null
    val out = new File("target/hive-out")
    try {
      // Polls until a socket connects to port 9083.
      Output.await("the Hive metastore")(Try(new Socket("127.0.0.1", 9083).close()).isSuccess)
      val hiveConf = new HiveConf()
      hiveConf.setVar(HiveConf.ConfVars.METASTOREURIS, "thrift://127.0.0.1:9083")
      val hms = new HiveMetaStoreClient(hiveConf)
      // BLURollUpApp rolls into the directory of the Hive table's location from /ibm/htap/ on, or
      // into the location itself when it lies elsewhere
      val tables = Seq("RollTable" -> "file:/ibm/htap/rolltable", "RollOut" -> ("file:" + out.getAbsolutePath))
      val ctx = OLTPContext.createDatabase("db0s", "db0l", "config/default_tablegroup.config")
      for ((name, location) <- tables) {
        if (hms.tableExists("default", name)) hms.dropTable("default", name)
        val sd = new StorageDescriptor(Seq(new FieldSchema("userId", "bigint", ""), new FieldSchema("review", "string", "")).asJava,
          location, null, null, false, -1, new SerDeInfo(), null, null, null)
        // categoryId is the only partition key; as external tables, dropTable at the end leaves
        // their data in place.
        hms.createTable(new Table(name, "default", "", 0, 0, 0, sd, Seq(new FieldSchema("categoryId", "int", "")).asJava,
          new java.util.HashMap[String, String](Map("EXTERNAL" -> "TRUE").asJava), null, null, "EXTERNAL_TABLE"))
        ctx.createTable(TableSchema(name, review.schema, Seq(1), Seq(1)))
        assertEquals(ctx.batchInsert(ctx.getTable(name), (0 until 40).map(i => Row(i.toLong, i % 7, s"r$i")).iterator), None)
      }
      val dir = new File("target/hive-roll")
      dir.mkdirs()
      // Copies conf/bluspark.conf with ../engine made absolute, because the app runs in
      // target/hive-roll where the relative path no longer reaches it, and adds the metastore URI.
      Files.write(new File(dir, "bluspark.conf").toPath, (Source.fromFile("conf/bluspark.conf").getLines()
        .map(_.replace("../engine", new File("../engine").getCanonicalPath)) ++
        Seq("internal.hive.metastore.uris=thrift://127.0.0.1:9083")).mkString("\n").getBytes)
      // The test class path serves as spark.sql.hive.metastore.jars, so Spark's Hive client loads
      // the Hive classes the tests use.
      app = Output.startProgram(dir, Seq("-Dspark.master=local[2]", "-Dspark.app.name=BLURollUpApp",
        "-Dspark.sql.hive.metastore.jars=" + System.getProperty("java.class.path")), "com.ibm.bluspark.example.BLURollUpApp")
      // Stops waiting after two rounds, or as soon as the app exits, so a crash fails the next
      // assertions instead of timing out.
      Output.await("the first rounds")("Finished a round of rollup".r.findAllIn(app.out.toString).size >= 2 || !app.process.isAlive)
      assertTrue(app.out.toString.contains("the foundHiveTable is: true"), app.out.toString)
      for ((name, _) <- tables) {
        assertEquals(hms.listPartitions("default", name, 100.toShort).asScala.map(_.getValues.get(0)).toSet,
          (0 until 7).map(_.toString).toSet, app.out.toString)
        hms.dropTable("default", name)
      }
      // The location outside /ibm/htap/ must hold one categoryId=N directory for each of the 7
      // categories.
      assertEquals(out.list.count(_.startsWith("categoryId=")), 7)
    } finally {
      if (app != null) app.process.destroy()
      metastore.process.destroy()
      // Deletes both table locations recursively on the local file system, whatever the outcome.
      Seq(new Path("/ibm/htap/rolltable"), new Path(out.getPath)).foreach(FileSystem.getLocal(new Configuration()).delete(_, true))
    }
  }

  @Test def rollUpTestStartsThenResumes(): Unit = {
    val in = System.in
    // --start is given a single newline on standard input; System.in is restored even if main
    // throws.
    System.setIn(new ByteArrayInputStream("\n".getBytes))
    val start = try Output.of(RollUpTest.main(Array("--start"))) finally System.setIn(in)
    assertTrue(start.contains("Ingested 10 batch of 100 rows"), start)
    assertEquals(rollUpSN("ReviewTable", 1), Some(0L))
    Output.of(RollUpTest.main(Array("--resume")))
    // Shard 1 is at SN 0 after --start and at 3 after --resume. The filelist directory then holds
    // rounds 0 to 3 of s000001, from s000001.r0000000000000000.filelist to
    // s000001.r0000000000000003.filelist.
    assertEquals(rollUpSN("ReviewTable", 1), Some(3L))
    assertEquals(new File("../engine/rollup/filelist").list.filter(_.startsWith("s")).sorted.toSeq, (0 to 3).map(n => s"s000001.r${"%016d".format(n)}.filelist"))
  }

  @Test def sprint21ReadsTheSameRowsFromParquet(): Unit = {
    val out = Output.of(Sprint21ParquetReaderTest.main(Array()))
    assertTrue(out.contains("200 rows inserted into Engine") && out.contains("PASS: All rows are equal"), out)
  }

  @Test def bluSparkUtilFollowsItsMenu(): Unit = {
    // Menu choices 1 to 9 in order, then 10 and 11, each followed by the SQL it asks for, then 12
    // to 15.
    val input = (1 to 9).mkString("\n") + "\n10\nSELECT longCol, stringCol FROM TesterTable\n11\nSELECT COUNT(*) FROM AdsShown\n12\n13\n14\n15\n"
    val out = Output.of(Console.withIn(new StringReader(input))(BluSparkUtil.main(Array())))
    for (done <- Seq("created database PlaygroundDB", "Table TesterTable successfully created.",
      "10/10 successfully inserted into Ads", "batch insert 2 complete: inserted 500 rows", "batch insert complete: inserted 1000 rows",
      "Row 3 successfully inserted into TesterTable", "SiQL operator buildHT", "|userId|categoryId|",
      "|       null|         hello|", "SELECT * FROM TesterTable_parq", "|       null|      null|    null|   null|",
      "SELECT COUNT(*) FROM AdsShown_parq", "|    3000|", "connections in pool", "dropping table TesterTable", "dropping database PlaygroundDB", "exiting..."))
      assertTrue(out.contains(done), done + " in\n" + out)
    // at the end of its input, as after piped commands, the menu ends as Exit does
    BluSparkUtil.terminate = false
    val shown = new StringBuilder
    // Caps the shown output at 20000 characters: a menu that kept repeating on exhausted input
    // throws from the stream instead of running until the timeout.
    val bounded = new PrintStream(new OutputStream {
      def write(b: Int): Unit = { shown += b.toChar; if (shown.length > 20000) throw new AssertionError("the menu repeats at end of input") }
    })
    Console.withOut(bounded)(Console.withIn(new StringReader("12\n"))(BluSparkUtil.main(Array())))
    assertTrue(shown.toString.contains("exiting..."), shown.toString)
  }
}
