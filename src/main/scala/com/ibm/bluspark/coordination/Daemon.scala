/*
 * Describes server daemons registered in a coordination store. DaemonImpl reads each attribute on
 * demand from child nodes under its namespace through Curator, while DaemonFromMessage takes the
 * same values from a ZKNodeMsg. At construction DaemonImpl registers a children-modified callback
 * on its namespace that forwards each change to every shard in its listener list.
 */
package com.ibm.bluspark.coordination

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConversions._
import org.apache.log4j.Logger
import com.ibm.bluspark.api.message.BluSparkMessage.ZKNodeMsg

trait Daemon {
  def getHostname(): String
  def getDPath(): String
  def isActive(): Boolean
  def getPort(): Int
  def getId(): Int
}

/**
 * The hostname parameter is used only for leader matching and toString; getHostname reads the
 * stored value instead.
 */
protected class DaemonImpl(val c: Curator, hostname: String, val namespace: String) extends Daemon {
  
  import DaemonRegistryImpl._

  
  ///////////////////////
  // class vals
  ///////////////////////
  
  private val logger = Logger.getLogger(this.getClass.getName)
  private val curator = c
  private val shardListener = new ListBuffer[Shard]
  // Must stay after shardListener is initialised, because a callback firing calls notifyListener
  // on that buffer.
  initCallback
  
  
  ///////////////////////
  // instance methods
  ///////////////////////

  
  // Returns the leader child node whose data matches this daemon's hostname, or null if none does
  def getLeaderCandidate(): String = {
    
    // Compares each leader child's data with the constructor hostname, not with the value
    // getHostname reads.
    val parentPath = SERVERS + SEPARATOR + LEADER
    val children = curator.getChildren(parentPath)
    
    children.foreach { child =>
      val data = curator.getData(parentPath + SEPARATOR + child)
      if (data == hostname) return child
    }
    
    logger.trace("Leader Candidate for daemon %s not found".format(hostname))
    null
  }
  
  def getHostname(): String = {
    curator.getData(namespace + DaemonImpl.HOSTNAME)
  }
  
  def getId(): Int = {
    // The namespace node's own data holds the id; non-numeric data throws NumberFormatException.
    curator.getData(namespace).toInt
  }
  
  def getInternalPath(): String = namespace
  
  def getDPath(): String = {
    curator.getData(namespace + DaemonImpl.PATH)
  }
  
  def getPort(): Int = {
    curator.getData(namespace + DaemonImpl.PORT).toInt
  }
  
  def isActive(): Boolean = {
    // Activity is the presence of the active child node; its data is never read.
    curator.hasNode(namespace + DaemonImpl.ACTIVE)
  }
  
  /**
   * Every registered shard is cast to ShardImpl, so any other Shard type throws ClassCastException
   * here.
   */
  def notifyListener(): Unit = shardListener.foreach(_.asInstanceOf[ShardImpl].notifyListener())
  
  // Watches are one-shot, so the callback re-registers itself after each notification
  def initCallback: Unit = {
    curator.addChildrenModifiedCallback(namespace, new CuratorCallback{
      override def modified(): Unit = {
        notifyListener()
        initCallback
      }
    })
  }
  
  def initShardListener(shard: Shard): Unit = {
    // The contains check keeps each shard at most once, so one change notifies it once.
    if(!shardListener.contains(shard)) shardListener += shard
  }
  
  def releaseShardListener(shard: Shard): Unit = {
    // Removing an absent shard does nothing.
    if(shardListener.contains(shard)) {
      val i = shardListener.indexOf(shard)
      shardListener.remove(i)
    }
  }
  
  override def toString(): String = "Daemon(hostname=\"%s\", namespace=\"%s\")".format(hostname, namespace)

  
}

private object DaemonImpl {
  private val HOSTNAME = "/hostname"
  private val PORT = "/clientport"
  private val PATH = "/path"
  private val ACTIVE = "/active"
}

/**
 * Values come from the message once, with no store reads and no change listener.
 */
protected class DaemonFromMessage(val zkMsg: ZKNodeMsg) extends Daemon {
  def getHostname(): String = zkMsg.getHostname
  def getDPath(): String = zkMsg.getDpath
  def isActive(): Boolean = zkMsg.getIsActive
  def getPort(): Int = zkMsg.getPort
  def getId(): Int = zkMsg.getNodeID
}
