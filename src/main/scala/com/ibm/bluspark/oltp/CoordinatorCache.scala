package com.ibm.bluspark.oltp

import com.google.common.cache.{CacheBuilder, CacheLoader}
import com.ibm.bluspark.common.Logging
import com.ibm.bluspark.coordination.{Daemon, Manager, Shard, ChangeListener, ZkCoordinator, ZkUtil}

import scala.collection.mutable

/**
 *
 * The cache object which is used for storing and retrieving from Coordinator.
 * Currently we store the information relevant for shard to enable routing of inserts or updates to the leader
 * of that shard.
 *
 */
class CoordinatorCache extends Logging {

  /**
   * The Shard LoadingCache uses (dbName, tableGroupID, shardID) key to map to the (hostname, port) of that shard leader.
   * This is used for routing insert or update transactions to the correct node in the BLU Spark cluster.
   *
   * The Shard Replica LoadingCache uses (dbName, tableGroupID, shardID) key to map to a mutable queue of Daemons.
   * The queue can be updated by dequeuing an element and adding it back.
   * This queue is used in a round robin fashion for distributing requests to an active replica of a shard.
   *
   * The ShardMap LoadingCache uses (dbName, tableGroupID) key to map to a Map of (shardID -> Seq(hostname, port))
   * This is used for getting host/port of any active replica of a shard
   *
   */
  private val SHARD_CACHE_SIZE = 1000

  /**
   * Used for returning leader of the shard
   */
  private val shardCache = CacheBuilder.newBuilder()
    .maximumSize(SHARD_CACHE_SIZE)
    .build(
      new CacheLoader[(String, String, Int), (String, Int)]() {
        override def load(shardKey: (String, String, Int)): (String, Int) = {
          loadShardInfo(shardKey)
        }
      })

  /**
   * Used for returning any active replica of the shard
   */
  private val shardReplicaCache = CacheBuilder.newBuilder()
    .maximumSize(SHARD_CACHE_SIZE)
    .build(
      new CacheLoader[(String, String, Int), mutable.Queue[Daemon]]() {
        override def load(shardKey: (String, String, Int)): mutable.Queue[Daemon] = {
          loadShardReplicaInfo(shardKey)
        }
      })

  /**
   * Used for returning the shard map of a table group
   */
  private val shardMapCache = CacheBuilder.newBuilder()
    .maximumSize(SHARD_CACHE_SIZE)
    .build(
      new CacheLoader[(String, String), scala.collection.mutable.Map[Int, mutable.ArrayBuffer[(String, Int)]]]() {
        override def load(shardKey: (String, String)): scala.collection.mutable.Map[Int, mutable.ArrayBuffer[(String, Int)]] = {
          loadShardMapInfo(shardKey)
        }
      })

  /**
   * Register this with the zookeeper callback to update this cache
   */
  private def registerCallback(dbName: String, tableGroupID: String, shardID: Int): Unit = {
    // Only shardCache is refreshed by this listener. The replica and shard-map caches keep what
    // they loaded until they are evicted.
    val shard = zkCoordinator.getDatabase(dbName).getTableGroup(tableGroupID).getShard(shardID)
    shard.registerCallback(new ChangeListener() {
      def shardChanged(shard: Shard): Unit = {
        try {
          // The leader is read again from the coordinator rather than from the shard passed in.
          val node = zkCoordinator.getDatabase(dbName).getTableGroup(tableGroupID).getShard(shardID).getLeader
          try {
            shardCache.put((dbName, tableGroupID, shardID), (node.getHostname, node.getPort))
          }
          catch {
            // Invalidating drops the old leader, so the next get reloads from ZooKeeper instead of
            // routing to a stale host.
            case e: Exception => shardCache.invalidate((dbName, tableGroupID, shardID))
              logError(e.getMessage)
          }
        } catch {
          // This also covers a lookup failure while the leader is changing. The entry is dropped
          // rather than kept stale.
          case e: Exception =>
            shardCache.invalidate((dbName, tableGroupID, shardID))
            logWarning(s"Shard Cache: ($dbName, $tableGroupID, $shardID): " + e.getMessage)
        }
      }
    })
  }

  /**
   * Used by the shard cache to get the leader of shard
   *
   * @param shardKey (dbName, tableGroupID, shardID)
   * @return (hostname, port)
   */
  private def loadShardInfo(shardKey: (String, String, Int)): (String, Int) = {
    try {
      val (dbName, tableGroupID, shardID) = shardKey
      val node = zkCoordinator.getDatabase(dbName)
                    .getTableGroup(tableGroupID)
                    .getShard(shardID)
                    .getLeader
      // The callback is registered only after getLeader succeeds. A failed load registers nothing,
      // and the next get retries against ZooKeeper.
      registerCallback(dbName, tableGroupID, shardID)
      /* This return value will be cached in shardCache */
      (node.getHostname, node.getPort)
    } catch {
      // The cause is kept so the ZooKeeper failure stays visible after the cache and the public
      // API wrap it again.
      case e: Exception => throw new Exception("Error in loading Shard Info: " + e.getMessage, e)
    }
  }

  /**
   * Used by the shard replica cache to get a mutable queue of Daemon(hostname, port) of the Shard
   *
   * @param shardKey (dbName, tableGroupID, shardID)
   * @return queue of the shard's replicas
   */
  private def loadShardReplicaInfo(shardKey: (String, String, Int)): mutable.Queue[Daemon] = {
    try {
      val (dbName, tableGroupID, shardID) = shardKey
      val replica = zkCoordinator.getDatabase(dbName)
        .getTableGroup(tableGroupID)
        .getShard(shardID)
        .getReplicas
      val q = mutable.Queue[Daemon]()
      // The replicas are enqueued in the order getReplicas returns them, and that order sets the
      // starting round-robin order.
      replica map { r => q.enqueue(r) }
      /* This return value will be cached in shardReplicaCache */
      q
    } catch {
      case e: Exception => throw new Exception("Error in loading Shard Replica Info: " + e.getMessage, e)
    }
  }

  /**
   * Used by the shard map cache to get the shard map from zookeeper.
   *
   * @param shardKey A tuple of (dbName, tableGroupID)
   * @return A map of (shardID -> ArrayBuffer((hostname, port))
   */
  private def loadShardMapInfo(shardKey: (String, String)): mutable.Map[Int, mutable.ArrayBuffer[(String, Int)]] = {
    try {
      val (dbName, tableGroupID) = shardKey
      val retShardMap = scala.collection.mutable.Map[Int, mutable.ArrayBuffer[(String, Int)]]()
      val shardMap = zkCoordinator.getDatabase(dbName)
        .getTableGroup(tableGroupID)
        .getShardMap
      // Each shard's nodes are copied into (hostname, port) pairs, so the cached map holds no
      // Daemon objects.
      for ((k, v) <- shardMap) {
        val nodes = mutable.ArrayBuffer[(String, Int)]()
        v foreach { node =>
          nodes += ((node.getHostname, node.getPort))
        }
        retShardMap += (k -> nodes)
      }
      /* This return value will be cached in shardMapCache */
      retShardMap
    } catch {
      case e: Exception => throw new Exception("Error in loading Shard Map Info: " + e.getMessage, e)
    }
  }

  /** Zookeeper co-ordinator per cache object whose callbacks update the caches */
  private val zkCoordinator: ZkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator

  /**
   * API to get the leader of a shard.
   * This call is blocking when called first time, but subsequent calls to the same shard avoid hitting ZK.
   *
   * @param dbName       Database name
   * @param tableGroupID TableGroup ID
   * @param shardID      Shard ID
   * @return (hostname, port) of leader of shard
   */
  def getLeaderForShard(dbName: String, tableGroupID: String, shardID: Int): (String, Int) = {
    try {
      val key = (dbName, tableGroupID, shardID)
      // A loader exception is not cached, so a shard that failed to load is tried again on the
      // next call.
      shardCache.get(key)
    } catch {
      case e: Exception => throw new Exception("Leader not found: " + e.getMessage, e)
    }
  }

  /**
   * API to get the shard map of a table group
   *
   * @param dbName       Database name
   * @param tableGroupID TableGroup ID
   * @return Map(shardID -> Seq(hostname, port))
   */
  def getShardReplicaMap(dbName: String, tableGroupID: String): scala.collection.mutable.Map[Int, mutable.ArrayBuffer[(String, Int)]] = {
    try {
      val key = (dbName, tableGroupID)
      shardMapCache.get(key)
    } catch {
      case e: Exception => throw new Exception("Shard replica map not found: " + e.getMessage, e)
    }
  }

  /**
   * API to get a node to query the database from the shard_map
   *
   * @return node to query
   */
  def getAnyActiveDaemonForShard(dbName: String, tableGroupID: String, shardID: Int): (String, Int) = {
    try {
      val key = (dbName, tableGroupID, shardID)
      val daemons = shardReplicaCache.get(key)
      if (daemons eq null) {
        throw new RuntimeException(s"No daemon to choose for shard: $shardID")
      } else if (daemons.isEmpty) {
        throw new RuntimeException(s"No daemon to choose for shard: $shardID")
      } else {
        /* Picks up a daemon in round robin fashion, skipping over inactive nodes */
        val first = daemons.dequeue()
        daemons.enqueue(first)
        // A daemon that is not active is skipped here. For example, with [A off, B off, C on], A
        // moves to the tail giving [B, C, A]. B is rotated giving [C, A, B]. C is active and is
        // returned.
        val node = if (!first.isActive) {
          var daemon = daemons.head
          // The loop ends because first was re-enqueued at the tail, so a full rotation brings it
          // back to the head. This relies on first appearing in the queue only once.
          while (!daemon.isActive && !(daemon == first)) {
            daemons.enqueue(daemons.dequeue())
            daemon = daemons.head
          }
          // If no active node was found, the queue has rotated back to "first"
          if (daemon == first) {
            throw new Exception(s"Shard $shardID has no active daemon")
          } else {
            // The chosen daemon is moved to the tail, so the next call starts after it. In the
            // example above the queue ends as [A, B, C] and the next call starts at A.
            daemons.enqueue(daemons.dequeue())
            daemon
          }
        } else {
          first
        }
        (node.getHostname, node.getPort)
      }
    } catch {
      case e: Exception => throw new Exception("Daemon not found: " + e.getMessage, e)
    }
  }
}
