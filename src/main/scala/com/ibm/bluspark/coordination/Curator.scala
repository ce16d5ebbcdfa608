package com.ibm.bluspark.coordination

import java.util.{List => JavaList}

import org.apache.curator.framework.CuratorFramework
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.log4j.Logger
import org.apache.curator.utils.CloseableUtils
import org.apache.zookeeper.CreateMode
import org.apache.curator.framework.recipes.locks.InterProcessMutex
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock
import org.apache.zookeeper.Watcher
import org.apache.zookeeper.WatchedEvent
import org.apache.curator.utils.ZKPaths
import scala.collection.JavaConversions._

/**
 * Constants needed by Curator
 */
object Curator {

    /* Connection retry values */
    private val RETRY_VALUE = 1000
    /**
     * ExponentialBackoffRetry takes RETRY_VALUE as the base sleep in milliseconds and RETRY_NUMBER
     * as the retry cap, so a failed operation is retried up to 3 times, sleeping from about 1
     * second upward.
     */
    private val RETRY_NUMBER = 3
    private val SEPARATOR = "/"
    /**
     * One fixed lock path is shared by every Curator instance, so writes made under the write lock
     * are serialised across all processes using this ensemble.
     */
    private val LOCK_PATH = "/ngp/bluspark/d/clientlock"

}

/**
 * Wrapper around the Curator framework client
 *
 */
class Curator(val ensemble: String) {

    /* The logger for this Curator */
    private val logger = Logger.getLogger(this.getClass.getName)

    /* Curator client that maintains the connection */
    private var client: CuratorFramework = null

    /* Read write mechanism */
    private var lock: InterProcessReadWriteLock = null

    /**
     * Create the client for the given ensemble on construction
     */
    {
        // The client is started as soon as the object is constructed; no separate start call is
        // needed.
        initClient
    }

    /**
     * Initialize the Curator client if not already done so
     */
    def initClient() {
        // Calling this again does nothing while a client exists. After closeClient it builds a new
        // client and a new lock, since the lock is bound to the client it was made with.
        if (client == null) {
            val retryPolicy = new ExponentialBackoffRetry(Curator.RETRY_VALUE,
                Curator.RETRY_NUMBER)
            client = CuratorFrameworkFactory.newClient(ensemble, retryPolicy)
            lock = new InterProcessReadWriteLock(client, Curator.LOCK_PATH)
            client.start()
        }
    }

    /**
     * Close the Curator client if not already closed
     */
    def closeClient() {
        if (client != null) {
            // closeQuietly swallows close errors. Afterwards client is null, so other methods need
            // initClient first.
            CloseableUtils.closeQuietly(client)
            client = null
        }
    }

    /**
     * Debug method to traverse zookeeper reservation tree structure
     *
     * @param path the root path
     */
    def print(path: String) {
        // Depth-first walk that prints every node with its data, one line per node.
        println("%s [%s]".format(path, getData(path)))
        getChildren(path) foreach { c => { print(path + Curator.SEPARATOR + c) } }
    }

    /**
     * Checks if Zookeeper node exists for the given path
     *
     * @param path the path
     * @return true if client has node at path, false otherwise
     */
    def hasNode(path: String): Boolean = {
        // A null path counts as absent instead of throwing; checkExists yields a null Stat when
        // the node is missing.
        path != null && client.checkExists().forPath(path) != null
    }

    /**
     * Create path to ZNode with provided parent and full path. The payload is saved in the leaf node.
     * The node create has create mode specified.
     *
     * @param parent the persistent parent node
     * @param mode the mode in which to create path
     * @param sequentialPath the full path to the node to create
     * @param payload the payload data at the leaf node
     * @return the name of the ZNode
     */
    def createFullPathWithMode(parent: String, mode: CreateMode, sequentialPath: String, payload: String): String = {
        var mutex: InterProcessMutex = null
        var node: String = null
        // The write lock covers both the parent check and the create, so cooperating writers
        // do not interleave.
        mutex = lock.writeLock
        mutex.acquire
        try {
            logger.debug("Lock for write acquired. Creating %s".format(sequentialPath))

            if (!hasNode(parent)) {
                // The parent and any missing ancestors are created persistent with empty data.
                client.create().creatingParentsIfNeeded.forPath(parent, "".getBytes)
            }
            // For sequential modes ZooKeeper appends a 10-digit counter, e.g. parent "/q" and name
            // "job-" give "/q/job-0000000007". The returned full path carries that suffix.
            node = client.create.withMode(mode).forPath(parent + Curator.SEPARATOR + sequentialPath, payload.getBytes)
            logger.debug("Server node %s created to represent %s".format(node, sequentialPath))
        } finally {
            // Released on every exit path, including a failed create.
            mutex.release
        }
        node
    }

    /**
     * Create path to ZNode with provided parent and full path. The payload is saved in the leaf node.
     * The node create is ephemeral sequential.
     *
     * @param parent the persistent parent node
     * @param sequentialPath the full path to the node to create
     * @param payload the payload data at the leaf node
     * @return the name of the ZNode
     */
    def createEuphemeralSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
        // The node disappears when this client's session ends.
        createFullPathWithMode(parent, CreateMode.EPHEMERAL_SEQUENTIAL, sequentialPath, payload)
    }

    /**
     * Create path to ZNode with provided parent and full path. The payload is saved in the leaf node.
     * The node create is simulate sequential: the payload is appended to the node name.
     *
     * @param parent the persistent parent node
     * @param sequentialPath the full path to the node to create
     * @param payload the payload data at the leaf node
     * @return the name of the ZNode
     */
    def createSimulatedSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
        // The name is sequentialPath followed by payload, e.g. "n-" and "42" give "n-42" holding
        // "42". Uniqueness rests on the payload, so a repeated payload makes the create fail
        // because the node exists.
        createFullPathWithMode(parent, CreateMode.PERSISTENT, sequentialPath + payload, payload)
    }

    /**
     * Create path to ZNode with provided parent and full path. The payload is saved in the leaf node.
     * The node create is persistent sequential.
     *
     * @param parent the persistent parent node
     * @param sequentialPath the full path to the node to create
     * @param payload the payload data at the leaf node
     * @return the name of the ZNode
     */
    def createTrueSequentialFullPath(parent: String, sequentialPath: String, payload: String): String = {
        // Persistent sequential nodes outlive the session and keep their counter suffix.
        createFullPathWithMode(parent, CreateMode.PERSISTENT_SEQUENTIAL, sequentialPath, payload)
    }

    /**
     * Create path to ZNode with provided full path. The payload is saved in the leaf node.
     *
     * @param path the full path to create
     * @param payload the payload data at the leaf node
     */
    def createFullPath(path: String, payload: String) {
        // Existence is checked before the lock is taken. An existing path throws instead of being
        // overwritten.
        if (hasNode(path)) {
            logger.trace("Node %s already exists...".format(path))
            throw new Exception("Node %s already exist".format(path))
        }
        var mutex: InterProcessMutex = null
        mutex = lock.writeLock
        mutex.acquire
        try {
            logger.debug("Lock for write acquired. Creating %s".format(path))
            // Missing ancestors are created with empty data; only the leaf gets the payload.
            client.create.creatingParentsIfNeeded.forPath(path, payload.getBytes)
        } finally {
            mutex.release
        }
    }

    /**
     * Creates a Zookeeper node data pair
     *
     * @param path the path/name of the node
     * @param data the data of the node
     */
    @throws(classOf[Exception])
    def createNode(path: String, data: String) {
        if (hasNode(path)) {
            logger.trace("Node %s already exists...".format(path))
            throw new Exception("Node %s already exist".format(path))
        }

        // There is no lock and no parent creation here, so the parent must already exist.
        client.create.forPath(path, data.getBytes)
    }

    /**
     * Creates a Zookeeper euphemeral node data pair
     *
     * @param path the path/name of the node
     * @param data the data of the node
     */
    @throws(classOf[Exception])
    def createEuphemeralNode(path: String, data: String) {
        if (hasNode(path)) {
            logger.trace("Node %s already exists...".format(path))
            throw new Exception("Node %s already exist".format(path))
        }
        logger.debug("Create Ephemeral node %s".format(path))
        // Ephemeral nodes go away with the session and cannot have children.
        client.create().withMode(CreateMode.EPHEMERAL).forPath(path, data.getBytes)
    }

    /**
     * Delete Zookeeper node data pair
     *
     * @param path the path/name of the node
     */
    @throws(classOf[Exception])
    def deleteNode(path: String) {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        // guaranteed makes Curator keep retrying the delete in the background if the connection
        // drops. A node with children is not deleted; use deleteRecursively for that.
        client.delete.guaranteed.forPath(path)
    }

    /**
     * Delete this node and recursively delete and of its children nodes
     *
     * @param path the path/name of the node
     */
    @throws(classOf[Exception])
    def deleteRecursively(path: String) {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        // Removes the whole subtree under path.
        client.delete.deletingChildrenIfNeeded.forPath(path)
    }

    /**
     * Add a callback for when a node's children are modified
     *
     * @param path the path/name of the node
     * @param listener the call back
     */
    @throws(classOf[Exception])
    def addChildrenModifiedCallback(path: String, listener: CuratorCallback): Watcher = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }

        logger.trace("Adding Callback on node %s".format(path))
        // ZooKeeper watches fire only once. The listener is called for any event, including
        // deletion of the node, and the caller must register again to keep watching.
        val w = new Watcher {
            def process(event: WatchedEvent) {
                logger.trace("Child was added/removed");
                logger.trace("Watch removed for node %s".format(path))
                listener.modified
            }
        }

        // The child list is discarded; the call only sets the watch.
        client.getChildren.usingWatcher(w).forPath(path)
        w
    }

    /**
     * Add a callback for when a node's data is modified
     *
     * @param path the path/name of the node
     * @param listener the call back
     */
    @throws(classOf[Exception])
    def addDataModifiedCallback(path: String, listener: CuratorCallback): Watcher = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }

        logger.trace("Adding Callback on node %s".format(path))
        // This watch is also one-shot and fires on a data change or on deletion of the node.
        val w = new Watcher {
            def process(event: WatchedEvent) {
                logger.trace("Data was added/removed");
                logger.trace("Watch removed for node %s".format(path))
                listener.modified
            }
        }

        client.getData.usingWatcher(w).forPath(path)
        w
    }

    /**
     * Get the name of the immediate first child of this znode
     *
     * @param path the path/name of the node
     */
    @throws(classOf[Exception])
    def getChild(path: String): String = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        // ZooKeeper returns children in no set order, so the first child is arbitrary. Null is
        // returned when there are none.
        val children = client.getChildren.forPath(path);
        if (children.size > 0) {
            children.get(0)
        } else {
            null
        }
    }

    /**
     * Get the names of the immediate children of this znode
     *
     * @param path the path/name of the node
     */
    @throws(classOf[Exception])
    def getChildren(path: String): JavaList[String] = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        // Order is unspecified; use orderSequence for sequence order.
        client.getChildren.forPath(path)
    }

    /**
     * Get the children of the znode ordered by sequence number
     *
     * @param path the znode path
     * @return the list of string in order
     */
    def orderSequence(path: String): JavaList[String] = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        // Names are sorted as plain strings. For siblings with the same prefix, the zero-padded
        // counter makes this creation order.
        ZKPaths.getSortedChildren(client.getZookeeperClient.getZooKeeper, path)
    }

    /**
     * Get the children of the znode ordered by sequence number from provided list
     *
     * @param path the znode path
     * @param sublist the list of children to order (must be children of parent)
     * @return the list of string in order
     */
    def orderSublistSequence(path: String, sublist: JavaList[String]): JavaList[String] = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            throw new Exception("Node %s does not exist...".format(path))
        }
        val list = ZKPaths.getSortedChildren(client.getZookeeperClient.getZooKeeper, path)
        // The result follows the sorted order, not sublist order. Sublist names that are no longer
        // children are dropped.
        list.filter { sublist.contains(_) }
    }

    /**
     * Get the data at the znode in byte array
     *
     * @param path the znode path
     * @return the byte array data
     */
    @throws(classOf[Exception])
    def getRawData(path: String): Array[Byte] = {
        // Unlike the child lookups, a missing node yields null here rather than an exception.
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            return null
        }
        client.getData.forPath(path)
    }

    /**
     * Set the data at the znode in byte array
     *
     * @param path the znode path
     * @param payload the byte array data
     */
    @throws(classOf[Exception])
    def setRawData(path: String, payload: Array[Byte]) {
        // A missing node is skipped with only a trace log, so the caller is not told the write did
        // not happen.
        if (hasNode(path)) {
            client.setData.forPath(path, payload)
        } else {
            logger.trace("Node %s does not exist...".format(path))
        }
    }

    /**
     * Get the data at the znode
     *
     * @param path the znode path
     * @return the string data
     */
    @throws(classOf[Exception])
    def getData(path: String): String = {
        if (!hasNode(path)) {
            logger.trace("Node %s does not exist...".format(path))
            return null
        }
        // Decoded with the platform default charset, matching the getBytes used on write.
        new String(client.getData.forPath(path))
    }

    /**
     * Set the data at the znode
     *
     * @param path the znode path
     * @param payload the string data
     */
    @throws(classOf[Exception])
    def setData(path: String, payload: String) {
        if (hasNode(path)) {
            client.setData.forPath(path, payload.getBytes)
        } else {
            logger.trace("Node %s does not exist...".format(path))
        }
    }
}
