package com.ibm.bluspark.datasource

import org.apache.spark.Partition

/**
 * Spark expects index to equal the partition's position in the RDD.
 */
case class BluPartition(globalPartIdx:Int, hostName:String, portNumber:Int, localPartIdx:Int) extends Partition {
  /**
   * @return partition index in the RDD
   */
  override def index: Int = globalPartIdx
}
