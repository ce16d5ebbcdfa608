/*
 * Opens a client connection to an engine at construction and builds, from a table schema, a
 * statement string naming the table and its primary-key fields in schema order.
 */
package com.ibm.bluspark.rollup

import com.ibm.bluspark.api.BluSparkClient
import com.ibm.bluspark.api.ServerAddress
import com.ibm.bluspark.catalog.TableSchema
import org.apache.spark.sql.Row

class EngineAccess(engineIP: String, enginePort: Int) {
  
  // connect to the engine
  val connection = BluSparkClient.connect(new ServerAddress(engineIP, enginePort))

  private def generateSiQLStatement(tableSchema: TableSchema): String = {
    // For table t with key fields a and b, the loop and closing brace yield {blockid!I8:=
    // idxlookup:t a b}.
    var siql = s"""{blockid!I8:= idxlookup:${tableSchema.tableName}"""
    tableSchema.primaryKeySchema foreach { f =>
      siql += " " + f.name
    }
    siql += "}"
    siql
  }
  
  def queryAffectedBlocks(tableSchema: TableSchema, firstIndex: scala.collection.mutable.HashMap[Row,Roller.TimeStamp]): Unit = {
  }
}
