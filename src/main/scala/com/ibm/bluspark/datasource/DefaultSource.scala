/*
 * Builds a relation for a BLU Spark table from data source options. The three-argument
 * createRelation does all the work: it requires the table and node-list options, and takes the
 * schema from the caller or else the catalog. It then splits the node list into host/port pairs
 * and passes them, with the per-node partition count, to BluRelation.createPartitions. The other
 * two overloads only wrap or omit the schema.
 */
package com.ibm.bluspark.datasource

import org.apache.spark.sql.{SQLContext}
import org.apache.spark.sql.sources.{BaseRelation, SchemaRelationProvider, RelationProvider}
import org.apache.spark.sql.types.StructType

import com.ibm.bluspark.catalog.BluSparkCatalog

class DefaultSource extends RelationProvider with SchemaRelationProvider {

  def createRelation(sqlContext: SQLContext, parameters: Map[String, String], 
                     userSuppliedSchema: Option[StructType]): BaseRelation = {
    val table = parameters.getOrElse(BluRelation.BLU_TABLE, sys.error(s"Option ${BluRelation.BLU_TABLE} not specified"))
    val dbDir = parameters.get(BluRelation.DB_DIR)
    // get Schema for this blusparkTable
    val schema = userSuppliedSchema.getOrElse {
        try {
          BluSparkCatalog.getSchema(table).schema
        } catch {
          case e: Exception => 
            // Catalog failures are rethrown as a plain Exception that carries only the original
            // message.
            throw new Exception(s"Schema information is not avaiable: ${e.getMessage}\n")
        }
    }
    // Defaults to one partition per node; a non-numeric value throws NumberFormatException.
    val numPartPerNode = parameters.getOrElse(BluRelation.NUM_PARTITIONS_PER_NODE, "1").toInt

    // parse the BLU Spark node names and ports
    val nodesPortStr = parameters.getOrElse(BluRelation.BLU_SPARK_NODES, sys.error(s"Option ${BluRelation.BLU_SPARK_NODES} not specified"))
    val bluSparkNodes : Array[(String,Int)] = nodesPortStr.split(",").map { s =>
      // Each entry must be exactly host:port, so "h1:5000,h2:5001" yields (h1,5000) and (h2,5001);
      // an entry with no colon or extra colons throws MatchError.
      val Array(host, portStr) = s.split(':')
      (host, portStr.toInt)
    }
    val partMap = BluRelation.createPartitions(bluSparkNodes, numPartPerNode)

    BluRelation(table, schema, partMap)(sqlContext)
  }

  def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation =
    createRelation(sqlContext, parameters, None)
  
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String],
      schema: StructType): BaseRelation =
    createRelation(sqlContext, parameters, Some(schema))

}
