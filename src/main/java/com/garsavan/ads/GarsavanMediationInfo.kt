package com.garsavan.ads

/**
 * @property [mediationType] The mediation the ads go through.
 * @property [key] The mediation SDK key.
 */
public data class GarsavanMediationInfo(
    public val mediationType: GarsavanMediationType,
    public val key: String,
) {
    public enum class GarsavanMediationType {
        MAX,
    }
}
