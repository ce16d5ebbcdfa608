package com.ibm.bluspark

import java.net.InetSocketAddress
import java.nio.file.Files

import com.ibm.bluspark.common.ConfigurationReader
import com.ibm.bluspark.coordination.{ Curator, DaemonRegistryImpl, ZkUtil }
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

object LocalZooKeeper {
  private val DATABASES = "/ngp/bluspark/d/databases"

  private def delete(path: Curator => Option[String]): Unit = {
    val curator = new Curator(ConfigurationReader.zkEnsembleString)
    try path(curator).filter(curator.hasNode).foreach(curator.deleteRecursively) finally curator.closeClient()
  }

  /** Removes a database that a test registered in ZooKeeper itself. */
  def deleteDatabase(name: String): Unit =
    delete(curator => new ZkUtil().getSequentialChild(curator, DATABASES, name).map(DATABASES + "/" + _))

  /** Removes a daemon that a test registered, so that no query is sent to it. */
  def deleteDaemon(id: Int): Unit = delete(_ => Some(DaemonRegistryImpl.SERVERS + "/server" + id))
}
