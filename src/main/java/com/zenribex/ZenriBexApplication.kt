/*
 * Installs a process-wide crash logger when the application starts. Each uncaught exception is
 * appended, with a timestamp and thread name, to crash_log.txt, and readCrashLog returns that
 * accumulated text on a later run.
 */
package com.zenribex

import android.app.Application
import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class ZenriBexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Calls made without an apiUrl or token read them from this instance.
        TokenManager.getInstance(this)
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler found before installing this one is called last, so any earlier crash
        // handling still runs; a failure while writing the log is swallowed so it cannot skip that
        // call.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                val crashLog = buildString {
                    appendLine("=== 崩溃时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())} ===")
                    appendLine("线程: ${thread.name}")
                    appendLine(sw.toString())
                    appendLine()
                }
                val file = crashLogFile(this)
                file.parentFile?.mkdirs()
                file.appendText(crashLog)
            } catch (ignored: Throwable) {}
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        const val CRASH_LOG_NAME = "crash_log.txt"

        fun crashLogFile(context: Context) = File(
            context.getExternalFilesDir(null) ?: context.filesDir,
            CRASH_LOG_NAME
        )

        /**
         * Returns null for a missing or empty file and for any read error, so callers need only a
         * null check.
         */
        fun readCrashLog(context: Context): String? {
            return try {
                val file = crashLogFile(context)
                if (file.exists() && file.length() > 0) {
                    file.readText()
                } else null
            } catch (_: Throwable) { null }
        }
    }
}
