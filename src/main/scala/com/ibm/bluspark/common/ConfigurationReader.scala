/*
 * A single shared reader built over the listed candidate directories: working-directory, home,
 * build-output and installation paths.
 */
package com.ibm.bluspark.common

object ConfigurationReader extends ConfigurationReaderImpl(Array("./",
          "conf/",
          "../../data/libs/conf/",
          System.getenv("HOME") + "/",
          "target/scala-2.11/it-classes/conf/",
          "../../target/scala-2.11/test-classes/conf/",
          "target/scala-2.11/test-classes/conf/",
          "/usr/iop/current/bluspark/conf/"))
