/*
 * Tests ZooKeeper coordination: daemon registration, the leader's hostname file, shard
 * registration read back through a coordinator, and deleting one namespace. A BluSparkServer on
 * port 5555 runs for the whole class. The databases and daemons the tests register are removed
 * again through LocalZooKeeper.
 */
package com.ibm.bluspark.coordination

import java.io.File
import java.nio.file.Files

import com.ibm.bluspark.{ LocalZooKeeper, Output }
import com.ibm.bluspark.api.test.BluSparkServer
import org.apache.zookeeper.KeeperException.NodeExistsException
import org.testng.Assert._
import org.testng.annotations.{ AfterClass, BeforeClass, Test }

class CoordinationTest {
  private val server = new BluSparkServer(5555)

  @BeforeClass def start(): Unit = server.start()

  @AfterClass(alwaysRun = true) def stop(): Unit = server.stop()

  @Test def daemonRegistryMainRegistersOnce(): Unit = {
    val args = Array("somehost", "7001", "/data/d71", "71")
    val out = Output.of(DaemonRegistryImpl.main(args))
    assertTrue(out.contains("/ngp/bluspark/d/servers/server71/hostname [somehost]"), out)
    assertTrue(out.contains("/ngp/bluspark/d/servers/server71/clientport [7001]"), out)
    // Registering the same ID twice must throw NodeExistsException, and three arguments must throw
    // IllegalArgumentException; daemon 71 is deleted afterwards.
    try { DaemonRegistryImpl.main(args); fail("registered twice") } catch { case e: NodeExistsException => }
    try { DaemonRegistryImpl.main(args.take(3)); fail("three arguments taken") } catch { case e: IllegalArgumentException => }
    LocalZooKeeper.deleteDaemon(71)
  }

  @Test def leaderImplWritesMasterHostname(): Unit = {
    val file = new File(new ZkUtil().BLUSPARK_PROD_PATH)
    file.getParentFile.mkdirs()
    LeaderImpl.main(Array())
    assertEquals(new String(Files.readAllBytes(file.toPath)), BluSparkServer.HOST)
  }

  @Test def coordinatorOverDaemonReadsZooKeeper(): Unit = {
    val zk = new Manager().getDirectZKCoordinator()
    val registry = zk.getShardRegistry()
    registry.addDatabase("sharedA", "dbA")
    registry.addTableGroup("dbA", "3")
    registry.addTotalNodes("dbA", "3", 1)
    registry.addShard("dbA", "3", 0)
    // The first addShardReplica call fills shard 0: shardreplicas and shardleaders each get the 4
    // bytes of 5555.
    registry.addShardReplica("dbA", "3", Array(5555))
    try {
      // getEnsemble is expected to differ from the ZooKeeper ensemble, so Manager returns a
      // coordinator that reads ZooKeeper through the daemon.
      val coordinator = new Manager(new ZkUtil().getEnsemble()).getCoordinator()
      assertEquals(coordinator.getMasterDaemon().getPort, 5555)
      assertTrue(coordinator.getDaemons().exists(d => d.getId == 5555 && d.isActive && d.getHostname == BluSparkServer.HOST))
      val db = coordinator.getDatabase("dbA")
      assertEquals(db.getSharedPath, "sharedA")
      assertEquals(db.getTableGroup("3").getShard(0).getLeader().getPort, 5555)
      // A table missing from a registered database reads as None rather than failing.
      assertEquals(zk.getDatabase("dbA").getTable("none"), None)
    } finally {
      LocalZooKeeper.deleteDatabase("dbA")
      zk.release()
    }
  }

  /**
   * A coordinator rooted at /otherns must delete that whole namespace, while
   * /ngp/bluspark/d/servers of the default namespace survives.
   */
  @Test def deleteAllDataDeletesOnlyItsNamespace(): Unit = {
    val ensemble = new ZkUtil().getZKEnsemble().mkString(",")
    val zk = new ZkCoordinatorImpl(ensemble, "/otherns")
    val curator = new Curator(ensemble)
    try {
      curator.createFullPath("/otherns/d/databases", "")
      zk.deleteAllData()
      assertFalse(curator.hasNode("/otherns"))
      assertTrue(curator.hasNode("/ngp/bluspark/d/servers"))
    } finally {
      zk.release()
      curator.closeClient()
    }
  }
}
