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
