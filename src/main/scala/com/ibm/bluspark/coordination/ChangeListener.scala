package com.ibm.bluspark.coordination

/**
 * Implemented by whatever must react when a shard node changes.
 */
trait ChangeListener {

    /**
     * Called when the shard is changed
     *
     * @param shard - the newly changed shard node
     */
    def shardChanged(shard: Shard): Unit

}
