/*
 * Reads the rows of a SiQL query into Spark, one task per daemon. BluRDD turns each BluPartition
 * into a connection to its host and port, sends the query, and walks the reply strides through one
 * reused BluMutableRow, copying each row out. The companion object keeps counters shared by the
 * tasks of a JVM, guarded by its lock. shouldICallBlu admits one reader per newer stage,
 * finishOneTask releases it and resets the request count, and requestData then serves one buffer
 * of random values laid out field by field from the schema.
 */
package com.ibm.bluspark.datasource

import java.nio.{ ByteBuffer, ByteOrder }
import java.nio.charset.Charset

import com.ibm.bluspark.api.{ BluSparkClient, ServerAddress }
import com.ibm.bluspark.common.Logging
import org.apache.spark.{ Partition, SparkContext, TaskContext }
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._

import scala.util.Random

/**
 * globalPartIdx doubles as the Spark partition index, and hostName with portNumber picks the
 * daemon that compute connects to.
 */
case class BluPartition(globalPartIdx:Int, hostName:String, portNumber:Int, localPartIdx:Int) extends Partition {
  /**
   * @return partition index in the RDD
   */
  override def index: Int = globalPartIdx
}

/**
 * The rows of a SiQL query: each partition sends the query to its daemon and reads the
 * strides of the reply with a BluMutableRow, handing out a copy of each row.
 */
class BluRDD(@transient sc: SparkContext, schema: StructType, siql: String, partMap: Map[Int, BluPartition])
  extends RDD[InternalRow](sc, Nil) {

  /**
   * Sorting by key orders the partitions, so keys 2, 0, 1 yield the partitions for 0, 1, 2; Spark
   * expects each index to equal its array position.
   */
  override protected def getPartitions: Array[Partition] = partMap.toSeq.sortBy(_._1).map(_._2).toArray

  override def compute(split: Partition, context: TaskContext): Iterator[InternalRow] = {
    val part = split.asInstanceOf[BluPartition]
    val client = BluSparkClient.connect(new ServerAddress(part.hostName, part.portNumber))
    // The listener closes the client whether the task ends normally or fails.
    context.addTaskCompletionListener(_ => client.close())
    val result = client.request(siql, 1, Array[Byte](), -1L)
    // A nonzero errorCode aborts the task with the server's message.
    if (result.errorCode != 0) {
      throw new RuntimeException(s"(errorCode:${result.errorCode}) ${result.errMsg}")
    }
    val replies = result.iterator()
    // One mutable row is reused across all strides; setBuffer repoints it at each new stride.
    val row = new BluMutableRow(schema)
    new Iterator[InternalRow] {
      // whether row holds a row not handed out yet
      private var ready = false

      override def hasNext: Boolean = {
        // Empty strides are skipped, so true is returned only with a loaded row; repeated calls
        // return without reading further while ready is set.
        while (!ready && replies.hasNext) {
          val stride = replies.next().getQueryReply.getStride
          if (!stride.isEmpty) {
            val buffer = ByteBuffer.wrap(stride.toByteArray).order(ByteOrder.LITTLE_ENDIAN)
            row.setBuffer(buffer, 0, buffer.remaining())
            ready = true
          }
        }
        ready
      }

      override def next(): InternalRow = {
        if (!hasNext) throw new NoSuchElementException("End of stream")
        // The copy is needed because advancing the cursor or loading the next stride overwrites
        // row, which would change rows already handed out.
        val copy = row.copy()
        // When the cursor passes the stride's end, ready turns false and the next hasNext loads
        // another stride.
        ready = row.advanceCursorSuccessful()
        copy
      }
    }
  }
}

private[bluspark] object BluRDD extends Logging with Serializable  {
  // counter of active read tasks
  var numReadTasks = 0
  var nReqs = 0
  var lastStageID = -1
  var called = false

  def submitBluQuery(siql:String ) : Unit = {

  }

  /**
   * With lastStageID 3 and no active task, stage 4 gets true and sets the count to 1; later calls
   * for stage 4 get false.
   */
  def shouldICallBlu(currentStageID: Int): Boolean = {
    var icall = false
    BluRDD.synchronized {
      if (currentStageID > lastStageID && numReadTasks == 0) {
        icall = true
        numReadTasks +=1
        lastStageID = currentStageID
      } else {
        icall = false
      }
    }
    icall
  }

  /**
   * When the last task finishes, nReqs resets so requestDataSimulation serves one more buffer.
   */
  def finishOneTask() : Unit = {
    BluRDD.synchronized{
      numReadTasks = numReadTasks - 1
      if (numReadTasks == 0 ) {
        nReqs = 0
      }
    }
  }

  def requestData(schema: StructType, idx: Int) = requestDataSimulation(schema, idx)

  /**
   * Only the first call after a reset gets data; the others get (null, 0, 0).
   */
  def requestDataSimulation(schema: StructType, idx: Int): (ByteBuffer, Int, Int) = {
    BluRDD.synchronized{
      if( nReqs < 1 ) {
        nReqs = nReqs + 1
      } else {
        return (null, 0,0)
      }
    }

    // we create here a byte buffer with interleaved data
    val n = 100
    // Whole rows are written until at least n bytes are filled, so the returned length, the final
    // position, can exceed n.
    val buffer = ByteBuffer.allocate(n * 2)

    val rand = Random
    rand.setSeed(System.currentTimeMillis())

    val oneByte = new Array[Byte](1)

    buffer.position(0)
    while (buffer.position() < n) {
      schema.fields.foreach(f => f match {
        case StructField(_, IntegerType, _, _) => buffer.putInt(rand.nextInt())
        case StructField(_, ByteType, _, _) => rand.nextBytes(oneByte); buffer.put(oneByte)
        case StructField(_, FloatType, _, _) => buffer.putFloat(rand.nextFloat())
        case StructField(_, ShortType, _, _) => buffer.putShort(rand.nextInt().asInstanceOf[Short])
        case StructField(_, DoubleType, _, _) => buffer.putDouble(rand.nextDouble())
        case StructField(_, BooleanType, _, _) => {
          if (rand.nextBoolean) {
            oneByte(0) = 1
          }
          else {
            oneByte(0) = 0
          }
          buffer.put(oneByte)
        }
        case StructField(_, LongType, _, _) => buffer.putLong(rand.nextLong())
        case StructField(_, StringType, _, _) => {
          // put a short with the length followed by the bytes
          val bytes = rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("UTF-8"))
          buffer.putShort(bytes.size.asInstanceOf[Short])
          buffer.put(bytes)
        }
        case _ =>
          throw new Exception("unsupported type in requestDataSimulation: " + f)
      })
    }

    val pos = buffer.position()

    (buffer, 0, pos)
  }
}
