/*
 * Subclasses BluSparkSession, passing every constructor argument through unchanged.
 */
package org.apache.spark.sql.bluspark

import org.apache.spark.SparkContext

class BluSparkSQLContext(sc: SparkContext, dbName: String, numPartitionsPerNode: Int)
  extends BluSparkSession(sc, dbName, numPartitionsPerNode) {

}
