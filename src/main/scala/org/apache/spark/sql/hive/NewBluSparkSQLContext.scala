/*
 * Declares an empty class with no fields or methods yet.
 */
package org.apache.spark.sql.hive

class NewBluSparkSQLContext {

}
