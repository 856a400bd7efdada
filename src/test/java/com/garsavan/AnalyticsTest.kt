/*
 * Checks that tracked analytics events reach the backend. The first test goes through a full
 * initialize and reads what the pause flushes. The second builds EventsApiClient and
 * EventRepository by hand around a clock the test sets. It then drives batching, a refused send,
 * the backoff after it and concurrent tracking, reading the backend's received events after each
 * step.
 */
package com.garsavan

import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.TimeProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun queuedEventsReachTheBackendWhenTheAppPauses() {
        SdkHost().use { host ->
            host.initialize()
            assertEquals("sdkInitializeAttempt", host.pauseAndCollectEvents().first())
            val event = host.backend.events.first()
            assertEquals(listOf("example-app", TRIAL_USER, "2.0.0-beta17", "android"),
                listOf(event.appId, event.userId, event.garsavanUnitySdk, event.platform))
        }
    }

    @Test
    fun eventsGoOutAHundredAtATimeAndAFailedSendKeepsThemAndBacksOff() = runBlocking {
        SdkHost().use { host ->
            var now = 0L
            val time = object : TimeProvider {
                override fun currentTimeMillis() = now
            }
            // With Unconfined, a send starts on the thread that tracked the event. The plain
            // asserts right after each track call depend on that.
            val scope = CoroutineScope(Dispatchers.Unconfined)
            val client = EventsApiClient(scope, "example-api-key", host.backend.endpoint, time,
                ApplicationLifecycleObserver(scope, ProcessLifecycleOwner.get().lifecycle))
            val events = EventRepository(client, "example-app", time, TRIAL_USER, "test")

            // Ninety-nine events stay queued; the hundredth fills a batch and all 100 go out
            // together.
            repeat(99) { events.trackSdkInitializeAttempt() }
            assertEquals(0, host.backend.events.size)
            events.trackSdkInitializeAttempt()
            assertEquals(100, host.backend.events.size)

            // The backend now expects another key, so the next send is refused and adds nothing.
            host.backend.data.setProperty("apiKey", "rotated-key")
            now = 60_101
            events.trackSdkInitializeFailed("refused")
            assertEquals(100, host.backend.events.size)

            host.backend.data.setProperty("apiKey", "example-api-key")
            // The refused event and these 99 make 100 queued at 60_101 ms, yet none go out while
            // the backoff lasts.
            repeat(99) { events.trackSdkInitializeAttempt() }
            assertEquals("a full queue waits out the backoff after a failure", 100, host.backend.events.size)
            // 900 ms after the refusal the backoff is over. Of 101 queued events 100 go out, with
            // the kept refused event first, at index 100.
            now = 61_001
            events.trackSdkInitializeAttempt()
            assertEquals(200, host.backend.events.size)
            assertEquals("refused", host.backend.events[100].message)

            // One event is left over, and 150 more are tracked from IO threads at once. That gives
            // at least one more batch of 100, and no event id may appear twice.
            coroutineScope { repeat(150) { launch(Dispatchers.IO) { events.trackSdkInitializeAttempt() } } }
            assertTrue(host.backend.events.size >= 300)
            assertEquals("no event goes out twice", host.backend.events.size, host.backend.events.map { it.eventId }.toSet().size)
        }
    }
}
