package com.ibm.bluspark.coordination

import scala.collection.JavaConversions._

import com.ibm.bluspark.api.ServerAddress
import com.ibm.bluspark.api.BluSparkClient
import com.ibm.bluspark.api.message.BluSparkMessage.ClientZooKeeperInfo
import com.ibm.bluspark.api.message.BluSparkMessage.ZKDataBaseMsg
import com.ibm.bluspark.api.message.BluSparkMessage.ZKTableGroupMsg
import com.ibm.bluspark.common.Logging

/**
 * Implementation of the [[ZkMessageRetriever]] that retrieves the zookeeper information
 * directly from a blusparkd instance.
 */
class ServerZkMessageRetriever(val serverHostAndPort: String) extends ZkMessageRetriever with Logging {

  // Let's split up the host and port
  private val splitServerHostAndPort = serverHostAndPort.split(":").lift
  // The lift method here turns the array into a Option wrapped
  // value rather than throwing an exception if the index does
  // not exist
  private val serverHostname = splitServerHostAndPort(0).get
  /**
   * A value with no colon, including an empty string, fails here; a non-numeric port makes toInt
   * throw NumberFormatException.
   */
  private val serverPort = splitServerHostAndPort(1).getOrElse(throw new Exception(s"Missing port number:  $serverHostAndPort")).toInt

  /**
   * ZooKeeper's default port is 2181, but we are going to be contacting blusparkd directly so
   * let's warn if we detect 2181 as the port number.
   */
  private val TypicalZooKeeperPort = 2181
  // This only warns: port 2181 is still used for the connection.
  if(serverPort == TypicalZooKeeperPort)
    logWarning(s"""Port ${TypicalZooKeeperPort} is typically used for ZooKeeper.
                   |But we are contacting blusparkd directly for ZooKeeper information.
                   |So this could be an indication of a bad setup.""")

  def getHostname() =
    serverHostname

  def getPort() =
    serverPort

  override def retrieveFullMessage(): ClientZooKeeperInfo = {
    // Make a connection to the server
    try {
      val client = BluSparkClient.connect(new ServerAddress(serverHostname, serverPort))
      val msg = try {
        // Make a request to the server for the information
        val result = client.requestZooKeeperInfo()
        // The zookeeper message should be the first message we receive back
        result.iterator().next()
      } finally client.close()
      if (msg.hasClientZooKeeperReply) {
        msg.getClientZooKeeperReply
      } else {
        throw new Exception("ZooKeeper reply not in request result " + msg)
      }
    } catch {
      // This also wraps the missing-reply exception thrown above, so every failure carries the
      // same prefix and keeps its cause.
      case ex: Exception =>
        throw new Exception("Error loading message from coordinator : " + ex.getMessage, ex)
    }
  }

  override def retrieveDatabaseMessage(databaseName: String): Option[ZKDataBaseMsg] = {
    // Each lookup queries the server again; nothing is cached between calls.
    val zkMsg = retrieveFullMessage()
    zkMsg.getDatabasesList.find(dbMsg => dbMsg.getName == databaseName)
  }

  override def retrieveTablegroupMessage(databaseName: String, tablegroupID: String):
  Option[ZKTableGroupMsg] = {
    val zkMsg = retrieveFullMessage()
    val db = zkMsg.getDatabasesList.find(dbMsg => dbMsg.getName == databaseName)
    if(db.isDefined){
      // A non-numeric tablegroupID throws here rather than returning None.
      db.get.getTablegroupsList.find(tableGroupMsg => tableGroupMsg.getTablegroupID == tablegroupID.toInt)
    } else {
      None
    }
  }

}
