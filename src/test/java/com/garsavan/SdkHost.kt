/*
 * Sets up and tears down the SDK's surroundings for each test and drives UnityBridge, recording
 * every callback as a short string in calls. The constructor starts the backend, brings up an
 * Activity, resets the SDK's process-wide singletons by reflection and points the SDK at the
 * backend. Tests then use initialize, the load and show helpers and pauseAndCollectEvents, and
 * close leaves the Activity stopped. The wait helpers run the main looper and sleep in turns, so
 * work on other threads can finish while callbacks posted to the main thread get delivered.
 */
package com.garsavan

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.StandInNetwork
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.UnityBridge
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * With the backend data these tests use, TRIAL_USER lands in the trial group and HOLDOUT_USER in
 * the holdout group.
 */
const val TRIAL_USER = "player-7"
const val HOLDOUT_USER = "player-1"

/**
 * The game's side for a test: an Activity as UnityPlayer.currentActivity, the backend stand-in (with [overrides] of
 * its data) as the SDK's endpoint, and the SDK's process-wide state back to before its first initialize.
 */
class SdkHost(overrides: Map<String, String> = emptyMap()) : AutoCloseable {
    val backend = BackendStandIn(BackendStandIn.load().apply { putAll(overrides) }).start()
    val controller = Robolectric.buildActivity(Activity::class.java)
    val activity: Activity get() = controller.get()
    val calls = mutableListOf<String>()
    /**
     * Set by pauseAndCollectEvents, so close does not pause the Activity a second time.
     */
    private var paused = false

    init {
        // As the app's startup does, and again for each test's new Application.
        ProcessLifecycleOwner.Companion::class.java.declaredMethods.first { it.name.startsWith("init$") }
            .invoke(ProcessLifecycleOwner.Companion, RuntimeEnvironment.getApplication())
        // Creates, starts and resumes the Activity.
        controller.setup()
        // resetSdk runs before currentActivity is set. This works because the UnityBanners
        // initializers it installs read currentActivity only on first use.
        resetSdk()
        UnityPlayer.currentActivity = activity
        // Points the SDK's endpoint property at the running backend.
        System.setProperty(ProdOrDevEnvironment.ENDPOINT_PROPERTY, backend.endpoint)
    }

    /** Initializes through UnityBridge and waits for onInit. */
    fun initialize(userId: String = TRIAL_USER, apiKey: String = "example-api-key"): GarsavanSmartFloors {
        var result: GarsavanSmartFloors? = null
        UnityBridge.initialize(apiKey, "example-app", "example-applovin-key", userId, object : GarsavanInitCallback {
            override fun onInit(response: GarsavanInitResponse) {
                result = response.smartFloors
            }
        })
        // Whether onInit comes on another thread or through the main looper, the wait covers both.
        waitUntil { result != null }
        return result!!
    }

    fun waitUntil(condition: () -> Boolean) {
        // The deadline is 20 s of wall clock. Each round runs due main-looper tasks and then
        // sleeps 5 ms, and a timeout reports the calls so far.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; calls so far: $calls" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Waits until [calls] holds [call], a callback's name and the ad unit or message it got. */
    fun waitFor(call: String) = waitUntil { call in calls }

    /**
     * Advances the paused main looper's clock by millis, running every task due within that span.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun loadInterstitial(adUnitId: String = "game-inter") {
        UnityBridge.loadInterstitial(adUnitId, loadCallback)
        // Load success and failure lines both start with "load", so either one ends the wait.
        waitUntil { calls.any { it.startsWith("load") } }
    }

    /** Shows an interstitial, with [calls] cleared first, and waits until it is hidden or fails. */
    fun showInterstitial(adUnitId: String = "game-inter") {
        calls.clear()
        UnityBridge.showInterstitial(adUnitId, "level-end", null, showCallback)
        // The wait ends on the ad hiding or on a show failure.
        waitUntil { calls.any { it.startsWith("hidden") || it.startsWith("show failed") } }
    }

    val loadCallback = object : GarsavanAdsLoadCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = record("loaded ${garsavanAd.adUnitId}")
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = record("load failed ${garsavanAdError.message}")
    }

    val showCallback = object : GarsavanAdsShowCallback {
        override fun onAdDisplayed(garsavanAd: GarsavanAd) = record("displayed ${garsavanAd.adUnitId}")
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) = record("show failed ${garsavanAdError.message}")
        override fun onAdClicked(garsavanAd: GarsavanAd) = record("clicked ${garsavanAd.adUnitId}")
        // The revenue is printed as the Double the ad carries, for example 0.0025 or 0.001.
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record("revenue ${garsavanAd.revenue}")
        override fun onUserRewarded(garsavanAd: GarsavanAd) = record("rewarded ${garsavanAd.adUnitId}")
        override fun onAdHidden(garsavanAd: GarsavanAd) = record("hidden ${garsavanAd.adUnitId}")
    }

    val adViewCallback = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = record("loaded ${garsavanAd.adUnitId}")
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = record("load failed ${garsavanAdError.message}")
        override fun onAdClicked(garsavanAd: GarsavanAd) = record("clicked ${garsavanAd.adUnitId}")
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = record("revenue ${garsavanAd.revenue}")
    }

    private fun record(call: String) {
        calls += call
    }

    /** Pauses the Activity, as the app going to the background does, and waits for the events it flushes. */
    fun pauseAndCollectEvents(): List<String> {
        // idleFor(700) lets lifecycle work due after the pause run before waiting for events. The
        // event types come back in the order the backend received them.
        controller.pause()
        paused = true
        idleFor(700)
        waitUntil { backend.events.isNotEmpty() }
        return backend.events.map { it.eventType }
    }

    override fun close() {
        // The Activity is paused before it is stopped, unless the test already paused it.
        if (!paused) controller.pause()
        controller.stop()
        idleFor(700) // lets ProcessLifecycleOwner see the app stopped, so the next test's Activity starts it again
        backend.stop()
    }

    private fun resetSdk() {
        // getAndSet(false) clears the flag and reports whether an earlier test initialized. Only
        // then are the ads object and the AppLovin initializer's state cleared.
        if ((field(DependencyContainer::class.java, "isInitialized").get(null) as AtomicBoolean).getAndSet(false)) {
            field(DependencyContainer::class.java, "garsavanAds").set(null, null)
            val initializer = DependencyContainer.applovinInitializer
            @Suppress("UNCHECKED_CAST")
            (field(initializer.javaClass, "_initializationState").get(initializer) as MutableStateFlow<Boolean>).value = false
        }
        // With both nulled, GarsavanSdk again looks never initialized and has no init job.
        field(GarsavanSdk::class.java, "isGarsavanInitialized").set(null, null)
        field(GarsavanSdk::class.java, "initJob").set(null, null)
        // Each lazy gets a fresh initializer and returns to unread, so the next access builds new
        // objects for the new Activity and SDK.
        resetLazy(UnityBridge::class.java, "bannerManager") { UnityBanners(UnityPlayer.currentActivity, false) }
        resetLazy(UnityBridge::class.java, "mrecManager") { UnityBanners(UnityPlayer.currentActivity, true) }
        resetLazy(UnityBridge.Mediation::class.java, "max") { GarsavanSdk.ads.max }
        // Null consent reads back as not set, which PrivacyAndLogTest's first check relies on.
        field(AppLovinPrivacySettings::class.java, "hasUserConsent").set(null, null)
        (field(AppLovinSdk::class.java, "instance").get(null) as AppLovinSdk?)?.settings?.run {
            // Reached only when an AppLovin instance already exists; it drops the extra parameters
            // and user id the previous test wrote.
            extraParameters.clear()
            userIdentifier = null
        }
        (field(MaxRewardedAd::class.java, "instances").get(null) as MutableMap<*, *>).clear()
        StandInNetwork.cpmByAdUnit.clear()
        // Units without their own cpm report 1.0, which shows up as revenue 0.001.
        StandInNetwork.defaultCpm = 1.0
        StandInNetwork.networkByAdUnit.clear()
        GarsavanLogger.enableLogs = false
    }

    /**
     * getDeclaredField looks only at fields declared on owner itself, and isAccessible opens
     * private ones.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun resetLazy(owner: Class<*>, name: String, initializer: () -> Any) {
        // A by lazy property keeps its Lazy in a static field named with $delegate. Replacing the
        // Lazy's initializer and putting kotlin.UNINITIALIZED_VALUE back into _value makes the
        // next read run the new initializer. This relies on those private field names of the
        // stdlib's synchronized Lazy.
        val lazy = field(owner, "$name\$delegate").get(null)
        field(lazy.javaClass, "initializer").set(lazy, initializer)
        field(lazy.javaClass, "_value").set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    }
}
