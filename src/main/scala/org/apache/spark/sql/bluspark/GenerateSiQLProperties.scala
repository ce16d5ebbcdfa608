/*
 * Holds the translation state shared by one pushed-down subtree. It keeps a map from Catalyst
 * expression id to a pair of table-scan name and generated SiQL column name, and a head buffer of
 * SiQL text that is placed ahead of the body. Join and set-operation rules merge one side's map
 * into the other.
 */
package org.apache.spark.sql.bluspark

// TODO: this is where we should add typing information - need to
// have type maps where the Long or ExprId is mapped
class GenerateSiQLProperties {
	
    /**
     * An empty first element means the scan tag is not known yet; an empty second element means no
     * column name has been chosen yet.
     */
    val nameMap = scala.collection.mutable.Map[Long, (String, String)]()
     val siqlHeadString = new StringBuilder
    
    def addProperties(inNameMap: scala.collection.mutable.Map[Long, (String,String)], inHeadString: StringBuilder, inBodyString: StringBuilder): scala.collection.mutable.Map[Long, (String,String)] =
    {
      addToHead(inHeadString)
      addToNameMap(inNameMap)
    }
    
    def getHeadString():String =
    {
       siqlHeadString.toString
    }
    
    def addToHead(siqlString:String):Boolean =
    {
      siqlHeadString.append(siqlString)
      true
    }
    
    def addToHead(siqlString:StringBuilder):Boolean =
    {
      siqlHeadString.append(siqlString)
      true
    }
    
    
    
    def clearStrings():Unit =
    {
      siqlHeadString.clear
    }
    
    def addToNameMap(inNameMap: scala.collection.mutable.Map[Long, (String,String)]): scala.collection.mutable.Map[Long, (String,String)] =
    {
      // Entries coming in overwrite existing entries that have the same id.
      nameMap ++= inNameMap
    }
 
    def addToNameMapAndClearStrings(inNameMap: scala.collection.mutable.Map[Long, (String,String)]): scala.collection.mutable.Map[Long, (String,String)] =
    {
      clearStrings
      addToNameMap(inNameMap)
    }

}
