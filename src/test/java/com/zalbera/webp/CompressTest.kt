/*
 * Compression tests: each writes photos into DCIM, starts the app with storage permission, may
 * flip settings, then scans and compresses through the dialogs. Afterwards it checks the files on
 * disk, the saved_bits counter and the summary text. Pixels are seeded from the file name, so each
 * run writes the same photo, and every photo gets one fixed modification time. Noise compresses
 * badly and a single colour well, which lets the size filter test get one WebP larger and one
 * smaller than its source.
 */
package com.zalbera.webp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.graphics.Bitmap.CompressFormat.PNG
import android.net.Uri
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.random.Random

class CompressTest : AppTest() {
    /**
     * A fixed last-modified time, in epoch milliseconds, that each WebP must carry over from its
     * source.
     */
    private val date = 1_500_000_000_000L

    /** A photo of noise, which compresses badly, or of one plain colour, which compresses well. */
    private fun photo(name: String, format: Bitmap.CompressFormat, quality: Int, noisy: Boolean = true): File {
        // Seeding with the name's hash gives the same pixels for the same name on every run.
        val random = Random(name.hashCode())
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // The OR with 0xff shl 24 sets full alpha, so every noise pixel is opaque.
        bitmap.setPixels(IntArray(300 * 200) { if (noisy) random.nextInt() or (0xff shl 24) else -0x994f01 }, 0, 300, 0, 0, 300, 200)
        dcim.mkdirs()
        // The time is set after the stream closes, since writing the file would overwrite it.
        return File(dcim, name).apply { outputStream().use { bitmap.compress(format, quality, it) }; setLastModified(date) }
    }

    /**
     * Swaps the last extension in the same folder, e.g. "d.png" becomes "d.webp".
     */
    private fun webp(source: File) = File(source.path.substringBeforeLast('.') + ".webp")

    /**
     * Reads 0 when the counter was never stored.
     */
    private fun savedBits() = SettingManager.getValue(flag.saved_bits.name, 0L)

    /** Scans, presses "开始" and returns the summary. */
    private fun ProcessActivity.compress(): String {
        // The scan-result dialog's positive button starts the run; the summary dialog comes later
        // and is awaited separately.
        press("检索完成").click(WhichButton.POSITIVE)
        return texts(awaitDialog("提示"))
    }

    @Test
    fun compressReplacesEveryPhotoWithItsWebpAndAddsTheSaving() {
        val sources = listOf(photo("c.jpg", JPEG, 100), photo("d.png", PNG, 100))
        val raw = sources.sumOf { it.length() }
        val activity = startGranted()
        // Seeding the counter with 1000 shows that a run adds to it instead of replacing it.
        SettingManager.setValue(flag.saved_bits.name, 1000L)
        val summary = activity.compress()

        val webps = sources.map(::webp)
        webps.forEach {
            assertTrue(it.name, it.isWebp())
            assertEquals(date, it.lastModified())
        }
        sources.forEach { assertFalse(it.name, it.exists()) }
        val compressed = webps.sumOf { it.length() }
        // E.g. raw 120000 and compressed 20000 bytes must leave 1000 + 100000 = 101000.
        assertEquals(1000L + raw - compressed, savedBits())
        // shr 20 gives whole MiB rounded down, e.g. 1500000 bytes shows 1MB.
        assertTrue(summary, "处理后: ${compressed shr 20}MB\n已节省: ${(raw - compressed) shr 20}MB\n总耗时: " in summary)
        // Some shown progress dialog must count the two photos.
        assertTrue(ShadowDialog.getShownDialogs().any { "处理中" in texts(it) && Regex("已处理\\d+ of 2").containsMatchIn(texts(it)) })
        // Each WebP must be announced to the media scanner; comparing sets ignores order and
        // repeats.
        val scanned = shadowOf(app).broadcastIntents.filter { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.map { it.data }
        assertEquals(webps.map(Uri::fromFile).toSet(), scanned.toSet())
    }

    @Test
    fun backupRenamesTheOriginalInsteadOfDeletingIt() {
        val source = photo("c.jpg", JPEG, 100)
        val bytes = source.readBytes()
        val activity = startGranted()
        activity.switch(flag.backup_raw_photos, true)
        activity.compress()
        assertTrue(webp(source).exists())
        assertFalse(source.exists())
        // The original's bytes must survive unchanged under the name c.cpwjpg.
        assertArrayEquals(bytes, File(dcim, "c.cpwjpg").readBytes())
    }

    @Test
    fun sizeFilterDropsAWebpLargerThanItsSourceAndKeepsTheOriginal() {
        // At quality 100 the WebP is lossless: larger than a rough JPEG of noise, smaller than a plain PNG.
        val rough = photo("rough.jpg", JPEG, 5)
        val roughBytes = rough.readBytes()
        val plain = photo("plain.png", PNG, 100, noisy = false)
        val plainSize = plain.length()
        val activity = startGranted()
        // With filter off the scan includes small files, as ScanTest shows, so the low-quality
        // JPEG is found.
        activity.switch(flag.filter, false)
        activity.seek(flag.quality, 100)
        activity.compress()

        // The WebP larger than its source is dropped: the JPEG keeps its exact bytes and gains no
        // WebP.
        assertArrayEquals(roughBytes, rough.readBytes())
        assertFalse(webp(rough).exists())
        assertFalse(plain.exists())
        // Only the plain PNG's saving is counted, since it is the only photo replaced.
        assertEquals(plainSize - webp(plain).length(), savedBits())

        // A second run with size_filter off keeps the larger WebP and removes its source.
        activity.switch(flag.size_filter, false)
        activity.compress()
        assertTrue(webp(rough).length() > roughBytes.size)
        assertFalse(rough.exists())
    }

    @Test
    fun aPhotoThatCannotBeDecodedStaysAsItWas() {
        dcim.mkdirs()
        // 60 KiB of random bytes under a .jpg name, which cannot be decoded as an image.
        val broken = File(dcim, "broken.jpg").apply { writeBytes(Random(1).nextBytes(60 shl 10)) }
        startGranted().compress()
        assertTrue(broken.exists())
        assertFalse(webp(broken).exists())
        assertEquals(0L, savedBits())
    }

    @Test
    fun aRunWhoseExifCannotBeSavedStillEndsWithItsSummary() {
        // On this host Gson cannot read ExifInterface, so saving the EXIF throws.
        val source = photo("c.jpg", JPEG, 100)
        val activity = startGranted()
        activity.switch(flag.save_exif, true)
        activity.compress()
        // The source stays and no WebP is left, yet compress() returns because the summary dialog
        // still appears.
        assertTrue(source.exists())
        assertFalse(webp(source).exists())
    }
}
