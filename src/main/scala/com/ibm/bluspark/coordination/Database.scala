/*
 * Reads database metadata in two ways behind one Database trait. DatabaseImpl queries ZooKeeper
 * through a Curator on every call, building node paths from dbNamespace. DatabaseFromMessage
 * answers from a ZKDataBaseMsg already in memory. Its buffer of table group messages can grow when
 * an optional ZkMessageRetriever supplies a group the message lacked. Both build new TableGroup
 * objects on each request.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.api.message.BluSparkMessage._
import ZkCoordinatorImpl._

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
 * @param rootNamespace The ZooKeeper root namespace
 * @param dbNamespace The complete namespace for this database
 * @param name The name for the database
 */
protected class DatabaseImpl( val curator: Curator,
    val rootNamespace: String,
    val dbNamespace: String,
    val name: String) extends Database {

  private val logger = org.apache.log4j.Logger.getLogger(this.getClass.getName)

  override def getName(): String = name

  /**
   * This method is not currently implemented.
   * @return The ID of the database
   */
  @throws(classOf[Exception])
  override def getId(): Long = {
    throw new Exception("Database ID does not exist")
  }

  /**
   * Each table child's data holds the table name, so this reads every child in turn and returns
   * the first whose data equals tableName. It returns None if the tables node is absent or nothing
   * matches.
   */
  override def getTable(tableName: String): Option[Table] = {
    val location = dbNamespace + SEPARATOR + TABLES_PATH
    if (!curator.hasNode(location)) {
      return None
    }
    val tables = curator.getChildren(location)
    tables.foreach(table => {
      val tableLocation = location + SEPARATOR + table
      val data = curator.getData(tableLocation)
      if (data == tableName) {
        // The return inside the foreach closure exits getTable itself, stopping the scan at the
        // first match.
        return Some(new TableImpl(curator, tableLocation, tableName))
      }
    })
    None
  }

  @throws(classOf[Exception])
  override def getTableGroups(): Array[TableGroup] = {
    val location = dbNamespace + SEPARATOR + TG_LOCATION_PATH
    if (curator.hasNode(location)) {
      val zookeeperChildren = curator.getChildren(location)
      val tgs: Array[TableGroup] = new Array[TableGroup](zookeeperChildren.size)

      // Counter puts each group at its child's index, so the array keeps getChildren order and has
      // no null slots.
      var i: Int = 0
      zookeeperChildren.foreach(tg => {
        val node: String = location + SEPARATOR + tg
        // The group's name is read from its NAME subnode, not from the child node's own data.
        tgs(i) = new TableGroupImpl(curator, rootNamespace + DAEMON_LOCATION_PATH, node, curator.getData(node + NAME))
        i = i + 1
      })
      tgs
    } else {
      logger.trace("TableGroups do not exist")
      new Array[TableGroup](0)
    }
  }

  /**
   * @throws Exception if the table group does not exist
   * @return The specified table group
   */
  @throws(classOf[Exception])
  override def getTableGroup(tableGroupID: String): TableGroup = {
    val parentNode = dbNamespace + SEPARATOR + TG_LOCATION_PATH
    // When no matching child is found, the placeholder child name is appended instead, so the
    // hasNode check below decides between returning the group and throwing.
    val location = parentNode + SEPARATOR + new ZkUtil().getSequentialChild(curator,
      parentNode, tableGroupID).getOrElse("NOTFOUND")

    if (curator.hasNode(location)) {
      new TableGroupImpl(curator, rootNamespace + DAEMON_LOCATION_PATH, location, tableGroupID)
    } else {
      logger.trace("TableGroup " + tableGroupID + " does not exist")
      throw new Exception("TableGroup " + tableGroupID + " does not exist")
    }
  }

  /**
   * @return The shared path stored for this database
   */
  @throws(classOf[Exception])
  override def getSharedPath(): String = {
    val path = dbNamespace + SEPARATOR + DATABASE_SHARED_PATH
    val sharedPath = curator.getData(path)
    if (sharedPath != null) {
      sharedPath
    } else {
      throw new Exception(path + " does not exist")
    }
  }

  override def toString(): String = {
    s"Database(rootNameSpace: $rootNamespace, dbNamespace: $dbNamespace, name: $name)"
  }
}

protected class DatabaseFromMessage(val zkMsg: ZKDataBaseMsg,
    val daemons: Array[Daemon],
    val msgRetriever: Option[ZkMessageRetriever] = None) extends Database {

  /**
   * Mutable copy of the message's groups, so groups fetched later through msgRetriever are
   * appended and found by later lookups.
   */
  private val tablegroups = asScalaBuffer(zkMsg.getTablegroupsList).to[ArrayBuffer]

  override def getName(): String = zkMsg.getName

  override def getId(): Long = zkMsg.getDbID

  override def getSharedPath(): String = zkMsg.getSharedPath

  override def getTableGroups(): Array[TableGroup] = {
    tablegroups.map(x => new TableGroupFromMessage(x, daemons)).toArray
  }

  private def getTableGroupOption(tableGroupID: String, throwErrorOnNotFound: Boolean): Option[TableGroup] = {
    // tableGroupID is compared as an Int, so a non-numeric ID throws NumberFormatException before
    // any search.
    val tablegroupMsg = tablegroups.find(_.getTablegroupID == tableGroupID.toInt)
    if (tablegroupMsg.isDefined)
      Some(new TableGroupFromMessage(tablegroupMsg.get, daemons))
    else if (throwErrorOnNotFound)
      throw new Exception(s"Could not find tablegroup with ID $tableGroupID")
    else
      None
  }

  override def getTableGroup(tableGroupID: String): TableGroup = {
    // Without a retriever a miss throws at once; with one, a miss returns None so the group can be
    // fetched. For example, if ID "7" is absent and the retriever returns group 7, it is appended
    // and the second lookup finds it; if the retriever returns None, the second lookup throws.
    val tablegroup = getTableGroupOption(tableGroupID, msgRetriever.isEmpty)
    if (tablegroup.isDefined)
      tablegroup.get
    else {

      val retrievedTableGroup = msgRetriever.get.retrieveTablegroupMessage(this.zkMsg.getName, tableGroupID)
      if (retrievedTableGroup.isDefined) {
        tablegroups += retrievedTableGroup.get
      }

      getTableGroupOption(tableGroupID, throwErrorOnNotFound = true).get
    }
  }

  override def getTable(tableName: String): Option[Table] = {
    throw new Exception("DatabaseFromMessage::getTable() is not implemented")
  }
}

trait Database {
  def getName(): String
  def getId(): Long
  def getTableGroups(): Array[TableGroup]
  def getTableGroup(tableGroupID: String): TableGroup
  def getSharedPath(): String
  def getTable(tableName: String): Option[Table]
}
