/*
 * Extends SparkSession so that it talks to a set of daemons listed by a coordinator, and sends
 * SiQL statement strings to them. Statements travel two ways. openDatabase and the pushed-down
 * readers send them over a direct BluSparkClient connection. The other calls run them as BluRDD
 * jobs over partitions built from the daemon list, then reshape the collected rows into maps or
 * sums. The coordinator and the database handle are lazy and are resolved on first use, but
 * partsForSetParams is built while the session is constructed. Callers are expected to check
 * canPushDown before calling getDataIterator.
 */
package org.apache.spark.sql.bluspark

import java.nio.{ByteBuffer, ByteOrder}
import com.ibm.bluspark.api.BluSparkClient
import com.ibm.bluspark.api.ServerAddress
import com.ibm.bluspark.api.message.BluSparkMessage
import com.ibm.bluspark.catalog.BluSparkCatalog
import com.ibm.bluspark.coordination.{Daemon, Manager, ZkUtil}
import com.ibm.bluspark.datasource.{BluMutableRow, BluPartition, BluRDD, BluRelation}
import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.catalog.ResolvedTableSchema
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.optimizer.PushDownSourceNode
import org.apache.spark.sql.internal.SessionState
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.SparkContext

class BluSparkSession(sc : SparkContext,val dbName: String,val  numPartitionsPerNode: Int) extends SparkSession(sc) { self =>
    @throws(classOf[RuntimeException])
    def openDatabase() : Unit = {
        logDebug("opening database...")
        val daemon : Daemon = zkCoordinator.getMasterDaemon
        val hostname : String = daemon.getHostname
        val port : Int = daemon.getPort
        logDebug("going to contact " + daemon + " at " + hostname + ":" + port)
        val sharedPath : String = database.getSharedPath
        val client : BluSparkClient = BluSparkClient.connect(new ServerAddress(hostname, port))
        val siqlString : String = "{openDataBase:" + sharedPath + "}"
        logDebug("submitting SiQL statement: " + siqlString)
        val result = client.request(siqlString, 0, Array[Byte](), -1)
        logDebug("errorCode = " + result.errorCode)
        if (result.errorCode != 0) {
            val str : String = "unable to open database: " + result.errMsg
            logError(str)
            // The connection is closed before the throw so that the failure path does not leave
            // the client open.
            client.close
            throw new RuntimeException(str)
        }
        client.close
    }
    
    private val BLUSPARK_SESSION_STATE_CLASS_NAME = "org.apache.spark.sql.bluspark.BluSparkSessionState"

    /**
     * The lazy override means the custom session state is built on first access, after the
     * constructor fields it may read are set.
     */
    @transient private[sql] override lazy val sessionState : SessionState = new BluSparkSessionState(this)
    
    
    /**
     * Lazy and transient, so the coordinator is resolved on the first call that needs daemons or
     * the database and is not serialized with the session.
     */
    @transient private lazy val zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
    
    @transient private lazy val database = zkCoordinator.getDatabase(dbName)
    
    /**
     * Each call queries the coordinator again, so the result reflects the current daemon list in
     * coordinator order.
     */
    def getDaemonsHostnameAndPort : Array[(String,Int)] = {
        zkCoordinator.getDaemons.map(d=>(d.getHostname,d.getPort))
    }
    
    /**
     * Joins the daemons into the form passed as the nodes option, for example hosts a:5000 and
     * b:5001 give "a:5000,b:5001"; with no daemons the result is an empty string.
     */
    def getDaemonsHostnameAndPortString : String = {
        getDaemonsHostnameAndPort.map({case (host,port) => host + ":" + port}).mkString(",")
    }
    
    /**
     * Uses the caller's schema and sends no database directory, unlike the overload below.
     */
    def loadBluTable(table: String, schema: StructType): DataFrame = {
        self
            .read
            .format("com.ibm.bluspark.datasource")
            .schema(schema)
            .options(Map[String, String] (
                BluRelation.BLU_TABLE → table,
                BluRelation.BLU_SPARK_NODES → getDaemonsHostnameAndPortString,
                BluRelation.NUM_PARTITIONS_PER_NODE → numPartitionsPerNode.toString))
            .load()
    }
    
    /**
     * Sends no schema, leaving it to the data source, and adds the database directory built as the
     * shared prefix, a slash and the database's shared path.
     */
    def loadBluTable(table: String): DataFrame = {
        self
            .read
            .format("com.ibm.bluspark.datasource")
            .options(Map[String, String] (
                BluRelation.BLU_TABLE -> table,
                BluRelation.BLU_SPARK_NODES -> getDaemonsHostnameAndPortString,
                BluRelation.NUM_PARTITIONS_PER_NODE -> numPartitionsPerNode.toString,
                BluRelation.DB_DIR -> (ConfigurationReader.sharedDatabasePathPrefix + "/" + database.getSharedPath)))
            .load()
    }
    
    
    
    /**
     * A single nullable byte column used as the row layout for statement-only BluRDD jobs.
     */
    private val schemaForSetParams = StructType(StructField("dummy",ByteType,true)::Nil)
   
    /**
     * A strict val, so it is computed during construction and forces the coordinator lookup then.
     * Daemons added later are not part of the partitions used by the calls that share it.
     */
    private val partsForSetParams : Map[Int, BluPartition] = BluRelation.createPartitions(getDaemonsHostnameAndPort, numPartitionsPerNode)
    
    /**
     * Runs the statement once per partition and returns every row collected from all partitions.
     */
    def createdTableFromSiql(ddlSiql : String) : Array[org.apache.spark.sql.catalyst.InternalRow] = {
        new BluRDD(sc, schemaForSetParams, ddlSiql, partsForSetParams).collect
    }
    
    def setLiteralParams(params : Map[String,String]) : Array[org.apache.spark.sql.catalyst.InternalRow] = {
        val siql : StringBuilder = new StringBuilder
        for( (k,v) <- params) {
            // Each entry becomes one line, so a map {a -> 1, b -> 2} produces two setLiteralParam
            // lines in the map's iteration order. An empty map sends an empty statement.
            siql.append("setLiteralParam:" + k + "|" + v + "   \n")
        }
        new BluRDD(sc, schemaForSetParams, siql.toString(), partsForSetParams).collect
    }
    
    def getLiteralParam(param : String) : Map[Int,Long] = {
        val siql : String = "{tsn!I8:= spout:1} {select {literalParam:" + param + "}}{end}"
        val schema = StructType(StructField(param,LongType,false)::Nil)
        val rdd = new BluRDD(sc,schema,siql,partsForSetParams)
        // Keys results by partition index. If one partition returns several rows, toMap keeps only
        // the last one for that index.
        rdd.mapPartitionsWithIndex( (idx:Int,iter : Iterator[InternalRow]) => iter.map( (r:InternalRow) => (idx,r.getLong(0)))).collect.toMap[Int,Long]
    }
    
    /**
     * Sums per-table row counts over all partitions and returns them in the order of the tables
     * argument.
     */
    def getCardsForTables(tables : Array[String]) : Array[Long] = {
        val cardSiql : StringBuilder = new StringBuilder
        var fields : Seq[StructField] = Nil
        cardSiql.append("{tsn!I8:= spout:1}\n{select ")
        for(t <- tables) {
            cardSiql.append("{tableCard:" + t + "}")
            // Each table adds one Long column named after it, so column i of every row lines up
            // with tables(i).
            fields = fields :+ StructField(t,LongType,false)
        }
        cardSiql.append("}\n{end}")
        val schema = StructType(fields)
        val partialSums = new BluRDD(sc, schema, cardSiql.toString, partsForSetParams).collect
        val result : Array[Long] = new Array[Long](tables.length)
        // For example, tables A and B with partition rows (3,4) and (5,1) give (8,5). With an
        // empty tables array the result is empty.
        for(r <- partialSums) {
            for(i <- 0 until tables.length) {
                result(i) = result(i) + r.getLong(i)
            }
        }
        result
    }
    
    def getPartitionCard(table:String) : Map[Int,(Long,Long)] = {
        // Each partition reports the current timestamp alongside its own count for the table.
        val siql : String = "{c:= spout:1} {select {literalParam:CURRENT_TIMESTAMP} {tableCard:" + table + "}}{end}"
        val schema = StructType(StructField("timestamp",LongType,false)::StructField("cardinality",LongType,false)::Nil)
        val rdd = new BluRDD(sc, schema, siql, partsForSetParams)
        rdd.mapPartitionsWithIndex((idx:Int,iter:Iterator[InternalRow]) => iter.map( (r:InternalRow) => (idx,(r.getLong(0),r.getLong(1))))).collect.toMap[Int,(Long,Long)]
    }
    
    def getSingleDaemonPartition() : Map[Int, BluPartition] = {
        // Uses only the first daemon, and indexing an empty daemon array throws
        // ArrayIndexOutOfBoundsException.
        BluRelation.createPartitions(Array(getDaemonsHostnameAndPort(0)), numPartitionsPerNode)
    }
    
    /**
     * Returns a lazy RDD, so the statement is only sent when an action runs on it.
     */
    def listTables() : RDD[String] = {
        val siql : String = "{tableName!VS:= listTables}{select tableName}{end}"
        val schema = StructType(StructField("tableName",StringType,true)::Nil)
        val rdd = new BluRDD(sc, schema, siql, getSingleDaemonPartition())
        rdd.map[String]((i:InternalRow) => i.getUTF8String(0).toString)
    }
    
    def listTablesAndSchemas() : RDD[(String,ResolvedTableSchema)] = {
        val siql : String = "{tableName!VS,schema!VS:= listTables:detail}{tableName schema select}{end}"
        val schema = StructType(StructField("tableName",StringType,true)::StructField("schema",StringType,true)::Nil)
        val rdd = new BluRDD(sc,schema,siql,getSingleDaemonPartition())
        // The schema text in the second column is parsed into a ResolvedTableSchema on the
        // executors as rows are mapped.
        rdd.map[(String,ResolvedTableSchema)]((i:InternalRow) => (i.getUTF8String(0).toString, BluSparkCatalog.getSchemaFromString(i.getUTF8String(1).toString)))
    }
    
    /**
     * Holds -1 until setParallelDegree is called; any Int is accepted.
     */
    private var parallelDegree : Int = -1
    
    def setParallelDegree(degree : Int) = {
        parallelDegree = degree
    }
    
    def getParallelDegree : Int = parallelDegree
    
    
    /**
     * True only when the root of the optimized plan is a PushDownSourceNode; a pushdown node below
     * some other root does not count.
     */
    def canPushDown(dataFrame : DataFrame) : Boolean = {
        val plan = dataFrame.queryExecution.optimizedPlan
        plan.isInstanceOf[PushDownSourceNode]
    }
    
    /**
      * Returns an Iterator for the data corresponding to the SparkPlan.
      *
      * Precondition :  canPushDown(dataFrame)
      */
    
    def getDataIterator(dataFrame : DataFrame) : Iterator[InternalRow] = {
        val plan = dataFrame.queryExecution.optimizedPlan
        if (plan.isInstanceOf[PushDownSourceNode]) {
            val innerPlan = plan.asInstanceOf[PushDownSourceNode].internalPlan
            val schema = innerPlan.schema
            val siql = GenerateSiQL.getSiQLString(innerPlan,-1)
            // Generates the SiQL once and builds one iterator per daemon, joining them in daemon
            // order. Each iterator connects and sends its request when it is built, so every
            // daemon is queried before the first row is read.
            zkCoordinator.getDaemons.map((d : Daemon) => getDataIteratorFromDaemon(siql, schema, dataFrame, d)).foldLeft[scala.collection.Iterator[InternalRow]](Iterator.empty)( (a,b) => a.++[InternalRow](b))
        } else {
            throw new RuntimeException("Invalid Plan")
        }
    }
    
    /**
      * Returns an Iterator of InternalRow for the data corresponding to the given siql query from the given daemon
      *
      */
    def getDataIteratorFromDaemon(siql : String, schema : StructType, dataFrame : DataFrame, daemon : Daemon) : Iterator[InternalRow] = {
        // Every call to next returns the same mutable row, so callers must copy a row before
        // keeping it past the following next. Call hasNext before each next: only hasNext loads
        // the next stride, and without it next throws once the current stride runs out.
        new Iterator[InternalRow] {
            private[this] var closed = false
            private[this] var endReached = false
            private[this] var headConsumed = false
            private[this] val hostname = daemon.getHostname
            private[this] val port = daemon.getPort
            // On a failed connection the message is printed, and the get below then rethrows the
            // same exception.
            private[this] val clienttry = Try(BluSparkClient.connect(new ServerAddress(hostname,port)))
            clienttry match {
                case Success(v) =>
                case Failure(e) =>
                    println("unable to connect to engine: " + e.getMessage)
            }
            private[this] val client = clienttry.get
            // A failed reply closes the connection before throwing, so no client is left open when
            // construction fails.
            private[this] val result = client.request(siql, 1, Array[Byte](), -1)
            if (result.errorCode != 0) { client.close; throw new RuntimeException(result.errMsg) }
            private[this] val responseIterator = result.iterator
            private[this] val mutableRow : BluMutableRow = new BluMutableRow(schema)

            {
                // Load the first stride so that the first row is ready before hasNext is called
                val (buffer, start, len) = requestData(schema)
                // A null buffer means the reply had no strides; requestData has already set
                // endReached, so hasNext returns false at once and the connection is closed here.
                if (buffer != null) {
                    mutableRow.setBuffer(buffer, start, len)
                    headConsumed = false
                } else {
                    close()
                }
            }
            
            // Fetches a new stride only after the head has been returned and the cursor has no
            // more rows. An empty reply closes the connection, and endReached then makes this
            // return false.
            override def hasNext: Boolean = {
                if (!endReached && headConsumed && !mutableRow.hasMoreRows) {
                    val (buffer, start, len) = requestData(schema)
                    if (buffer == null) {
                        close()
                    } else {
                        mutableRow.setBuffer(buffer, start, len)
                        headConsumed = false
                    }
                }
                !endReached
            }
            
            override def next(): InternalRow = {
                if (endReached) throw new NoSuchElementException("End of stream")
                // The first row of a fresh buffer is already under the cursor, so it is returned
                // without advancing. For a two-row stride, the first next returns row one and the
                // second advances to row two.
                if (headConsumed) {
                    if (!mutableRow.advanceCursorSuccessful) throw new NoSuchElementException("End of stream")
                } else {
                    headConsumed = true
                }
                return mutableRow
            }
            
            // The closed flag makes this idempotent, so the constructor and hasNext can both reach
            // it without closing the client twice.
            private def close(): Unit = {
                if (!closed) {
                    client.close
                    closed = true
                }
            }
            
            /**
              * Requests the next stride of data from the daemon.
              *
              * @param schema - the schema of the data (not used)
              */
            private def requestData(schema: StructType): (ByteBuffer, Int, Int) = {
                if (responseIterator.hasNext) {
                    val message = responseIterator.next()
                    val queryReply : BluSparkMessage.QueryReplyMessage  = message.getQueryReply
                    // Copies the stride into a new array and reads it as little-endian. The whole
                    // range from 0 to its length is handed to the row.
                    val buffer : Array[Byte] = new Array[Byte](queryReply.getStride.size)
                    queryReply.getStride.copyTo(buffer,0)
                    val stride : ByteBuffer = ByteBuffer.wrap(buffer)
                    stride.order(ByteOrder.LITTLE_ENDIAN)
                    return (stride, 0, stride.remaining)
                }
                // Reached once the reply iterator is exhausted. The null buffer tells the callers
                // to close instead of loading a buffer.
                endReached = true
                (null, 0, 0)
            }
        }
    }
    
}
