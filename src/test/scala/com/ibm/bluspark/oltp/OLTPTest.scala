/*
 * Exercises the OLTP client against one local engine server on port 5555. It covers database and
 * table creation, single, batch and async inserts, error reporting, connection pooling, the
 * TranScan row encoding, shard-to-daemon routing, the engine, file and Hive catalogs, and two
 * example programs. The server starts before any test and stops after all of them, following
 * OLTPContext.cleanUp, so every test shares it and the context's process-wide state. Most tests
 * run inside withDatabase, which gives each one a fresh database and drops it afterwards even on
 * failure.
 */
package com.ibm.bluspark.oltp

import java.nio.{ ByteBuffer, ByteOrder }
import java.sql.{ Date, Timestamp }

import scala.concurrent.Await
import scala.concurrent.duration._

import com.ibm.bluspark.{ HiveMetaStoreServer, LocalZooKeeper, Output }
import com.ibm.bluspark.api.test.{ BluSparkServer, TranScan }
import com.ibm.bluspark.catalog.{ BluSparkCatalog, FileBasedCatalog, HCatalogClient, ResolvedTableSchema, TableSchema }
import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.coordination.{ Manager, ZkUtil }
import com.ibm.bluspark.example.TranScanBufferTest
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.{ Database, FieldSchema, SerDeInfo, StorageDescriptor, Table }
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, BeforeClass, Test }

import scala.collection.JavaConverters._

class OLTPTest {
  private val server = new BluSparkServer(5555)

  @BeforeClass def start(): Unit = server.start()

  @AfterClass(alwaysRun = true) def stop(): Unit = {
    OLTPContext.cleanUp()
    server.stop()
  }

  /**
   * Ten columns, one per supported type; id, small and real are non-null, so row must fill them
   * even on its null-heavy path.
   */
  private val schema = StructType(Seq(
    StructField("id", IntegerType, false), StructField("big", LongType, true), StructField("small", ShortType, false),
    StructField("tiny", ByteType, true), StructField("real", DoubleType, false), StructField("flt", FloatType, true),
    StructField("flag", BooleanType, true), StructField("name", StringType, true), StructField("day", DateType, true),
    StructField("at", TimestampType, true)))

  /**
   * Even i fills only the three non-null columns and leaves every nullable one null; odd i fills
   * all of them, with a non-ASCII name and values that grow with i, e.g. row(3) has day 3 ×
   * 86400000 ms and at 3000 ms.
   */
  private def row(i: Int): Row = if (i % 2 == 0)
    Row(i, null, i.toShort, null, i * 1.5, null, null, null, null, null)
  else
    Row(i, i * 10L, i.toShort, i.toByte, i * 1.5, i * 0.5f, i % 3 == 0, s"name-$i-é", new Date(86400000L * i), new Timestamp(1000L * i))

  /**
   * Dropping first keeps a database left by an earlier failed run from breaking creation; the
   * finally drops it again whether body passes or throws.
   */
  private def withDatabase(name: String)(body: OLTPContext => Unit): Unit = {
    OLTPContext.dropDatabase(name)
    val ctx = OLTPContext.createDatabase(name, name + "l", "config/default_tablegroup.config")
    try body(ctx) finally OLTPContext.dropDatabase(name)
  }

  /**
   * Bounds each wait on an async call to 60 seconds, so a lost reply fails the test with a timeout
   * instead of hanging it.
   */
  private def await[T](f: scala.concurrent.Future[T]): T = Await.result(f, 60.seconds)

  @Test def oltpContextCreatesFillsListsAndDrops(): Unit = withDatabase("oltpdb") { ctx =>
    assertEquals(ctx.openDatabase(), None)
    assertEquals(ctx.createTable(TableSchema("alltypes", schema, Seq(0), Seq(0))), None)
    val t = ctx.getTable("alltypes")
    assertEquals(t.schema, schema)
    // TableSchema carries no shard count, so this 4 is what the database's table group supplies.
    assertEquals(t.numShards, 4)
    assertTrue(ctx.insert(t, row(1)).successful)
    assertTrue(await(ctx.insertAsync(t, row(2))).successful)
    assertEquals(ctx.batchInsert(t, (3 to 20).map(row).iterator), None)
    assertTrue(await(ctx.batchInsertAsync(t, (21 to 40).map(row))).successful)
    // With the generator seeded and 0.5 as the third argument, the test requires the first attempt
    // to report failures; retryFailed is then called on each new result until one has none.
    scala.util.Random.setSeed(7)
    var result = await(ctx.batchInsertAsync(t, (41 to 60).map(row), 0.5))
    assertTrue(result.failed, result.toString)
    while (result.failed) result = await(result.retryFailed())
    assertEquals(ctx.listTables().toList, List("alltypes"))
    val listed = ctx.listTablesAndSchemas().toList
    assertEquals(listed.map(_._1), List("alltypes"))
    assertEquals(listed.head._2.schema, schema)
    // showConnectionPoolStats prints its report, so Output.of captures the text for the check.
    assertTrue(Output.of(OLTPContext.showConnectionPoolStats()).contains("connections in pool"))
    assertEquals(ctx.dropTable("alltypes"), None)
    assertEquals(ctx.listTables().toList, Nil)
  }

  @Test def createDatabaseReturnsTheDatabaseItCreated(): Unit = withDatabase("firstdb") { first =>
    // Each pair is a database name and a way to create it, either with a logical name and config
    // or through the one-argument overload; each new context must see only its own table while the
    // first database stays empty.
    for ((name, create) <- Seq[(String, String => OLTPContext)](
      ("seconddb", n => OLTPContext.createDatabase(n, n + "l", "config/default_tablegroup.config")),
      ("nameddb", OLTPContext.createDatabase(_)))) {
      try {
        val ctx = create(name)
        assertEquals(ctx.openDatabase(), None)
        assertEquals(ctx.createTable(TableSchema("own", schema, Seq(0), Seq(0))), None)
        assertEquals(ctx.batchInsert(ctx.getTable("own"), (1 to 4).map(row).iterator), None)
        assertEquals(ctx.listTables().toList, List("own"), name)
        assertEquals(first.openDatabase(), None)
        assertEquals(first.listTables().toList, Nil, name)
      } finally OLTPContext.dropDatabase(name)
    }
  }

  @Test def badInsertsAreReported(): Unit = withDatabase("baddb") { ctx =>
    ctx.createTable(TableSchema("good", schema, Seq(0), Seq(0)))
    val t = ctx.getTable("good")
    // A resolved schema with table ID 99, which no create made, placed in the real table's group;
    // inserting through it must return a failed result naming ghost rather than throw.
    val ghost = new ResolvedTableSchema("ghost", schema, Seq(0), Seq(0), 99, t.tableGroupName, t.tableGroupID, t.numShards)
    val missing = ctx.insert(ghost, row(1))
    assertTrue(missing.failed)
    assertTrue(missing.toString.contains("ghost does not exist"), missing.toString)
    // Same name and table ID as the real table but only its first two columns, so the engine
    // reports that the columns do not match.
    val other = TableSchema("good", StructType(schema.fields.take(2)), Seq(0), Seq(0))
    val mismatch = ctx.insert(new ResolvedTableSchema("good", other.schema, Seq(0), Seq(0), t.tableID, t.tableGroupName,
      t.tableGroupID, t.numShards), Row(1, 2L))
    assertTrue(mismatch.failed)
    assertTrue(mismatch.toString.contains("do not match"), mismatch.toString)
    // A two-value row against the full ten-column schema throws a RuntimeException here instead of
    // returning a failed result.
    try { ctx.insert(t, Row(1, 2L)); fail("short row taken") } catch { case e: RuntimeException => assertTrue(e.getMessage.contains("Schema mismatch")) }
    // Dropping a table that does not exist returns Some error whose text starts with OLTPError:.
    val dropped = ctx.dropTable("ghost")
    assertTrue(dropped.get.toString.startsWith("OLTPError: "), dropped.toString)
    // One bad row between two good ones makes the batch return an error carrying Schema Mismatch,
    // with a capital M, instead of throwing.
    val batch = ctx.batchInsert(t, Iterator(row(1), Row(1, 2L), row(3)))
    assertTrue(batch.exists(_.errStr.contains("Schema Mismatch")), batch.toString)
  }

  @Test def queryConnectionsGoBackToThePool(): Unit = withDatabase("pooldb") { ctx =>
    // Re-reads the pool stats on each use and pulls the in-use count out of the printed text;
    // keeping it as a string is enough for the equality check.
    def inUse = "(\\d+) are currently in use".r.findFirstMatchIn(Output.of(OLTPContext.showConnectionPoolStats())).get.group(1)
    val before = inUse
    assertEquals(ctx.listTables().toList, Nil)
    ctx.createTable(TableSchema("t", schema, Seq(0), Seq(0)))
    assertEquals(ctx.listTables().toList, List("t"))
    val zk = new Manager().getDirectZKCoordinator()
    try {
      // An unknown operator makes the query throw. The in-use count matching its earlier value
      // then shows that this failed query's connection went back to the pool, as did those of the
      // list and create calls.
      ctx.getDataIteratorFromSiQL(zk.getMasterDaemon(), "{a!I8:= nosuchop:1}{end}", schema)
      fail("unknown operator taken")
    } catch { case e: RuntimeException => } finally zk.release()
    assertEquals(inUse, before)
  }

  @Test def transcanEncodesEveryTypeAndNull(): Unit = {
    val table = TableSchema("t", schema, Seq(0), Seq(0))
    val rows = (1 to 4).map(row)
    // Four rows go into one 4096-byte buffer, each tagged with its shard hash; prepareToSend runs
    // before the bytes are read, and only the first size bytes of the backing array are payload.
    val buffer = new RowBuffer(table, 4096)
    rows.foreach(r => buffer.add(r, table.computeShard(r)))
    buffer.prepareToSend()
    // The encoding puts a hash__ long ahead of the table's columns, so the decode fields need it
    // too.
    val fields = StructField("hash__", LongType) +: schema.fields
    val one = OLTPContext.InternalRowSerializer(table).generateTranscanBufferForOneRow(rows(0), table.computeShard(rows(0)))
    // The same check runs on the four buffered rows and on the one-row serializer output for
    // row(1).
    for ((payload, expected) <- Seq((buffer.buff.array.take(buffer.size), rows), (one, rows.take(1)))) {
      val columns = TranScan.read(payload, fields)
      // TranScan.read returns one sequence per column; this transposes them into one sequence per
      // row.
      val decoded = columns.head.indices.map(i => columns.map(_(i)))
      // The hash column holds the shard hash as an unsigned 32-bit value, so a hash of -1 decodes
      // as 4294967295.
      assertEquals(decoded.map(_.head), expected.map(r => table.computeShard(r) & 0xffffffffL))
      assertEquals(decoded.map(_.tail), expected.map(r => r.toSeq.map {
        // Dates come back as whole days since the epoch and timestamps as milliseconds, so
        // expected values are converted the same way; nulls and other values compare as they are.
        case d: Date => (d.getTime / 86400000L).toInt
        case t: Timestamp => t.getTime
        case v => v
      }))
    }
  }

  /**
   * Under Asia/Tokyo, Date.valueOf of 2020-01-02 is local midnight, which is 15:00 on 2020-01-01
   * in UTC, and dividing those milliseconds by a day would give 18262; 18263 shows that the
   * encoder keeps the local calendar day. The default zone is process-wide, so it is restored in
   * finally.
   */
  @Test def datesKeepTheirDayEastOfUtc(): Unit = {
    val zone = java.util.TimeZone.getDefault
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"))
    try {
      val table = TableSchema("d", StructType(Seq(StructField("day", DateType, false))), Seq(0), Seq(0))
      val payload = OLTPContext.InternalRowSerializer(table).generateTranscanBufferForOneRow(Row(Date.valueOf("2020-01-02")), 0)
      assertEquals(TranScan.read(payload, StructField("hash__", LongType) +: table.schema.fields)(1), Seq(18263))
    } finally java.util.TimeZone.setDefault(zone)
  }

  @Test def rowsRouteToTheirShardsReplica(): Unit = {
    val zk = new Manager().getDirectZKCoordinator()
    try {
      // A second daemon is registered and activated so that shard 1 of routedb's table group 5 can
      // have its replica on another host than shard 0.
      zk.getDaemonRegistry().registerDaemon("otherhost", 7777, "/data", 7777)
      zk.getDaemonRegistry().activateDaemon_("otherhost", 7777)
      val registry = zk.getShardRegistry()
      registry.addDatabase("routedb", "routedb")
      registry.addTableGroup("routedb", "5")
      registry.addTotalNodes("routedb", "5", 1)
      // Shard 0 gets its replica on the test server's port 5555 and shard 1 on 7777.
      Seq(5555, 7777).zipWithIndex.foreach { case (daemon, shard) =>
        registry.addShard("routedb", "5", shard)
        registry.addShardReplica("routedb", "5", Array(daemon))
      }
      val table = TableSchema("t", schema, Seq(0), Seq(0))
      val cache = new CoordinatorCache()
      (1 to 6).map(row).foreach { r =>
        // floorMod keeps a negative shard hash in 0 or 1, e.g. -3 maps to 1 where % would give -1.
        val shard = Math.floorMod(table.computeShard(r), 2)
        assertEquals(cache.getAnyActiveDaemonForShard("routedb", "5", shard),
          if (shard == 0) (BluSparkServer.HOST, 5555) else ("otherhost", 7777))
      }
    } finally {
      // The ZooKeeper entries are removed even on failure, so later tests see neither routedb nor
      // the extra daemon.
      LocalZooKeeper.deleteDatabase("routedb")
      LocalZooKeeper.deleteDaemon(7777)
      zk.release()
    }
  }

  @Test def catalogsDescribeCreatedTable(): Unit = withDatabase("catdb") { ctx =>
    // The primary key (0, 2) differs from the sharding column (0), so a swap of the two lists
    // would fail the check.
    ctx.createTable(TableSchema("described", schema, Seq(0), Seq(0, 2)))
    val fromEngine = BluSparkCatalog.getSchema("described")
    val fromFile = FileBasedCatalog.getSchema(ConfigurationReader.sharedDatabasePathPrefix + "/catdb", "described")
    // The engine catalog and the catalog file under the shared database path must describe the
    // table alike, including the table group from the default config.
    for (s <- Seq(fromEngine, fromFile)) {
      assertEquals(s.schema, schema)
      assertEquals((s.shardingColumns, s.pkColumns), (Seq(0), Seq(0, 2)))
      assertEquals(s.tableGroupName, "defaultTableGroup")
    }
    try { BluSparkCatalog.getSchema("absent"); fail("absent table described") } catch { case e: RuntimeException => }
  }

  @Test def schemaTextErrorsAreRejected(): Unit = {
    // Carries every header key; with one non-null Int4 column it parses to a one-field schema.
    val header = "Table t TableID 1 TableGroupName g TableGroupID 0 BlockSize 1 BankStrideSize 1"
    assertEquals(BluSparkCatalog.getSchemaFromString(header + " Column a Int4[NotNull]").schema.fields.length, 1)
    // Both parsers must reject each text: the first has no header keys after the table name, the
    // second uses an Int16 column and the third a map with a nullable key.
    for (text <- Seq("Table t Column a Int4", header + " Column a Int16", header + " Column m Map(Int4[Null],Int4)")) {
      for (parse <- Seq[String => Any](BluSparkCatalog.getSchemaFromString, FileBasedCatalog.SchemaFileParser(_))) {
        try { parse(text); fail(s"parsed $text") } catch { case e: RuntimeException => }
      }
    }
  }

  @Test def hiveRegisteredTableIsResolved(): Unit = withDatabase("hivedb") { ctx =>
    HiveMetaStoreServer.configure("metastore_db")
    val target = new java.io.File("target").getAbsolutePath
    val hms = new HiveMetaStoreClient(new HiveConf())
    // Creating the database only when absent and dropping an old events table makes the setup
    // repeatable on a metastore kept between runs.
    if (!hms.getAllDatabases.contains("hivedb")) hms.createDatabase(new Database("hivedb", "", s"$target/warehouse/hivedb", null))
    if (hms.tableExists("hivedb", "events")) hms.dropTable("hivedb", "events")
    // The storage descriptor lists one array<string> column while the table parameters carry a
    // three-column Spark schema; the asserts below expect the columns from the parameters.
    val sd = new StorageDescriptor(Seq(new FieldSchema("col", "array<string>", "")).asJava, s"$target/warehouse/events",
      null, null, false, 0, new SerDeInfo(), null, null, null)
    val fields = """{"type":"struct","fields":[{"name":"id","type":"long","nullable":false,"metadata":{}},""" +
      """{"name":"kind","type":"integer","nullable":false,"metadata":{}},{"name":"n","type":"long","nullable":false,"metadata":{}}]}"""
    // shrd_col_names kind resolves to index 1, and pk_col_names id,kind to indexes 0 and 1 of that
    // schema.
    val params = Map("EXTERNAL" -> "TRUE", "spark.sql.sources.provider" -> "com.ibm.bluspark.datasource", "spark.sql.sources.schema.numParts" -> "1",
      "spark.sql.sources.schema.part.0" -> fields, "shrd_col_names" -> "kind", "pk_col_names" -> "id,kind")
    hms.createTable(new Table("events", "hivedb", "", 0, 0, 0, sd, Nil.asJava, new java.util.HashMap(params.asJava), null, null, "EXTERNAL_TABLE"))
    val expected = StructType(Seq(StructField("id", LongType, false), StructField("kind", IntegerType, false), StructField("n", LongType, false)))
    val hcat = new HCatalogClient(new HiveConf())
    assertEquals(hcat.getTableCols("hivedb", "events").map(_.getName), Seq("id", "kind", "n"))
    assertEquals(hcat.getShardingColIdx("hivedb", "events"), Seq(1))
    val resolved = ctx.getHCatTable("events")
    assertEquals(resolved.schema, expected)
    // numShards is 4 as for engine-created tables, although the Hive table states no shard count.
    assertEquals((resolved.shardingColumns, resolved.pkColumns, resolved.numShards), (Seq(1), Seq(0, 1), 4))
  }

  @Test def privateCloudAuthConnectsOnlyWithThePassword(): Unit = {
    // The example runs as a separate program given a user and password, and its output is checked;
    // the database it creates is then dropped so a later run can create it again.
    val (_, out) = Output.ofProgram("com.ibm.bluspark.example.PrivateCloudAuth", "admin", "admin")
    assertTrue(out.contains("created database privateAuthDB"), out)
    assertEquals(OLTPContext.dropDatabase("privateAuthDB"), None)
    // A wrong password must produce both messages.
    val (_, refused) = Output.ofProgram("com.ibm.bluspark.example.PrivateCloudAuth", "admin", "wrong")
    assertTrue(refused.contains("Not Connected"), refused)
    assertTrue(refused.contains("authentication failed"), refused)
  }

  @Test def tranScanBufferTestDecodesItsBuffers(): Unit = {
    val out = Output.of(TranScanBufferTest.main(Array()))
    // The example is expected to print four row headers, and rows from its second buffer.
    assertEquals("#rows: ".r.findAllIn(out).size, 4)
    assertTrue(out.contains("hello_2") && out.contains("world_2"), out)
  }
}
