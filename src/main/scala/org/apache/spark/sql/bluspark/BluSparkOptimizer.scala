/*
 * Declares an empty object in the bluspark package with no members.
 */
package org.apache.spark.sql.bluspark

object BluSparkOptimizer {
}
