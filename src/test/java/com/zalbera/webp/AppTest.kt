/*
 * Base for the Robolectric tests: each test resets the app's static state, starts the activity the
 * manifest marks as launcher, then drives its settings and compress button. Dialog text is read by
 * walking every TextView in the dialog's window, so tests match on words, not view ids. Work the
 * app posts from other threads is waited for by polling the main looper until the expected
 * MaterialDialog is showing.
 */
package com.zalbera.webp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zalbera.paysys.Pay
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Starts the app as a phone does and reads its dialogs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val dcim get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    @Before
    fun resetProcess() {
        // One test is one process: the app's singletons start empty.
        SettingManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        // The paid flag is reset too, because QuotaTest sets it to true.
        Pay.paid = false
    }

    fun launch(): Activity {
        // The package manager's launch intent is used, so the test starts whatever activity the
        // manifest declares as launcher; the !! fails the test if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start, resume and visible before the instance is returned.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Starts the launcher activity with the storage permission granted. */
    fun startGranted(): ProcessActivity {
        // Granting before launch means the permission already holds while the activity is being
        // set up.
        grant()
        return launch() as ProcessActivity
    }

    fun Activity.nextStarted() = shadowOf(this).nextStartedActivity.component!!.className

    /**
     * Matches the RIFF container header: "RIFF", four size bytes of any value (hence
     * DOT_MATCHES_ALL), then "WEBP"; a file shorter than 12 bytes makes decodeToString throw.
     */
    fun File.isWebp() = Regex("RIFF....WEBP", RegexOption.DOT_MATCHES_ALL).matches(readBytes().decodeToString(0, 12))

    /**
     * The cast fails the test if the R.id.settings container holds any other fragment.
     */
    fun ProcessActivity.settings() = supportFragmentManager.findFragmentById(R.id.settings) as ProcessActivity.SettingsFragment

    fun ProcessActivity.switch(key: flag, on: Boolean) {
        // Keys are the flag enum names; setting isChecked stores the value without calling the
        // preference's change listener.
        settings().findPreference<SwitchPreferenceCompat>(key.name)!!.isChecked = on
    }

    fun ProcessActivity.seek(key: flag, value: Int) {
        // SeekBarPreference clamps the value to its min and max before storing it.
        settings().findPreference<SeekBarPreference>(key.name)!!.value = value
    }

    /** Presses the compress button and waits for the next dialog that shows [text]. */
    fun ProcessActivity.press(text: String): MaterialDialog {
        // The dialog already open is remembered so that it is not taken as the answer when it
        // shows the same text.
        val before = ShadowDialog.getLatestDialog()
        findViewById<View>(R.id.efab).performClick()
        return awaitDialog(text, before)
    }

    /** Runs the main looper until a dialog other than [before] shows [text], as the app's threads post to it. */
    fun awaitDialog(text: String, before: Dialog? = null): MaterialDialog {
        // 3000 rounds with a 20 ms sleep each give background threads about a minute to post their
        // dialog.
        repeat(3000) {
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            // Only the latest dialog is checked, so a dialog that is replaced between two rounds
            // is never seen.
            if (dialog is MaterialDialog && dialog !== before && dialog.isShowing && text in texts(dialog)) return dialog
            Thread.sleep(20)
        }
        throw AssertionError("no dialog with \"$text\"; latest: ${ShadowDialog.getLatestDialog()?.let { texts(it) }}")
    }

    fun texts(dialog: Dialog): String = texts(dialog.window!!.decorView)

    /**
     * Depth first, with each TextView's text followed by a newline, so buttons are included and
     * tests can match several lines joined by "\n".
     */
    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    fun MaterialDialog.click(button: WhichButton) {
        getActionButton(button).performClick()
        // Runs whatever the click posted before the caller checks what it did.
        idle()
    }
}
