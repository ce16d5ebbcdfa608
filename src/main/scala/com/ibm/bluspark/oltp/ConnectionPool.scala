/*
 * Declares operations that obtain a BluSparkClient for a hostname and port, either directly or
 * wrapped in an Option.
 */
package com.ibm.bluspark.oltp

import com.ibm.bluspark.api.BluSparkClient

trait ConnectionPool {
  def getNextConnection(hostname: String, port: Int): BluSparkClient
  def tryGetNextConnection(hostname: String, port: Int): Option[BluSparkClient]
  def returnConnection(client: BluSparkClient)
  def numTotalConnections: Int
  def closeAllConnections()
}
