package com.selmemex.mobilesdk.util

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The receiver's simple class name becomes the logger name and so the logcat tag. Null messages
 * are logged as empty.
 */
private fun Any.getLoggerFor() = Logger.getLogger(this::class.java.simpleName)

/**
 * Logs a debug message through java.util.logging
 */
fun Any.logD(s: String?) = this.getLoggerFor().log(Level.FINE, s.orEmpty())

/**
 * Logs an error message through java.util.logging
 */
fun Any.logE(s: String?) = this.getLoggerFor().log(Level.SEVERE, s.orEmpty())

/**
 * Logs an information message through java.util.logging
 */
fun Any.logI(s: String?) = this.getLoggerFor().log(Level.INFO, s.orEmpty())

/**
 * Logs a warning message through java.util.logging
 */
fun Any.logW(s: String?) = this.getLoggerFor().log(Level.WARNING, s.orEmpty())

/**
 * Logs a debug message under the class name of obj (the form with the source object first).
 */
@JvmName("logDFor")
fun logD(obj: Any, messageString: String?) = obj.logD(messageString)

/**
 * Logs an error message under the class name of obj.
 */
@JvmName("logEFor")
fun logE(obj: Any, messageString: String?) = obj.logE(messageString)

/**
 * Logs an information message under the class name of obj.
 */
@JvmName("logIFor")
fun logI(obj: Any, messageString: String?) = obj.logI(messageString)

/**
 * Logs a warning message under the class name of obj.
 */
@JvmName("logWFor")
fun logW(obj: Any, messageString: String?) = obj.logW(messageString)
