/*
 * Reads blu spark coordination metadata (daemons, the master daemon, databases and the shard and
 * daemon registries) in two ways: from live ZooKeeper nodes under a namespace, or from a
 * ClientZooKeeperInfo message. ZkCoordinatorImpl builds node paths by joining its namespace with
 * the constants in its companion object, and hands its Curator client to every daemon, database
 * and registry it creates. Most of its calls first run validate, so once release has closed and
 * nulled the client, those calls throw. ZkCoordinatorFromMessage answers from the message's lists
 * instead, and adds to its database list through an optional ZkMessageRetriever when a lookup
 * comes up empty.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.api.message.BluSparkMessage.{ClientZooKeeperInfo, ZKDataBaseMsg}
import org.apache.log4j.Logger

import scala.collection.mutable.{ArrayBuffer, Map}

/**
  * Used to coordinate the metadata for a blu spark process.
  */
trait ZkCoordinator {
  def deleteAllData(): Unit

  def printTree(): Unit

  def getDaemons(): Array[Daemon]

  def getMasterDaemon(): Daemon

  def getDatabases(): Array[Database]

  def getDatabase(databaseName : String) : Database

  def getShardRegistry(): ShardRegistry

  def getDaemonRegistry(): DaemonRegistry

  def release(): Unit
}

/**
  * Implements the coordination of blu spark artifacts via Zookeeper
  * @param ensemble The zookeeper connection string
  */
protected class ZkCoordinatorImpl(
  val ensemble : String,
  val namespace : String=ZkCoordinatorImpl.BLUSPARK_NAMESPACE
  ) extends ZkCoordinator {

  private val logger = Logger.getLogger(this.getClass.getName)

  /**
   * A var only so that release can set it to null, which is the state validate checks for.
   */
  private var curator : Curator = new Curator(ensemble)

  private val daemonRegistry : DaemonRegistryImpl = new DaemonRegistryImpl(curator)
  /**
   * The shard registry is given the daemon registry, and both share the same client, so both are
   * built here once per coordinator.
   */
  private val shardRegistry : ShardRegistryImpl = new ShardRegistryImpl(curator, daemonRegistry)

  import scala.collection.JavaConversions._

  /**
   * Removes the whole namespace subtree when it exists; on an empty store it does nothing rather
   * than fail.
   */
  override def deleteAllData(): Unit = {
    validate()
    if (curator.hasNode(namespace)) {
      curator.deleteRecursively(namespace)
    }
  }

  override def printTree(): Unit = {
    validate()
    if (curator.hasNode(namespace)) {
      curator.print(namespace)
    }
  }

  @throws(classOf[Exception])
  def validate() = {
    if (curator == null) {
      logger.trace("Coordinator has been released")
      throw new Exception("Coordinator has been released")
    }
  }

  @throws(classOf[Exception])
  override def getDaemonRegistry(): DaemonRegistry = {
    validate()
    daemonRegistry
  }

  override def getMasterDaemon() : Daemon = {
    validate()
    // The first entry from orderSequence on the leader node is taken as the current leader; if
    // there are no entries, the RuntimeException below is thrown.
    val zookeeperChildren = curator.orderSequence(namespace + ZkCoordinatorImpl.LEADER_PATH)
    if (zookeeperChildren.length != 0) {
      // The leader entry's data holds a daemon name. With the default namespace and data
      // "server1", the location becomes "/ngp/bluspark/d/servers/server1".
      val daemon = curator
        .getData(
          namespace + ZkCoordinatorImpl.LEADER_PATH + ZkCoordinatorImpl.SEPARATOR + zookeeperChildren.get(0))
      val location = namespace + ZkCoordinatorImpl.DAEMON_LOCATION_PATH + ZkCoordinatorImpl.SEPARATOR + daemon
      new DaemonImpl(curator, daemon, location)
    } else {
      throw new RuntimeException("No daemon has been activated with zookeeper")
    }
  }

  @throws(classOf[Exception])
  override def getDaemons() : Array[Daemon] = {
    // The array follows the map's iteration order, not the order of the ZooKeeper children.
    getDaemonsMap().values.toArray
  }

  @throws(classOf[Exception])
  private def getDaemonsMap() : Map[String, Daemon] = {
    validate()
    val daemons = Map[String, Daemon]()
    val location = namespace + ZkCoordinatorImpl.DAEMON_LOCATION_PATH
    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)
      zookeeperChildren.foreach { daemon =>
        // The leader node "__leader" sits under the same servers path, so only children named with
        // the "server" prefix count as daemons.
        if (daemon.startsWith("server")) {
          daemons(daemon) = new DaemonImpl(curator, daemon, location + ZkCoordinatorImpl.SEPARATOR + daemon)
        }
      }
    }
    daemons
  }

  @throws(classOf[Exception])
  override def getShardRegistry(): ShardRegistry = {
    validate()
    shardRegistry
  }

  @throws(classOf[Exception])
  override def getDatabases() : Array[Database] = {
    validate()

    val location = namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH

    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)
      // The array is sized to the child count and filled in step by the counter i, one database
      // per child.
      val ds = new Array[Database](zookeeperChildren.size)
      var i : Int = 0

      zookeeperChildren foreach { d =>
        val logicalDBName = location + ZkCoordinatorImpl.SEPARATOR + d
        // Each database's name is read from its child node plus "/name", not taken from the
        // child's own node name.
        ds(i) = new DatabaseImpl(curator, namespace, logicalDBName, curator.getData(logicalDBName + ZkCoordinatorImpl.NAME))
        i = i + 1
      }
      ds
    } else {
      logger.trace("Databases do not exist")
      new Array[Database](0)
    }

  }

  @throws(classOf[Exception])
  override def getDatabase(databaseName : String) : Database = {
    validate()

    // If no sequential child matches, "NOTFOUND" is used as the child name, and the existence
    // check below decides the outcome.
    val logicalDBName = new ZkUtil().getSequentialChild(curator, namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH, databaseName).getOrElse("NOTFOUND")
    val location = namespace + ZkCoordinatorImpl.DATABASE_LOCATION_PATH + ZkCoordinatorImpl.SEPARATOR + logicalDBName

    if (curator.hasNode(location)) {
      return new DatabaseImpl(curator, namespace, location, databaseName)
    }
    logger.trace("Database does not exist:" + databaseName + " logicalname: " + logicalDBName)
    // The trace line reports the child name, while the exception reports the full path.
    throw new Exception("Database does not exist:" + databaseName + " logicalname: " + location)
  }

  override def release(): Unit = {
    // The null check lets release be called more than once without error.
    if (curator != null) {
      curator.closeClient()
      curator = null
    }
  }
}

private object ZkCoordinatorImpl {
  private val timeout = 4000
  /**
   * Paths that start with "/" are appended directly to the namespace; for example
   * DAEMON_LOCATION_PATH gives "/ngp/bluspark/d/servers".
   */
  val BLUSPARK_NAMESPACE: String ="/ngp/bluspark"
  val DAEMON_LOCATION_PATH="/d/servers"
  val LEADER_PATH="/d/servers/__leader"

  val TG_LOCATION_PATH = "tablegroups"

  val DATABASE_LOCATION_PATH = "/d/databases"
  val DATABASE_SHARED_PATH = "sharedpath"
  val NAME = "/name"

  val SEPARATOR : String = "/"

  val TABLES_PATH : String = "tables"
  val TABLE_PATH_PREFIX : String = "tables"
  val TABLE_SHARD_PATH_PREFIX : String = "tableshards/tableshard"

  val ROLLUP_SN_PATH : String = "lastrollupsn"
  val LAST_ROLLED_TABLETID_PATH : String = "lastrolledtabletid"
  val TABLE_TABLE_GROUP_ID : String = "tablegroup"
}

/**
  *
  * @param zkInfoMsg All the zookeeper data we could ever want
  */
protected class ZkCoordinatorFromMessage(
    val zkInfoMsg : ClientZooKeeperInfo,
    val msgRetriever : Option[ZkMessageRetriever] = None
  ) extends ZkCoordinator {

  import scala.collection.JavaConversions._

  /**
   * A mutable copy of the message's databases, extended later when the retriever supplies
   * databases that were missing.
   */
  private val databases : ArrayBuffer[ZKDataBaseMsg] = zkInfoMsg.getDatabasesList.to[ArrayBuffer]

  /**
   * Fetches the full message up front and keeps the retriever for later misses.
   */
  def this(msgRetriever : ZkMessageRetriever) = this(msgRetriever.retrieveFullMessage(), Some(msgRetriever))

  override def getDaemons(): Array[Daemon] = {
    zkInfoMsg.getNodesList.map { x =>
      new DaemonFromMessage(x)
    }.toArray
  }

  override def getMasterDaemon(): Daemon = {
    // The first node flagged as leader is used; with no leader, head on the empty option throws.
    zkInfoMsg.getNodesList.find(_.getIsLeader).map { x =>
      new DaemonFromMessage(x)
    }.head
  }

  override def getDatabases(): Array[Database] = {
    // Pull down the databases from the retriever if none are known yet
    if (databases.length == 0 && msgRetriever.isDefined) {
      msgRetriever.get.retrieveFullMessage().getDatabasesList.foreach { d =>
        databases += d
      }
    }
    databases.map { d =>
      // getDaemons runs once per database, building a new daemon array each time.
      new DatabaseFromMessage(d, getDaemons, msgRetriever)
    }.toArray
  }

  private def getDatabaseOption(databaseName: String, throwIfNotFound : Boolean) : Option[Database] = {
    val d = databases.find(_.getName == databaseName)
    if (d.isDefined) {
      Some(new DatabaseFromMessage(d.get, getDaemons, msgRetriever))
    } else if (throwIfNotFound) {
      throw new Exception("Could not find " + databaseName)
    } else {
      None
    }
  }

  override def getDatabase(databaseName: String): Database = {
    // With no retriever, a miss throws at once; with a retriever, a miss returns None, so the get
    // below only runs when a retriever exists.
    val d = getDatabaseOption(databaseName, msgRetriever.isEmpty)
    // If we didn't find a database try the msgRetriever if it exists
    if (d.isDefined) {
      d.get
    } else {
      // Only the single named database is fetched and added to the buffer, so later lookups of
      // that name are answered locally.
      val dbMsg = msgRetriever.get.retrieveDatabaseMessage(databaseName)
      if (dbMsg.isDefined) {
        databases += dbMsg.get
      }
      // Try again, have it throw an exception this time if we don't find it
      getDatabaseOption(databaseName, true).get
    }
  }

  override def deleteAllData(): Unit = throw new Exception("ZkCoordinatorFromMessage::deleteAllData() is not implemented")

  override def printTree(): Unit = throw new Exception("ZkCoordinatorFromMessage::printTree() is not implemented")

  override def getShardRegistry(): ShardRegistry = throw new Exception("ZkCoordinatorFromMessage::getShardRegistry() is not implemented")

  override def getDaemonRegistry(): DaemonRegistry = throw new Exception("ZkCoordinatorFromMessage::getDaemonRegistry() is not implemented")

  /**
   * Closes nothing, because this coordinator holds no client.
   */
  override def release(): Unit = {}
}
