/*
 * Checks UMPConsentUtil: getConsentInformation ends in one onSuccess and no onFailed, and no
 * privacy options form is offered. Showing the form anyway logs no error.
 */
package com.fenvabex.ump

import com.fenvabex.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UMPConsentUtilTest {
    @Test
    fun consentNotRequiredAllowsAdsWithoutPrivacyOptions() {
        val activity = TestApp.start().get()
        val results = mutableListOf<String>()
        val consent = UMPConsentUtil()
        consent.getConsentInformation(activity, object : UMPConsentUtil.Callback {
            override fun onSuccess() {
                results.add("success")
            }

            override fun onFailed() {
                results.add("failed")
            }
        })
        // Runs queued main-looper work, so callbacks that are posted rather than called at once
        // are counted too.
        TestApp.settle()
        assertEquals(listOf("success"), results)
        assertFalse(consent.isShowPrivacyOptionsForm())
        consent.showPrivacyOptionsForm(activity)
        TestApp.settle()
        assertEquals(emptyList<String>(), TestApp.logs("WJUtils#UMPConsentUtil").filter { "error" in it })
    }
}
