/*
 * Buffers analytics events in memory and posts them in batches to the ingest endpoint. queueEvent
 * stores each event under its eventId and decides whether to send. The trigger is either a full
 * batch with no recent failures or an elapsed interval that grows with the failure count.
 * sendEvents holds sendMutex for the whole request, copies up to one batch under queueMutex, and
 * removes those ids only after a successful response. App pause triggers a full flush.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.Event
import com.garsavan.internal.backend.model.EventsRequest
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventsApiClient(
    scope: CoroutineScope,
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider,
    applicationLifecycleObserver: ApplicationLifecycleObserver
) :
    BaseApiClient() {
    companion object {
        private const val TAG = "EventsApiClient"
    }

    private val url = "$baseEndpoint/ingest/v1/events"
    /**
     * Consecutive failed sends. A success or an empty-queue check resets it to zero, and it feeds
     * failTimeOffset.
     */
    private var failCount = 0
    /**
     * Set only on success or on an empty queue, so after a failed send the elapsed time keeps
     * counting from the last successful attempt.
     */
    private var lastDispatchAttemptTime: Long = timeProvider.currentTimeMillis()
    private val dispatchTimeThreshold = 60 * 1000L
    private val eventQueueSizeThreshold = 100
    private val eventQueueMaxSize: Int = 1000

    init {
        // The pause callback launches on the given scope, so the flush runs asynchronously and
        // does not block the caller of onPause.
        applicationLifecycleObserver.setOnPauseEvent {
            scope.launch {
                GarsavanLogger.info(TAG, "App paused, flushing events")
                sendEvents(true)
            }
        }
    }

    /**
     * The third constructor argument true gives access order, so re-queueing an existing eventId
     * replaces the event and moves it to the end. Iteration over values starts at the least
     * recently written entry.
     */
    private val eventQueue = object : LinkedHashMap<String, Event>(
        eventQueueMaxSize, 0.75f, true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Event>?): Boolean {
            // This runs after each insert, so an insert that brings the size to 1000 drops the
            // eldest entry, and the size is back to 999.
            val shouldRemove: Boolean = size >= eventQueueMaxSize
            if (shouldRemove) {
                GarsavanLogger.warn(
                    TAG,
                    "Event queue size reached: $size/$eventQueueMaxSize - oldest event will be removed"
                )
            }
            return shouldRemove
        }
    }
    private val queueMutex = Mutex()
    // One send at a time, so a send never takes events that one still in flight has taken
    private val sendMutex = Mutex()

    // Extra delay added to the dispatch interval, growing with consecutive failures
    private val failTimeOffset: Long
        get() = (failCount.toDouble().pow(3.0).toLong() * 1000).coerceIn(100L, 60000L)

    suspend fun queueEvent(event: Event): Result<Boolean> = withContext(DispatcherProvider().io) {
        GarsavanLogger.debug(TAG, "Queuing event: $event")
        val queueSize = queueMutex.withLock {
            eventQueue[event.eventId] = event
            eventQueue.size
        }

        // With failCount 2, failTimeOffset is 2^3*1000 = 8000 ms, so the time trigger needs more
        // than 68000 ms. With failCount 0 the offset is clamped up to 100 ms, and from failCount 4
        // on it is capped at 60000 ms.
        val timeSinceDispatchAttempt = timeProvider.currentTimeMillis() - lastDispatchAttemptTime

        // The size trigger is disabled while any failure is outstanding, so retries are paced only
        // by the time trigger.
        if ((queueSize >= eventQueueSizeThreshold && failCount == 0)
            || timeSinceDispatchAttempt > (dispatchTimeThreshold + failTimeOffset)
        ) {
            sendEvents()
        }
        return@withContext Result.success(true)
    }

    /**
     * Normal sends take at most eventQueueSizeThreshold (100) events, oldest first. A full flush
     * takes everything present at copy time, and events queued after the copy stay for a later
     * send.
     */
    private suspend fun sendEvents(fullFlush: Boolean = false): Result<Boolean> = sendMutex.withLock {
        withContext(DispatcherProvider().io) {
            val queueCopy = queueMutex.withLock {
                eventQueue.values.take(
                    if (fullFlush) {
                        eventQueue.values.size
                    } else {
                        eventQueueSizeThreshold
                    }
                )
            }

            // An empty queue counts as a successful attempt, which resets the backoff and the
            // timer.
            if (queueCopy.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                failCount = 0
                return@withContext Result.success(true)
            }

            val requestBody = EventsRequest(
                queueCopy
            )

            try {
                val response = client.request(url) {
                    method = HttpMethod.Post
                    contentType(contentType)
                    header("X-API-KEY", apiKey)
                    setBody(requestBody) // Use the DTO directly
                }

                if (response.status.isSuccess()) {
                    val initialQueueSize = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(
                        TAG,
                        "Events sent successfully. Queue size before removal: $initialQueueSize. Removing ${queueCopy.size} events."
                    )

                    failCount = 0
                    lastDispatchAttemptTime = timeProvider.currentTimeMillis()

                    // Removal is by eventId, so events added while the request was in flight are
                    // kept.
                    queueMutex.withLock {
                        for (rec in queueCopy) {
                            eventQueue.remove(rec.eventId)
                        }
                    }

                    val finalQueueSize = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(TAG, "Events removed. New queue size: $finalQueueSize")
                    return@withContext Result.success(true)
                } else {
                    // The batch stays queued on failure, and the next send retries the same oldest
                    // events.
                    failCount++
                    GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                    return@withContext Result.failure(Exception("Failed to send events: ${response.status}"))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failCount++
                handleApiException<Boolean>(e, TAG)
                return@withContext Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
            }
        }
    }
}
