/*
 * Looks up a table's shard and table-group ID through the Curator under the table's path,
 * returning None when the matching node does not exist.
 */
package com.ibm.bluspark.coordination

import com.ibm.bluspark.coordination.ZkCoordinatorImpl._

trait Table {

  def getTableShard(shardID: Int): Option[TableShard]

  def getTableGroupID(): Option[String]
}

protected class TableImpl(curator: Curator, tablePath: String, tableName: String) extends Table {

  override def getTableShard(shardID: Int): Option[TableShard] = {
    // The shard node name is the shard prefix plus a three-digit zero-padded ID, so shard 12
    // resolves to tablePath/<prefix>012.
    val location = tablePath + SEPARATOR + TABLE_SHARD_PATH_PREFIX + TableImpl.getShardString(shardID)
    if (curator.hasNode(location)) 
      Some(new TableShardImpl(curator, location, shardID))
    else 
      None
  }

  override def getTableGroupID(): Option[String] = {
    val location = tablePath + SEPARATOR + TABLE_TABLE_GROUP_ID
    if (curator.hasNode(location))
      Some(curator.getData(location))
    else
      None
  }
}

private object TableImpl {

  // Left-pads the shard ID with zeros to three digits
  def getShardString(shardID: Int): String = {
    val strBuilder = new StringBuilder
    val shardStr = shardID.toString
    strBuilder.append("000")
    // Overwrites the tail of "000" with the digits, e.g. shardID 7 gives replace(2, 3, "7"), so
    // "007", and 42 gives "042".
    strBuilder.replace(3 - shardStr.size, 3, shardStr)
    strBuilder.toString
  }
}
