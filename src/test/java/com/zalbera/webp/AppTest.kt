package com.zalbera.webp

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

/** Starts the app as a phone does and reads its dialogs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetProcess() {
        // One test is one process: the app's singletons start empty.
        SettingManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        Pay.paid = false
    }

    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the latest dialog shows [text], as the app's threads post to it. */
    fun awaitDialog(text: String, seconds: Int = 60): MaterialDialog {
        repeat(seconds * 50) {
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog is MaterialDialog && dialog.isShowing && text in texts(dialog)) return dialog
            Thread.sleep(20)
        }
        throw AssertionError("no dialog with \"$text\"; latest: ${ShadowDialog.getLatestDialog()?.let { texts(it) }}")
    }

    fun texts(dialog: Dialog): String = texts(dialog.window!!.decorView)

    fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    fun MaterialDialog.click(button: WhichButton) {
        getActionButton(button).performClick()
        idle()
    }
}
