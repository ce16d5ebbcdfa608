package com.ibm.bluspark.coordination

import java.nio.ByteBuffer

import ZkCoordinatorImpl._

/**
 * Registers databases, their table groups and the shards of each table group.
 */
trait ShardRegistry {
  def addDatabase(sharedPath: String, dbName: String): Unit

  def addTableGroup(dbName: String, tableGroupID: String): Unit

  def addTotalNodes(dbName: String, tableGroupID: String, totalNodes: Int): Unit

  def addShard(dbName: String, tableGroupID: String, shardID: Int): Unit

  def addShardReplica(dbName: String, tableGroupID: String, replicas: Array[Int]): Unit

  def updateShardReplica(dbName: String, tableGroupID: String, shardID: Int, replicas: Array[Int]): Unit
}

object ShardRegistry {
  val SHARD_LEADERS = "shardleaders"
  val SHARD_REPLICAS = "shardreplicas"
  val REPLICA_COUNT = "replicacount"
}

/**
 * Writes the nodes that DatabaseImpl, TableGroupImpl and ShardImpl read: a database node
 * (data: its name) with name and sharedpath children; under it a table group node (data:
 * its ID) with name, shardcount, replicacount, shardleaders (the leader daemon ID of each
 * shard) and shardreplicas (replicacount daemon IDs for each shard), IDs as big-endian ints.
 */
class ShardRegistryImpl(curator: Curator, daemonRegistry: DaemonRegistry) extends ShardRegistry {

  private val databasesPath = BLUSPARK_NAMESPACE + DATABASE_LOCATION_PATH

  private def child(parent: String, name: String): String =
    parent + SEPARATOR + new ZkUtil().getSequentialChild(curator, parent, name)
      .getOrElse(throw new Exception(s"$name does not exist under $parent"))

  private def tableGroupPath(dbName: String, tableGroupID: String): String =
    child(child(databasesPath, dbName) + SEPARATOR + TG_LOCATION_PATH, tableGroupID)

  private def ints(values: Array[Int]): Array[Byte] = {
    val buffer = ByteBuffer.allocate(values.length * 4)
    values.foreach(buffer.putInt)
    buffer.array
  }

  override def addDatabase(sharedPath: String, dbName: String): Unit = {
    val node = curator.createTrueSequentialFullPath(databasesPath, "database", dbName)
    curator.createNode(node + NAME, dbName)
    curator.createNode(node + SEPARATOR + DATABASE_SHARED_PATH, sharedPath)
  }

  override def addTableGroup(dbName: String, tableGroupID: String): Unit = {
    val node = curator.createTrueSequentialFullPath(child(databasesPath, dbName) + SEPARATOR + TG_LOCATION_PATH,
      "tablegroup", tableGroupID)
    curator.createNode(node + NAME, tableGroupID)
    curator.createNode(node + SEPARATOR + "shardcount", "0")
    curator.createNode(node + SEPARATOR + ShardRegistry.REPLICA_COUNT, "0")
    curator.createNode(node + SEPARATOR + ShardRegistry.SHARD_LEADERS, "")
    curator.createNode(node + SEPARATOR + ShardRegistry.SHARD_REPLICAS, "")
  }

  override def addTotalNodes(dbName: String, tableGroupID: String, totalNodes: Int): Unit =
    curator.setData(tableGroupPath(dbName, tableGroupID) + SEPARATOR + ShardRegistry.REPLICA_COUNT, totalNodes.toString)

  override def addShard(dbName: String, tableGroupID: String, shardID: Int): Unit = {
    val countPath = tableGroupPath(dbName, tableGroupID) + SEPARATOR + "shardcount"
    curator.setData(countPath, math.max(curator.getData(countPath).toInt, shardID + 1).toString)
  }

  /** The n-th call gives shard n its replicas; the first one leads the shard. */
  override def addShardReplica(dbName: String, tableGroupID: String, replicas: Array[Int]): Unit = {
    val tg = tableGroupPath(dbName, tableGroupID)
    val replicasPath = tg + SEPARATOR + ShardRegistry.SHARD_REPLICAS
    val leadersPath = tg + SEPARATOR + ShardRegistry.SHARD_LEADERS
    curator.setRawData(replicasPath, curator.getRawData(replicasPath) ++ ints(replicas))
    curator.setRawData(leadersPath, curator.getRawData(leadersPath) ++ ints(replicas.take(1)))
  }

  /** Replaces the replicas of a shard, then its leader, which fires the shard's leader watch. */
  override def updateShardReplica(dbName: String, tableGroupID: String, shardID: Int, replicas: Array[Int]): Unit = {
    val tg = tableGroupPath(dbName, tableGroupID)
    val replicasPath = tg + SEPARATOR + ShardRegistry.SHARD_REPLICAS
    val leadersPath = tg + SEPARATOR + ShardRegistry.SHARD_LEADERS
    val count = curator.getData(tg + SEPARATOR + ShardRegistry.REPLICA_COUNT).toInt
    curator.setRawData(replicasPath, curator.getRawData(replicasPath).patch(shardID * count * 4, ints(replicas), count * 4))
    curator.setRawData(leadersPath, curator.getRawData(leadersPath).patch(shardID * 4, ints(replicas.take(1)), 4))
  }
}
