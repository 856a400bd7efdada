package com.garsavan.internal.service

import com.garsavan.internal.util.AndroidHandler

/**
 * A test user id set on the device replaces the user id the game supplies:
 * adb shell setprop debug.garsavan.test_user_id <id>
 */
class TestUserChecker {
    val testUserId: String?
        get() = AndroidHandler.getAndroidSystemProperty(PROPERTY_TEST_USER_ID)

    private companion object {
        const val PROPERTY_TEST_USER_ID = "debug.garsavan.test_user_id"
    }
}
