/*
 * Checks the preview screen opened by the launcher shortcut: the shortcut's intent is rebuilt from
 * its XML resource, the stored quality sets the seek bar, and moving the bar rewrites the cached
 * WebP and its report.
 */
package com.zalbera.webp

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.xmlpull.v1.XmlPullParser
import java.io.File

class ExampleTest : AppTest() {
    /** The intent of the launcher shortcut, as res/xml/shortcuts.xml declares it. */
    private fun shortcutIntent(): Intent {
        val xml = app.resources.getXml(R.xml.shortcuts)
        // Advances the parser to the first <intent> start tag.
        while (!(xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")) xml.next()
        // Attributes are read in the android namespace, so targetPackage and targetClass build an
        // explicit intent.
        val attr = { name: String -> xml.getAttributeValue("http://schemas.android.com/apk/res/android", name) }
        return Intent(attr("action")).setClassName(attr("targetPackage"), attr("targetClass"))
    }

    @Test
    fun shortcutOpensThePreviewAtTheStoredQualityAndRedrawsOnSeek() {
        // commit() writes synchronously, so the activity reads 40 when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(flag.quality.name, 40).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shortcutIntent()).setup().get()
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val report = activity.findViewById<TextView>(R.id.textView2)
        val webp = File(activity.cacheDir, "example.webp")
        assertEquals(40, seekBar.progress)
        assertTrue((activity.findViewById<ImageView>(R.id.imageView2).drawable as BitmapDrawable).bitmap.width > 0)
        assertTrue(webp.isWebp())
        // Size is shown in thousands of bytes, rounded down, e.g. 23456 bytes shows 23KB.
        assertTrue(report.text.startsWith("压缩后:${webp.length() / 1000}KB\n压缩率:40%"))

        val before = webp.length()
        // Setting progress calls the listener right away, so the file is rewritten before the next
        // check.
        seekBar.progress = 90
        assertTrue(webp.length() > before)
        assertTrue(report.text.startsWith("压缩后:${webp.length() / 1000}KB\n压缩率:90%"))
    }
}
