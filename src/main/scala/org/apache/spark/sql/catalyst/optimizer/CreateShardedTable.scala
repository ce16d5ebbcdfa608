/*
 * Empty case class with no parameters, so all its instances compare equal.
 */
package org.apache.spark.sql.catalyst.optimizer

case class CreateShardedTable()
