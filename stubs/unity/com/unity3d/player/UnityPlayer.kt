// Stand-in for Unity's com.unity3d.player.UnityPlayer (the game engine, not served): only the activity the
// engine runs in, which the host (the example, a test) sets.
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        @JvmStatic
        lateinit var currentActivity: Activity
    }
}
