/*
 * Checks a CoordinatorCache built over a freshly wiped coordination store seeded with one
 * database, one table group, three active daemons and three shards, each with its own replica
 * order. The single test checks the fixed leader of shard 0, the rotation that
 * getAnyActiveDaemonForShard follows through shard 1's replicas, and the daemon lists
 * getShardReplicaMap returns for all three shards. setup() and cleanup() share the coordinator
 * fields and must bracket the test, since the expected daemons come only from what setup()
 * registers.
 */
package com.ibm.bluspark.example.shardcachetest

import org.apache.log4j.Logger
import org.testng.annotations.{BeforeTest, AfterTest, Test}
import com.ibm.bluspark.coordination.{ZkUtil, Manager}
import com.ibm.bluspark.oltp.CoordinatorCache

class SimpleShardCache {

  private val logger : Logger = Logger.getLogger(this.getClass.getName)
  private val zkCoordinator  = new Manager(new ZkUtil().getEnsemble).getCoordinator
  private val shardRegistry = zkCoordinator.getShardRegistry
  private val daemonRegistry = zkCoordinator.getDaemonRegistry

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
    logger.debug("beforeTest SimpleShardCache")
    deleteEverything

    logger.debug("register daemons")
    // Daemon names are chosen to match their replica index (daemon-0 is index 0), which makes the
    // expected lists below easy to read.
    daemonRegistry.registerDaemon("daemon-0", 1000, "/test/usr/bluspark", 0)
    daemonRegistry.registerDaemon("daemon-1", 1001, "/test/usr/bluspark", 1)
    daemonRegistry.registerDaemon("daemon-2", 1002, "/test/usr/bluspark", 2)

    logger.debug("activate daemons")
    daemonRegistry.activateDaemon_("daemon-0", 1000)
    daemonRegistry.activateDaemon_("daemon-1", 1001)
    daemonRegistry.activateDaemon_("daemon-2", 1002)

    logger.debug("register tablegroup/daemon")
    shardRegistry.addDatabase("../", "testdb-1")
    shardRegistry.addTableGroup("testdb-1", "tblgrp-1")
    shardRegistry.addTotalNodes("testdb-1", "tblgrp-1", 3)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 0)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 1)
    shardRegistry.addShard("testdb-1", "tblgrp-1", 2)
    // These calls define shards 0, 1 and 2 in order: [0,1,2], [0,2,1] and [1,0,2].
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(0,1,2).toArray)
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(0,2,1).toArray)
    shardRegistry.addShardReplica("testdb-1", "tblgrp-1", List(1,0,2).toArray)
  }

  @Test def verify_shards_from_cache() {
    val Scache : CoordinatorCache = new CoordinatorCache
    var Nodes : (String, Int) = null
    logger.debug("Test SimpleShardCache")

    // Given 1 test db with 1 tableGroup and 3 daemons
    // When I run getLeaderForShard
    // Then it returns the leader daemon for the Shard
    for(index <- 1 to 2) {
      Nodes = Scache.getLeaderForShard("testdb-1", "tblgrp-1", 0)
      // Node should always be daemon-0 since it is the leader
      assert(Nodes == ("daemon-0",1000))
      logger.debug("tblgrp-1:0 = " + Nodes)
    }

    // Test for round robin of shard 1
    // This should cycle through all 3 once
    Nodes = Scache.getAnyActiveDaemonForShard("testdb-1", "tblgrp-1", 1)
    assert(Nodes == ("daemon-0",1000))
    Nodes = Scache.getAnyActiveDaemonForShard("testdb-1", "tblgrp-1", 1)
    assert(Nodes == ("daemon-2",1002))
    Nodes = Scache.getAnyActiveDaemonForShard("testdb-1", "tblgrp-1", 1)
    assert(Nodes == ("daemon-1",1001))
    Nodes = Scache.getAnyActiveDaemonForShard("testdb-1", "tblgrp-1", 1)
    assert(Nodes == ("daemon-0",1000))

    // Shard/Replica index test
    val shardMap = Scache.getShardReplicaMap("testdb-1", "tblgrp-1")
    // The map resolves each shard's replica indexes to (name, port) pairs in stored order;
    // comparing toString checks both the contents and the ArrayBuffer type.
    assert(shardMap(0).toString == "ArrayBuffer((daemon-0,1000), (daemon-1,1001), (daemon-2,1002))")
    assert(shardMap(1).toString == "ArrayBuffer((daemon-0,1000), (daemon-2,1002), (daemon-1,1001))")
    assert(shardMap(2).toString == "ArrayBuffer((daemon-1,1001), (daemon-0,1000), (daemon-2,1002))")
  }

  @AfterTest def cleanup() {
    logger.debug("AfterTest SimpleShardCache")
    deleteEverything
    // The delete runs first because it still goes through the coordinator that release gives up.
    zkCoordinator.release
  }
}
