/*
 * The scan tests lay out zero-filled files of chosen sizes in DCIM and the storage root, press
 * compress and read the count and total size from the scan-result dialog. One layout is scanned
 * under changing settings to show what each includes: size threshold, filter switch, file-type
 * switch and scanning from the root. The permission test walks from a denied request to a second
 * request.
 */
package com.zalbera.webp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.view.LayoutInflater
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ScanTest : AppTest() {
    private val root get() = Environment.getExternalStorageDirectory()

    private fun file(dir: File, name: String, kib: Int) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(kib shl 10)) }

    private fun photos() {
        file(dcim, "a.jpg", 700)
        file(dcim, "b.PNG", 400)
        file(dcim, "small.jpg", 10)
        file(dcim, "notes.txt", 900)
        file(dcim, "hidden/c.jpeg", 300)
        // The empty .noscan marker sits in the same folder as c.jpeg.
        File(dcim, "hidden/.noscan").createNewFile()
        file(root, "Pictures/d.jpg", 200)
    }

    private fun assertFound(found: String, dir: File, count: Int, mb: Int) {
        // The text must match exactly, including the two spaces and the line breaks.
        assertTrue(found, "目  录: ${dir.path}\n共找到: $count 张\n总大小: ${mb}MB" in found)
    }

    @Test
    fun scanFindsTheLargePhotosInDcim() {
        photos()
        val activity = startGranted()
        // Two files at 1MB fit a.jpg plus b.PNG: 1126400 bytes, which shr 20 is 1.
        assertFound(texts(activity.press("检索完成")), dcim, 2, 1)
        // Some dialog during the scan showed the DCIM path with a trailing slash.
        assertTrue(ShadowDialog.getShownDialogs().any { "${dcim.path}/" in texts(it) })
    }

    @Test
    fun eachScanSettingChangesWhatTheNextScanFinds() {
        photos()
        val activity = startGranted()
        // One file at 0MB fits a.jpg alone, since 716800 bytes is under 1 MiB.
        activity.seek(flag.size_filter_value, 500)
        assertFound(texts(activity.press("检索完成")), dcim, 1, 0)
        activity.switch(flag.filter, false)
        assertFound(texts(activity.press("检索完成")), dcim, 3, 1)
        activity.switch(flag.file_filter, false)
        assertFound(texts(activity.press("检索完成")), dcim, 4, 1)
        activity.switch(flag.detect_all, true)
        assertFound(texts(activity.press("检索完成")), root, 1, 0) // the host keeps DCIM outside this root
    }

    @Test
    fun withoutPermissionTheButtonAsksForItUntilGranted() {
        // Launched without granting, so pressing compress asks for the permission.
        val activity = launch() as ProcessActivity
        val ask = activity.press("申请权限")
        ask.click(WhichButton.POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)

        // The shadow only records the request, so the test delivers the denial itself, with the
        // request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The expected wording is read from the permission_request_dialog_again layout rather than
        // written out.
        val why = LayoutInflater.from(activity).inflate(R.layout.permission_request_dialog_again, null) as TextView
        awaitDialog(why.text.toString(), ask).click(WhichButton.POSITIVE)
        // A new request object shows the second dialog asked again.
        assertTrue(shadowOf(activity).lastRequestedPermission !== request)
    }
}
