/*
 * Tests ModuleProvider through a started ModuleActivity. Whether the back key finishes the
 * activity depends on MainModule's custom exit window flag. A module class that cannot be created
 * is logged and skipped while the rest load and answer messages, and destroying the activity ends
 * the billing connection.
 */
package com.fenvabex.modules

import android.view.KeyEvent
import com.fenvabex.TestApp
import com.fenvabex.TestApp.MODULES
import com.fenvabex.google.GoogleChannelModule
import com.fenvabex.googleiap.billing.BillingManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleProviderTest {
    /**
     * Down and up are both sent, since Android acts on the back key at key-up.
     */
    private fun pressBack(activity: ModuleActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backKeyClosesTheActivityUnlessTheGameHasItsOwnExitWindow() {
        val activity = TestApp.start().get()
        ModuleProvider.get().getGameModule(MainModule::class.java).setUseCustomExitWindow(true)
        pressBack(activity)
        assertFalse(activity.isFinishing)
        ModuleProvider.get().getGameModule(MainModule::class.java).setUseCustomExitWindow(false)
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownModuleIsSkippedAndTheOthersRun() {
        TestApp.start(MODULES to "com.fenvabex.NoSuchModule, com.fenvabex.google.GoogleChannelModule")
        assertTrue(TestApp.logs("Fenvabex").any { it.startsWith("Module not created: com.fenvabex.NoSuchModule") })
        assertNotNull(ModuleProvider.get().getGameModule(GoogleChannelModule::class.java))
        // A loaded module answers 136, while no module answers 999, which gives null.
        assertEquals("N", TestApp.reply(136))
        assertNull(TestApp.reply(999))
    }

    @Test
    fun destroyEndsTheBillingConnection() {
        // Runs the whole teardown, after which the static client is expected to be cleared.
        TestApp.start().pause().stop().destroy()
        assertTrue("Destroying the manager." in TestApp.logs("BillingManager"))
        assertNull(BillingManager.mBillingClient)
    }
}
