package com.ibm.bluspark.coordination

import scala.util.Try

/**
 * Hands out the coordinator for an ensemble: ZooKeeper itself when the ensemble is the
 * configured ZooKeeper ensemble, otherwise the first daemon listed, asked for its view
 * of ZooKeeper.
 *
 * @param ensemble ZooKeeper servers or daemons, each "host:port"
 */
class Manager(val ensemble: Array[String]) {

  def this() = this(new ZkUtil().getZKEnsemble())

  def getDirectZKCoordinator(): ZkCoordinator = new ZkCoordinatorImpl(ensemble.mkString(","))

  def getCoordinator(): ZkCoordinator = {
    if (Try(new ZkUtil().getZKEnsemble()).toOption.exists(_.sameElements(ensemble)))
      getDirectZKCoordinator()
    else
      new ZkCoordinatorFromMessage(new ServerZkMessageRetriever(ensemble(0)))
  }
}
