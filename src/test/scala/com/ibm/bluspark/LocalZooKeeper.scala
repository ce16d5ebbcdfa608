package com.ibm.bluspark

import java.net.InetSocketAddress
import java.nio.file.Files

import com.ibm.bluspark.coordination.ZkUtil
import org.apache.zookeeper.server.{ ServerCnxnFactory, ZooKeeperServer }
import org.testng.annotations.{ AfterSuite, BeforeSuite }

/** Runs a real ZooKeeper, empty, on the port of zookeeper.connectionString for the whole suite. */
class LocalZooKeeper {
  private var factory: ServerCnxnFactory = null

  @BeforeSuite def startZooKeeper(): Unit = {
    val port = new ZkUtil().getZKEnsemble()(0).split(":")(1).toInt
    val dir = Files.createTempDirectory("zookeeper").toFile
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100)
    factory.startup(new ZooKeeperServer(dir, dir, 2000))
  }

  @AfterSuite(alwaysRun = true) def stopZooKeeper(): Unit = factory.shutdown()
}
