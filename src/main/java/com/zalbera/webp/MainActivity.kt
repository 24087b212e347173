/*
 * Shows a live preview of WebP compression. The picture in imageView is drawn into a new bitmap,
 * encoded to a cache file at the quality set on the seek bar, decoded back into imageView2, and
 * the encoded size is reported in textView2. refreshUI runs this chain on resume and on every
 * seek-bar change. encode writes the shared size field that refreshUI reads right after it, so
 * encoding must come before the text update.
 */
package com.zalbera.webp

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {
    /**
     * Size in whole kilobytes (1000-byte units, rounded down) of the last successful encode; a
     * failed encode leaves the previous value in place.
     */
    var size: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        setContentView(R.layout.activity_main)
        Snackbar.make(findViewById(R.id.seekBar), "长按桌面图标也可以打开哦", Snackbar.LENGTH_INDEFINITE).show()
        // The launcher shortcut opens this screen without ProcessActivity, so it inits SettingManager
        // itself (a repeat call keeps the first instance). With no stored value the quality starts at 75.
        SettingManager.init(this)
        // The progress is set before the listener is attached, so this does not trigger refreshUI;
        // the first preview comes from onResume.
        findViewById<SeekBar>(R.id.seekBar).progress = SettingManager.getValue(flag.quality.name, 75)
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for user drags and programmatic changes alike, so each step re-encodes the
                // whole image.
                refreshUI()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshUI() {
        val imageView2: ImageView = findViewById(R.id.imageView2)
        val imageView: ImageView = findViewById(R.id.imageView)
        // A new bitmap is made on every call because encode recycles the one it is given.
        val bmp = drawableToBitmap(imageView.drawable)
        // If encoding fails, encode returns null and the preview is left empty.
        imageView2.setImageBitmap(
            encode(bmp, findViewById<SeekBar>(R.id.seekBar).progress)?.let { decodeFile(it) }
        )
        // The last figure is size divided by 10.5 and truncated, so 42 KB shows 4%.
        findViewById<TextView>(R.id.textView2).text = ("压缩后:" + size + "KB\n压缩率:" + findViewById<SeekBar>(R.id.seekBar).progress + "%" + "\n占原始大小" + (size.toDouble() / 10.5).toInt() + "%")
    }

    private fun encode(bitmap: Bitmap, quality: Int = 75): File? {
        try {
            // Every call overwrites the same cache file, so only the latest encode is kept.
            val outputFile = File(cacheDir.path + "/example.webp")
            val fos = FileOutputStream(outputFile)
            fos.use {
                if (bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fos)) {
                    fos.flush()
                }
            }
            // Integer division, so 1999 bytes gives 1.
            size = outputFile.length() / 1000
            return outputFile
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on success and failure alike, so the caller's bitmap can no longer be used
            // after encode returns.
            bitmap.recycle()
        }
        return null
    }

    //drawable转bitmap
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // 取 drawable 的长宽
        val w = drawable.intrinsicWidth
        // The drawable needs a positive intrinsic size, because createBitmap rejects zero or
        // negative dimensions and drawables with no intrinsic size report -1.
        val h = drawable.intrinsicHeight

        // 建立对应 bitmap
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 建立对应 bitmap 的画布
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        // 把 drawable 内容画到画布中
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Throws if the file cannot be decoded.
     */
    private fun decodeFile(f: File): Bitmap {
        val fis = FileInputStream(f)
        val b = BitmapFactory.decodeStream(fis, null, null)
        fis.close()
        return b!!

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the preview's reference to the decoded bitmap.
        findViewById<ImageView>(R.id.imageView2).setImageBitmap(null)

    }
}
