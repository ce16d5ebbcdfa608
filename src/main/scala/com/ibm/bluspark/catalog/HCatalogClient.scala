/*
 * Reads Hive metastore table definitions and turns them into column lists and a Spark StructType.
 * A non-managed table tagged with the datasource provider property has its schema rebuilt from
 * JSON stored in its parameters; other tables use the metastore's own fields. Resolving a JSON
 * schema also fills shard-key and primary-key lists in the companion object, which every instance
 * shares, tagged with the last table resolved. The key getters return those lists, resolving again
 * first when the table differs or the list is empty.
 */
package com.ibm.bluspark.catalog

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.api.Table
import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.hadoop.hive.metastore.api.FieldSchema
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import scala.util.parsing.json.JSON

class HCatalogClient(hiveconf: HiveConf) {

    private val hms = new HiveMetaStoreClient(hiveconf)
    protected def getHiveConf = hiveconf

    /**
     * Builds another client from the same HiveConf; it opens its own metastore client rather than
     * sharing hms.
     */
    def this(hClient : HCatalogClient) = this(hClient.getHiveConf)

    def getTable(dbname:String, tabname:String) : Table = {
        return hms.getTable(dbname, tabname)
    }
    
    /**
     * For datasource tables each resolved StructField becomes a FieldSchema with the Spark type's
     * string form and an empty comment.
     */
    def getTableCols(dbname:String, tabname:String) : Seq[FieldSchema] = {
        val t : Table = getTable(dbname, tabname)
        t.getTableType() match {
            case "MANAGED_TABLE" => { //Use regular HCat route
                asScalaBuffer(hms.getFields(dbname, tabname))
            }
            case _ => { //Try and read the schema from the Tab properties   
                t.getParameters().get("spark.sql.sources.provider") match {
                    case "com.ibm.bluspark.datasource" => {
                        val fields = new ListBuffer[FieldSchema]()
                        // This call also replaces the shared key lists with this table's keys.
                        val flds = HCatalogClient.colsFromJson(hms, dbname, tabname)
                        flds.foreach ( a => {fields += new FieldSchema(a.name, a.dataType.toString(), "") } )
                        fields.toList
                    }
                    case _ => {
                         asScalaBuffer(hms.getFields(dbname, tabname))
                    }
                   
                }
            }
        }
    }
    
    def getResolvedSchemaTableCols(dbname:String, tabname:String) : StructType = {
        HCatalogClient.colsFromJson(hms, dbname, tabname)
    }
    
    def getShardingColNames(dbname:String, tabname:String) : Seq[String] = {
        // The schema result is discarded; the call only refills the shared key lists for this
        // table. An empty list counts as a miss, so a table with no shard columns is resolved
        // again on every call.
        if ( !HCatalogClient.isSameTab(dbname, tabname) || HCatalogClient.shardColNames.isEmpty ) {
            getResolvedSchemaTableCols(dbname, tabname)
        }
        HCatalogClient.shardColNames.toList
    }
    
    def getShardingColIdx(dbname:String, tabname:String) : Seq[Int] = {
        if( !HCatalogClient.isSameTab(dbname, tabname) || HCatalogClient.shardColIdx.isEmpty ) {
          getResolvedSchemaTableCols(dbname, tabname)
        }
        HCatalogClient.shardColIdx.toList
    }
    
    def getPrimaryKeyColNames(dbname:String, tabname:String) : Seq[String] = {
        if( !HCatalogClient.isSameTab(dbname, tabname) || HCatalogClient.pkColNames.isEmpty ) {
          getResolvedSchemaTableCols(dbname, tabname)
        }
        HCatalogClient.pkColNames.toList
    }
    
    def getPrimaryKeyColIdx(dbname:String, tabname:String) : Seq[Int] = {
        if( !HCatalogClient.isSameTab(dbname, tabname) || HCatalogClient.pkColIdx.isEmpty ) {
          getResolvedSchemaTableCols(dbname, tabname)
        }
        HCatalogClient.pkColIdx.toList
    }

}

object HCatalogClient {
    
    /**
     * Name the table whose keys the four lists below hold; null until the first resolution.
     */
    private var db : String = null
    private var tab : String = null
    
    private var shardColNames = new ListBuffer[String]
    private var pkColNames = new ListBuffer[String]
    private var shardColIdx = new ListBuffer[Int]
    private var pkColIdx = new ListBuffer[Int]
    
    private def colsFromJson(hms : HiveMetaStoreClient, dbname:String, tabname:String) : StructType = {
        
        val t  = hms.getTable(dbname, tabname)
        
        db = dbname
        tab = tabname
        
        // The cached column lists describe only the table last resolved
        shardColNames.clear()
        pkColNames.clear()
        shardColIdx.clear()
        pkColIdx.clear()
        
        val fields = new ListBuffer[StructField]
        val params = t.getParameters()
        // The JSON schema is stored in numParts pieces under numbered keys, joined in order before
        // parsing.
        val parts :Int = params.get("spark.sql.sources.schema.numParts").toInt
        // Key column names become a lookup map where presence marks a key column; duplicate names
        // collapse into one entry.
        val shardCols = params.get("shrd_col_names").split(",").map { x => (x, 1) }.toMap[String,Int]
        val pkCols = params.get("pk_col_names").split(",").map { x => (x, 1) }.toMap[String,Int]
        
        val sb :StringBuilder = new StringBuilder
        var pos : Int = 0
        (0 until parts).foreach { x => sb.append(params.get("spark.sql.sources.schema.part." + x) ) }
        
        val jschema = JSON.parseFull(sb.toString())     

        val json = jschema.get.asInstanceOf[Map[String, Any]]

        // map(fields) => list( map(name->col_name, type->type, nullable -> true/false, metadata) )
        val json_cols = json("fields").asInstanceOf[List[Map[String,String]]]
        json_cols.foreach { a => {
                
                // Every column is created non-nullable, and its JSON type string is converted
                // through TypeMapping.
                var new_field = new StructField(a.get("name").get, TypeMapping.getSparkTypeForScala(a.get("type").get), false)
                
                fields += new_field
                
                // Positions count from zero in schema order: for fields a, b, c with
                // shrd_col_names "b" and pk_col_names "a,c", shardColIdx becomes [1] and pkColIdx
                // becomes [0, 2].
                if ( shardCols.getOrElse(new_field.name, 0) > 0 ) {
                    shardColNames += new_field.name
                    shardColIdx += pos
                }
                
                if ( pkCols.getOrElse(new_field.name, 0) > 0 ) {
                    pkColNames += new_field.name
                    pkColIdx += pos
                }
                pos += 1
            }
        }
        StructType( fields.toList )
    }
    
    /**
     * Compares with the table last resolved by colsFromJson; before any resolution both are null,
     * so a non-null name misses.
     */
    private def isSameTab(dbname : String, tabname : String) : Boolean = {
        dbname == db && tabname == tab
    }
    
}
