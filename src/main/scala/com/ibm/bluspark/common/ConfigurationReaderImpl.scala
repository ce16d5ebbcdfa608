package com.ibm.bluspark.common

import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties

import scala.collection.JavaConverters.propertiesAsScalaMapConverter
import scala.collection.mutable.ListBuffer
import scala.collection.mutable.{ Map => MMap }
import scala.io.Source
import scala.util.Failure
import scala.util.Success
import scala.util.Try

/**
 * The goal of this class is to get configuration variables that are common across Bluspark.
 * This class reads from bluspark.conf which will have variables common across Bluspark such as the logger trace level
 * and the client connection endpoints
 */
class ConfigurationReaderImpl(val confPaths: Array[String]) extends Logging {

  /*
   * Keys in the conf file
   */
  private val ZK_CONN_STRING = "zookeeper.connectionString"
  private val CLIENT_CONN_ENDPTS = "internal.client.connection.endpoints"
  private val DATABASE_SHARED_PATH_PREFIX = "internal.client.databaseSharedPathPrefix"
  private val CLIENT_CONN_TIMEOUT = "internal.client.connection.timeout"
  private val HIVE_METASTORE_URIS = "internal.hive.metastore.uris"
  private val HIVE_METASTORE_DB = "internal.hive.metastore.database"
  private val DATA_GROOMED_DIR = "internal.data.groomedDir"
  private val ROLLER_HISTORY_DIR = "internal.roller.historyDir"
  private val ROLLER_FILE_LIST = "internal.roller.fileList"
  private val ROLLER_FREQUENCY = "internal.roller.frequency"
  private val PRINT_SIQL_QUERY = "internal.client.print.siql"
  private val BLUSPARK_LOGGER_LEVEL = "trace.defaultVerbosity"
  private val BLUSPARK_CONF = "bluspark.conf"

  private var BLUSPARK_USER = "admin"
  private var BLUSPARK_PASSWD = "admin"

  /**
   * Get a handler to read from bluspark.conf
   */
  private def getReader(): Try[InputStreamReader] = {

    var currentPath: Option[String] = None

    val pathList: ListBuffer[String] = new ListBuffer[String]

    for (path <- confPaths) {
      // Paths are joined by plain concatenation, so each entry in confPaths must end with a
      // separator, e.g. "/opt/conf/" gives "/opt/conf/bluspark.conf".
      if (Files.exists(Paths.get(path + BLUSPARK_CONF))) {
        pathList += path
        logDebug(s"$BLUSPARK_CONF found at the location -> $path")
      }
    }

    pathList.size match {
      case 0 => {
        // confPaths must be non-empty: with no file found this indexes the first entry, outside
        // the Try, and an empty array throws here. A missing file then fails inside the Try and
        // yields an empty map.
        currentPath = Some(confPaths(0))
        logWarning(s"$BLUSPARK_CONF not found.")
      }
      case 1 => currentPath = Some(pathList(0));
      case _ => {
        // When several paths hold the file, the first one in confPaths order wins.
        currentPath = Some(pathList(0))
        logWarning(s"Found multiple $BLUSPARK_CONF files. Using ${pathList(0)}$BLUSPARK_CONF")
      }
    }

    Try(Source.fromFile(currentPath.get + BLUSPARK_CONF).reader())
  }

  /*
   * Read the file on demand when required. Once the file is read, the map will be populated so that future
   * access to it is fast.
   */
  private lazy val blusparkConfigMap = {
    getReader() match {
      case Success(reader) => {
        /*
         * load the bluspark.conf properties from the reader into a map
         */
        lazy val config: Map[String, String] = {
          val retMap = MMap[String, String]()
          val props = new Properties()
          try props.load(reader) finally reader.close()
          val map: Map[String, String] = props.asScala.toMap

          if (!map.keySet.forall(_.isInstanceOf[String])) {
            throw new RuntimeException(s"$BLUSPARK_CONF file does not have the expected syntax")
          }

          // Values are trimmed; keys are kept as read.
          map.foreach { case (k, v) => retMap += (k -> v.trim()) }

          retMap.toMap
        }
        config //Read bluspark.conf
      }
      // Any failure to open the file gives an empty map, so getters fall back to defaults.
      // zkEnsembleString, and ensembleServerList when no endpoints were set, throw instead.
      case Failure(e) => Map.empty[String, String] //Empty map if can't find bluspark.conf
    }
  }

  /**
   * Every getter is a lazy val fixed on first access, so the setters only take effect if called
   * before the matching getter is first read.
   */
  lazy val sharedDatabasePathPrefix = if (connectionEndpoints.isEmpty) {
    blusparkConfigMap.get(DATABASE_SHARED_PATH_PREFIX) match {
      case Some(s) => s
      case None => {
        logWarning(s"$DATABASE_SHARED_PATH_PREFIX undefined, using default '.'")
        "."
      }
    }
  } else {
    logWarning(s"$DATABASE_SHARED_PATH_PREFIX undefined, using default '.'")
    "."
  }

  lazy val ensembleServerList = if (connectionEndpoints.isEmpty) {
    blusparkConfigMap.get(CLIENT_CONN_ENDPTS) match {
      case Some(s) => s
      case None => throw new RuntimeException(s"$CLIENT_CONN_ENDPTS Undefined")
    }
  } else
    connectionEndpoints

  lazy val zkEnsembleString = blusparkConfigMap.get(ZK_CONN_STRING) match {
    case Some(s) => s
    case None => {
      logError(s"$ZK_CONN_STRING undefined")
      throw new RuntimeException(s"$ZK_CONN_STRING Undefined")
    }
  }

  val DefaultForClientConnectionTimeout = 2

  /**
   *  Set client connection timeout; values below the default are raised to the default
   *  @param connTimeout - connection timeout
   */
  private var connectionTimeout: Int = 0
  /**
   * Raising small values to the default means connectionTimeout is 0 only if this was never
   * called, which clientConnectionTimeout relies on.
   */
  def setConnectionTimeout(connTimeout: Int) = {
    if (connTimeout < DefaultForClientConnectionTimeout)
      connectionTimeout = DefaultForClientConnectionTimeout
    else
      connectionTimeout = connTimeout
  }

  /**
   * Set connection string for the cluster, overriding the conf file
   */
  private var connectionEndpoints: String = ""
  def setConnectionEndpoints(connectString: String) = {
    connectionEndpoints = connectString
  }

  /**
   * Set username for the client
   */
  private var blusparkUser: String = ""
  def setBlusparkUser(userString: String) = {
    blusparkUser = userString
  }

  /**
   * Set password for the client
   */
  private var blusparkPassword: String = ""
  def setBlusparkPassword(passwordString: String) = {
    blusparkPassword = passwordString
  }

  /**
   * Getter method for the client username
   */
  lazy val clientUser = {
    val user = if (blusparkUser.isEmpty) BLUSPARK_USER else blusparkUser

    // The default is cleared after first use; the lazy val keeps the chosen value, so later reads
    // still return it.
    BLUSPARK_USER = null
    user
  }

  /**
   * Getter method for the client password
   */
  lazy val clientPassword = {
    val password = if (blusparkPassword.isEmpty) BLUSPARK_PASSWD else blusparkPassword

    BLUSPARK_PASSWD = null

    password
  }

  /**
   * Getter method to send history directory to Roller
   */
  lazy val rollerHistoryDir = blusparkConfigMap.getOrElse(ROLLER_HISTORY_DIR, "")

  /**
   * Getter method to send file list to Roller
   */
  lazy val rollerFileList: String = blusparkConfigMap.getOrElse(ROLLER_FILE_LIST, "")

  /**
   * Getter method to send Uri of remote hive metastore
   */
  lazy val hiveMetastoreURIS = blusparkConfigMap.getOrElse(HIVE_METASTORE_URIS, "")

  /**
   * Getter method to send database name of remote hive metastore
   */
  lazy val hiveMetastoreDB = blusparkConfigMap.getOrElse(HIVE_METASTORE_DB, "")

  lazy val dataGroomedDir: String = blusparkConfigMap.getOrElse(DATA_GROOMED_DIR, "")
  /**
   * Default Logger level
   */
  val DefaultLoggerLevel = "WARN"

  /**
   * Getter method for Logger level
   */
  lazy val blusparkLoggerLevel = blusparkConfigMap.getOrElse(BLUSPARK_LOGGER_LEVEL, DefaultLoggerLevel)

  /**
   * Default ROLLER_FREQUENCY value
   */
  val DefaultForRollerFrequency = 600

  /**
   * Getter method for ROLLER_FREQUENCY
   */
  lazy val rollerFrequency: Int = blusparkConfigMap.get(ROLLER_FREQUENCY) match {
    case Some(v) => {
      try {
        // A non-numeric value falls back to 600 rather than failing.
        v.toInt
      } catch {
        case e: Exception => DefaultForRollerFrequency
      }
    }
    case _ => DefaultForRollerFrequency
  }

  /**
   * Getter method for Client Connection Timeout
   */
  lazy val clientConnectionTimeout: Int = {
    connectionTimeout match {
      // Zero means no timeout was set through the setter, so the conf file is consulted.
      case 0 => blusparkConfigMap.get(CLIENT_CONN_TIMEOUT) match {
        // A value below 2 is raised to 2, e.g. "1" gives 2; a non-numeric value throws
        // NumberFormatException here.
        case Some(v) => if (v.toInt < DefaultForClientConnectionTimeout) DefaultForClientConnectionTimeout else v.toInt
        case _ => DefaultForClientConnectionTimeout

      }
      case _ => connectionTimeout
    }
  }

  val DefaultPrintSiQLQuery = false

  /**
   * Getter method to see if client should print the SiQL Query
   */
  lazy val printSiQLQueryString: Boolean = blusparkConfigMap.get(PRINT_SIQL_QUERY) match {
    // The match is case-insensitive, so "TRUE" or "True" enable printing; any other text disables
    // it.
    case Some(v) => if (v.toLowerCase().equals("true")) true else false
    case _ => DefaultPrintSiQLQuery
  }
}
