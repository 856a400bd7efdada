/*
 * Hands out coroutine dispatchers through getters, so each read returns the current Dispatchers
 * value.
 */
package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    val io: CoroutineDispatcher get() = Dispatchers.IO
    val unconfined: CoroutineDispatcher get() = Dispatchers.Unconfined
    val mainImmediate: CoroutineDispatcher get() = Dispatchers.Main.immediate
}
