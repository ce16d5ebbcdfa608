package com.ibm.bluspark.common

import org.slf4j.{ Logger, LoggerFactory }

/**
 * Logging for BluSpark classes. The logger is transient so that serializable classes
 * can mix this in; it does not read the configuration.
 */
trait Logging {

  @transient private lazy val log: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  protected def logDebug(msg: => String): Unit = if (log.isDebugEnabled) log.debug(msg)

  protected def logInfo(msg: => String): Unit = if (log.isInfoEnabled) log.info(msg)

  protected def logWarning(msg: => String): Unit = if (log.isWarnEnabled) log.warn(msg)

  protected def logError(msg: => String): Unit = if (log.isErrorEnabled) log.error(msg)

  protected def logError(msg: => String, throwable: Throwable): Unit =
    if (log.isErrorEnabled) log.error(msg, throwable)
}
