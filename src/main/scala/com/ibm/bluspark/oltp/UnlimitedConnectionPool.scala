package com.ibm.bluspark
package oltp

import api.{ServerAddress, BluSparkClient}
import common.Logging

import collection.mutable

/**
 * This is a very basic implementation of a pool. Users requesting a connection will always be
 * provided with one, no matter what. This can cause an unlimited number of open connections. As
 * such, this implementation should be used with caution and knowledge of who is using it and for
 * what purpose.
 */
class UnlimitedConnectionPool extends ConnectionPool with Logging {

  /**
   * Records the daemon for every connection this pool opened, idle or in use; returnConnection
   * uses it to find the right queue.
   */
  val establishedConnectionsToDaemon = mutable.Map[BluSparkClient, (String, Int)]()
  val availableConnections = mutable.Map[(String, Int), mutable.Queue[BluSparkClient]]()
  val inUseConnections = mutable.Set[BluSparkClient]()

  override def getNextConnection(hostname: String, port: Int): BluSparkClient = this.synchronized {
    // The first request for a host/port registers an empty queue, so later availableConnections(d)
    // lookups find it.
    val daemonConnections = availableConnections.getOrElse((hostname,port), {
      val q = mutable.Queue[BluSparkClient]()
      availableConnections.put((hostname, port), q)
      q
    })

    val conn =
      if (daemonConnections.nonEmpty) {
        daemonConnections.dequeue()
      } else {
        // An empty queue opens a new connection, with no upper bound.
        val c = BluSparkClient.connect(new ServerAddress(hostname, port))
        establishedConnectionsToDaemon.put(c, (hostname, port))
        c
      }

    inUseConnections += conn

    conn
  }

  /**
   * Never returns None, since this pool never refuses.
   */
  override def tryGetNextConnection(hostname: String, port: Int): Option[BluSparkClient] = {
    Some(getNextConnection(hostname, port))
  }

  override def returnConnection(client: BluSparkClient) {
    synchronized {
      // Returning a client twice, or one never handed out, throws.
      if (inUseConnections contains client) {
        inUseConnections -= client
        establishedConnectionsToDaemon get client match {
          case Some(d) => availableConnections(d).enqueue(client)
          // After closeAllConnections the mapping is gone, so the client is not requeued.
          case None    => logDebug(s"returning client ${client}: we don't have this connection anymore, it was already closed.")
        }
      } else {
        throw new IllegalStateException("unable to return a connection that is not owned by this pool")
      }
    }
  }

  override def numTotalConnections: Int = synchronized {
    establishedConnectionsToDaemon.size
  }

  /**
   * Closes handed-out connections as well as idle ones.
   */
  override def closeAllConnections(): Unit = synchronized {
    establishedConnectionsToDaemon foreach {
      case (conn, daemon) => {
        availableConnections(daemon).dequeueFirst(_ == conn)
        conn.close()
      }
    }
    establishedConnectionsToDaemon.clear()
  }

  override def toString(): String = synchronized { s"${numTotalConnections} connections in pool, ${inUseConnections.size} are currently in use\n${
    availableConnections map {
      case (blusparkd, queue) => s"\t$blusparkd has ${queue.size} connections"
    } mkString "\n"
  }" }
}
