/*
 * Start-up tests: a first launch shows every setting except saved_bits, the compress button, a
 * guide dialog leading to MainActivity and a snackbar leading to PaymentActivity. Choosing the
 * guide's negative button stores start_with_dialog as false, so the next launch opens no guide.
 */
package com.zalbera.webp

import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.zalbera.paysys.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {
    @Test
    fun launcherOpensSettingsButtonSupportSnackbarAndGuide() {
        val activity = launch() as ProcessActivity
        val settings = activity.settings()
        // saved_bits is the only flag with no preference on screen.
        flag.values().filter { it != flag.saved_bits }.forEach { assertNotNull(it.name, settings.findPreference(it.name)) }
        assertEquals("压缩", activity.findViewById<TextView>(R.id.efab).text.toString())

        val guide = awaitDialog("向导")
        guide.click(WhichButton.POSITIVE)
        assertEquals(MainActivity::class.java.name, activity.nextStarted())

        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("开发不易支持下吗", snackbar.text.toString())
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(PaymentActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun neverShowAgainHidesTheGuideOnTheNextStart() {
        launch()
        val guide = awaitDialog("向导")
        guide.click(WhichButton.NEGATIVE)
        assertFalse(SettingManager.getValue(flag.start_with_dialog.name, true))

        launch()
        idle()
        // The latest dialog is still the first guide, so the second launch opened no dialog.
        assertSame(guide, ShadowDialog.getLatestDialog())
    }
}
