/*
 * Declares an empty object with no members, so it defines no behaviour yet.
 */
package org.apache.spark.sql.execution

object BluSparkDDLStrategy
