package com.ibm.bluspark

import java.io.File

import org.apache.hadoop.hive.metastore.HiveMetaStore

/**
 * A Hive metastore server (thrift) on this machine, its Derby database and warehouse under
 * target/. On JDK 17, Hive's DataNucleus needs java.version to read as Java 8, which a -D
 * option cannot set. Arguments: [port], 9083 by default.
 */
object HiveMetaStoreServer {
  /** Sets up a metastore in this JVM whose Derby database is target/<database>. */
  def configure(database: String): Unit = {
    System.setProperty("java.version", "1.8.0_999")
    val target = new File("target").getAbsolutePath
    System.setProperty("javax.jdo.option.ConnectionURL", s"jdbc:derby:;databaseName=$target/$database;create=true")
    System.setProperty("hive.metastore.warehouse.dir", s"$target/warehouse")
    System.setProperty("derby.stream.error.file", s"$target/derby.log")
  }

  def main(args: Array[String]): Unit = {
    configure("metastore_server")
    HiveMetaStore.main(Array("-p", args.headOption.getOrElse("9083")))
  }
}
