package com.garsavan.internal.initialization

/**
 * Where the SDK's backend is. The system property garsavan.endpoint sets the base URL.
 */
enum class ProdOrDevEnvironment(private val defaultEndpoint: String) {
    PROD("http://127.0.0.1:8080");

    fun provide(appId: String): String =
        System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: defaultEndpoint

    companion object {
        const val ENDPOINT_PROPERTY = "garsavan.endpoint"
    }
}
