/*
 * A TestNG test that fills the coordination store with ten daemons and ten databases, each with
 * one table group of ten shards, then checks that CoordinatorCache reports daemon-j on port 1000+j
 * as leader of shard j in every table group. Setup wipes all coordinator data first, and cleanup
 * wipes it again before releasing the coordinator.
 */
package com.ibm.bluspark.example.shardcachetest

import org.testng.annotations.BeforeTest
import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.coordination.ZkUtil
import org.testng.annotations.Test
import org.apache.log4j.Logger
import com.ibm.bluspark.oltp.CoordinatorCache
import org.testng.annotations.AfterTest

class MultiShardCache {

  private val logger = Logger.getLogger(this.getClass.getName)

  private val zkCoordinator = (new Manager(new ZkUtil().getEnsemble)).getCoordinator

  private val shardRegistry = zkCoordinator.getShardRegistry

  private val daemonRegistry = zkCoordinator.getDaemonRegistry

  /**
   * Any exception is caught and only logged at debug level, so setup and cleanup carry on even
   * when deletion fails.
   */
  def deleteEverything(): Unit = {
    logger.debug("Cleaning up all shards")
    try {
      zkCoordinator.deleteAllData
    }
    catch {
      case e: Exception => {
        logger.debug("Issue deleting up all the shards")
      }
    }
  }

  @BeforeTest
  def setup() {
    logger.debug("beforeTest MultiShardCache ")
    deleteEverything

    logger.debug("register daemons")
    for (i <- 0 to 9) {
      // Daemon i gets port 1000+i, which is the port the test later expects for leader j.
      daemonRegistry.registerDaemon("daemon-" + i, 1000 + i, "/test/usr/bluspark", i)
    }
    
	logger.debug("activate daemons")
    for (i <- 0 to 9) {
      daemonRegistry.activateDaemon_("daemon-"+i, 1000+i)
    }    

    logger.debug("register tablegroup/daemon")
    for (i <- 0 to 9) {
      shardRegistry.addDatabase("../", "testdb-" + i)
      shardRegistry.addTableGroup("testdb-" + i, "tblgrp-" + i)
      // Ten nodes match the ten shards, 0 to 9, added below.
      shardRegistry.addTotalNodes("testdb-" + i, "tblgrp-" + i, 10)
    }

    for (j <- 0 to 9) {
      for (i <- 0 to 9) {
        shardRegistry.addShard("testdb-" + i, "tblgrp-" + i, j)
      }
    }

    for (i <- 0 to 9) {
      for (j <- 0 to 9) {
        // The array's first entry is j, the same index the test expects as the leader daemon for
        // shard j.
        shardRegistry.addShardReplica("testdb-" + i, "tblgrp-" + i, Array[Int](j, 1, 2, 3, 4, 5, 6, 7, 8, 9))
      }
    }

  }

  @Test
  def verify_shards_from_cache() {

    val Scache = new CoordinatorCache
    // Holds the (daemon name, port) pair returned for each shard.
    var Nodes: (String, Int) = null
    logger.debug("Test MultiShardCache")

    for (j <- 0 to 9) {
      for (i <- 0 to 9) {
        Nodes = Scache.getLeaderForShard("testdb-" + i, "tblgrp-" + i, j)
        assert(Nodes._1 == "daemon-" + j)
        assert(Nodes._2 == 1000 + j)
        logger.debug("testdb-" + i + " " + "tblgrp-" + i + " = " + Nodes)
      }
    }
  }  

  @AfterTest
  def cleanup() {
    logger.debug("AfterTest MultiShardCache")
    deleteEverything
    // Released only after deletion, since deleteEverything uses this coordinator.
    zkCoordinator.release
  }
}
