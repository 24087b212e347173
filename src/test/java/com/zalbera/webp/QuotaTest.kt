/*
 * Checks the free quota: with an unpaid user and saved_bits at 1 GiB (1L shl 30 = 1073741824
 * bytes) the compress button shows a payment prompt instead of scanning; just below that, or once
 * paid, it scans as usual.
 */
package com.zalbera.webp

import com.afollestad.materialdialogs.WhichButton
import com.zalbera.paysys.Pay
import com.zalbera.paysys.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class QuotaTest : AppTest() {
    @Test
    fun afterOneGibSavedTheButtonAsksForPaymentInsteadOfARun() {
        val activity = startGranted()
        SettingManager.setValue(flag.saved_bits.name, 1L shl 30)
        val hi = activity.press("Hi")
        assertTrue(texts(hi), "已经为您免费压缩了${1L shl 30}字节的图片" in texts(hi))
        // No scan dialog followed the prompt.
        assertSame(hi, ShadowDialog.getLatestDialog())
        hi.click(WhichButton.POSITIVE)
        // The prompt's positive button leads to PaymentActivity.
        assertEquals(PaymentActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun theQuotaStopsNoRunBelowOneGibNorForAPaidUser() {
        val activity = startGranted()
        SettingManager.setValue(flag.saved_bits.name, (1L shl 30) - 1)
        activity.press("检索完成")
        Pay.paid = true
        SettingManager.setValue(flag.saved_bits.name, 1L shl 30)
        activity.press("检索完成")
    }
}
