/*
 * Sends SiQL statements to database daemons found through a ZooKeeper coordinator, and serializes
 * Spark rows into the binary transcan buffers that insert statements carry. OLTPContext wraps one
 * Database. Its insert methods check each row against the table schema, hash the row to a shard,
 * and build the statement and payload with the implicit OLTPSiQLGenerator and
 * InternalRowSerializer wrappers. They then submit both through insertRowsIntoShard to a daemon
 * serving that shard. Administrative calls (create, open and drop database or table, list tables)
 * go to the master daemon instead. Each client is borrowed from one pool in the companion object
 * and handed back in a finally block, or, for streamed query results, when the iterator reaches
 * its end.
 */
package com.ibm.bluspark.oltp

import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Date, Timestamp}

import com.ibm.bluspark.api.{BluSparkResult, BluSparkClient, ResponseQueue}
import com.ibm.bluspark.catalog.TypeMapping.getBluSparkTypeForSiql
import com.ibm.bluspark.catalog.{BluSparkCatalog, HCatalogClient, ResolvedTableSchema, TableSchema}
import com.ibm.bluspark.common.Logging
import com.ibm.bluspark.coordination.{Daemon, Database, Manager, ZkCoordinator, ZkUtil}
import com.ibm.bluspark.datasource.BluMutableRow
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, types}
import org.apache.spark.unsafe.types.UTF8String

import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.Random

/**
  * OLTP context used to insert data into the Compute Engine catalog
 * @param database parent database
  */
class OLTPContext(database: Database) extends Logging
{
  import OLTPContext._

  /**
   * Exposes the constructor's database so the copy constructor and insertRowsIntoShard can read
   * it.
   */
  protected def getDatabase : Database = database

  /**
   * The copy shares the same Database object but gets its own lazily created coordinator, because
   * the lazy field is per instance.
   */
  def this(ctx: OLTPContext) {
    this(ctx.getDatabase)
  }

  // verify this is actually used by the general Spark code path and then delete it
  protected def verifySchema(schema: types.StructType, row: Row) : Boolean = {
    // The column count is checked before any type. For example, a two-field schema rejects a
    // three-value row outright.
    if(schema.length != row.length) {
      false
    }else{
      // Rows built from bare values, such as Row(1, "a"), carry no schema, so for them only the
      // column count is checked.
      val rowSchema = row.schema
      if( rowSchema == null) {
        true
      } else {
        // Data types are compared position by position while field names and nullability are
        // ignored, so a row whose schema names differ but whose types line up passes.
        schema.iterator.zip(rowSchema.iterator).forall(p => p._1.dataType == p._2.dataType)
      }
    }
  }

  /**
   * Being lazy, the ensemble lookup and the coordinator are created on the first master-daemon
   * call, not when the context is built. dropTable and the companion's methods build their own
   * coordinators instead of using this one.
   */
  protected lazy val zkCoordinator : ZkCoordinator = new Manager(new ZkUtil().getEnsemble).getCoordinator

  def getTable(table : String) : ResolvedTableSchema = {
    // The companion caches resolved schemas per (database, table) pair, so repeated calls return
    // the same shared object, and the shard count assigned just below is rewritten on that shared
    // object on every call.
    val resolvedSchema = OLTPContext.getTable(database.getName(), table)

    //Assign the number of shards in the tgroup
    resolvedSchema.numShards = this.database.getTableGroup(resolvedSchema.tableGroupID.toString).getShardCount
    logDebug("table "+table+" has "+resolvedSchema.numShards +" shards")

    return resolvedSchema
  }

  def getHCatTable(table : String) : ResolvedTableSchema = {
    // A fresh HiveConf and HCatalogClient are built on every call, and nothing fetched on this
    // path enters the companion's schema cache.
    val hcat = new HCatalogClient(new HiveConf())
    val schema = hcat.getResolvedSchemaTableCols(this.database.getName(), table)

    // The schema is assembled from the metastore's resolved columns and its sharding and
    // primary-key column indices, each fetched with a separate client call.
    val resolvedSchema = new ResolvedTableSchema(table,schema,
                hcat.getShardingColIdx(this.database.getName(), table),
                hcat.getPrimaryKeyColIdx(this.database.getName(), table),
                0, table, 0)

    //Assign the number of shards in the tgroup
    resolvedSchema.numShards = this.database.getTableGroup(resolvedSchema.tableGroupID.toString).getShardCount

    return resolvedSchema
  }

  /**
   * Calculates the shard id from the shard hash and the number of shards
   * in the table group.
   * @param shardHash hash computed for the row
   * @param numShards number of shards in the tgroup (shard pool)
   * @return shardId
   */
  protected def defaultShardFunction(shardHash : Int, numShards : Int) : Int = Math.floorMod(shardHash, numShards)

  /**
   * Opens this context's database by its shared path on the master daemon. It returns None on
   * success and the daemon's error wrapped in an OLTPError otherwise.
   */
  def openDatabase(): Option[OLTPError] =
  {
    // This is where the lazy coordinator is first touched if no earlier call did so.
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      logDebug("database: " + database)
      val sharedPath = database.getSharedPath
      val siqlString: String = "{openDataBase:" + sharedPath + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      // Administrative statements carry an empty payload, and the same argument pattern is used by
      // every master-daemon call in this file.
      val result: BluSparkResult = client.request(siqlString, 0, Array[Byte](), -1L)
      // A non-zero errorCode means failure, and it is formatted as "(errorCode:N) message", the
      // same way as in the other administrative calls.
      if (result.errorCode != 0) {
        logError("unable to open database: " + result.errMsg)
        Some(new OLTPError("(errorCode:" + result.errorCode + ") " + result.errMsg))
      }
      else
        None
    } finally {
      // The client goes back to the pool whether the request returns normally or throws.
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
    * Insert a single row of data (synchronously)
    */
  def insert(tableSchema: ResolvedTableSchema, row: Row): InsertResult = {

    // The check runs before hashing, so a mismatched row throws instead of producing a failed
    // InsertResult.
    if( !verifySchema(tableSchema.schema, row) )
      throw new RuntimeException(s"Schema mismatch: ${tableSchema.schema} vs. ${row}")

    //get shardHash for the row
    val shardHash = tableSchema.computeShard(row)
    //get the shard from feedByte and number of shards in row
    val shard = defaultShardFunction(shardHash, tableSchema.numShards)

    //Generate siql statement and collect row data
    val siql = tableSchema.generateSiQLInsertStatement()
    // The shard hash is used twice: it picks the shard and is also written as the first eight
    // bytes of the row's fixed portion.
    val payload = tableSchema.generateTranscanBufferForOneRow(row, shardHash)

    // Daemon error codes come back as Right(FailedInsert). Exceptions from the daemon lookup, the
    // connection or the request propagate to the caller.
    val result = insertRowsIntoShard(shard, siql, 1, payload, tableSchema)
    new InsertResult(result, this, siql, tableSchema, 1.0)
  }

  /**
    * Insert a single row of data asynchronously
    */
  def insertAsync(tableSchema: ResolvedTableSchema, row: Row): Future[InsertResult] = {

    // Schema mismatches throw on the calling thread before any Future exists, so they never appear
    // as a failed Future.
    if( !verifySchema(tableSchema.schema, row) )
      throw new RuntimeException(s"Schema mismatch: ${tableSchema.schema} vs. ${row}")

    //get shardHash for the row
    val shardHash = tableSchema.computeShard(row)
    //get the shard from feedByte and number of shards in row
    val shard = defaultShardFunction(shardHash, tableSchema.numShards)

    //Generate siql statement and collect row data
    val siql = tableSchema.generateSiQLInsertStatement()

    // Payload serialization and the network call run on the global execution context. An exception
    // in either fails the returned Future instead of producing a FailedInsert.
    Future {
      val payload = tableSchema.generateTranscanBufferForOneRow(row, shardHash)
      insertRowsIntoShard(shard, siql, 1, payload, tableSchema)
    } map {result: Either[SuccessfulInsert, FailedInsert] =>
      new InsertResult(result, this, siql, tableSchema, 1.0)
    }
  }

  /**
   * Inserts rows through shard-specific batch buffers. Errors returned while
   * adding rows are not checked; the result of the final flush is returned,
   * or else the error of a row that does not match the schema.
   */
  @deprecated
  def batchInsert(tableSchema: ResolvedTableSchema,
                  rows: Iterator[Row]): Option[OLTPError] = {
    // One statement text is built for the whole batch, since it depends only on the schema.
    val siql = tableSchema.generateSiQLInsertStatement()

    val insertBuffer = new BatchInsertBuffer(tableSchema, siql)

    //Shards could be called in any order, so need to keep separate Blusparkd instances
    //for each shard
    val blusparkdForShard = mutable.Map[Int, BluSparkClient]()
    // Only the most recent mismatch is kept, and matching rows are still inserted.
    var mismatch: Option[OLTPError] = None
    try {
      while (rows.hasNext) {
        val row = rows.next()

        if( verifySchema(tableSchema.schema, row) ) {
          val shardHash = tableSchema.computeShard(row)
          val shard = defaultShardFunction(shardHash, tableSchema.numShards)
          // The getOrElse block runs only when the shard has no client yet, so each shard's daemon
          // is looked up and connected once per call.
          val blusparkd = blusparkdForShard.getOrElse(shard, {
            val (hostname, port) = OLTPContext.getAnyActiveDeamonForShard(database.getName(), tableSchema.tableGroupID, shard)
            val d = OLTPContext.getClientConnection(hostname, port)
            blusparkdForShard.put(shard, d)
            d
          })
          // The row goes into the shard-specific buffer tied to this shard's client. The result of
          // add is not examined.
          insertBuffer.add(blusparkd, row, shardHash)
        }else{
          // A mismatched row is skipped rather than thrown, so it never reaches any buffer.
          mismatch = Option(OLTPError(s"Schema Mismatch: ${tableSchema.schema} vs ${row}"))
        }
      }
      // An error from the final flush takes precedence over a schema mismatch. None is returned
      // only when the flush succeeds and every row matched.
      insertBuffer.flush() orElse mismatch
    } finally {
      // Every per-shard client goes back to the pool, even when an exception escapes the loop.
      blusparkdForShard.foreach({ case (shard, d) =>
        OLTPContext.returnClientConnection(d)
      })
    }
  }

  /**
   * Calls batchInsertAsyncWithHash with the table's shard hash function.
   */
  def batchInsertAsync(tableSchema: ResolvedTableSchema,
                       rows: IndexedSeq[Row],
                       shardFailureProbability: Double = 0.0) : Future[InsertResult] = {
    // Passing computeShard means both shard routing and the hash stored in each payload row come
    // from the table's own hash.
    batchInsertAsyncWithHash(tableSchema,
                             rows,
                             tableSchema.computeShard(_),
                             shardFailureProbability)
  }

  /**
    * Asynchronously insert multiple rows of data, distributing rows to their
    * respective shards.
    *
    * One insert statement is submitted per shard concurrently; the per-shard
    * results are reduced into a single InsertResult returned as a Future.
    */
  def batchInsertAsyncWithHash(tableSchema: ResolvedTableSchema,
                               rows: IndexedSeq[Row],
                               shardHashFunction: (Row) => Int,
                               shardFailureProbability: Double = 0.0) : Future[InsertResult] = {

    // These two buffers run parallel to rows by index. They are filled in the first pass so the
    // distribution pass below does not rehash.
    val shardHashes = new ArrayBuffer[Int](rows.length)
    val shardIDs = new ArrayBuffer[Int](rows.length)
    // Per-shard row counts are gathered first so each shard's buffer can be created with exactly
    // its capacity.
    val numRowsPerShard = mutable.Map[Int, Int]()

    //Compute shard hash and id for each row to get the count of rows per shard
    //to allocate shard-specific mini buffers.
    rows.foreach{ row =>
      // A single mismatched row aborts the whole batch synchronously, before any row is copied or
      // sent.
      if( !verifySchema(tableSchema.schema, row) ) {
        throw new RuntimeException(s"Schema mismatch: ${tableSchema.schema} vs. ${row}")
      }else {
        val shardHash = shardHashFunction(row)
        // floorMod keeps the id in [0, numShards) even for negative hashes. For example, hash -7
        // with 4 shards gives shard 1, where -7 % 4 would give -3.
        val shard = defaultShardFunction(shardHash, tableSchema.numShards)
        shardHashes += shardHash
        shardIDs += shard
        // For example, shard ids 2, 0, 2 leave the map as {2 -> 2, 0 -> 1}.
        numRowsPerShard.put(shard, numRowsPerShard.getOrElse(shard, 0) + 1)
      }
    }

    //Allocate size-specific mini buffers for mapped rows
    val miniBuffers = mutable.Map[Int, ArrayBuffer[Row]]()
    numRowsPerShard.keys.foreach{ shard =>
      // Each buffer's initial capacity equals its shard's row count.
      miniBuffers.update(shard, new ArrayBuffer[Row](numRowsPerShard(shard)))
    }
    // The counts have served their purpose, so the map is emptied and reused as a per-shard
    // counter in the next pass.
    numRowsPerShard.clear()

    //Distribute row into shard-specific mini buffers
    //and calc the next item position in shard array
    rows.zipWithIndex.foreach{ case(row, idx) =>
      // The shard id comes from the first pass by row index, so the hash function is not called
      // here.
      val shardId = shardIDs(idx)

      val pos = numRowsPerShard.getOrElse(shardId, 0)
      numRowsPerShard.put(shardId, pos + 1)

      //make a copy of the original, as it could be mutable Row
      val buffer = miniBuffers(shardId)
      // The copies are made on the calling thread, before any Future reads the rows.
      buffer += row.copy
    }

    // All shard futures share this one statement text.
    val siql = tableSchema.generateSiQLInsertStatement

    //create a list of futures, one per shard, each issuing one insert
    //statement with the shard-specific payload; a failing shard is
    //reported as a FailedInsert
    val shardFutures: List[Future[Either[SuccessfulInsert, FailedInsert]]] =
      // Only shards that received rows have buffers, so no request goes to an empty shard. An
      // empty rows sequence gives an empty list here.
      miniBuffers.toList.map{ case(shardId, shardRows) =>
        // Building the buffer can throw, for example on a null in a non-nullable column. Such an
        // exception fails this Future and so the whole fold, because the try below wraps only the
        // map stage.
        Future {
          (shardId, generateTranscanBufferFromRows(shardRows,
            tableSchema,
            shardHashFunction))
        }.map { case(id, transcanBuffer) =>
          try {
            //inject a fault for testing purposes with shardFailureProbability
            if(shardFailureProbability > 0.0 &&
              Random.nextDouble() < shardFailureProbability)
              // The fault is thrown inside the try, so it is caught below and reported like a real
              // shard failure.
              throw new RuntimeException(s"injected fault shard ${id}")

            // The shard id travels through the tuple from the previous stage and equals the
            // shardId being mapped.
            insertRowsIntoShard(id, siql, shardRows.size, transcanBuffer, tableSchema)
          }
          catch {
            case err: Exception =>
              // Injected faults and exceptions from the daemon lookup or the request become a
              // failed shard. That shard keeps its row count and serialized payload.
              Right(FailedInsert(List(FailedShard(shardId, shardRows.size, transcanBuffer, err.getMessage))))
          }
        }
      }

    // Folded from an empty success, so an empty rows sequence gives a successful insert of 0 rows.
    Future.fold(shardFutures)(Left(SuccessfulInsert(0, 0)) : Either[SuccessfulInsert, FailedInsert]){(x : Either[SuccessfulInsert, FailedInsert],
                                 y : Either[SuccessfulInsert, FailedInsert]) =>
      (x, y) match {
        //if both inserts are successful, then check latencies and
        //return the sum of rows inserted, max latency and return
        //a SuccessfulInsert wrapped inside "left"
        //Note the latency calculation, as we execute concurrently, the total latency
        //is equal to the latency of the longest insert, not the sum of all latencies,
        //so to find the total latency of the concurrent inserts, we find the max latency
        case (Left(a), Left(b)) =>
          // For example, shards with 10 rows in 40 ms and 5 rows in 70 ms fold to a success of 15
          // rows in 70 ms.
          Left(SuccessfulInsert(
            a.numRows + b.numRows,
            if(b.latencyMs > a.latencyMs) b.latencyMs else a.latencyMs))

        //if either is a failure, e.g. left is success and right a failure or
        //vise versa or both are failures, return new FailedInsert aggregating
        //the failed shards from a and/or b wrapped inside "right"
        case (Left(_), Right(b)) => Right(FailedInsert(b.failedShards))
        // Once any shard has failed, the successes are dropped: only failed shards are carried
        // forward, so the final FailedInsert lists every failed shard and nothing about successful
        // ones.
        case (Right(a), Left(_)) => Right(FailedInsert(a.failedShards))
        case (Right(a), Right(b)) =>
          Right(FailedInsert(a.failedShards ++ b.failedShards))
    }} map { f =>
      // The injection probability is forwarded along with the statement and schema into the
      // result.
      new InsertResult(f, this, siql, tableSchema, shardFailureProbability)
    }
  }

  /**
   * Latency is measured from before the daemon lookup to after the response, so shard lookup and
   * connection time are included. The millisecond difference is truncated to Int.
   */
  private[oltp] def insertRowsIntoShard(shardId: Int,
                                        siql: String,
                                        numRows: Int,
                                        transcanBuffer: Array[Byte],
                                        tableSchema: ResolvedTableSchema) :
  Either[SuccessfulInsert, FailedInsert] = {

    val startTime = System.currentTimeMillis()

    // The shard cache chooses a daemon for the (database name, table group, shard) triple.
    val (hostname, port) = OLTPContext.getAnyActiveDeamonForShard(getDatabase.getName(), tableSchema.tableGroupID, shardId)
    val blusparkd = OLTPContext.getClientConnection(hostname, port)
    try {
      // An exception from the request propagates to the caller, and the finally block still
      // returns the client.
      val response = blusparkd.request(siql, 0, transcanBuffer, -1L)

      //a non-zero error code marks the whole shard as failed
      if (response.errorCode != 0) {
        Right(FailedInsert(List(FailedShard(shardId, numRows, transcanBuffer, s"(errorCode:${response.errorCode}) ${response.errMsg}"))))
      }else {
        val endTime = System.currentTimeMillis()
        // For example, a start at 1000 ms and an end at 1045 ms record a latency of 45 ms for
        // numRows rows.
        Left(SuccessfulInsert(numRows, (endTime - startTime).toInt))
      }
    } finally {
      // The client is returned on both the error-code path and the success path.
      OLTPContext.returnClientConnection(blusparkd)
    }
  }

  /**
   * The shard hash function is called again for every row here, so it must return the same value
   * it gave when the rows were routed to this shard.
   */
  private def generateTranscanBufferFromRows(rows: IndexedSeq[Row],
                                             tableSchema: ResolvedTableSchema,
                                             shardHashFunction: (Row) => Int): Array[Byte] = {
    // The buffer is sized from the same rows before any of them are written.
    val bufferSize = tableSchema.calculateTranscanBufferSize(rows)
    val rowBuffer = new RowBuffer(tableSchema, bufferSize)
    rows.foreach { row =>
      rowBuffer.add(row, shardHashFunction(row))
    }
    // prepareToSend runs before the bytes are taken, so whatever it completes in the buffer is in
    // the returned array.
    rowBuffer.prepareToSend
    // The whole backing array of the row buffer is returned as the payload.
    rowBuffer.buff.array
  }

  /**
   * Creates a table on the master daemon from the schema's SiQL text and reports a daemon error as
   * an OLTPError after logging it.
   */
  def createTable(tableSchema: TableSchema): Option[OLTPError] = {
    logDebug("getting master daemon from ZooKeeper")
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      // The schema text is placed inside double quotes within the createTableInline statement.
      val siqlString: String = ("{createTableInline:\"" + tableSchema.toSiQLTableSchema) + "\"}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result = client.request(siqlString, 0, Array[Byte](), -1L)
      if (result.errorCode != 0) {
        val err = "(errorCode:" + result.errorCode + ") " + result.errMsg
        logError(err)
        // The same formatted message is both logged and returned.
        Some(OLTPError(err))
      }
      else
        None
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
   * The local zkCoordinator shadows the lazy field, so each call builds a new Manager and
   * coordinator.
   */
  def dropTable(tableName: String): Option[OLTPError] = {
    logDebug("getting master daemon from ZooKeeper")
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      // Unlike createTable, the table name goes into the statement without quotes.
      val siqlString: String = "{dropTable:" + tableName + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result = client.request(siqlString, 0, Array[Byte](), -1L)
      if (result.errorCode != 0)
        // A daemon error is returned without being logged.
        Some(OLTPError("(errorCode:" + result.errorCode + ") " + result.errMsg))
      else
        None
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
    *
    * @return list of tables
    */
  def listTables(): Iterator[String] = {

    // The listing query runs on the master daemon.
    logDebug("getting master daemon from ZooKeeper")
    val daemon = zkCoordinator.getMasterDaemon
    logDebug(s"got master replica daemon node from ZK: ${daemon}")

    // The statement selects one string column, tableName, and ends with an end marker.
    val siql = s"{tableName!VS:= listTables}{select tableName}{end}"
    // The schema must list the selected columns in the same order, because values are read back by
    // position (index 0 below).
    val schema = StructType(List(
      StructField("tableName", StringType, true)
    ))

    // The request is sent here, eagerly, so a daemon error throws a RuntimeException from
    // listTables itself.
    val iter: Iterator[InternalRow] = getDataIteratorFromSiQL(daemon, siql, schema)

    // The mapping is lazy, and the connection goes back to the pool only when hasNext reaches the
    // end of the stream. Callers must drain the iterator to release it.
    iter.map(i => i.getUTF8String(0).toString())
  }

  /**
   * Re-reads the shard count from the table group and writes it into the given schema object
   * before returning it. Callers sharing that object through the cache see the new value.
   */
  def getNumShards(schema : ResolvedTableSchema) : Int = {
    schema.numShards  = this.database.getTableGroup(schema.tableGroupID.toString).getShardCount
    schema.numShards
  }

  /**
    * list tables and schema
    */
  def listTablesAndSchemas(): Iterator[(String, ResolvedTableSchema)] = {

    logDebug("getting master daemon from ZooKeeper")
    val daemon = zkCoordinator.getMasterDaemon
    logDebug(s"got master replica daemon node from ZK: ${daemon}")

    // The detailed listing returns the table name and its schema text as two string columns, in
    // that order.
    val siql = s"{tableName!VS,schema!VS:= listTables:detail}{tableName schema select}{end}"
    val schema = StructType(List(
      StructField("tableName", StringType, true),
      StructField("schema", StringType, true)
    ))

    // As in listTables, the request is sent and checked before this method returns.
    val iter: Iterator[InternalRow] = getDataIteratorFromSiQL(daemon, siql, schema)

    // Each schema string is parsed only when its row is consumed, so a parse failure surfaces from
    // next() rather than from this call.
    iter.map { i =>
      (i.getUTF8String(0).toString(),
        BluSparkCatalog.getSchemaFromString(i.getUTF8String(1).toString()))
    }
  }

  /**
   * Returns an iterator over the rows produced by the SiQL statement on the
   * given daemon. The connection goes back to the pool once the end of the stream is reached.
   */
  def getDataIteratorFromSiQL(daemon: Daemon, siql: String, schema: types.StructType): Iterator[InternalRow] = {

    // Building the iterator borrows a client and sends the request immediately, so request errors
    // surface in the caller of getDataIteratorFromSiQL.
    new Iterator[InternalRow]() {
      // Guards close so the client is returned to the pool at most once.
      private var closed: Boolean = false
      // Set only by requestData, when the response queue has no further replies.
      private var endReached: Boolean = false
      // Tracks whether the current stride's first row has been handed out. A freshly set buffer is
      // treated as already positioned on its first row.
      private var headConsumed: Boolean = false
      private val hostname = daemon.getHostname
      private val port = daemon.getPort

      private val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
      // The second argument is 1 here, while every insert and administrative request in this file
      // passes 0.
      private val result: BluSparkResult = client.request(siql, 1, Array[Byte](), -1L)
      // On error the client goes back at once and the exception leaves the constructor, so no
      // iterator is returned.
      if (result.errorCode != 0) {
        OLTPContext.returnClientConnection(client)
        throw new RuntimeException(result.errMsg)
      }

      // Field initializers run in order, so responseIterator and mutableRow must be defined before
      // the requestData call below reads them.
      private val responseIterator: ResponseQueue = result.iterator()
      private val mutableRow = new BluMutableRow(schema)
      // The first stride is fetched while the iterator is built. An empty response sets endReached
      // at once, so hasNext is false from the start, and releases the client.
      private val (buffer, start, len) = requestData(schema)
      if (buffer != null) {
        mutableRow.setBuffer(buffer, start, len);
        headConsumed = false
      }
      else
        close()

      // Takes the next reply from the response queue and returns its stride as a buffer that
      // starts at offset 0 and spans all its bytes. An exhausted queue returns (null, 0, 0) and
      // sets endReached.
      private def requestData(schema: types.StructType): (ByteBuffer, Int, Int) = {
        if (responseIterator.hasNext) {
          val queryReply = responseIterator.next().getQueryReply()
          // The stride bytes are copied into a new array, so the buffer does not depend on the
          // reply object after this.
          val buffer = new Array[Byte](queryReply.getStride().size())
          queryReply.getStride().copyTo(buffer, 0)
          val stride = ByteBuffer.wrap(buffer)
          // ByteBuffer.wrap defaults to big-endian, so little-endian order is set explicitly for
          // the stride data.
          stride.order(ByteOrder.LITTLE_ENDIAN)
          (stride, 0, stride.remaining())
        }
        else {
          endReached = true
          (null, 0, 0)
        }
      }

      // The buffer is refilled only after the current row has been handed out and the cursor has
      // no more rows. Reaching the end returns the client to the pool.
      override def hasNext(): Boolean = {
        // Once the end is reached, no further replies are requested.
        if (!endReached) {
          // A refill happens only when the first row was handed out and the cursor has no rows
          // left. Calling hasNext repeatedly between next calls therefore fetches nothing.
          if (headConsumed && !mutableRow.hasMoreRows) {
            val (buffer, start, len) = requestData(schema)
            if (buffer == null)
              close()
            else {
              mutableRow.setBuffer(buffer, start, len)
              headConsumed = false
            }
          }
        }
        // The result is the negation of endReached, so a refill that hits the end of the queue
        // turns the answer false in the same call.
        !endReached
      }

      // The one BluMutableRow instance is returned on every call and repositioned in place, not
      // copied.
      override def next(): InternalRow = {
        if (endReached)
          throw new NoSuchElementException("End of stream")
        if (headConsumed) {
          // next never loads a new stride itself. If the cursor is exhausted it throws even when
          // more replies remain, so each next must be preceded by hasNext.
          if (!mutableRow.advanceCursorSuccessful())
            throw new NoSuchElementException("End of stream")
        }
        else
          // The first call after a buffer is loaded returns the row already under the cursor
          // without advancing.
          headConsumed = true
        mutableRow
      }

      // Being idempotent, close can be reached from both the constructor and hasNext without
      // returning the client twice.
      private def close(): Unit = {
        if (!closed) {
          OLTPContext.returnClientConnection(client)
          closed = true
        }
      }
    }
  }
}

/**
 * Holds state shared by every context in the JVM: the schema cache, the client pool and the
 * shard-to-daemon cache. It also provides the database-level calls that need no context.
 */
object OLTPContext extends Logging {

  // cached schemas are not invalidated when a table changes its definition
  private val schemaCache : mutable.Map[Tuple2[String,String], ResolvedTableSchema ]= mutable.Map[Tuple2[String,String],ResolvedTableSchema]()
  /**
   * One pool serves all contexts and threads. Every getClientConnection call must be paired with
   * returnClientConnection.
   */
  private val connectionPool : UnlimitedConnectionPool = new UnlimitedConnectionPool()
  /**
   * Shard-to-daemon lookups for every insert path go through this single cache.
   */
  private val shardCache : CoordinatorCache  = new CoordinatorCache()

  /**
   * Creates a database from shared path, local path and configuration file. Unlike the instance
   * calls, a daemon error throws a RuntimeException instead of returning an OLTPError.
   */
  def createDatabase(
                      sharedPath: String,
                      localPath: String,
                      dbConfigFile: String) : OLTPContext = {
    logDebug("getting master daemon from ZooKeeper")
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      // The three values are joined with '|' inside one createDataBase statement.
      val siqlString: String = "{createDataBase:" + sharedPath + "|" + localPath + "|" + dbConfigFile + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result: BluSparkResult = client.request(siqlString, 0, Array(), -1L)
      if (result.errorCode != 0) {
        throw new RuntimeException("(errorCode:" + result.errorCode + ") " + result.errMsg)
      }
      else {
        // a coordinator fetched before the request need not list the new database
        val databases : Array[Database] = new Manager (new ZkUtil().getEnsemble).getCoordinator.getDatabases.filter(_.getSharedPath == sharedPath)
        // sys.error throws a RuntimeException. If several databases share the path, the first is
        // used.
        if (databases.length == 0)
          sys.error("no database entry found in ZooKeeper")
        val database : Database = databases.head
        // Returning from inside try still runs the finally block, so the client goes back before
        // the context reaches the caller.
        return new OLTPContext(database)
      }
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
   * Creates a database by name alone, then finds its coordinator entry by name instead of by
   * shared path.
   */
  def createDatabase(
                      dbName: String) : OLTPContext = {

    logDebug("getting master daemon from ZooKeeper")
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      val siqlString: String = "{createDataBase:" + dbName + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result: BluSparkResult = client.request(siqlString, 0, Array(), -1L)
      if (result.errorCode != 0) {
        throw new RuntimeException("(errorCode:" + result.errorCode + ") " + result.errMsg)
      }
      else {
        // A fresh coordinator is built here as well, so the database just created can be listed.
        val databases : Array[Database] = new Manager (new ZkUtil().getEnsemble).getCoordinator.getDatabases.filter(_.getName == dbName)
        if (databases.length == 0)
          sys.error("no database entry found in ZooKeeper")
        val database = databases.head
        return new OLTPContext(database)
      }
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
   * Opens a database by shared path without needing a context. It follows the same request and
   * error pattern as the instance openDatabase.
   */
  def openDatabase(sharedPath: String) : Option[OLTPError]= {
    logDebug("getting master daemon from ZooKeeper")
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)

    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      val siqlString: String = "{openDataBase:" + sharedPath + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result: BluSparkResult = client.request(siqlString, 0, Array(), -1L)
      if (result.errorCode != 0) {
        logError("unable to open database: " + result.errMsg)
        Some(new OLTPError("(errorCode:" + result.errorCode + ") " + result.errMsg))
      }
      else
        None
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
   * Drops the database at the shared path and returns the daemon error, if any, as an OLTPError.
   */
  def dropDatabase(sharedPath: String) : Option[OLTPError] = {
    logDebug("getting master daemon from ZooKeeper")
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val daemon = zkCoordinator.getMasterDaemon
    logDebug("got master replica daemon node from ZK: " + daemon)
    val hostname = daemon.getHostname
    val port = daemon.getPort
    logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
    val client: BluSparkClient = OLTPContext.getClientConnection(hostname, port)
    try {
      val siqlString: String = "{dropDataBase:" + sharedPath + "}"
      logDebug("submitting SiQL statement: " + siqlString)
      val result: BluSparkResult = client.request(siqlString, 0, Array(), -1L)
      if (result.errorCode != 0)
        Some(new OLTPError("(errorCode:" + result.errorCode + ") " + result.errMsg))
      else
        None
    } finally {
      OLTPContext.returnClientConnection(client)
    }
  }

  /**
   * The getOrElse default runs only on a cache miss, and a failed lookup is not cached, so the
   * next call retries it.
   */
  private def getTable(dbName : String, tableName : String) : ResolvedTableSchema =  {
    schemaCache.getOrElse( (dbName, tableName),
                             {
                               try {
                                 // The catalog lookup receives only the table name. The database
                                 // name serves only as part of the cache key.
                                 val ts = BluSparkCatalog.getSchema(tableName)
                                 schemaCache.put((dbName, tableName),ts)
                                 ts
                               } catch {
                                 case e : Exception => {
                                   // Only the original message is kept, so the new exception
                                   // carries no cause.
                                   var msg = "Schema information is not avaiable: " + e.getMessage + "\n"
                                   throw new Exception(msg)
                                 }
                               }
                             }
    )
  }

  /**
   * The table group id is converted to a string for the cache lookup, and a failed lookup
   * propagates as an exception.
   */
  @throws(classOf[Exception])
  def getAnyActiveDeamonForShard(dbID : String, tableGroupID : Long, shard : Int): Tuple2[String, Int] = {
    logDebug("getAnyActiveDeamonForShard(dbID: " + dbID + ", tableGroupID: " + tableGroupID+ " , shard: " + shard);
    shardCache.getAnyActiveDaemonForShard(dbID, tableGroupID.toString(), shard)
  }

  /**
   * Hands out a pooled client for host and port. The caller owns it until returning it through
   * returnClientConnection.
   */
  def getClientConnection(hostname: String,
                          port: Int): BluSparkClient = {
    connectionPool.getNextConnection(hostname, port)
  }

  def returnClientConnection(client: BluSparkClient): Unit = {
    connectionPool.returnConnection(client)
  }

  /**
   * Prints the pool's own string form to standard output rather than to the log.
   */
  def showConnectionPoolStats() : Unit = {
    println(connectionPool.toString());
  }

  // Opens the database as a side effect; the result of openDatabase() is ignored.
  def getTXContext(dbName : String) : OLTPContext = {
    openDatabase(dbName)

    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    // A new coordinator resolves the database by name after the open request.
    val database : Database = zkCoordinator.getDatabase(dbName)
    new OLTPContext(database)
  }

  /**
   * Works only when exactly one database is registered. Zero or several both throw through
   * sys.error.
   */
  def getTXContext(): OLTPContext = {
    val zkCoordinator = new Manager (new ZkUtil().getEnsemble).getCoordinator
    val databases = zkCoordinator.getDatabases
    if (databases.length == 0)
      sys.error("no database found in ZooKeeper")
    if (databases.length == 1)
      return new OLTPContext(databases.head)
    else
      sys.error("ambiguous request, more >1 databases registered in ZooKeeper")
  }

  /**
   * Closes every pooled connection. Later calls still borrow from the same pool object.
   */
  def cleanUp() : Unit = {
    connectionPool.closeAllConnections()
  }

  /**
    * Adds a method to generate the SiQL INSERT statement for a table schema.
    */

  implicit class OLTPSiQLGenerator(val schema : TableSchema) {

    /**
     * For columns id and name this yields "{hash__!I8,id_!T1,name_!T2:=
     * tranScan:TS}\n{insert:tbl|0|log id_ name_}", where T1 and T2 are the type strings from
     * getBluSparkTypeForSiql.
     */
    def generateSiQLInsertStatement() : String = {

      val siql : StringBuilder = new StringBuilder

      siql.append("{")
      // The hash column comes first, matching the eight-byte hash at the start of every fixed row
      // and the leading LongType entry in the buffer header.
      siql.append("hash__!I8,")
      schema.schema.foreach {
        f => siql.append(f.name + "_" ).append("!").append(getBluSparkTypeForSiql(f.dataType, f.nullable)).append(",")
      }
      // Removes the trailing comma. With an empty schema it removes the comma after hash__!I8,
      // leaving "{hash__!I8:= tranScan:TS}".
      siql.deleteCharAt(siql.length-1)
      siql.append(":= tranScan:TS}\n")
      siql.append("{insert:").append(schema.tableName)
      siql.append("|0|log")
      // The insert column list repeats the suffixed names in schema order and leaves out the hash
      // column.
      schema.schema.foreach {f => siql.append(" ").append(f.name + "_")}
      siql.append("}")

      siql.toString()
    }

  }

  /**
    * Adds methods to serialize rows into transcan buffers.
    */

  implicit class InternalRowSerializer(val schema : TableSchema) {

    /**
     * An implicit class wrapper is built at each conversion, so these values are recomputed on
     * every call made through it, and an unsupported column type throws as soon as the wrapper is
     * built.
     */
    val varPortionHeaderSize = 8
    /**
     * The extra code is for the hash column.
     */
    val numTypeCodes = countTypeCodes + 1
    /**
     * Mirrors headerGenerationHelp: 28 bytes for two longs and three ints, then one long, one
     * short and one byte per code. Two plain columns give 3 codes and 28 + 24 + 6 + 3 = 61 bytes.
     */
    val fixVarHeaderSize = 28 + 8*numTypeCodes + 2*numTypeCodes + 1*numTypeCodes
    /**
     * Holds the indices of string, array and map columns in schema order. Their data lives in the
     * variable portion at the buffer's end.
     */
    val varColumns = (0 until schema.schema.length) filter {i =>
      val dt = schema.schema.fields(i).dataType
      dt == StringType || dt.isInstanceOf[ArrayType] || dt.isInstanceOf[MapType]
    }
    /**
     * Holds the per-row size of the fixed portion, the same for every row of this schema.
     */
    val fixPortionSize = getAlignedRowSize

    /**
     * For (Int nullable, String not null) rows holding "ab" and "xyz", the size is 61 header + 8 +
     * 2 * 21 fixed + (2 + 4) + (3 + 4) variable = 124 bytes.
     */
    def calculateTranscanBufferSize(rows: Iterable[Row]): Int = {
      val totalFixPortionSize = fixVarHeaderSize + varPortionHeaderSize + rows.size * fixPortionSize
      var bufferSize = totalFixPortionSize
      rows.foreach (row => bufferSize +=  varPortitionSize(row))
      bufferSize
    }

    /**
     * Sums the variable-portion bytes of every variable column in one row. A null in a nullable
     * column adds nothing.
     */
    def varPortitionSize(row: Row): Int = {
      var len: Int = 0
      varColumns.foreach { i =>
        val field = schema.schema.fields(i)
        val dt = field.dataType
        // Only the three variable kinds need cases, since varColumns holds no other types.
        len += (dt match {
          case StringType =>
            varPortitionSizeForComplexElements(dt, row.getString(i), field.nullable)
          case ArrayType(_, _) =>
            varPortitionSizeForComplexElements(dt, row.getSeq(i), field.nullable)
          case MapType(_, _, _) =>
            varPortitionSizeForComplexElements(dt, row.getMap(i), field.nullable)
        })
      }
      len
    }

    /**
     * Returns the bytes one value needs in the variable portion: a string needs its UTF-8 length
     * plus a four-byte length, so "héllo" needs 6 + 4 = 10.
     */
    private def varPortitionSizeForComplexElements[T](dt: DataType, element: T, nullable: Boolean): Int = {
      var len: Int = 0
      dt match {
        case StringType =>
          if (!nullable && element == null)
            throw new RuntimeException("unsupported null for non-nullable column of type " + dt.toString)
          // Given the throw above, this test is true exactly when the element is not null.
          if (!nullable || nullable && element != null) {
            val ee = element.asInstanceOf[String]
            len += UTF8String.fromString(ee).getBytes.size + 4
          }
        case ArrayType(et: DataType, containsNull: Boolean) =>
          if (!nullable && element == null)
            throw new RuntimeException("unsupported null for non-nullable column of type " + dt.toString)
          if (!nullable || nullable && element != null) {
            // Only the width is used below. Each element takes a fixed slot of that width plus one
            // null byte when containsNull is set.
            var elementSize: (Int, Int) = getWidthAlignmentForType(et)
            var alignment = elementSize._2
            var colWidth = elementSize._1
            var classificationWidth = 0;
            if (containsNull == true) {
              classificationWidth = 1;
            }
            val ee = element.asInstanceOf[scala.collection.Seq[_]]
            // Covers the four-byte count plus every element slot. For example, array<int> with
            // containsNull and 3 elements takes 4 + 3 * (4 + 1) = 19 bytes.
            len += (4 + ee.length * (colWidth + classificationWidth))
            for (i <- 0 until ee.length) {
              // Nested variable data is added per element. ["a", "bc"] as array<string> takes 4 +
              // 2 * 8 + 5 + 6 = 31 bytes.
              len += varPortitionSizeForComplexElements(et, ee(i), containsNull)
            }
          }
        case MapType(kt: DataType, vt: DataType, vcn: Boolean) =>
          if (!nullable && element == null)
            throw new RuntimeException("unsupported null for non-nullable column of type " + dt.toString)
          if (!nullable || nullable && element != null) {
            var keySize: (Int, Int) = getWidthAlignmentForType(kt)
            var valueSize: (Int, Int) = getWidthAlignmentForType(vt)
            var keyAlignment = keySize._2
            var keyWidth = keySize._1
            var valueAlignment = valueSize._2
            var valueWidth = valueSize._1
            var classificationWidth = 0;
            if (vcn == true) {
              classificationWidth = 1;
            }
            val ee = element.asInstanceOf[scala.collection.immutable.Map[_, _]]
            // For map<string,int> without null values, {"a" -> 1, "bc" -> 2} takes 4 + 2 * (8 + 4)
            // = 28 bytes here, plus 5 and 6 for the key strings: 39 in all.
            len += (4 + ee.size * (keyWidth + valueWidth + classificationWidth))
            ee.foreach(e => {
              // Keys are sized as non-nullable, so a null map key throws.
              len += varPortitionSizeForComplexElements(kt, e._1, false)
              len += varPortitionSizeForComplexElements(vt, e._2, vcn)
            })
          }
        // Fixed-width element types add nothing beyond their slot, which is already counted.
        case _ => {}
      }
      len
    }

    /**
     * Flattens a type into (code, level) pairs. An array emits its own code at the given level,
     * 269 one level deeper, and then its element's codes two levels deeper, so array<array<int>>
     * uses levels 0 to 4.
     */
    private def getTypeCode(dt: DataType, nullable: Boolean, inputLevel: Short): ListBuffer[(Long, Short)] = {
      //first value is type code, second value is level
      var x: ListBuffer[(Long, Short)] = ListBuffer[(Long, Short)]()
      dt match {
        case ByteType => x = x ++ Seq((1.toLong, inputLevel))
        case BooleanType => x = x ++ Seq((14.toLong, inputLevel))
        case ShortType => x = x ++ Seq((2.toLong, inputLevel))
        case IntegerType => x = x ++ Seq((3.toLong, inputLevel))
        case LongType => x = x ++ Seq((4.toLong, inputLevel))
        case FloatType => x = x ++ Seq((9.toLong, inputLevel))
        case DoubleType => x = x ++ Seq((10.toLong, inputLevel))
        case DateType => x = x ++ Seq((6.toLong, inputLevel))
        case TimestampType => x = x ++ Seq((8.toLong, inputLevel))
        case StringType => x = x ++ Seq((12.toLong, inputLevel))
        case ArrayType(et: DataType, containsNull: Boolean) => {
          x = x ++ Seq((2061.toLong, inputLevel))
          x = x ++ Seq((269.toLong, (inputLevel + 1).toShort))
          x = x ++ getTypeCode(et, containsNull, (inputLevel + 2).toShort)
        }
        case MapType(kt: DataType, vt: DataType, vcn: Boolean) => {
          x = x ++ Seq((1037.toLong, inputLevel))
          x = x ++ Seq((269.toLong, (inputLevel + 1).toShort))
          x = x ++ getTypeCode(kt, false, (inputLevel + 2).toShort)
          x = x ++ getTypeCode(vt, vcn, (inputLevel + 2).toShort)
        }
        // Types outside this list, such as decimals, binary or structs, are rejected with an
        // error.
        case _ => sys.error(s"unsupported data type ${dt.toString}")
      }
      // The nullable flag is ORed into the first pair only. For a nullable array of nullable ints,
      // the array and element codes get it and the 269 entry never does.
      if (nullable == true) {
        val nullFlagConst: Long = 512.toLong
        x(0) = (x(0)._1 | nullFlagConst, x(0)._2)
      }
      x
    }

    /**
     * Must return exactly the number of pairs that getTypeCode produces for the same type. The
     * header's assert depends on it, e.g. array<int> gives 3 and map<string,int> gives 4.
     */
    private def countTypeCode(dt: DataType): Int = {
      dt match {
        case ByteType | BooleanType | ShortType | IntegerType | LongType | FloatType | DoubleType | DateType | TimestampType | StringType => 1
        case ArrayType(et: DataType, containsNull: Boolean) => 2 + countTypeCode(et)
        case MapType(kt: DataType, vt: DataType, vcn: Boolean) => 2 + countTypeCode(kt) + countTypeCode(vt)
        case any => sys.error(s"unsupported data type ${any.toString}")
      }
    }

    /**
     * Counts the schema columns only. The extra code for the hash column is added in numTypeCodes.
     */
    private def countTypeCodes(): Int = {
      var numCodes = 0
      for (i <- 0 until schema.schema.length) {
        numCodes = numCodes + countTypeCode(schema.schema.fields(i).dataType)
      }
      numCodes
    }

    /**
     * Writes the header at the front after all rows are in place, because it needs the final
     * gapHead. It also writes the variable-portion length at gapHead.
     */
    private def headerGenerationHelp(buff: ByteBuffer, totalBufferSize: Int, gapHead: Int, gapTail: Int, nRows: Int): ByteBuffer = {
      buff.position(0)
      // For a 96-byte buffer this writes 88.
      buff.putLong(totalBufferSize - 8) // total size of the transcan buffer
      buff.putLong(gapHead - 8 - 8) // offset to the beginning of the varwidth portion
      buff.putInt(1 * numTypeCodes) // presence vector count
      buff.putInt(nRows) // number of rows
      // write header for fixed var
      buff.putInt(numTypeCodes)
      var count: Int = 0
      val dataTypes = new Array[Long](numTypeCodes)
      val typeLevel = new Array[Short](numTypeCodes)
      // The hash column's code leads the list as a non-nullable LongType.
      val startArray: ListBuffer[(Long, Short)] = getTypeCode(LongType, false, 0)
      startArray.foreach { case (dt, lvl) => dataTypes(count) = dt; typeLevel(count) = lvl; count += 1 }
      // Each column's flattened codes follow in schema order.
      schema.schema.fields.foreach { f => {
        val codeArray: ListBuffer[(Long, Short)] = getTypeCode(f.dataType, f.nullable, 0)
        codeArray.foreach { case (dt, lvl) => dataTypes(count) = dt; typeLevel(count) = lvl; count += 1 }
      }
      }
      // Checks that the flattened codes exactly fill the arrays sized by countTypeCodes.
      assert(count == numTypeCodes)
      for (i <- 0 until numTypeCodes)
        buff.putLong(dataTypes(i))
      for (i <- 0 until numTypeCodes)
        buff.putShort(typeLevel(i))
      for (i <- 0 until numTypeCodes)
        // One zero byte is written per type code, completing the 11 bytes per code that
        // fixVarHeaderSize reserves.
        buff.put(0.toByte)
      // This absolute put leaves the position unchanged. It writes the variable-portion length
      // into the eight bytes at gapHead, e.g. 96 - 82 - 8 = 6, and its returned buffer becomes the
      // method's result.
      buff.putLong(gapHead, totalBufferSize - gapHead - 8)
    }

    /**
     * Takes the gap positions from the row buffer after its rows were added, and uses the buffer's
     * size as the total.
     */
    def generateFixVarHeaders(insertBuff: RowBuffer): Unit = {

      val (gapHead, gapTail) = insertBuff.gap
      headerGenerationHelp(insertBuff.buff, insertBuff.size, gapHead, gapTail, insertBuff.getNumRows)
    }

    /**
     * Writes one byte, 1 for null and 0 otherwise, but only for nullable columns. Non-nullable
     * columns get no byte, matching the +1 in getAlignedRowSize.
     */
    def columnNullIndicatorWrite(buff: ByteBuffer, nullable: Boolean, isNull: Boolean): Any = {
      if (!nullable && isNull)
        throw new RuntimeException("unsupported null for non-nullable column")
      if (nullable) {
        if (isNull) {
          buff.put(1.toByte)
        } else buff.put(0.toByte)
      }
    }

    /**
     * Arrays, maps and any unlisted type count as group types. This decides whether an element's
     * null bytes come before or after its slots.
     */
    def isGroupType(dt: DataType): Boolean = {
      dt match {
        case ByteType | BooleanType | ShortType | IntegerType | LongType | FloatType | DoubleType | DateType | TimestampType | StringType => false
        case _ => true
      }
    }

    /**
     * Writes one element's fixed slot at prevGapHead, and its variable data, if any, below
     * prevGapTail. It returns the new head and tail for the caller's next element.
     */
    def rowVarGeneratorHelp[T](buff: ByteBuffer, element: T, dt: DataType, nullable: Boolean, prevGapHead: Int, prevGapTail: Int, totalBufSize: Int): (Int, Int) = {
      var currGapHead = prevGapHead
      var currGapTail = prevGapTail
      buff.position(currGapHead)
      val nullElement: Boolean = (element == null)
      if (!nullable && nullElement)
        throw new RuntimeException("unsupported null for non-nullable column")
      val nonNullElement = element
      dt match {
        // Null primitives are stored as zeros. Whether an element is null is recorded only in the
        // separate indicator bytes written by the caller.
        case ByteType => buff.put(if (nullElement) 0.toByte else nonNullElement.asInstanceOf[Byte])
        case BooleanType => buff.put(if (nullElement || nonNullElement.asInstanceOf[Boolean] == false) 0.toByte else 1.toByte)
        case ShortType => buff.putShort(if (nullElement) 0.toShort else nonNullElement.asInstanceOf[Short])
        case IntegerType => buff.putInt(if (nullElement) 0 else nonNullElement.asInstanceOf[Int])
        case LongType => buff.putLong(if (nullElement) 0L else nonNullElement.asInstanceOf[Long])
        case FloatType => buff.putFloat(if (nullElement) 0.toFloat else nonNullElement.asInstanceOf[Float])
        case DoubleType => buff.putDouble(if (nullElement) 0.toDouble else nonNullElement.asInstanceOf[Double])
        // Dates are stored as whole days since the epoch, counted from the date's own (local) day,
        // e.g. 1970-01-02 gives 1 in any time zone.
        case DateType => val l = if (nullElement) 0L else nonNullElement.asInstanceOf[Date]
          .toLocalDate.toEpochDay; buff.putInt(l.toInt)
        // Timestamps are stored as epoch milliseconds from getTime.
        case TimestampType => val l = if (nullElement) 0L else nonNullElement.asInstanceOf[Timestamp]
          .getTime; buff.putLong(l)
        case StringType => {
          if (!nullable && nullElement)
            throw new RuntimeException("unsupported null for non-nullable column")
          if (!nullable || nullable && nullElement == false) {
            val strLen: Int = UTF8String.fromString(nonNullElement.asInstanceOf[String]).getBytes.size
            // Reserves the string's bytes plus its four-byte length by lowering the tail.
            currGapTail -= strLen + 4
          }
          // The slot holds a negative offset from the buffer's end. A 100-byte buffer with "abc"
          // lowers the tail from 100 to 93 and stores -7.
          buff.putLong(currGapTail - totalBufSize)
        }
        case ArrayType(et: DataType, containsNull: Boolean) => {
          if (!nullable && nullElement)
            throw new RuntimeException("unsupported null for non-nullable column")
          if (!nullable || nullable && nullElement == false) {
            val nn = nonNullElement.asInstanceOf[scala.collection.Seq[_]]
            // The whole nested size of the array is reserved at once, so its own elements' data
            // fits inside that region.
            val arrayLen: Int = varPortitionSizeForComplexElements(dt, nn, nullable)
            currGapTail -= arrayLen
          }
          buff.putLong(currGapTail - totalBufSize)
        }
        case MapType(kt: DataType, vt: DataType, vcn: Boolean) => {
          if (!nullable && nullElement)
            throw new RuntimeException("unsupported null for non-nullable column")
          if (!nullable || nullable && nullElement == false) {
            val nn = nonNullElement.asInstanceOf[scala.collection.immutable.Map[_, _]]
            val mapLen: Int = varPortitionSizeForComplexElements(dt, nn, nullable)
            currGapTail -= mapLen
          }
          buff.putLong(currGapTail - totalBufSize)
        }
        case any => sys.error(s"unsupported data type ${any.toString}")
      }
      // Saves the head just past the slot before the position jumps to the tail.
      currGapHead = buff.position()
      // Variable data is written upward from the lowered tail, filling the space reserved above.
      buff.position(currGapTail)
      dt match {
        case StringType => {
          val s = nonNullElement.asInstanceOf[String]
          if (!nullable || nullable && nullElement == false) {
            val bytes = (UTF8String.fromString(s).getBytes)
            val byteArrayLen: Int = bytes.size
            buff.putInt(byteArrayLen)
            buff.put(bytes)
          }
        }
        case ArrayType(et: DataType, containsNull: Boolean) => {
          val arrayElement = nonNullElement.asInstanceOf[scala.collection.Seq[_]]
          if (!nullable || nullable && (arrayElement != null)) {
            var newCurrGapHead = buff.position()
            buff.putInt(arrayElement.length)
            val arrayLen: Int = varPortitionSizeForComplexElements(dt, nonNullElement, nullable)
            // newCurrGapTail marks the end of this array's reserved region. The elements' own
            // variable data is placed backward from there.
            var newCurrGapTail = newCurrGapHead + arrayLen
            var realGapTail = newCurrGapTail
            newCurrGapHead = buff.position()
            val containsN = containsNull
            var isGroupElement = isGroupType(et)
            // Group-typed elements get their null bytes before the element slots.
            if (isGroupElement && containsN) {
              for (i <- 0 until arrayElement.length) {
                columnNullIndicatorWrite(buff, containsN, arrayElement(i) == null)
              }
              newCurrGapHead = buff.position()
            }
            for (i <- 0 until arrayElement.length) {
              var gap = rowVarGeneratorHelp(buff, arrayElement(i), et, containsNull, newCurrGapHead, newCurrGapTail, totalBufSize)
              newCurrGapHead = gap._1
              newCurrGapTail = gap._2
            }
            // Other element types get their null bytes after the element slots.
            if (!isGroupElement && containsN) {
              buff.position(newCurrGapHead)
              for (i <- 0 until arrayElement.length) {
                columnNullIndicatorWrite(buff, containsN, arrayElement(i) == null)
              }
              newCurrGapHead = buff.position()
            }
            // The position moves to the end of the region so any later writes follow it.
            buff.position(realGapTail)
          }
        }
        case MapType(kt: DataType, vt: DataType, vcn: Boolean) => {
          val mapElement = nonNullElement.asInstanceOf[scala.collection.immutable.Map[_, _]]
          if (!nullable || nullable && (mapElement != null)) {
            var newCurrGapHead = buff.position()
            buff.putInt(mapElement.size)
            val mapLen: Int = varPortitionSizeForComplexElements(dt, nonNullElement, nullable)
            var newCurrGapTail = newCurrGapHead + mapLen
            var realGapTail = newCurrGapTail
            newCurrGapHead = buff.position()
            // All keys are written first, then the value null bytes and values, in the map's
            // iteration order.
            for (e <- mapElement) {
              //serialize keys
              var gap = rowVarGeneratorHelp(buff, e._1, kt, false, newCurrGapHead, newCurrGapTail, totalBufSize)
              newCurrGapHead = gap._1
              newCurrGapTail = gap._2
            }
            val containsN = vcn
            var isGroupElement = isGroupType(vt)
            if (isGroupElement && containsN) {
              for (e <- mapElement) {
                columnNullIndicatorWrite(buff, containsN, e._2 == null)
              }
              newCurrGapHead = buff.position()
            }
            for (e <- mapElement) {
              var gap = rowVarGeneratorHelp(buff, e._2, vt, containsN, newCurrGapHead, newCurrGapTail, totalBufSize)
              newCurrGapHead = gap._1
              newCurrGapTail = gap._2
            }
            if (!isGroupElement && containsN) {
              buff.position(newCurrGapHead)
              for (e <- mapElement) {
                columnNullIndicatorWrite(buff, containsN, e._2 == null)
              }
              newCurrGapHead = buff.position()
            }
            buff.position(realGapTail)
          }
        }
        case _ => {}
      }
      (currGapHead, currGapTail)
    }

    /**
     * Writes one row's fixed portion at prevGapHead and its variable columns below prevGapTail. It
     * returns the head advanced by exactly fixPortionSize, plus the lowered tail.
     */
    def rowGeneratorHelp(buff: ByteBuffer, row: Row, shardHash: Int, prevGapHead: Int, prevGapTail: Int, totalBufSize: Int): (Int, Int) = {
      var currGapHead: Int = prevGapHead
      var currGapTail: Int = prevGapTail
      buff.position(currGapHead)
      // The mask stores the hash as an unsigned value, so -1 is written as 4294967295.
      buff.putLong(shardHash & 0xffffffffL)
      for (i <- 0 until schema.schema.length) {
        val dt = schema.schema.fields(i).dataType
        val nullable = schema.schema.fields(i).nullable
        // A null in a non-nullable column throws before anything is written for that column.
        if (!nullable && row.isNullAt(i))
          throw new RuntimeException("unsupported null for non-nullable column")
        dt match {
          case ByteType => buff.put(if (row.isNullAt(i)) 0.toByte else row.getByte(i))
          case BooleanType => buff.put(if (row.isNullAt(i) || row.getBoolean(i) == false) 0.toByte else 1.toByte)
          case ShortType => buff.putShort(if (row.isNullAt(i)) 0.toShort else row.getShort(i))
          case IntegerType => buff.putInt(if (row.isNullAt(i)) 0 else row.getInt(i))
          case LongType => buff.putLong(if (row.isNullAt(i)) 0L else row.getLong(i))
          case FloatType => buff.putFloat(if (row.isNullAt(i)) 0.toFloat else row.getFloat(i))
          case DoubleType => buff.putDouble(if (row.isNullAt(i)) 0.toDouble else row.getDouble(i))
          // Same epoch-day encoding as dates inside arrays and maps.
          case DateType => {
            val l = if (row.isNullAt(i)) 0L else row.getDate(i)
              .toLocalDate.toEpochDay;
            buff.putInt(l.toInt)
          }
          case TimestampType => {
            val l = if (row.isNullAt(i)) 0L else row.getTimestamp(i)
              .getTime;
            buff.putLong(l)
          }
          case StringType => {
            if (!nullable && row.isNullAt(i))
              throw new RuntimeException("unsupported null for non-nullable column")
            if (!nullable || nullable && row.isNullAt(i) == false) {
              val strLen: Int = UTF8String.fromString(row.getString(i)).getBytes.size
              currGapTail -= strLen + 4
            }
            // A null string does not lower the tail, so its offset points at the current tail and
            // no bytes are written for it.
            buff.putLong(currGapTail - totalBufSize)
          }
          case ArrayType(et: DataType, containsNull: Boolean) => {
            if (!nullable && row.isNullAt(i))
              throw new RuntimeException("unsupported null for non-nullable column")
            columnNullIndicatorWrite(buff, nullable, row.isNullAt(i))
            if (!nullable || nullable && row.isNullAt(i) == false) {
              val arrayElement = row.getSeq(i)
              val arrayLen: Int = varPortitionSizeForComplexElements(dt, arrayElement, nullable)
              currGapTail -= arrayLen
            }
            buff.putLong(currGapTail - totalBufSize)
          }
          case MapType(kt: DataType, vt: DataType, vcn: Boolean) => {
            if (!nullable && row.isNullAt(i))
              throw new RuntimeException("unsupported null for non-nullable column")
            columnNullIndicatorWrite(buff, nullable, row.isNullAt(i))
            if (!nullable || nullable && row.isNullAt(i) == false) {
              val mapElement = row.getMap(i)
              val mapLen: Int = varPortitionSizeForComplexElements(dt, mapElement, nullable)
              currGapTail -= mapLen
            }
            buff.putLong(currGapTail - totalBufSize)
          }
          case any => sys.error(s"unsupported data type ${any.toString}")
        }
        // array and map columns have their null indicator written before the offset
        if (!(dt.isInstanceOf[ArrayType] || dt.isInstanceOf[MapType]))
          columnNullIndicatorWrite(buff, nullable, row.isNullAt(i))

      }
      // Variable data is written upward from the row's final tail.
      buff.position(currGapTail)
      // Columns are walked in reverse because the tail was lowered in column order. For strings
      // "ab" then "xyz" from tail T, the offsets are T-6 and T-13, so "xyz" is written at T-13 and
      // "ab" follows at T-6.
      var nStrs = varColumns.size
      while (nStrs > 0) {
        val col = varColumns(nStrs - 1)
        val dt = schema.schema.fields(col).dataType
        val nullable = schema.schema.fields(col).nullable
        dt match {
          case StringType => {
            val s = row.getString(col)
            if (!nullable || nullable && row.isNullAt(col) == false) {
              val bytes = (UTF8String.fromString(s).getBytes)
              val byteArrayLen: Int = bytes.size
              buff.putInt(byteArrayLen)
              buff.put(bytes)
            }
          }
          case ArrayType(et: DataType, containsNull: Boolean) => {
            if (!nullable || nullable && row.isNullAt(col) == false) {
              var newCurrGapHead = buff.position()
              val arrayElement = row.getSeq[Any](col)
              buff.putInt(arrayElement.length)
              val arrayLen: Int = varPortitionSizeForComplexElements(dt, arrayElement, nullable)
              var newCurrGapTail = newCurrGapHead + arrayLen
              var realGapTail = newCurrGapTail
              newCurrGapHead = buff.position()
              val containsN = containsNull
              var isGroupElement = isGroupType(et)
              if (isGroupElement && containsN) {
                for (i <- 0 until arrayElement.length) {
                  columnNullIndicatorWrite(buff, containsN, arrayElement(i) == null)
                }
                newCurrGapHead = buff.position()
              }
              for (i <- 0 until arrayElement.length) {
                var gap = rowVarGeneratorHelp(buff, arrayElement(i), et, containsNull, newCurrGapHead, newCurrGapTail, totalBufSize)
                newCurrGapHead = gap._1
                newCurrGapTail = gap._2
              }
              if (!isGroupElement && containsN) {
                buff.position(newCurrGapHead)
                for (i <- 0 until arrayElement.length) {
                  columnNullIndicatorWrite(buff, containsN, arrayElement(i) == null)
                }
                newCurrGapHead = buff.position()
              }
              buff.position(realGapTail)
            }
          }
          case MapType(kt: DataType, vt: DataType, vcn: Boolean) => {
            if (!nullable || nullable && row.isNullAt(col) == false) {
              var newCurrGapHead = buff.position()
              val mapElement = row.getMap[Any, Any](col)
              buff.putInt(mapElement.size)
              val mapLen: Int = varPortitionSizeForComplexElements(dt, mapElement, nullable)
              var newCurrGapTail = newCurrGapHead + mapLen
              var realGapTail = newCurrGapTail
              newCurrGapHead = buff.position()
              for (e <- mapElement) {
                //serialize keys
                var gap = rowVarGeneratorHelp(buff, e._1, kt, false, newCurrGapHead, newCurrGapTail, totalBufSize)
                newCurrGapHead = gap._1
                newCurrGapTail = gap._2
              }
              val containsN = vcn
              var isGroupElement = isGroupType(vt)
              if (isGroupElement && containsN) {
                for (e <- mapElement) {
                  columnNullIndicatorWrite(buff, containsN, e._2 == null)
                }
                newCurrGapHead = buff.position()
              }
              for (e <- mapElement) {
                var gap = rowVarGeneratorHelp(buff, e._2, vt, containsN, newCurrGapHead, newCurrGapTail, totalBufSize)
                newCurrGapHead = gap._1
                newCurrGapTail = gap._2
              }
              if (!isGroupElement && containsN) {
                buff.position(newCurrGapHead)
                for (e <- mapElement) {
                  columnNullIndicatorWrite(buff, containsN, e._2 == null)
                }
                newCurrGapHead = buff.position()
              }
              buff.position(realGapTail)
            }
          }
        }
        // After the loop the position ends at the tail the row started from, and the return
        // reports the head advanced by one fixed row.
        nStrs -= 1
      }
      (prevGapHead + fixPortionSize, currGapTail)
    }

    /**
     * Writes one row at the row buffer's current gaps, using its bufferSize as the total for
     * offsets. The caller must store the returned gaps.
     */
    def generateFixVarPayloadForRow(row : Row, shardHash : Int, insertBuff: RowBuffer): (Int, Int) = {

      val (prevGapHead, prevGapTail) = insertBuff.gap
      rowGeneratorHelp(insertBuff.buff, row, shardHash, prevGapHead, prevGapTail, insertBuff.bufferSize)
    }

    /*
     * Generates the transcan buffer holding a single row
     */
    def generateTranscanBufferForOneRow(row: Row, shardHash : Int): Array[Byte] = {
      // For (Int nullable, String) and the row (5, "ab"), the size is 61 + 21 + 8 + 6 = 96 bytes.
      val varSize = varPortitionSize(row)
      val bufferSize = fixVarHeaderSize + fixPortionSize + varPortionHeaderSize + varSize
      // The row's fixed portion starts right after the header, and its variable data fills
      // backward from the end.
      val gapHead = fixVarHeaderSize
      val gapTail = bufferSize

      // The buffer uses native byte order, while query strides are read as little-endian.
      val buf: ByteBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder())

      // In the example the head moves from 61 to 82 and the tail from 96 to 90, leaving exactly
      // the eight bytes for the variable-portion length.
      val (newGapHead, newGapTail) = rowGeneratorHelp(buf, row, shardHash, gapHead, gapTail, bufferSize)
      // The header is written last because it needs the final head and the row count of 1.
      headerGenerationHelp(buf, bufferSize, newGapHead, newGapTail, 1)
      buf.array
    }

    /**
     * Sums slot widths with no padding, plus one null byte for each nullable column. For example,
     * (Int nullable, String) gives 8 + 4 + 1 + 8 = 21.
     */
    def getAlignedRowSize: Int = {
      var offset: Int = 8 // 8 bytes (64bits) for shardhash
      schema.schema.fields.foreach(f => {
        val ret: (Int, Int) = getWidthAlignmentForType(f.dataType)
        val colWidth = ret._1
        offset += colWidth
        if (f.nullable) {
          offset = offset + 1
        }
      })
      offset
    }

    /**
     * Returns (width, alignment), which are equal for every supported type. Only the width feeds
     * the size calculations here, and any type outside the list throws.
     */
    def getWidthAlignmentForType(dt: DataType): (Int, Int) = {
      dt match {
        case ByteType | BooleanType => (1, 1)
        case ShortType => (2, 2)
        case IntegerType => (4, 4)
        case LongType => (8, 8)
        case FloatType => (4, 4)
        case DoubleType => (8, 8)
        case DateType => (4, 4)
        case TimestampType => (8, 8)
        case StringType => (8, 8)
        case ArrayType(_, _) => (8, 8)
        case MapType(_, _, _) => (8, 8)
        case any => sys.error(s"unsupported data type ${any.toString}")
      }
    }
  }

}
