package com.ibm.bluspark.coordination

import com.ibm.bluspark.common.{ ConfigurationReader, Logging }

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions.asScalaBuffer

class ZkUtil extends Logging {
  /**
   * Find the child of the specified "parent" whose data equals the given name
   * @param path parent's path
   * @param name value of the child
   * @return the name of the first child node whose data matches
   */
  def getSequentialChild(curator: Curator, path: String, name: String): Option[String] = {
    // if the parent node doesn't exist, then the sequential node doesn't exist
    if (!curator.hasNode(path))
      // A missing parent is treated as no match.
      return None
    val children = curator.getChildren(path)
    // The first match in getChildren order wins; later children with the same data are ignored.
    children.find(child => curator.getData(path + DaemonRegistryImpl.SEPARATOR + child) == name)
  }

  def getZKEnsemble(): Array[String] = {
    // Entries are trimmed, so "a:1, b:2" gives "a:1" and "b:2".
    ConfigurationReader.zkEnsembleString
      .split(",")
      .map(_.trim())
  }
  def getEnsemble(): Array[String] = {
    ConfigurationReader.ensembleServerList
      .split(",")
      .map(_.trim())
  }

  private val connectionList: ArrayBuffer[String] = new ArrayBuffer[String]()
  val BLUSPARK_PROD_PATH: String = {
    "/usr/iop/current/bluspark/mobileAdQs/leader.txt"
  }
}
