/*
 * Gives two views of a table group. TableGroupImpl reads the shard count from a coordination node
 * and builds a ShardImpl per shard ID. Every ShardImpl shares the group's leaders, replicas and
 * replica-count paths. TableGroupFromMessage wraps a ZKTableGroupMsg and a daemon array and builds
 * a ShardFromMessage per shard. Neither caches Shard objects: each call creates new ones, and the
 * node-backed version rereads the count every time.
 */
package com.ibm.bluspark.coordination

import scala.collection.mutable.{ArrayBuffer, Map}

import com.ibm.bluspark.api.message.BluSparkMessage._

import org.apache.log4j.Logger

trait TableGroup {

  def getName: String

  def getShards: Array[Shard]

  def getShard(shardId: Int): Shard

  def getShardCount(): Int

  def getShardMap: Map[Int, ArrayBuffer[Daemon]]
}

protected class TableGroupImpl(val curator: Curator, val daemonPath: String, val location: String, val name: String)
    extends TableGroup {

  private val logger: Logger = Logger.getLogger(getClass().getName())

  /**
   * The leaders, replicas and replica-count nodes are all direct children of the group location
   * and are passed unchanged to each ShardImpl.
   */
  private val shardLeadersPath: String = location + TableGroupImpl.SEPARATOR +
    ShardRegistry.SHARD_LEADERS

  private val shardCountPath = location + TableGroupImpl.SEPARATOR + 
    TableGroupImpl.SHARD_COUNT

  private val shardReplicasPath = location + TableGroupImpl.SEPARATOR + 
    ShardRegistry.SHARD_REPLICAS

  private val shardReplicaCountPath = location + TableGroupImpl.SEPARATOR +
    ShardRegistry.REPLICA_COUNT

  override def getName(): String = name

  override def getShardCount(): Int = {
    val c = curator.getData(shardCountPath) 
    // A missing count reads as 0 here, but getShards and getShardMap parse the data without this
    // null check.
    if (c == null) 0 else c.toInt
  }

  @throws(classOf[Exception])
  override def getShards(): Array[Shard] = {
    val shardCount = curator.getData(shardCountPath).toInt
    val shards = new Array[Shard](shardCount)
    // Shard IDs are dense from 0, so a stored count of 3 yields shards 0, 1 and 2 at matching
    // array indexes.
    for (i <- 0 until shardCount)
      shards(i) = new ShardImpl(curator, daemonPath, i, shardLeadersPath,
          shardReplicasPath, shardReplicaCountPath)
    shards
  }

  @throws(classOf[Exception])
  override def getShardMap(): Map[Int, ArrayBuffer[Daemon]] = {
    val shardMap = Map[Int, ArrayBuffer[Daemon]]()
    val shardCount =  curator.getData(shardCountPath).toInt
    for (i <- 0 until shardCount) {
      val shard = new ShardImpl(curator, daemonPath, i, shardLeadersPath,
          shardReplicasPath, shardReplicaCountPath)
      // Keys are the IDs the shards report, and values are each shard's replica daemons as
      // ShardImpl returns them.
      shardMap.update(shard.getShardId(), shard.getReplicas())
    }  
    shardMap
  }

  @throws(classOf[Exception])
  override def getShard(shardId: Int): Shard = {
    // The ID is not checked against the shard count; a ShardImpl is built for any value.
    new ShardImpl(curator, daemonPath, shardId, shardLeadersPath,
        shardReplicasPath, shardReplicaCountPath)
  }
}

object TableGroupImpl {
  private val SHARD_LOCATION_PATH = "shards"
  private val SHARD_COUNT = "shardcount"
  private val SEPARATOR = "/"
}

class TableGroupFromMessage
  (
    zkTableGroupMsg: ZKTableGroupMsg, 
    daemons: Array[Daemon]
  )
  extends TableGroup
{
  /**
   * Copies the message's shard list into an array sized by its shard count, keeping message order,
   * which getShard relies on.
   */
  private val shards = zkTableGroupMsg.getShardsList.toArray(new Array[ZKShardMsg](zkTableGroupMsg.getShardsCount))

  override def getName: String = zkTableGroupMsg.getName

  override def getShards: Array[Shard] = shards.map(new ShardFromMessage(_, daemons).asInstanceOf[Shard])

  /**
   * Selects by array position, not by the shard's own ID, so an index past the end throws
   * ArrayIndexOutOfBoundsException.
   */
  override def getShard(shardId: Int): Shard = new ShardFromMessage(shards(shardId), daemons)

  override def getShardCount(): Int = shards.size

  override def getShardMap: Map[Int, ArrayBuffer[Daemon]] = {
    val shardMap = Map[Int, ArrayBuffer[Daemon]]()
    // Keys come from each message shard's ID, so two shards with the same ID leave only the later
    // one's replicas.
    shards.foreach(s => shardMap.update(s.getShardID, new ShardFromMessage(s, daemons).getReplicas()))  
    shardMap
  }
}
