/*
 * The device details, sent as JSON with each config request. The store enum has a single value.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
enum class AppStoreType {
    GooglePlayStore,
}

@Serializable
data class DeviceInfo(
    val appStore: AppStoreType,
    val timeZone: String,
    val locale: String,
    val sdkVersion: String,
)
