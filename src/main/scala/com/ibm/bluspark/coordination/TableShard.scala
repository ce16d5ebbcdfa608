/*
 * Stores two per-shard values, a roll-up sequence number and the last rolled tablet ID, as decimal
 * strings in persistent child nodes under the shard's path. Each put updates the child if it
 * exists and otherwise creates it with the value. Each get parses the stored string back to a
 * Long, or returns None when the child is absent.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.coordination.ZkCoordinatorImpl._

import org.apache.zookeeper.CreateMode

trait TableShard {

  def putRollUpSN(rollUpSN: Long)

  def getRollUpSN(): Option[Long]

  def putLastRolledTabletID(groomBlockID: Long)

  def getLastRolledTabletID(): Option[Long]
}


protected class TableShardImpl(curator: Curator, tableShardPath: String, shardID: Long) extends TableShard {

  override def putRollUpSN(rollUpSN: Long): Unit = {

    val location = tableShardPath + SEPARATOR + ROLLUP_SN_PATH
    // Data is set only on an existing node; otherwise the child is created as a persistent node
    // holding the value.
    if (curator.hasNode(location)) {
      // Update with the latest SN
      curator.setData(location, rollUpSN.toString)
    }
    else {
      // Create a new node and store the SN
      curator.createFullPathWithMode(tableShardPath, CreateMode.PERSISTENT, ROLLUP_SN_PATH, rollUpSN.toString)
    }    
  }

  override def getRollUpSN(): Option[Long] = {
    
    val location = tableShardPath + SEPARATOR + ROLLUP_SN_PATH
    if (curator.hasNode(location))
      // A value written as 42 is stored as "42" and read back as 42L; data that is not a decimal
      // number throws NumberFormatException.
      Some(curator.getData(location).toLong)
    else
      None
  }

  /**
   * The groomBlockID argument is what is recorded as the last rolled tablet ID.
   */
  override def putLastRolledTabletID(groomBlockID: Long): Unit = {

    val location = tableShardPath + SEPARATOR + LAST_ROLLED_TABLETID_PATH
    if (curator.hasNode(location)) {
      // Update with the latest tablet ID
      curator.setData(location, groomBlockID.toString)
    }
    else {
      // Create a new node and store the tablet ID
      curator.createFullPathWithMode(tableShardPath, CreateMode.PERSISTENT, LAST_ROLLED_TABLETID_PATH, groomBlockID.toString)
    }    
  }

  override def getLastRolledTabletID(): Option[Long] = {
    
    val location = tableShardPath + SEPARATOR + LAST_ROLLED_TABLETID_PATH
    if (curator.hasNode(location))
      // Reads the string that putLastRolledTabletID wrote and parses it the same way as
      // getRollUpSN.
      Some(curator.getData(location).toLong)
    else
      None
  }

}
