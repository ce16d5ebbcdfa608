/*
 * Part of the STAND-IN for the BluSpark engine daemon (blusparkd), which cannot be had
 * here; see BluSparkServer. It keeps databases, tables and rows in memory (the rows of a
 * table in the order they arrive), grooms each insert into Parquet blocks like the engine,
 * and answers the SiQL commands the client library sends.
 * It is not a query engine: an operator it does not evaluate is an error naming it.
 */
package com.ibm.bluspark.api.test

import java.io.{ ByteArrayOutputStream, File, FileInputStream }
import java.nio.{ ByteBuffer, ByteOrder }
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.Properties

import scala.collection.JavaConverters._
import scala.collection.mutable

import com.ibm.bluspark.catalog.{ BluSparkCatalog, ResolvedTableSchema, TableSchema }
import com.ibm.bluspark.common.Logging
import com.ibm.bluspark.coordination.{ Curator, ShardRegistry, ZkUtil }
import com.ibm.bluspark.rollup.FileNameManager
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.execution.datasources.parquet.bluspark.BluSparkParquetFileWriter
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/** A failed SiQL request: the return code and message the stand-in replies with. */
class SiQLError(val code: Int, msg: String) extends Exception(msg)

object SiQLError {
  val UNSUPPORTED = 16
  val FAILED = 17
}

/** A result column: its field and one value per row (Date as days, TimeStamp as milliseconds). */
case class Column(field: StructField, values: IndexedSeq[Any])

/**
 * @param daemonId the stand-in's daemon number, which leads and holds every shard
 * @param dataDir the directory of its databases, `<dataDir>/<shared path>`
 * @param zooKeeper ZooKeeper, where databases, table groups, shards and tables are kept
 *                  like blusparkd keeps them; None without zookeeper.connectionString
 */
class StandInEngine(daemonId: Int, dataDir: String, zooKeeper: Option[(Curator, ShardRegistry)]) extends Logging {
  import StandInEngine._

  /** A database, named by the last part of its shared path. */
  private case class DataBase(sharedPath: String, id: Long, tableGroupName: String, tableGroupID: Long, shards: Int) {
    val name: String = sharedPath.split('/').last
  }

  private class Table(val schema: ResolvedTableSchema) {
    val rows = mutable.ArrayBuffer[IndexedSeq[Any]]()
    /** the last groomed block of each shard */
    val blocks = mutable.Map[Int, Long]().withDefaultValue(-1L)
  }

  private val databases = mutable.LinkedHashMap[String, DataBase]()
  private val tables = mutable.LinkedHashMap[(String, String), Table]()
  private var current: Option[DataBase] = None
  private val literals = mutable.Map[String, String]()
  private var nextId = 1L

  // the stand-in starts with no databases, so it clears those ZooKeeper still lists
  zooKeeper.foreach { case (curator, _) =>
    if (curator.hasNode(DATABASES)) curator.getChildren(DATABASES).asScala.foreach(d => curator.deleteRecursively(DATABASES + "/" + d))
  }

  private def fail(msg: String) = throw new SiQLError(SiQLError.FAILED, msg)

  private def unsupported(op: String) =
    throw new SiQLError(SiQLError.UNSUPPORTED, s"the engine stand-in does not evaluate the SiQL operator $op")

  private def database: DataBase = current.getOrElse(fail("no database is open"))

  private def table(name: String): Table = tables.getOrElse((database.sharedPath, name), fail(s"table $name does not exist"))

  private def dbNode(db: DataBase, curator: Curator): String =
    DATABASES + "/" + new ZkUtil().getSequentialChild(curator, DATABASES, db.name).get

  /** Runs the statements of one request and returns the strides of its result. */
  def execute(statements: Seq[Statement], payload: Array[Byte]): Seq[Array[Byte]] = synchronized {
    val query = new Query(payload)
    statements.foreach(query.run)
    query.result
  }

  /** The columns, table scans and result of one request. */
  private class Query(payload: Array[Byte]) {
    val columns = mutable.Map[String, Column]()
    val scans = mutable.Map[String, Table]()
    var result: Seq[Array[Byte]] = Nil

    private def column(name: String) = columns.getOrElse(name, fail(s"unknown column $name"))

    /** Runs a statement and returns the columns it yields, defined under their output names. */
    def run(s: Statement): Seq[Column] = s.op match {
      case "createDataBase" => createDataBase(s.arg); Nil
      case "openDataBase" => current = Some(databases.getOrElse(s.arg, fail(s"database ${s.arg} does not exist"))); Nil
      case "dropDataBase" => dropDataBase(s.arg); Nil
      case "createTableInline" => createTable(s.arg); Nil
      case "dropTable" => dropTable(s.arg); Nil
      case "describeTable" => result = Seq(describe(table(s.arg).schema).getBytes(UTF_8)); Nil
      case "listTables" =>
        val listed = tables.collect { case ((db, name), t) if db == database.sharedPath => (name, describe(t.schema)) }.toIndexedSeq
        define(s.outputs.map(field), Seq(listed.map(_._1), listed.map(_._2)))
      case "tranScan" => define(s.outputs.map(field), TranScan.read(payload, s.outputs.map(field)))
      case "insert" => insert(s.arg.split('|')(0), s.inputs.map(column), column("hash__").values); Nil
      case "from" => scans(s.outputNames.head) = table(s.arg); Nil
      case "col" =>
        val t = scans.getOrElse(s.inputs.headOption.getOrElse(""), fail(s"col:${s.arg} names no table scan"))
        val i = t.schema.schema.fieldNames.indexOf(s.arg)
        if (i < 0) fail(s"table ${t.schema.tableName} has no column ${s.arg}")
        val f = t.schema.schema.fields(i)
        if (s.outputs.map(field).exists(_.dataType != f.dataType)) fail(s"column ${s.arg} is not of type ${s.outputs.mkString}")
        define(Seq(f.copy(name = s.outputNames.headOption.getOrElse(f.name))), Seq(t.rows.map(_(i)).toIndexedSeq))
      case "spout" => define(s.outputs.map(field), Seq((0L until s.arg.toLong).toIndexedSeq))
      case "setLiteralParam" =>
        val Array(name, value) = s.arg.split("\\|", 2)
        literals(name) = value
        Nil
      case "literalParam" =>
        val value = if (s.arg == "CURRENT_TIMESTAMP") System.currentTimeMillis()
          else literals.getOrElse(s.arg, fail(s"literal parameter ${s.arg} is not set")).toLong
        define(Seq(StructField(s.arg, LongType, false)), Seq(IndexedSeq(value)))
      case "tableCard" => define(Seq(StructField(s.arg, LongType, false)), Seq(IndexedSeq(table(s.arg).rows.size.toLong)))
      case "select" =>
        result = Strides.write(s.words.flatMap {
          case Left(w) if w == "select" => Nil
          case Left(w) => Seq(column(w))
          case Right(nested) => run(nested)
        })
        Nil
      case "setDegree" | "end" => Nil
      case op => unsupported(op)
    }

    /** Defines the columns a statement yields under their names. */
    private def define(fields: Seq[StructField], values: Seq[IndexedSeq[Any]]): Seq[Column] = {
      val defined = fields.zip(values).map { case (f, v) => Column(f, v) }
      defined.foreach(c => columns(c.field.name) = c)
      defined
    }
  }

  /** `{createDataBase:shared|local|tablegroup config}` or `{createDataBase:name}` */
  private def createDataBase(arg: String): Unit = {
    val parts = arg.split('|')
    val sharedPath = parts(0)
    if (databases.contains(sharedPath)) fail(s"database $sharedPath already exists")
    val config = new Properties()
    if (parts.length > 2) {
      val in = new FileInputStream(parts(2))
      try config.load(in) finally in.close()
    }
    val db = DataBase(sharedPath, nextId, config.getProperty("name", "defaultTableGroup"),
      config.getProperty("id", "0").toLong, config.getProperty("shards", "1").toInt)
    nextId += 1
    zooKeeper.foreach { case (_, registry) =>
      val tg = db.tableGroupID.toString
      registry.addDatabase(sharedPath, db.name)
      registry.addTableGroup(db.name, tg)
      registry.addTotalNodes(db.name, tg, 1)
      (0 until db.shards).foreach { shard =>
        registry.addShard(db.name, tg, shard)
        registry.addShardReplica(db.name, tg, Array(daemonId))
      }
    }
    // what a directory of this name holds is stale: the database did not exist
    delete(new File(dataDir, sharedPath))
    new File(dataDir, sharedPath).mkdirs()
    databases(sharedPath) = db
    current = Some(db)
  }

  private def dropDataBase(sharedPath: String): Unit = {
    val db = databases.remove(sharedPath).getOrElse(fail(s"database $sharedPath does not exist"))
    tables.keys.filter(_._1 == sharedPath).toList.foreach(tables.remove)
    if (current.contains(db)) current = None
    zooKeeper.foreach { case (curator, _) => curator.deleteRecursively(dbNode(db, curator)) }
    delete(new File(dataDir, sharedPath))
  }

  /** `{createTableInline:"<TableSchema.toSiQLTableSchema>"}` */
  private def createTable(definition: String): Unit = {
    val db = database
    val lines = definition.split("\n")
    val name = lines(0).stripPrefix("Table ").trim
    if (tables.contains((db.sharedPath, name))) fail(s"table $name already exists")
    val schema = try {
      BluSparkCatalog.getSchemaFromString(header(lines(0), nextId, db.tableGroupName, db.tableGroupID) +
        lines.drop(1).map("\n" + _).mkString)
    } catch {
      case e: RuntimeException => fail(s"bad table definition: ${e.getMessage}")
    }
    nextId += 1
    zooKeeper.foreach { case (curator, _) =>
      val node = curator.createTrueSequentialFullPath(dbNode(db, curator) + "/tables", "table", name)
      curator.createNode(node + "/tablegroup", db.tableGroupID.toString)
      (0 until db.shards).foreach(shard => curator.createFullPath(node + "/tableshards/tableshard%03d".format(shard), ""))
    }
    val schemaFile = new File(dataDir, s"${db.sharedPath}/tables/$name/schema.dat")
    schemaFile.getParentFile.mkdirs()
    Files.write(schemaFile.toPath, describe(schema).getBytes(UTF_8))
    tables((db.sharedPath, name)) = new Table(schema)
  }

  private def dropTable(name: String): Unit = {
    val db = database
    tables.remove((db.sharedPath, name)).getOrElse(fail(s"table $name does not exist"))
    zooKeeper.foreach { case (curator, _) =>
      val parent = dbNode(db, curator) + "/tables"
      new ZkUtil().getSequentialChild(curator, parent, name).foreach(t => curator.deleteRecursively(parent + "/" + t))
    }
    delete(new File(dataDir, s"${db.sharedPath}/tables/$name"))
    delete(new File(dataDir, s"${db.sharedPath}/data/$name"))
  }

  /**
   * Keeps the rows of `{insert:table|...}`, after checking them against the table, and
   * grooms them: the rows of each shard (from their hash) go to a new Parquet block of the
   * table, `<dataDir>/<shared path>/data/<table>/s<shard>.t<block>.parquet`.
   */
  private def insert(name: String, values: Seq[Column], hashes: IndexedSeq[Any]): Unit = {
    val t = table(name)
    val given = values.map(c => (c.field.dataType, c.field.nullable))
    val expected = t.schema.schema.fields.toSeq.map(f => (f.dataType, f.nullable))
    if (given != expected) fail(s"the rows do not match table $name: ${given.mkString(",")} for ${expected.mkString(",")}")
    val rows = hashes.indices.map(i => values.map(_.values(i)).toIndexedSeq)
    t.rows ++= rows
    val names = new FileNameManager(t.schema.shardKeySchema)
    val dir = new File(dataDir, s"${database.sharedPath}/data/$name")
    rows.indices.groupBy(i => Math.floorMod(hashes(i).asInstanceOf[Long].toInt, database.shards)).foreach { case (shard, in) =>
      t.blocks(shard) += 1
      val file = names.getGroomFileName("s" + names.getShardIDString(shard), t.blocks(shard)) + ".parquet"
      val writer = new BluSparkParquetFileWriter(new Path(new File(dir, file).getAbsolutePath), t.schema.schema, new Configuration)
      in.foreach(i => writer.writeInternalRow(new GenericInternalRow(rows(i).zip(t.schema.schema.fields).map {
        case (null, _) => null
        case (v: String, _) => UTF8String.fromString(v)
        case (v: Long, f) if f.dataType == TimestampType => v * 1000L
        case (v, _) => v
      }.toArray)))
      writer.close()
    }
  }
}

object StandInEngine {
  private val DATABASES = "/ngp/bluspark/d/databases"
  private val BLOCK_SIZE = 65536
  private val BANK_STRIDE_SIZE = 1024

  /** The text describeTable answers, which BluSparkCatalog.getSchemaFromString parses. */
  def describe(schema: ResolvedTableSchema): String = {
    val lines = new TableSchema(schema.tableName, schema.schema, schema.shardingColumns, schema.pkColumns)
      .toSiQLTableSchema.split("\n")
    header(lines(0), schema.tableID, schema.tableGroupName, schema.tableGroupID) + lines.drop(1).map("\n" + _).mkString
  }

  private def header(table: String, tableID: Long, tableGroupName: String, tableGroupID: Long): String =
    s"$table TableID $tableID TableGroupName $tableGroupName TableGroupID $tableGroupID " +
      s"BlockSize $BLOCK_SIZE BankStrideSize $BANK_STRIDE_SIZE"

  private val types = Map("I1" -> ByteType, "I2" -> ShortType, "I4" -> IntegerType, "I8" -> LongType,
    "DO" -> DoubleType, "DA" -> DateType, "TS" -> TimestampType, "RE" -> FloatType, "BO" -> BooleanType,
    "VS" -> StringType)

  /** The field of a SiQL output, `name!TYPE` (nullable), `name!TYPE[NN]` or `name` (I8[NN]) */
  def field(output: String): StructField = {
    val (name, t) = output.span(_ != '!')
    if (t.isEmpty) return StructField(name, LongType, false)
    val code = t.drop(1).stripSuffix("[NN]")
    StructField(name, types.getOrElse(code, throw new SiQLError(SiQLError.UNSUPPORTED,
      s"the engine stand-in does not handle the SiQL type '$code' of $name")), !t.endsWith("[NN]"))
  }

  private def delete(f: File): Unit = {
    Option(f.listFiles).foreach(_.foreach(delete))
    f.delete()
  }
}

/** Writes result rows as strides, the layout BluMutableRow reads. */
object Strides {
  val STRIDE_SIZE = 65536

  /**
   * Rows back to back, little-endian: for a nullable column a null byte (0 = present)
   * before the value; strings as int32 length and UTF-8 bytes; each stride whole rows.
   */
  def write(columns: Seq[Column]): Seq[Array[Byte]] = {
    val n = columns.headOption.map(_.values.size).getOrElse(0)
    val strides = mutable.ArrayBuffer[Array[Byte]]()
    val stride = new ByteArrayOutputStream()
    (0 until n).foreach { i =>
      val row = ByteBuffer.allocate(rowSize(columns, i)).order(ByteOrder.LITTLE_ENDIAN)
      columns.foreach(c => put(row, c.field, c.values(i)))
      if (stride.size > 0 && stride.size + row.capacity > STRIDE_SIZE) {
        strides += stride.toByteArray
        stride.reset()
      }
      stride.write(row.array)
    }
    if (stride.size > 0) strides += stride.toByteArray
    strides
  }

  private def rowSize(columns: Seq[Column], i: Int): Int = columns.map { c =>
    (if (c.field.nullable) 1 else 0) + (c.field.dataType match {
      case StringType => 4 + Option(c.values(i)).map(_.toString.getBytes(UTF_8).length).getOrElse(0)
      case t => t.defaultSize
    })
  }.sum

  private def put(b: ByteBuffer, field: StructField, value: Any): Unit = {
    if (field.nullable) b.put((if (value == null) 1 else 0).toByte)
    field.dataType match {
      case StringType =>
        val bytes = Option(value).map(_.toString.getBytes(UTF_8)).getOrElse(Array[Byte]())
        b.putInt(bytes.length).put(bytes)
      case _ if value == null => b.position(b.position() + field.dataType.defaultSize)
      case ByteType => b.put(value.asInstanceOf[Byte])
      case BooleanType => b.put((if (value.asInstanceOf[Boolean]) 1 else 0).toByte)
      case ShortType => b.putShort(value.asInstanceOf[Short])
      case IntegerType | DateType => b.putInt(value.asInstanceOf[Int])
      case LongType | TimestampType => b.putLong(value.asInstanceOf[Long])
      case FloatType => b.putFloat(value.asInstanceOf[Float])
      case DoubleType => b.putDouble(value.asInstanceOf[Double])
    }
  }
}

/**
 * Reads a transcan buffer (OLTPContext.InternalRowSerializer, RowBuffer), native byte
 * order: int64 total size - 8, int64 fixed size, int32 n, int32 rows, int32 n, n int64
 * type codes, n int16 levels, n bytes; then the rows: 8-byte hash first, each value then
 * its null byte if nullable, strings as int64 offsets from the buffer's end to an int32
 * length and UTF-8 bytes.
 */
object TranScan {
  private val NULLABLE = 0x200L
  private val GROUP = 0x0DL
  private val codes = Map(1L -> ByteType, 14L -> BooleanType, 2L -> ShortType, 3L -> IntegerType, 4L -> LongType,
    9L -> FloatType, 10L -> DoubleType, 6L -> DateType, 8L -> TimestampType, 12L -> StringType)

  private def fail(msg: String) = throw new SiQLError(SiQLError.FAILED, msg)

  /** The columns of the buffer, checked against the fields that `tranScan` declares. */
  def read(payload: Array[Byte], fields: Seq[StructField]): Seq[IndexedSeq[Any]] = {
    val b = ByteBuffer.wrap(payload).order(ByteOrder.nativeOrder())
    if (payload.length < 28) fail("the transcan buffer is missing")
    val end = b.getLong(0).toInt + 8
    b.position(16)
    val n = b.getInt()
    val nRows = b.getInt()
    b.getInt()
    val typeCodes = (0 until n).map(_ => b.getLong())
    val levels = (0 until n).map(_ => b.getShort())
    b.position(b.position() + n)
    if (levels.exists(_ != 0) || typeCodes.exists(c => (c & 0xFF) == GROUP))
      fail("the engine stand-in keeps only scalar columns, not ARRAY or MAP")
    val given = typeCodes.map(c => StructField("", codes.getOrElse(c & ~NULLABLE, fail(s"unknown type code $c")), (c & NULLABLE) != 0))
    if (given.map(_.dataType) != fields.map(_.dataType))
      fail(s"the transcan buffer holds ${given.map(_.dataType).mkString(",")} where tranScan declares ${fields.map(_.dataType).mkString(",")}")
    val rows = (0 until nRows).map { _ =>
      given.map { f =>
        val v: Any = f.dataType match {
          case ByteType => b.get()
          case BooleanType => b.get() != 0
          case ShortType => b.getShort()
          case IntegerType | DateType => b.getInt()
          case LongType | TimestampType | StringType => b.getLong()
          case FloatType => b.getFloat()
          case DoubleType => b.getDouble()
        }
        if (f.nullable && b.get() != 0) null
        else if (f.dataType == StringType) {
          val at = end + v.asInstanceOf[Long].toInt
          new String(payload, at + 4, b.getInt(at), UTF_8)
        } else v
      }
    }
    fields.indices.map(i => rows.map(_(i)))
  }
}
