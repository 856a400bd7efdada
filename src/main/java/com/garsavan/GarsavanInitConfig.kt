package com.garsavan

import android.content.Context
import android.provider.Settings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.security.MessageDigest
import java.util.UUID

/**
 * Configuration class for initializing the Garsavan SDK.
 * This data class holds the necessary configuration parameters required to initialize
 * the Garsavan SDK with your publisher credentials and user information.
 *
 * @property [apiKey] The API key provided by Garsavan. Must not be empty.
 * @property [appId] The unique identifier for your app as provided by Garsavan. This ID is used to identify your publisher account and app-specific configurations.
 * @property [userId] The user identifier. If empty, the SDK generates a stable unique ID internally based on the application ID and Android ID (when available).
 */
public data class GarsavanInitConfig(
    public val apiKey: String,
    public val appId: String,
    private val userId: String,
) {
    /**
     * Evaluated once per config instance, on first access. A set test user ID wins even over a
     * non-empty supplied userId.
     */
    internal val internalUserId: String by lazy {
        // Prefer the test user ID when one is set
        DependencyContainer.testUserChecker.testUserId ?: userId.ifEmpty {
            GarsavanLogger.warn(TAG, "Consumer supplied userId is empty. Creating our own stable unique ID")
            generateStableUniqueUserId(appId, DependencyContainer.uniqueIdGenerator, DependencyContainer.context)
        }
    }

    internal companion object {
        private const val TAG = "GarsavanInitConfig"

        /**
         * Generates a stable unique user ID based on the application ID and Android ID.
         * This ensures that the same user ID is generated consistently across app sessions.
         * If android id is not available, we fall back to an ID from the unique ID generator.
         *
         * @param appId The application ID
         * @return A UUID string derived from the SHA-256 hash of the Android ID and appId
         */
        @SuppressWarnings("TooGenericExceptionCaught", "SwallowedException")
        private fun generateStableUniqueUserId(
            appId: String,
            uniqueIdGenerator: UniqueIdGenerator,
            context: Context,
        ): String {
            val androidId =
                try {
                    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    // Throwing here sends a null or blank Android ID to the same fallback as a
                    // resolver failure.
                    androidId?.takeUnless { it.isBlank() } ?: throw Exception("Android resolver didn't provide Android ID")
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "Error getting Android ID", e)
                    // The resulting ID is then only as stable as the value uniqueIdGenerator
                    // returns.
                    uniqueIdGenerator()
                }

            // Joined as "androidId|appId", so one device yields a different ID for each app.
            val combinedString = listOf(androidId, appId).joinToString(separator = "|")
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(combinedString.toByteArray())
            // nameUUIDFromBytes builds a version 3 UUID from the digest bytes, so identical inputs
            // always map to the same ID.
            return UUID.nameUUIDFromBytes(hashBytes).toString()
        }
    }
}
