/*
 * Writes a string to a file by copying it through a 1024-character buffer, replacing any existing
 * content. FileWriter uses the platform default charset. Only IOException is caught and turned
 * into a false result; other exceptions pass to the caller.
 */
package com.zalbera.webp

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.StringReader

object Unity {
    /**
     * 字符串转换成文件
     *
     */
    fun string2File(res: String, filePath: String): Boolean {
        var flag = true
        var bR: BufferedReader? = null
        var bW: BufferedWriter? = null
        try {
            val distFile = File(filePath)
            bR = BufferedReader(StringReader(res))
            val buf = CharArray(1024)
            bW = BufferedWriter(FileWriter(distFile))
            // read returns -1 at the end, so an empty string skips the loop and leaves an empty
            // file.
            var count=bR.read(buf)
            while (count != -1) {
                bW.write(buf, 0, count)
                count = bR.read(buf)
            }
            bW.flush()
            bR.close()
            bW.close()
        } catch (e: IOException) {
            flag = false
            e.printStackTrace()
        } finally {
            // Closes the reader and the writer again if the copy failed before reaching close.
            if (bR != null) {
                try {
                    bR.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
            if (bW != null) {
                try {
                    bW.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }
        // True unless an IOException was raised while writing.
        return flag
    }
}
