/*
 * Gives wall-clock milliseconds behind an interface, so tests can fix the time.
 */
package com.garsavan.internal.service

interface TimeProvider {
    fun currentTimeMillis(): Long
}

class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
