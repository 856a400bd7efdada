/*
 * Creates a Handler bound to the calling thread's Looper, and reads Android system properties by
 * reflection.
 */
package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

object AndroidHandler {
    fun createHandler(): Handler {
        // Fails fast on threads without a Looper, such as plain worker threads.
        if (Looper.myLooper() == null)
            throw IllegalStateException("Can't create handler inside thread " + Thread.currentThread() + " that has not called Looper.prepare()")
        return Handler(Looper.myLooper()!!)
    }

    fun getAndroidSystemProperty(key: String): String? {
        try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val getMethod = systemProperties.getMethod("get", String::class.java)
            val value = getMethod.invoke(null, key) as String
            return if (TextUtils.isEmpty(value)) null else value
        } catch (ex: Exception) {
            return null
        }
    }
}
