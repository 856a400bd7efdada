package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * Internal logging facility for Garsavan SDK.
 * This class provides logging functionality with support for enabling/disabling logs via system properties
 * and forwarding log messages to registered listeners.
 */
internal object GarsavanLogger {

    private const val TAG = "Garsavan"

    /**
     * Configures whether internal logs should be shown.
     */
    @JvmStatic var enableLogs: Boolean = false

    /**
     * Checks if logging is enabled either via system property or explicit flag
     */
    private fun isLoggingEnabled(): Boolean {
        // Either switch turns logging on. The property is read asynchronously and counts as false
        // until that read finishes.
        return adb.isLogsPropertyEnabled || enableLogs
    }

    @JvmStatic
    fun addListener(loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    @JvmStatic
    fun removeListener(loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    fun debug(tag: String = TAG, msg: String, forceLogging: Boolean = false) {
        // forceLogging bypasses both switches. debug never notifies listeners, unlike info, warn
        // and error.
        if (!isLoggingEnabled() && !forceLogging) return
        val prefixedMsg = prefixWithMethodName(msg)
        Log.d(postfixWithTagName(tag), prefixedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, msg: String, forceLogging: Boolean = false) {
        if (!isLoggingEnabled() && !forceLogging) return
        val modifiedTag = postfixWithTagName(tag)
        val prefixedMsg = prefixWithMethodName(msg)
        Log.i(modifiedTag, prefixedMsg)
        fireListeners(modifiedTag, prefixedMsg)
    }

    fun warn(tag: String = TAG, msg: String, exception: Throwable? = null, forceLogging: Boolean = false) {
        if (!isLoggingEnabled() && !forceLogging) return
        val modifiedTag = postfixWithTagName(tag)
        val prefixedMsg = prefixWithMethodName(msg)
        Log.w(modifiedTag, prefixedMsg, exception)
        fireListeners(modifiedTag, prefixedMsg)
    }

    fun error(tag: String = TAG, msg: String, exception: Throwable? = null, forceLogging: Boolean = false) {
        if (!isLoggingEnabled() && !forceLogging) return
        val modifiedTag = postfixWithTagName(tag)
        val prefixedMsg = prefixWithMethodName(msg)
        Log.e(modifiedTag, prefixedMsg, exception)
        fireListeners(modifiedTag, prefixedMsg)
    }

    @JvmStatic
    @JvmOverloads
    fun tlog(msg: String, throwable: Throwable? = null) {
        // tlog ignores the enable switches. It rewrites the given throwable's stack trace in
        // place, keeping only frames from com.garsavan classes.
        throwable?.let {
            val stackTrace = it.stackTrace
            val newStackTrace = stackTrace.filter { it.className.startsWith("com.garsavan") }
            throwable.stackTrace = newStackTrace.toTypedArray()
        }

        Log.i("==tlog==", prefixWithMethodName(msg), throwable)
    }

    /**
     * Extracts the calling method name from the stack trace
     * Contains some logic to help when logging through Kotlin Coroutines
     *
     * @return The name of the calling method
     */
    private fun getCallingMethodName() : String {
        // Get the stack trace
        val stackTrace = getStackTraceElements()
        // The first frame whose class is not exactly this object is taken as the caller. Lambda or
        // nested classes declared here still count as callers.
        val currentStackTrace = findMostRelevantStackTrace(stackTrace)

        val className = currentStackTrace.className

        // Class.forName may throw for the frame's class; prefixWithMethodName then logs the bare
        // message.
        Class.forName(className)

        var finalMethodName = currentStackTrace.methodName
        // Coroutine bodies run in invokeSuspend of a generated class, so the name comes from the
        // class name. Example: "AppKt$main$2$extracted$1" drops its trailing "$1", and the text
        // after the last "$" gives "extracted".
        if (finalMethodName == "invokeSuspend") {
            // log examples for jvm/android platforms
            // Android: com.example.app.AppKt$main$2$extracted$1
            // JVM: com.example.app.AppKt$coroutineExample$1$extracted$2$deferred$1
            val regex = Regex("""\$\d+$""")
            val removedInvokeSuspendSuffix = regex.replace(className, "")
            // now we can just find the remaining String that is separated by "$"'s
            // ie coroutineExample$1$extracted$2$deferred
            finalMethodName = removedInvokeSuspendSuffix.substringAfterLast("$")
        } else if (finalMethodName == "emit") {
            // Example: "LogsUpdater$zipLogs$2$1$1$1" gives "zipLogs".
            finalMethodName = extractBetweenDollars(className)
        }

        return finalMethodName
    }

    // Helper function to extract the string between the first pair of dollar signs
    // input for Android coroutine wrapped - com.garsavan.sample.adapters.controllers.LogsUpdater$zipLogs$2$1$1$1
    // input for Android plain operation - com.garsavan.sample.adapters.controllers.LoggingController$logStartup$1$usedMemoryInMb$1
    // input for JVM coroutine wrapped   - com.garsavan.sample.adapters.controllers.LogsUpdater$Controller$zipLogs$2
    private fun extractBetweenDollars(input: String): String {
        val firstDollarIndex = input.indexOf('$')
        // A class name without two '$' throws IllegalStateException here. The caller catches it
        // and drops only the prefix.
        check(firstDollarIndex != -1)

        val secondDollarIndex = input.indexOf('$', startIndex = firstDollarIndex + 1)
        check(secondDollarIndex != -1)

        return input.substring(startIndex = firstDollarIndex + 1, endIndex = secondDollarIndex)
    }

    /**
     * Appends "Garsavan" to the tag when the log comes from a Garsavan class
     */
    private fun postfixWithTagName(tag: String): String {
        // A tag already containing "Garsavan" in any case is kept, so the suffix is never doubled.
        // Example: "Ads" logged from a com.garsavan class becomes "AdsGarsavan".
        return if (!tag.contains("Garsavan", true)) { // special case this one tag
            val stackTrace = getStackTraceElements()
            val className = findMostRelevantStackTrace(stackTrace).className

            // only postfix for garsavan related library
            if (className.startsWith("com.garsavan")) {
                tag + "Garsavan"
            } else tag
        } else tag
    }

    /**
     * Appends the method name from which the log was called to the beginning of the message
     */
    private fun prefixWithMethodName(msg: String): String {
        try {
            // A failure while finding the method name loses only the "[name] " prefix, never the
            // message.
            return "["  + getCallingMethodName() + "] " + msg
        } catch (e: Exception) {
            return msg
        }
    }

    private fun findMostRelevantStackTrace(stackTraceArray: Array<StackTraceElement>): StackTraceElement {
        for (stackTraceElement in stackTraceArray) {
            val className = stackTraceElement.className
            if (className != this@GarsavanLogger::class.java.canonicalName) {

                return stackTraceElement
            }
        }
        // If every frame belongs to this object, the innermost frame is used.
        return stackTraceArray.first()
    }

    private fun getStackTraceElements(): Array<StackTraceElement> {
        return Throwable().stackTrace
    }

    /**
     * Sends the log message to registered listeners for UI display via the Handler
     */
    private fun fireListeners(tag: String, msg: String) {
        // Callbacks always run on the main looper, never on the logging thread. The tag passes
        // through postfixWithTagName again there.
        listeners.forEach { listener ->
            uiHandler.post { listener.onLog(postfixWithTagName(tag), msg) }
        }
    }

    /**
     * Lazy, so the main looper is first touched when a listener is notified.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Lazy, so the property read starts on the first logging check, not at class load.
     */
    private val adb: Adb by lazy { AdbImpl() }

    /**
     * Wrapper around ADB so logs can be turned on/off via a concrete class implementation at runtime
     */
    interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    private class AdbImpl : Adb {
        // LOGS ENABLED AUTOMATICALLY IF THE FOLLOWING PROPERTY IS SET ON THE DEVICE
        // adb shell setprop debug.garsavan.internal_logging true
        companion object {
            /**
             * Only "true", in any letter case, enables logs. "0", any other value or an unset
             * property disables them.
             */
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }

        /**
         * Volatile, so the background thread's write is seen by logging threads.
         */
        @Volatile
        override var isLogsPropertyEnabled = false

        // Reads the system property on a background thread
        init {
            // Until this thread finishes, the flag reads false, and only enableLogs or
            // forceLogging allow output.
            thread { this.isLogsPropertyEnabled = canShowLogs() }
        }

        /*
        If the PROPERTY_GARSAVAN_ENABLE_LOGS property is set to true on this device then garsavan logs will be on.
        Use adb to toggle the property on or off
        adb shell setprop debug.garsavan.internal_logging true
        adb shell setprop debug.garsavan.internal_logging 0
        [adb shell getprop debug.garsavan.internal_logging]
        */
        private fun canShowLogs(): Boolean =
            AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS).toBoolean()
    }

    /**
     * A set, so registering the same listener twice notifies it only once. Copy-on-write, so a
     * log call on any thread iterates it while another adds or removes a listener.
     */
    private val listeners: MutableSet<LoggerListener> = CopyOnWriteArraySet()

    internal interface LoggerListener {
        fun onLog(tag: String, msg: String)
    }
}
