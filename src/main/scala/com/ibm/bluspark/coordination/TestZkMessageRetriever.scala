/*
 * Hands back messages injected beforehand instead of looking anything up: each retrieve method
 * returns the last message injected of its type.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.api.message.BluSparkMessage.{ClientZooKeeperInfo, ZKTableGroupMsg, ZKDataBaseMsg}

class TestZkMessageRetriever extends ZkMessageRetriever {

  /**
   * Stays None until a ClientZooKeeperInfo is injected.
   */
  private var zkFullMsg: Option[ClientZooKeeperInfo] = None

  private var zkDbMsg: Option[ZKDataBaseMsg] = None

  private var zkTableGroupMsg: Option[ZKTableGroupMsg] = None

  /**
   * Each injection replaces the previously injected message of the same type.
   */
  def injectMessage(msg: ClientZooKeeperInfo): Unit = {
    this.zkFullMsg = Some(msg)
  }

  def injectMessage(msg: ZKDataBaseMsg): Unit = {
    this.zkDbMsg = Some(msg)
  }

  def injectMessage(msg: ZKTableGroupMsg): Unit = {
    this.zkTableGroupMsg = Some(msg)
  }

  override
  def retrieveFullMessage(): ClientZooKeeperInfo = {
    // Falls back to an empty built message, never null.
    zkFullMsg.getOrElse(ClientZooKeeperInfo.newBuilder().build())
  }

  /**
   * Ignores databaseName, so every name gets the same injected message, or None if none was
   * injected.
   */
  override
  def retrieveDatabaseMessage(databaseName: String): Option[ZKDataBaseMsg] = zkDbMsg

  /**
   * Ignores both arguments and returns None until a ZKTableGroupMsg is injected.
   */
  override
  def retrieveTablegroupMessage(databaseName: String, tablegroupID: String): Option[ZKTableGroupMsg] = zkTableGroupMsg
}
