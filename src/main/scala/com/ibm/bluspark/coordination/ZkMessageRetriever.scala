/*
 * Fetches ZooKeeper-derived protobuf messages: the whole client info, one database by name, or one
 * table group within a database.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.api.message.BluSparkMessage.{ZKTableGroupMsg, ZKDataBaseMsg, ClientZooKeeperInfo}

trait ZkMessageRetriever {

  def retrieveFullMessage(): ClientZooKeeperInfo

  def retrieveDatabaseMessage(databaseName: String): Option[ZKDataBaseMsg]

  def retrieveTablegroupMessage(databaseName: String, tablegroupID: String): Option[ZKTableGroupMsg]
}
