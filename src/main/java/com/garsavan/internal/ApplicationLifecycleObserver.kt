package com.garsavan.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.garsavan.internal.coroutines.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Watches the app's process lifecycle (ProcessLifecycleOwner) and runs the pause action when the app goes to the
 * background. The observer is added on the main thread, as Lifecycle requires.
 */
class ApplicationLifecycleObserver(scope: CoroutineScope, lifecycle: Lifecycle) : DefaultLifecycleObserver {
    @Volatile
    private var onPauseEvent: () -> Unit = {}

    init {
        scope.launch(DispatcherProvider().mainImmediate) { lifecycle.addObserver(this@ApplicationLifecycleObserver) }
    }

    fun setOnPauseEvent(action: () -> Unit) {
        onPauseEvent = action
    }

    override fun onPause(owner: LifecycleOwner) = onPauseEvent()
}
