package com.ibm.bluspark.coordination

/**
 * Called by a Curator watch when the node it watches changes.
 */
trait CuratorCallback {
  def modified(): Unit
}
