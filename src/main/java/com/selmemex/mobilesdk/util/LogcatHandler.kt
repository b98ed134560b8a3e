/*
 * Bridges java.util.logging to Android logcat. Each record is mapped to a logcat priority,
 * prefixed with its level name, given any stack trace, and printed with the logger name as its
 * tag. installAsRootHandler replaces every existing root handler with one instance and sets the
 * level to FINE; setVerbose later switches the root level between FINE and WARNING.
 */
package com.selmemex.mobilesdk.util

import android.util.Log
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger

class LogcatHandler : Handler() {

  override fun publish(record: LogRecord?) {
    val tag = record?.loggerName
    // A null record or null level is treated as FINE, which gives DEBUG priority.
    val priority = levelToPriority(record?.level ?: Level.FINE)
    val message = formatMessage(record) + record?.thrown?.let { ": ${Log.getStackTraceString(it)}" }.orEmpty()
    try {
      Log.println(priority, tag, message)
    } catch (e: RuntimeException) {
      Log.e(this::class.java.simpleName, "Error logging message", e)
    }
  }

  override fun close() = Unit

  override fun flush() = Unit

  override fun isLoggable(record: LogRecord?): Boolean {
    return super.isLoggable(record)
  }

  /**
   * Maps java.util.logging levels to logcat priorities
   */
  private fun levelToPriority(level: Level) = when (level.intValue()) {
    Level.SEVERE.intValue() -> Log.ERROR
    Level.WARNING.intValue() -> Log.WARN
    Level.INFO.intValue() -> Log.INFO
    else -> Log.DEBUG
  }

  /**
   * Prefixes the message with the name of its level so the level is visible in the text
   */
  private fun formatMessage(record: LogRecord?) = when (record?.level?.intValue()) {
    Level.SEVERE.intValue() -> "[Error] ${record?.message}"
    Level.WARNING.intValue() -> "[Warning] ${record?.message}"
    Level.INFO.intValue() -> "[Info] ${record?.message}"
    Level.FINE.intValue() -> "[Debug] ${record?.message}"
    else -> record?.message
  }.orEmpty()

  companion object {
    fun installAsRootHandler() {
      val rootLogger = LogManager.getLogManager().getLogger("")
      rootLogger.handlers.forEach {
        rootLogger.removeHandler(it)
      }
      rootLogger.addHandler(LogcatHandler())
      rootLogger.level = Level.FINE
    }

    fun setVerbose(verbose: Boolean) {
      Logger.getLogger("").level = when (verbose) {
        true -> Level.FINE
        false -> Level.WARNING
      }
    }
  }
}
