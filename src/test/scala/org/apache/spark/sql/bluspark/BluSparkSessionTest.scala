/*
 * Runs SQL through a BluSparkSQLContext over a local engine holding sparkdb, whose 30-row events
 * table and empty kinds table are loaded once per class as temporary views. The tests check
 * results against the row generator and inspect the optimized plan for what goes into
 * PushDownSourceNode and what stays in Spark. They also check the SiQL text generated for pushed
 * plans, combine partial aggregates by hand and decode the engine's row format. The shout UDF
 * gives the planner an expression that is not pushed.
 */
package org.apache.spark.sql.bluspark

import java.nio.{ ByteBuffer, ByteOrder }
import java.sql.{ Date, Timestamp }

import com.ibm.bluspark.api.test.BluSparkServer
import com.ibm.bluspark.catalog.TableSchema
import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.datasource.BluMutableRow
import com.ibm.bluspark.oltp.OLTPContext
import org.apache.spark.{ SparkConf, SparkContext, SparkException }
import org.apache.spark.sql.{ Dataset, Row }
import org.apache.spark.sql.catalyst.optimizer.PartialAggregation
import org.apache.spark.sql.functions._
import org.apache.spark.sql.catalyst.optimizer.PushDownSourceNode
import org.apache.spark.sql.catalyst.plans.logical.{ Aggregate, Filter, Join, LocalRelation, LogicalPlan, Sort, Union }
import org.apache.spark.sql.types._
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, BeforeClass, Test }

class BluSparkSessionTest {
  private val server = new BluSparkServer(5555)
  private var sc: SparkContext = null
  private var session: BluSparkSQLContext = null

  private val schema = StructType(Seq(
    StructField("id", IntegerType, false), StructField("big", LongType, true), StructField("name", StringType, true),
    StructField("day", DateType, true), StructField("at", TimestampType, false), StructField("real", DoubleType, true)))

  private def row(i: Int): Row =
    // Nulls differ by column: big when i is a multiple of 3, name when i is even, day when i is a
    // multiple of 4; day cycles through January 1 to 9 by i % 9 + 1, and at is never null.
    Row(i, if (i % 3 == 0) null else i * 100L, if (i % 2 == 0) null else s"name-$i", if (i % 4 == 0) null else Date.valueOf(s"2016-01-0${i % 9 + 1}"),
      new Timestamp(1451606400000L + i * 1000L), i * 0.25)

  @BeforeClass def start(): Unit = {
    server.start()
    // Dropping first clears a database left by an earlier run; only events gets rows, so kinds
    // stays empty for the empty-reply test.
    OLTPContext.dropDatabase("sparkdb")
    val ctx = OLTPContext.createDatabase("sparkdb", "sparkdbl", "config/default_tablegroup.config")
    ctx.createTable(TableSchema("events", schema, Seq(0), Seq(0)))
    ctx.createTable(TableSchema("kinds", StructType(Seq(StructField("id", IntegerType, false), StructField("kind", StringType, false),
      StructField("weight", FloatType, true))), Seq(0), Seq(0)))
    assertEquals(ctx.batchInsert(ctx.getTable("events"), (1 to 30).map(row).iterator), None)
    OLTPContext.cleanUp()
    sc = new SparkContext(new SparkConf().setAppName("test").setMaster("local[2]"))
    session = new BluSparkSQLContext(sc, "sparkdb", 1)
    session.openDatabase()
    session.loadBluTable("events").createOrReplaceTempView("events")
    session.loadBluTable("kinds").createOrReplaceTempView("kinds")
    session.udf.register("shout", (s: String) => s + "!")
  }

  @AfterClass(alwaysRun = true) def stop(): Unit = {
    if (sc != null) sc.stop()
    OLTPContext.dropDatabase("sparkdb")
    OLTPContext.cleanUp()
    server.stop()
  }

  /**
   * Taken after optimization, so the push-down rules have already run.
   */
  private def plan(sql: String): LogicalPlan = session.sql(sql).queryExecution.optimizedPlan

  /**
   * Collects the engine-side subtree of each pushed node.
   */
  private def pushed(sql: String): Seq[LogicalPlan] = plan(sql).collect { case PushDownSourceNode(_, internal) => internal }

  private def siql(sql: String): String = GenerateSiQL.getSiQLString(pushed(sql).head, -1)

  @Test def sqlReadsRowsBack(): Unit = {
    // Sorted by id because the scan gives no order; the columns are selected out of table order,
    // so the expected row is rebuilt from columns 0, 2, 3, 4, 1 and 5.
    val rows = session.sql("SELECT id, name, day, at, big, real FROM events").collect().sortBy(_.getInt(0))
    assertEquals(rows.toSeq, (1 to 30).map(row).map(r => Row(r(0), r(2), r(3), r(4), r(1), r(5))))
    // Names are wrapped in Option so that the nulls from even ids can be sorted.
    val typed = session.loadBluTable("events", schema).select("name").collect().map(r => Option(r.getString(0)))
    assertEquals(typed.sorted.toSeq, (1 to 30).map(row).map(r => Option(r.getString(2))).sorted)
  }

  @Test def sessionCallsReachTheEngine(): Unit = {
    val scan = session.sql("SELECT id, name FROM events")
    // A plain projection is pushable, while a count(*) over the table is reported as not pushable.
    assertTrue(session.canPushDown(scan))
    assertEquals(session.getDataIterator(scan).map(_.getInt(0)).toSeq.sorted, 1 to 30)
    assertFalse(session.canPushDown(session.sql("SELECT count(*) FROM events")))
    // An inline create returns an empty result, and the new table made then shows in the listing.
    assertEquals(session.createdTableFromSiql("{createTableInline:\"Table made\nColumn k Int4[NotNull]\"}").length, 0)
    assertEquals(session.listTables().collect().toSet, Set("events", "kinds", "made"))
    assertEquals(session.listTablesAndSchemas().collect().toMap.apply("events").schema, schema)
    // The literal string 42 comes back as the long 42 under key 0.
    session.setLiteralParams(Map("threshold" -> "42"))
    assertEquals(session.getLiteralParam("threshold"), Map(0 -> 42L))
    // Cardinalities follow the array order: 30 inserted events rows and none in made.
    assertEquals(session.getCardsForTables(Array("events", "made")).toSeq, Seq(30L, 0L))
    val (time, card) = session.getPartitionCard("events")(0)
    assertEquals(card, 30L)
    // The partition card's time must lie within a minute of the current clock.
    assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000)
  }

  @Test def emptyReplyReleasesItsConnection(): Unit = {
    val zk = new Manager().getDirectZKCoordinator()
    // The iterator is asked for directly from the daemon on port 5555, for the empty kinds table;
    // zk is released once the iterator is obtained.
    val it = try session.getDataIteratorFromDaemon(siql("SELECT id FROM kinds"), StructType(Seq(StructField("id", IntegerType, false))),
      null, zk.getDaemons().find(_.getPort == 5555).get) finally zk.release()
    assertFalse(it.hasNext)
    // Reflection reads a private flag whose name ends in closed; it must be true once hasNext has
    // returned false, without any row being read.
    val closed = it.getClass.getDeclaredFields.find(_.getName.endsWith("closed")).get
    closed.setAccessible(true)
    assertTrue(closed.getBoolean(it))
  }

  @Test def dataSourceTakesItsOptions(): Unit = {
    // A def, so each use builds a new reader and the blu.table option set on the first use is
    // absent from the second.
    def reader = session.read.format("com.ibm.bluspark.datasource").option("blu.spark.nodes", "localhost:5555")
    assertEquals(reader.option("blu.table", "events").load().select("id").collect().length, 30)
    try { reader.load(); fail("loaded without a table") } catch {
      case e: RuntimeException => assertTrue(e.getMessage.contains("Option blu.table not specified"), e.getMessage)
    }
  }

  @Test def unsupportedOperatorIsReportedByTheEngine(): Unit = {
    // The filter is pushed and the engine rejects its operator; the error reaches the caller as a
    // SparkException from collect that names the operator.
    try { session.sql("SELECT id FROM events WHERE id > 5").collect(); fail("filter evaluated") } catch {
      case e: SparkException => assertTrue(e.getMessage.contains("SiQL operator filter"), e.getMessage)
    }
  }

  @Test def generatedSiQLForFilterProjectJoinAndAggregate(): Unit = {
    // Each query is checked by fixed fragments of its SiQL text rather than by the whole text.
    val filter = siql("SELECT id FROM events WHERE id > 5")
    assertTrue(filter.startsWith("{ tsn_1!I4:= from:events } { filter { { events_id_"), filter)
    assertTrue(filter.contains("!I4:= col:id tsn_1 }>{ temp_2!I4:= literal:5 } }") && filter.endsWith("}{end}"), filter)
    val project = siql("SELECT id + 1 AS n, name FROM events")
    assertTrue(project.contains("!I4:= col:id tsn_1 }+{ temp_") && project.contains("!VS:= col:name tsn_1 }"), project)
    val join = siql("SELECT e.big, k.kind FROM events e, kinds k WHERE e.id = k.id")
    // A join must read both tables and contain both a buildHT and a lookupHT step.
    assertTrue(join.contains("from:events") && join.contains("from:kinds") && join.contains("buildHT"), join)
    assertTrue(join.contains("lookupHT"), join)
    val aggregate = siql("SELECT name, SUM(big), COUNT(*) FROM events GROUP BY name")
    assertTrue(aggregate.contains("group:P1|K1|Asc"), aggregate)
    // The grouped sum and count must appear as partial aggregates.
    assertTrue(aggregate.contains("PartialSum_") && aggregate.contains("PartialCount_"), aggregate)
    // a Float key would lose its fraction in a cast to I8: it is grouped as text, like a String key
    val byFloat = siql("SELECT weight, COUNT(*) FROM kinds GROUP BY weight")
    assertTrue(byFloat.contains("group:P1|K1|Ac") && byFloat.contains("concat:") && !byFloat.contains("!I8:= cast"), byFloat)
  }

  @Test def pushDownKeepsWhatTheEngineCannotDo(): Unit = {
    // The condition is split: id > 5 goes into the pushed subtree, and the UDF part stays as the
    // one Filter that Spark evaluates.
    val mixed = plan("SELECT id FROM events WHERE id > 5 AND shout(name) = 'x!'")
    val remaining = mixed.collect { case f: Filter => f }
    assertEquals(remaining.size, 1)
    assertTrue(remaining.head.condition.toString.contains("UDF"), remaining.head.toString)
    assertTrue(pushed("SELECT id FROM events WHERE id > 5 AND shout(name) = 'x!'").head.collect { case f: Filter => f }.nonEmpty)
    // With AVG the top of the plan stays an Aggregate in Spark, and the pushed subtree is an
    // Aggregate as well.
    val aggregate = plan("SELECT name, AVG(real) FROM events GROUP BY name")
    assertTrue(aggregate.isInstanceOf[Aggregate], aggregate.toString)
    assertTrue(pushed("SELECT name, AVG(real) FROM events GROUP BY name").head.isInstanceOf[Aggregate])
    val distinct = plan("SELECT COUNT(DISTINCT name) FROM events")
    // With COUNT(DISTINCT) no pushed subtree contains any Aggregate.
    assertTrue(pushed("SELECT COUNT(DISTINCT name) FROM events").forall(_.collect { case a: Aggregate => a }.isEmpty), distinct.toString)
    // Sorting stays in Spark, at the top of the plan.
    assertTrue(plan("SELECT id FROM events ORDER BY id").isInstanceOf[Sort])
    assertTrue(pushed("SELECT e.big FROM events e, kinds k WHERE e.id = k.id").head.collect { case j: Join => j }.nonEmpty)
  }

  @Test def partialAggregatesCombineToTheWholeResult(): Unit = {
    val rows = (1 to 30).map(row)
    val df = session.createDataFrame(sc.parallelize(rows), schema)
    val query = df.groupBy("name").agg(count("big"), sum("big"), avg("real"), min("id"), max("day"))
    // The extractor splits the analyzed aggregate into global groupings and aggregates,
    // per-partition ones, and the child whose output the per-partition ones read.
    val PartialAggregation(globalGroups, globalAggs, partGroups, partAggs, child) = query.queryExecution.analyzed
    // each half of the rows aggregated on its own, as a partition would, then combined
    val partitions = Seq(rows.take(11), rows.drop(11)).map(half =>
      Aggregate(partGroups, partAggs, LocalRelation.fromExternalRows(child.output, half)))
    // Partial results of the 11-row and 19-row halves, unioned and fed to the global aggregate,
    // must match the direct query in rows and in schema.
    val combined = Dataset.ofRows(session, Aggregate(globalGroups, globalAggs, Union(partitions)))
    assertEquals(combined.collect().toSet, query.collect().toSet)
    assertEquals(combined.schema, query.schema)
  }

  @Test def mutableRowReadsStridesWithNullsAndStrings(): Unit = {
    val fields = StructType(Seq(StructField("a", IntegerType, false), StructField("s", StringType, true),
      StructField("d", DateType, true), StructField("t", TimestampType, false)))
    val b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
    // Little-endian rows, in which a nullable column is a flag byte (1 for null) before its value,
    // a string is an int length followed by its bytes, and non-null columns have no flag. Row 1 is
    // 7, flag 0, length 3 with h and the two bytes of é, day flag 1 with an int 0, then timestamp
    // 1500: 25 bytes.
    b.putInt(7).put(0.toByte).putInt(3).put("héy".getBytes("UTF-8").take(3)).put(1.toByte).putInt(0).putLong(1500L)
    // Row 2 is 8, name flag 1 with length 0 and no bytes, day flag 0 with 16800, then timestamp
    // -2: 22 bytes.
    b.putInt(8).put(1.toByte).putInt(0).put(0.toByte).putInt(16800).putLong(-2L)
    // The range ends at the buffer position, 47, so the cursor finds exactly two rows.
    val row = new BluMutableRow(fields).setBuffer(b, 0, b.position())
    // The three bytes decode to hé, and the stored timestamp reads scaled by 1000, so 1500 becomes
    // 1500000.
    assertEquals((row.getInt(0), row.getString(1), row.isNullAt(2), row.getLong(3)), (7, "hé", true, 1500000L))
    assertTrue(row.advanceCursorSuccessful())
    assertEquals((row.getInt(0), row.isNullAt(1), row.getInt(2), row.getLong(3)), (8, true, 16800, -2000L))
    assertFalse(row.advanceCursorSuccessful())
  }
}
