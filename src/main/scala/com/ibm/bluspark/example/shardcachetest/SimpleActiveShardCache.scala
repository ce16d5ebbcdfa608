/*
 * Exercises the coordination cache's leader lookup against a shared coordination store that
 * setup() first wipes and then seeds with one database, one table group, three active daemons and
 * one replica ordering per shard. The test reads the leader of shard 0 from a CoordinatorCache,
 * deactivates that leader and expects the lookup to throw, then reorders shard 0's replicas and
 * expects the new first daemon back. cleanup() wipes the store again and releases the coordinator,
 * so runs do not leak state into each other.
 */
package com.ibm.bluspark.example.shardcachetest

import org.apache.log4j.Logger
import org.testng.annotations.{BeforeTest, AfterTest, Test}
import com.ibm.bluspark.coordination.{ZkUtil, Manager}
import com.ibm.bluspark.oltp.CoordinatorCache

class SimpleActiveShardCache {

  private val logger : Logger = Logger.getLogger(this.getClass.getName)
  private val zkCoordinator  = new Manager(new ZkUtil().getEnsemble).getCoordinator
  private val shardRegistry = zkCoordinator.getShardRegistry
  private val daemonRegistry = zkCoordinator.getDaemonRegistry

  /**
   * Failures are logged and swallowed, so setup and cleanup go on even when the delete throws.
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

  @BeforeTest def setup() {
    logger.debug("beforeTest SimpleActiveShardCache")
    deleteEverything

    logger.debug("register daemons")
    // The last argument is the replica index that the shard replica arrays below refer to: here 0
    // is daemon-1, 1 is daemon-2 and 2 is daemon-3.
    daemonRegistry.registerDaemon("daemon-1", 1001, "/test/usr/bluspark", 0)
    daemonRegistry.registerDaemon("daemon-2", 1002, "/test/usr/bluspark", 1)
    daemonRegistry.registerDaemon("daemon-3", 1003, "/test/usr/bluspark", 2)

    logger.debug("activate daemons")
    daemonRegistry.activateDaemon_("daemon-1", 1001)
    daemonRegistry.activateDaemon_("daemon-2", 1002)
    daemonRegistry.activateDaemon_("daemon-3", 1003)

    logger.debug("register tablegroup/daemon")
    shardRegistry.addDatabase("../", "testdb-1")
    shardRegistry.addTableGroup("testdb-1", "tblgrp-1")
    shardRegistry.addTotalNodes("testdb-1", "tblgrp-1", 3)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 0)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 1)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 2)
    // Each call adds the replica order for the next shard, so shard 0 gets [0,1,2], and the test
    // expects its first entry, index 0 (daemon-1), as leader.
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(0,1,2).toArray)
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(0,2,1).toArray)
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(1,0,2).toArray)
  }

  @Test def verify_shards_from_cache() {
    val Scache : CoordinatorCache = new CoordinatorCache
    var Nodes : (String, Int) = null
    logger.debug("Test SimpleActiveShardCache")

    // Given 1 test db with 1 tableGroup and 3 daemons
    // When I run getLeaderForShard
    // Then it returns the leader daemon for the Shard
    for(index <- 1 to 2) {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
      // Node should always be daemon-1 since it is the leader
      assert(Nodes == ("daemon-1",1001))
      logger.debug("tblgrp-1:0 = " + Nodes)
    }

    daemonRegistry.deactivateDaemon_("daemon-1", 1001)
    // The cache is expected to reflect the deactivation, so the test pauses before querying it.
    Thread sleep 500
    try {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
      // assert(false) throws AssertionError, which the Exception handler below does not catch, so
      // the test fails if the lookup returns.
      assert(false) // should not get here
    }
    catch {
      case e:Exception => logger.debug(e.getMessage)
    }

    // Change preferred lead for shard 0 and check it
    shardRegistry.updateShardReplica("testdb-1", "tblgrp-1", 0, List(1,2,0).toArray)
    Thread sleep 500
    Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
    // Node should always be daemon-2 since it is the leader
    assert(Nodes == ("daemon-2", 1002))
  }

  @AfterTest def cleanup() {
    logger.debug("AfterTest SimpleActiveShardCache")
    deleteEverything
    // The coordinator is released only after the delete, which still needs it.
    zkCoordinator.release
  }
}
