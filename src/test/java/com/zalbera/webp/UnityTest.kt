/*
 * A plain JUnit test of Unity.string2File: it writes a long text into a temporary folder and reads
 * it back, and expects false when the target's parent folder does not exist.
 */
package com.zalbera.webp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UnityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun string2FileWritesTheTextOrAnswersFalse() {
        val file = File(folder.root, "IMG.exif")
        // Repeating the JSON 200 times makes a text of several kilobytes.
        val json = "{\"Model\":\"相机\"}".repeat(200)
        assertTrue(Unity.string2File(json, file.path))
        assertEquals(json, file.readText())
        assertFalse(Unity.string2File(json, File(folder.root, "missing/IMG.exif").path))
    }
}
