/*
 * Models a shard of daemons whose leader and replicas are kept in a coordination store reached
 * through curator. ShardImpl reads a packed table of 4-byte leader IDs and another of replica IDs,
 * then finds each daemon by matching an ID against the data stored under every daemon node; a node
 * counts as live only when it has an /active child. initCallback rebuilds this state and re-arms
 * watches on the leader table and on the leader's daemon node, and each firing watch rebuilds
 * again and then tells registered ChangeListeners. ShardFromMessage gives the same view from a
 * ZKShardMsg and a fixed daemon array, with no watches.
 */
package com.ibm.bluspark.coordination

import java.nio.ByteBuffer
import scala.collection.mutable.ListBuffer
import scala.collection.JavaConversions._
import org.apache.log4j.Logger
import scala.collection.mutable.ArrayBuffer
import com.ibm.bluspark.api.message.BluSparkMessage._

trait Shard {
  def getShardId(): Int;
  def getDaemons(): ArrayBuffer[Daemon];
  /**
   * These defaults return null and an empty buffer, so an implementation that does not override
   * them reports no leader and no replicas.
   */
  @throws(classOf[Exception]) def getLeader(): Daemon = null;
  @throws(classOf[Exception]) def getReplicas(): ArrayBuffer[Daemon] = new ArrayBuffer[Daemon](0);
  def registerCallback(changeListener: ChangeListener);
}

class ShardImpl(val curator: Curator, val daemonPath: String, val sharID: Int, val shardLeadersPath: String,
    shardReplicasPath: String, shardReplicaCountPath: String) extends Shard {

  private val logger = Logger.getLogger(this.getClass().getName());
  private var listeners = new ListBuffer[ChangeListener]();
  private var shardDaemon: Daemon = null;
  private var leader: Option[Int] = None;
  /**
   * Holds only the callbacks armed by the latest initCallback; a callback no longer in this list
   * ignores its events, which is how watches from earlier rebuilds are retired.
   */
  private var curatorListeners = new ListBuffer[CuratorCallback];

  private var replicas: ArrayBuffer[Option[Int]] = new ArrayBuffer[Option[Int]](0);

  // Runs after the fields above are set; placed earlier, initCallback would find those fields
  // still null.
  initCallback();

  def getShardId(): Int = sharID;

  def getDaemons(): ArrayBuffer[Daemon] = {

    var returnDaemons = ArrayBuffer[Daemon]();

    // With no replicas only the leader is returned, and getLeader throws if no active leader is
    // found; otherwise each replica ID is matched against every daemon node with an /active child,
    // so the leader appears only if it is also listed as a replica.
    replicas.size match {
      case 0 => returnDaemons += getLeader
      case _ => {
        val servers = curator.getChildren(daemonPath);
        replicas.foreach { r =>
          {
            servers.foreach { s =>
              {
                val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s;
                if (curator.hasNode(serverPath)) {
                  val data = curator.getData(serverPath);
                  if (data == r.get.toString && curator.hasNode(serverPath + ShardImpl.ACTIVE)) {
                    returnDaemons += new DaemonImpl(curator, s, serverPath);
                  }
                }
              }
            }
          }
        }
      }
    }
    returnDaemons;
  }

  /**
   * Either a Shard Leadership or list of replicas changed
   * Ensure that we are listening to the current Leader
   * and the current List of Replica Znodes
   */
  def initCallback() {
    // Clearing first disowns every earlier callback, so old watches stop triggering rebuilds when
    // they fire.
    curatorListeners.clear();

    if (shardDaemon != null) {
      shardDaemon.asInstanceOf[DaemonImpl].releaseShardListener(this);
      shardDaemon = null;
    }
    initLeaderListener(shardLeadersPath);

    val leaders = curator.getRawData(shardLeadersPath);
    // The leader table is indexed by shard ID, one 4-byte slot per shard.
    leader = Some(getLeader_(leaders, sharID));

    // The leader node is found without the /active check; watching its children lets the /active
    // child appearing or vanishing trigger a rebuild.
    val server = initLeader_();
    if (server != null) {
      shardDaemon.asInstanceOf[DaemonImpl].initShardListener(this)
      initDaemonListener(server);
    }

    val replicaCount = curator.getData(shardReplicaCountPath);
    // The replica list is rebuilt, and filled only when the count is positive.
    replicas = new ArrayBuffer[Option[Int]]();
    if (replicaCount.toInt > 0) {
      val replica = curator.getRawData(shardReplicasPath);
      // Replica IDs sit in consecutive slots per shard: with sharID 2 and a count of 3, slots 6 to
      // 8 are read, which are bytes 24 to 35.
      val start = (sharID * replicaCount.toInt);
      val end = (start + replicaCount.toInt - 1);
      for (i <- start to end) {
        replicas += Option(getLeader_(replica, i));
      }

    }

  }

  def notifyListener() {
    if (listeners != null) {
      listeners.foreach { listener =>
        {
          listener.shardChanged(this);
        }
      }
    }
  }

  def initLeaderListener(path: String) {
    val callback = new CuratorCallback {
      def modified() {
        // The rebuild runs before listeners are told, so they see the new leader and replicas.
        if (curatorListeners.contains(this)) {
          initCallback();
          notifyListener();
        } else {
          logger.debug("old Leader listener");
        }
      }
    }
    curatorListeners += callback;
    curator.addDataModifiedCallback(path, callback);
  }
  def initDaemonListener(path: String) {

    if (curator.hasNode(path)) {
      val callback = new CuratorCallback {
        def modified() {
          if (curatorListeners.contains(this)) {
            initCallback();
            notifyListener();
          } else {
            logger.debug("old Daemon listener");
          }
        }
      }
      curatorListeners += callback;
      curator.addChildrenModifiedCallback(path, callback);
    }

  }

  /**
   * Returns the path of the first daemon node whose data equals the leader ID and stores that
   * daemon in shardDaemon, or returns null when no node matches.
   */
  def initLeader_(): String = {
    val servers = curator.getChildren(daemonPath);
    servers.foreach { s =>
      {
        val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s;
        if (curator.hasNode(serverPath)) {
          val data = curator.getData(serverPath);
          if (data == leader.get.toString) {
            shardDaemon = new DaemonImpl(curator, s, serverPath);
            return serverPath;
          }
        }
      }
    }
    return null;
  }

  /**
   * Reads the big-endian int in slot index, so index 3 takes bytes 12 to 15; a table too short for
   * that slot throws ArrayIndexOutOfBoundsException.
   */
  def getLeader_(leaders: Array[Byte], index: Int): Int = {
    ByteBuffer.wrap(Array[Byte](leaders(index * 4), leaders(index * 4 + 1),
      leaders(index * 4 + 2), leaders(index * 4 + 3))).getInt();
  }

  @throws(classOf[Exception])
  override def getLeader(): Daemon = {
    val servers = curator.getChildren(daemonPath);
    servers.foreach { s =>
      {
        val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s;
        if (curator.hasNode(serverPath)) {
          val data = curator.getData(serverPath);
          if (data == leader.get.toString() && curator.hasNode(serverPath + ShardImpl.ACTIVE)) {
            return new DaemonImpl(curator, s, serverPath);
          }
        }
      }
    }
    throw new Exception("Shard " + sharID + " has no leader registered");
  }

  /**
   * initCallback sets leader to Some on every rebuild, so get succeeds once construction has
   * finished.
   */
  def getRawLeader(): Int = {
    leader.get;
  }

  @throws(classOf[Exception])
  override def getReplicas(): ArrayBuffer[Daemon] = {

    val servers = curator.getChildren(daemonPath);
    var returnReplicas = ArrayBuffer[Daemon]();

    // Each replica ID must match some daemon node or the whole call throws; several nodes with the
    // same ID are all added, and /active is not checked here.
    replicas.foreach { r =>
      {
        var foundDaemon = false;
        servers.foreach { s =>
          {
            val serverPath = daemonPath + DaemonRegistryImpl.SEPARATOR + s;
            if (curator.hasNode(serverPath)) {
              val data = curator.getData(serverPath);
              if (data == r.get.toString) {
                returnReplicas += new DaemonImpl(curator, s, serverPath);
                foundDaemon = true;
              }
            }
          }
        }
        if (!foundDaemon) {
          throw new Exception("Shard " + sharID + " has no daemon registered");
        }
      }
    }
    returnReplicas;
  }

  def registerCallback(changeListener: ChangeListener) {
    listeners += changeListener;
  }

}

private object ShardImpl {
  val SERVERS = "/servers";
  val SEPARATOR = "/"
  val ACTIVE = "/active"
}

class ShardFromMessage(val zkShardMsg: ZKShardMsg, val daemons: Array[Daemon]) extends Shard {
  private val replicaNodeIDs = zkShardMsg.getReplicaNodeIDsList.toList
  def getShardId(): Int = zkShardMsg.getShardID

  @throws(classOf[Exception])
  override def getLeader(): Daemon =
    // filter(...)(0) throws IndexOutOfBoundsException when no daemon has the leader ID, and picks
    // the first when several do.
    daemons.filter(_.getId == zkShardMsg.getLeaderNodeID)(0)

  @throws(classOf[Exception])
  override def getReplicas(): ArrayBuffer[Daemon] =
    // Replica IDs with no matching daemon are dropped silently, unlike ShardImpl.getReplicas, and
    // the message order is kept.
    ArrayBuffer(replicaNodeIDs.flatMap(r => daemons.find(_.getId == r)): _*)

  def getDaemons(): ArrayBuffer[Daemon] = {
    val returnDaemons = getReplicas
    // Only replicas reporting isActive are returned; the leader is not added separately.
    returnDaemons.filter(_.isActive())
  }

  def registerCallback(changeListener: ChangeListener) {
    // esto no va a hacer nada
  }
}
