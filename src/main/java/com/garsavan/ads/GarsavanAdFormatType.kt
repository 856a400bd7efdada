/*
 * The four ad formats; AdViewEventTracker sends each one's name as the format string.
 */
package com.garsavan.ads

public enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
