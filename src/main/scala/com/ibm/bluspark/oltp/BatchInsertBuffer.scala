package com.ibm.bluspark.oltp

import com.ibm.bluspark.api.{BluSparkResult, BluSparkClient}
import com.ibm.bluspark.catalog.TableSchema
import org.apache.spark.sql._

import scala.collection.mutable

/**
 * Not thread-safe.
 */
class BatchInsertBuffer(tableSchema: TableSchema, siql: String) {

  // For each BluSparkD, a RowBuffer
  val rowsForBluSparkD = new mutable.HashMap[BluSparkClient, RowBuffer]()

  // Sends the rows of the buffer to the given BluSparkD and recycles the buffer
  private def sendToBluSparkD(blusparkD: BluSparkClient, rowBuff: RowBuffer): Unit = {
    rowBuff.prepareToSend() // pack in order to send out
    val result = blusparkD.request(siql, 0, rowBuff.buff.array(), 0, rowBuff.size(), -1);
    results += result

    // The buffer is reused only after request returns.
    rowBuff.clear() // here we assume the request is sync, once request() returns, we can recycle the buffer.
  }

  // Adds a row to the map/buffer of RowBuffers
  def add(blusparkD: BluSparkClient, row: Row, shardHash: Int): Option[OLTPError] = {

    // Get the buffer for this BluSparkD, creating it if needed
    val rowBuff = rowsForBluSparkD.getOrElse(blusparkD, {
      val newBuff = new RowBuffer(tableSchema)
      rowsForBluSparkD.put(blusparkD, newBuff)
      newBuff
    })

    val varPortionSize = OLTPContext.InternalRowSerializer(tableSchema).varPortitionSize(row)

    // availableSpace already reserves the 8-byte var length slot. A row that does not fit causes
    // the buffered rows to be sent first.
    if (rowBuff.availableSpace < OLTPContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize) {
      sendToBluSparkD(blusparkD, rowBuff)
      // The row doesn't fit even in the emptied buffer.
      if (rowBuff.availableSpace < OLTPContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize)
        // The row is not added. Rows sent before the throw stay sent.
        throw new RuntimeException(s"Size of the payload of a row is too big for the buffer (maxSize: ${rowBuff.availableSpace}): "
          + (OLTPContext.InternalRowSerializer(tableSchema).fixPortionSize + varPortionSize))
    }

    rowBuff.add(row, shardHash)
    // Request failures are never reported here. They surface only from flush.
    None
  }

  /**
   * Results pile up across every send until the next flush checks them.
   */
  val results = mutable.ListBuffer[BluSparkResult]()
  val errorStrings = mutable.ListBuffer[String]()

  /**
   * Flush the buffers
   * @return the collected errors of the sent requests, if any
   */
  def flush(): Option[OLTPError] = {

    // Every buffer in the map is sent, including any that received no rows since its last send.
    for(e <- rowsForBluSparkD) {
      sendToBluSparkD(e._1, e._2)
    }

    // check results
    for (res <- results) {
      if (res.errorCode != 0) {
        this.errorStrings += s"(errorCode:${res.errorCode}) ${res.errMsg}"
      }
    }

    // Both lists are cleared so that the next flush reports only new failures.
    results.clear()

    if (this.errorStrings.nonEmpty) {
      val msg = this.errorStrings.mkString(", ")
      this.errorStrings.clear()
      Some(OLTPError(msg))
    } else
      None
  }

}
