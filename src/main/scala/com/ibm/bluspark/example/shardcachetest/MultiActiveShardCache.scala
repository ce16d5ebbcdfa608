/*
 * Integration test that checks leader lookups through a CoordinatorCache against shard data
 * written through a ZooKeeper-backed coordinator. Setup wipes the store and registers and
 * activates five daemons. It then adds two databases, each with one table group of five shard
 * replica arrays. The test queries leaders with one cache instance across three phases: all
 * daemons active, four daemons deactivated, then two daemons reactivated and two replica arrays
 * replaced. Cleanup wipes the data and releases the coordinator, so it must run last.
 */
package com.ibm.bluspark.example.shardcachetest

import com.ibm.bluspark.coordination.Manager
import com.ibm.bluspark.coordination.ZkUtil
import com.ibm.bluspark.oltp.CoordinatorCache
import org.apache.log4j.Logger
import org.testng.annotations.{AfterTest, Test, BeforeTest}

class MultiActiveShardCache {

  private val logger = Logger.getLogger(this.getClass.getName)

  /**
   * One coordinator serves both registries below and is released only in cleanup, so any use after
   * cleanup has run would hit a released coordinator.
   */
  private val zkCoordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
  private val shardRegistry = zkCoordinator.getShardRegistry()
  private val daemonRegistry = zkCoordinator.getDaemonRegistry()

  /**
   * Failures are logged and swallowed, so setup carries on even when there was nothing to delete.
   */
  def deleteEverything(): Unit = {
    logger.debug("Cleaning up all shards")
    try {
      zkCoordinator.deleteAllData()
    } catch {
      case e: Exception =>
        logger.debug("Issue deleting up all the shards")
    }
  }

  /**
   * This test case:
   * Register 5 Daemons, Activate all of them
   * Add two databases with one tablegroup each
   * Register the shard replicas of each tablegroup
   */
  @BeforeTest
  def setup() {

    logger.debug("beforeTest MultiShardCache ")

    // Wiping first keeps daemons or shards left by an earlier run from changing which leaders the
    // test sees.
    deleteEverything()

    logger.debug("register daemons")

    // The last argument numbers the daemons 0 to 4, and the replica arrays below refer to daemons
    // by these numbers.
    daemonRegistry.registerDaemon("daemon-0", 1000, "/test/usr/bluspark", 0)
    daemonRegistry.registerDaemon("daemon-1", 1001, "/test/usr/bluspark", 1)
    daemonRegistry.registerDaemon("daemon-2", 1002, "/test/usr/bluspark", 2)
    daemonRegistry.registerDaemon("daemon-3", 1003, "/test/usr/bluspark", 3)
    daemonRegistry.registerDaemon("daemon-4", 1004, "/test/usr/bluspark", 4)

    logger.debug("activate daemons")
    daemonRegistry.activateDaemon_("daemon-0", 1000)
    daemonRegistry.activateDaemon_("daemon-1", 1001)
    daemonRegistry.activateDaemon_("daemon-2", 1002)
    daemonRegistry.activateDaemon_("daemon-3", 1003)
    daemonRegistry.activateDaemon_("daemon-4", 1004)

    logger.debug("register tablegroup/daemon")
    shardRegistry.addDatabase("../", "testdb-1")
    shardRegistry.addDatabase("../", "testdb-2")
    shardRegistry.addTableGroup("testdb-1", "tblgrp-1")
    shardRegistry.addTotalNodes("testdb-1", "tblgrp-1", 5)
    shardRegistry.addTableGroup("testdb-2", "tblgrp-2")
    shardRegistry.addTotalNodes("testdb-2", "tblgrp-2", 5)

    // The asserts expect each shard's leader to be the daemon named by the first entry of its
    // array. For example, tblgrp-2 shard 2 is (1, 0, 2, 3, 4), so its leader is expected to be
    // daemon-1 on 1001.
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", Array[Int](0, 1, 2, 3, 4))
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", Array[Int](0, 2, 1, 3, 4))
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", Array[Int](1, 0, 2, 3, 4))
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", Array[Int](2, 0, 1, 3, 4))
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", Array[Int](3, 0, 2, 1, 4))

    shardRegistry.addShardReplica("testdb-2", "tblgrp-2", Array[Int](0, 1, 2, 3, 4))
    shardRegistry.addShardReplica("testdb-2", "tblgrp-2", Array[Int](0, 2, 1, 4, 3))
    shardRegistry.addShardReplica("testdb-2", "tblgrp-2", Array[Int](1, 0, 2, 3, 4))
    shardRegistry.addShardReplica("testdb-2", "tblgrp-2", Array[Int](2, 0, 1, 3, 4))
    shardRegistry.addShardReplica("testdb-2", "tblgrp-2", Array[Int](3, 0, 2, 1, 4))
  }

  @Test
  def verify_shards_from_cache() {

    // A single cache instance is used in every phase, so its answers must follow registry changes
    // made after it was created.
    val Scache = new CoordinatorCache()
    var Nodes: (String, Int) = null

    logger.debug("Test MultiShardCache")
    // Repeated lookups must return the same leaders
    for (i <- 1 to 2) {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
      assert(Nodes == ("daemon-0", 1000))
      logger.debug("tblgrp-1:0 = " + Nodes)
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 1)
      assert(Nodes == ("daemon-0", 1000))
      logger.debug("tblgrp-1:1 = " + Nodes)
      Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 2)
      assert(Nodes == ("daemon-1", 1001))
      logger.debug("tblgrp-2:2 = " + Nodes)
      Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 3)
      assert(Nodes == ("daemon-2", 1002))
      logger.debug("tblgrp-2:3 = " + Nodes)
    }

    // Only daemon-4 stays active. It appears in every array but never first, and the lookups below
    // are expected to fail rather than fall back to it.
    daemonRegistry.deactivateDaemon_("daemon-0", 1000)
    daemonRegistry.deactivateDaemon_("daemon-1", 1001)
    daemonRegistry.deactivateDaemon_("daemon-2", 1002)
    daemonRegistry.deactivateDaemon_("daemon-3", 1003)
    // Pauses before querying so that the deactivations can be seen by the cache.
    Thread.sleep(500)
    logger.debug("AFTER DEACTIVATE DAEMONS : daemon-0, daemon-2, daemon-4")

    try {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
      // assert(false) throws an AssertionError, which is not an Exception, so it escapes the catch
      // and fails the test if the lookup succeeds.
      assert( false )
    } catch {
      case e1:Exception => logger.debug( e1.getMessage )
    }

    try {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 1)
      assert( false )
    } catch {
      case e1:Exception => logger.debug( e1.getMessage )
    }

    try {
      Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 2)
      assert( false )
    } catch {
      case e1:Exception => logger.debug( e1.getMessage )
    }

    try {
      Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 3)
      assert( false )
    } catch {
      case e1:Exception => logger.debug( e1.getMessage )
    }

    daemonRegistry.activateDaemon_("daemon-0", 1000)
    daemonRegistry.activateDaemon_("daemon-1", 1001)
    // Shard 2 now starts with 0 and shard 3 with 1, so their expected leaders become daemon-0 and
    // daemon-1. The tblgrp-1 shards keep daemon-0 because it is reactivated.
    shardRegistry.updateShardReplica("testdb-2", "tblgrp-2", 2, Array[Int](0, 2, 1, 3, 4))
    shardRegistry.updateShardReplica("testdb-2", "tblgrp-2", 3, Array[Int](1, 2, 0, 3, 4))
    Thread.sleep(500)

    //verify shards leaders
    Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
    assert(Nodes == ("daemon-0", 1000))
    Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 1)
    assert(Nodes == ("daemon-0", 1000))
    Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 2)
    assert(Nodes == ("daemon-0", 1000))
    Nodes = Scache.getLeaderForShard("testdb-2", "tblgrp-2", 3)
    assert(Nodes == ("daemon-1", 1001))
  }

  @AfterTest
  def cleanup() {
    logger.debug("AfterTest MultiShardCache")
    // Data is deleted before release because deletion goes through the coordinator.
    deleteEverything()

    // Release the coordinator
    zkCoordinator.release()
  }

}
