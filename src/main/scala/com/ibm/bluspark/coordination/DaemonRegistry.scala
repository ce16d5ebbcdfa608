/*
 * Keeps a registry of daemons in a coordination tree under a fixed servers root, where each daemon
 * gets a sequential server node with path, hostname and client port children. Lookups scan those
 * children to turn a host and port back into the server node's name, which throws if nothing
 * matches. Activation depends on that lookup: it adds a leader candidate under the __leader child,
 * whose data is that name, and an active marker on the daemon node, and deactivation finds and
 * deletes both, so a daemon must be registered first. Two entry points register one daemon with an
 * id, and write the master daemon's hostname to a file, each releasing the coordinator at the end.
 */
package com.ibm.bluspark.coordination

import org.apache.log4j.Logger

class DaemonRegistryImpl(val c: Curator) extends DaemonRegistry {

    import DaemonRegistryImpl._
    import scala.collection.JavaConversions._

    private val logger = Logger.getLogger(this.getClass.getName)
    private val curator = c

    def getServerPath(): String = {
        SERVERS
    }

    // Returns the leader candidate node holding this daemon's sequence name, or null if none does
    def getLeaderCandidatePath(dName: String, port: Int): String = {
        val daemonSeqName = getDaemonSeqName(dName, port)
        // Each candidate's data holds a server child name, so the scan returns the first child of
        // SERVERS/__leader whose data equals the name found for this host and port.
        val parentPath = getServerPath + SEPARATOR + LEADER
        val children = curator.getChildren(parentPath)
        for (child <- children) {
            val data = curator.getData(parentPath + SEPARATOR + child)
            if (data == daemonSeqName) {
                return parentPath + SEPARATOR + child
            }
        }
        logger.trace("Leader Candidate for daemon %s not found".format(dName))
        null
    }

    @throws[Exception](classOf[Exception])
    def getDaemonSeqName(daemon: String, port: Int): String = {
        // First match wins: a child counts only when its hostname data equals daemon and its
        // clientport data equals the port as a decimal string, so port 7070 matches "7070".
        val children = curator.getChildren(getServerPath())
        for (child <- children) {
            val data = curator.getData(getServerPath() + SEPARATOR + child + SEPARATOR + HOSTNAME)
                if (data == daemon) {
                    val data = curator.getData(getServerPath() + SEPARATOR + child + SEPARATOR + PORT)
                    if (data == port.toString) {
                    return child
                }
            }
        }
        logger.trace("daemon %s not found".format(daemon))
        throw new Exception("daemon %s not found".format(daemon))
    }

    def getDaemonPath(daemon: String, port: Int): String = {
        getServerPath() + SEPARATOR + getDaemonSeqName(daemon, port)
    }

    def registerDaemon(daemon: String, port: Int, path: String): Unit = {
        // Both overloads write the same three children; the only difference is the data on the
        // server node, EMPTY here and the id string in the overload below.
        val node = curator.createSimulatedSequentialFullPath(getServerPath(), SERVER, EMPTY)
        curator.createNode(node + SEPARATOR + PATH, path)
        curator.createNode(node + SEPARATOR + HOSTNAME, daemon)
        curator.createNode(node + SEPARATOR + PORT, port.toString)
    }

    def registerDaemon(daemon: String, port: Int, path: String, id: Int): Unit = {
        val node = curator.createSimulatedSequentialFullPath(getServerPath(), SERVER, id.toString)
        curator.createNode(node + SEPARATOR + PATH, path)
        curator.createNode(node + SEPARATOR + HOSTNAME, daemon)
        curator.createNode(node + SEPARATOR + PORT, port.toString)
    }

    def activateDaemon_(daemon: String, port: Int): Unit = {
        val parentPath = getServerPath() + SEPARATOR + LEADER
        // ACTIVE already starts with a slash, so it is appended without SEPARATOR.
        curator.createEuphemeralSequentialFullPath(parentPath, LEADER_CANDIDATE, getDaemonSeqName(daemon, port))
        curator.createEuphemeralNode(getDaemonPath(daemon, port) + ACTIVE, EMPTY)
    }

    def deactivateDaemon_(daemon: String, port: Int): Unit = {
        // The candidate path is resolved before any delete, while the server node it refers to can
        // still be found.
        curator.deleteNode(getLeaderCandidatePath(daemon, port))
        curator.deleteNode(getDaemonPath(daemon, port) + ACTIVE)
    }
}

object DaemonRegistryImpl {
    val SERVERS = "/ngp/bluspark/d/servers"
    val SERVER = "server"
    val LEADER = "__leader"
    val LEADER_CANDIDATE = "leader_candidate"
    val PATH = "path"
    val HOSTNAME = "hostname"
    val PORT = "clientport"
    val ACTIVE = "/active"
    val SEPARATOR = "/"
    val EMPTY = ""

    def main(args: Array[String]) {
        if (args.length != 4)
                throw new IllegalArgumentException("Required arguments are: (1) daemon host, (2) Port, (3) daemon path, (4) daemon id")

        val daemonHost = args(0)
        val daemonPort = args(1).toInt
        val daemonPath = args(2)
        val daemonID = args(3).toInt

        // A non-numeric port or id has already thrown from toInt above, so this check only rejects
        // a port of 0.
        if (daemonHost == null || daemonPort == 0 || daemonPath == null)
                throw new IllegalArgumentException("daemonHost, daemonPort and daemonPath values cannot be null or 0")

        val coordinator = (new Manager).getCoordinator()
        try {
                coordinator.getDaemonRegistry().registerDaemon(daemonHost, daemonPort, daemonPath, daemonID)
                coordinator.printTree()
        } finally {
                coordinator.release()
        }
    }
}

object LeaderImpl {
    def main(args: Array[String]) {
        val coordinator = (new Manager).getCoordinator()
        val zk = new ZkUtil()
        import java.io.FileWriter
        // FileWriter opened without append replaces the file's contents; the finally block closes
        // the writer before releasing the coordinator.
        val out = new FileWriter(zk.BLUSPARK_PROD_PATH)
        try {
            out.write(coordinator.getMasterDaemon().getHostname())
        } finally {
            out.close()
            coordinator.release()
        }
    }
}

/**
 * Only the id-taking registration overload is part of this interface.
 */
trait DaemonRegistry {
  def registerDaemon(daemon:String, port:Int, path:String, id:Int):Unit

  def activateDaemon_(daemon: String, port:Int): Unit

  def deactivateDaemon_(daemon: String, port:Int): Unit
}
