package com.ibm.bluspark.catalog

import org.apache.spark.sql.types.StructType

/**
  * A [[ResolvedTableSchema]] is a [[TableSchema]] which has ids for tables and the associated table group.
  * @param numShards Number of shards in this table group. Defaults to 0.
  */
class ResolvedTableSchema(tableName:String,
                          schema:StructType,
                          shardingColumns:Seq[Int],
                          pkColumns:Seq[Int],
                          val tableID:Long,
                          val tableGroupName:String,
                          val tableGroupID:Long,
                          var numShards:Int = 0) extends TableSchema(tableName, schema, shardingColumns, pkColumns) {

  /**
   * Unlike the base toString, the header carries table and group ids and each column is tagged
   * [Null] or [NotNull]; toSiQLTableSchema keeps the base format.
   */
  override def toString = {
    // e.g. "Table t TableID 7 TableGroupName g TableGroupID 3".
    val sb = new StringBuilder(s"Table ${this.tableName} TableID $tableID TableGroupName $tableGroupName TableGroupID $tableGroupID\n")
    val cols = for (s <- this.schema) yield {
      s"Column ${s.name} ${s.dataType}${if (s.nullable) "[Null]" else "[NotNull]"}"
    }
    sb.append(cols.mkString("\n"))

    if (this.shardingColumns.nonEmpty) {
      sb.append("\nShardingKey\n")
      sb.append(this.shardingColumns.map(idx => s"Column ${this.schema(idx).name}").mkString(" "))
    }

    if (this.pkColumns.nonEmpty) {
      sb.append("\nPrimaryKey\n")
      sb.append(this.pkColumns.map(idx => s"Column ${this.schema(idx).name}").mkString(" "))
    }

    sb.toString()
  }
}
