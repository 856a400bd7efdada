package com.garsavan

/**
 * Receives the result of [GarsavanSdk.initialize].
 */
public interface GarsavanInitCallback {
    public fun onInit(response: GarsavanInitResponse)
}
