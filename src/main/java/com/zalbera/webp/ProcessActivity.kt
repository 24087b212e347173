/*
 * Finds JPEG and PNG images on external storage, re-encodes each one as WebP on four background
 * threads, and then deletes or renames the originals, while settings choose the scan root, size
 * filters, quality, EXIF export and backup. A tap on the floating button runs the whole flow:
 * initData resets shared state, a scan thread fills fileList and rawTotal, a summary dialog offers
 * to start, and compress fans the list out to workers that add to compressedTotal and processed. A
 * coordinator thread polls the loop flags until every worker is done, then shows the totals and
 * adds the savings to saved_bits. Background threads touch the UI only through handler.post.
 */
package com.zalbera.webp

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.preference.PreferenceFragmentCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.zalbera.paysys.Pay
import com.zalbera.paysys.PaymentActivity
import java.io.File
import java.io.FileOutputStream

class ProcessActivity : AppCompatActivity() {
    /**
     * Absolute paths of matching images, filled by initAllPic and read by compress, which splits
     * it among the workers.
     */
    var fileList = mutableListOf<String>()

    /**
     * Sum of the source file sizes in bytes, found during the scan; compared with compressedTotal
     * to get the bytes saved.
     */
    var rawTotal = 0L
    /**
     * Bytes that the processed files occupy afterwards. A file that was skipped or failed adds its
     * original size, so rawTotal minus this value counts only real savings.
     */
    var compressedTotal = 0L

    /**
     * The dialog currently on screen: first the scanning dialog whose custom view is a bare
     * TextView, then the progress dialog, then the summary.
     */
    var dialog : MaterialDialog?= null

    /**
     * Start and end of the compression phase in milliseconds; the summary shows (td - ts) / 1000
     * as whole seconds.
     */
    var ts = 0L
    var td = 0L

    /**
     * Set by the progress dialog's cancel button. Workers check it only before each file, so the
     * file in progress still finishes.
     */
    var exit: Boolean = false

    /**
     * Created while the activity is constructed on the main thread, so posted blocks run there;
     * both background phases use it for every view update.
     */
    val handler = Handler()

    /**
     * Number of files handled so far by all workers together, used for the progress text.
     */
    var processed = 0
    /**
     * Setup order matters: SettingManager.init must run before any getValue call, including the
     * Pay nag, the button handler and the wizard dialog below.
     */
    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Dark status bar icons are only available from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 设置状态栏图标颜色
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_process_new)



        SettingManager.init(this)



        // Without an activation a long Snackbar is shown, and its action opens the payment screen.
        if (!Pay.check(this))
            Snackbar.make(
                findViewById<ExtendedFloatingActionButton>(R.id.efab),
                "开发不易支持下吗",
                Snackbar.LENGTH_LONG
            )
                .setAction("支持") {
                    startActivity(Intent(this, PaymentActivity::class.java))
                }.show()


        // Embeds the preference screen in the R.id.settings container of this layout.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()



        supportActionBar?.setDisplayHomeAsUpEnabled(true)



        // Each tap begins a fresh run: gate check, state reset, permission check, then scan and
        // compression.
        findViewById<ExtendedFloatingActionButton>(R.id.efab).setOnClickListener {

            if (!Pay.check(this)) {

                // Without an activation, once saved_bits reaches 1073741824 (2^30 bytes) the run
                // is refused and a dialog points to payment instead.
                if (SettingManager.getValue(flag.saved_bits.name, 0L) >= 1073741824) {
                    MaterialDialog(this).show {
                        title(text = "Hi")
                        message(text = "已经为您免费压缩了${SettingManager.getValue(flag.saved_bits.name, 0L)}字节的图片,如果您觉得有用不妨花一块钱永久激活软件以表支持。开发不易还请谅解!")
                        positiveButton(text = "好的") {
                            startActivity(Intent(this@ProcessActivity, PaymentActivity::class.java))
                        }
                    }
                    return@setOnClickListener
                }
            }

            // Must come before a new run because compress waits on the loop flags; if they stayed
            // false from the last run, the coordinator would stop waiting at once.
            initData()
            fileList = mutableListOf()
            // Both scanning and writing need this permission; without it a dialog asks for it and
            // no scan starts.
            if (PermissionRequester.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val dia = MaterialDialog(this).apply {
                    cancelOnTouchOutside(false)
                    cancelable(false)
                    cornerRadius(9f)
                }
                // Shows the path being scanned on a single line, cut in the middle so both the
                // folder start and the file name stay visible.
                val textView =
                    TextView(this@ProcessActivity).apply {
                        isSingleLine = true
                        text = "starting..."
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                        setPadding(10, 5, 10, 5)
                    }
                dia.customView(view = textView)

                dia.show()
                dialog = dia

                // The recursive scan runs off the main thread because it walks whole storage
                // trees.
                object : Thread() {
                    override fun run() {
                        // When detect_all is on, the scan covers the whole external storage;
                        // otherwise only the public DCIM folder.
                        val target = if (SettingManager.getValue(flag.detect_all.name, false))
                            Environment.getExternalStorageDirectory()
                        else
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        initAllPic(target)
                        // Once the scan finishes, the summary lists the root, the file count and
                        // rawTotal in whole MB (shr(20) divides by 1,048,576, so 3,500,000 bytes
                        // shows as 3MB).
                        handler.post {
                            dialog?.cancel()
                            MaterialDialog(this@ProcessActivity).show {
                                cornerRadius(9f)
                                title(text = "检索完成")
                                listItems(
                                    items = listOf(
                                        "目  录: ${target.path}",
                                        "共找到: ${fileList.size} 张",
                                        "总大小: ${rawTotal.shr(20)}MB"
                                    )
                                )
                                // With zero files found, 开始 just closes the dialog and nothing is
                                // compressed.
                                positiveButton(text = "开始") {
                                    if (fileList.size > 0) {
                                        ts = System.currentTimeMillis()
                                        // Replaces the scanning dialog in the shared field, so the
                                        // workers write their progress into this dialog's
                                        // R.id.textView.
                                        dialog = MaterialDialog(this@ProcessActivity).show {
                                            title(text = "处理中")
                                            customView(R.layout.activity_test_progress_dialog_custom)
                                            cancelOnTouchOutside(false)
                                            cancelable(false)
                                            cornerRadius(9f)
                                            positiveButton(text = "取消") {
                                                exit = true
                                            }
                                        }
                                        compress()
                                    }
                                }
                            }
                        }
                    }
                }.start()
            } else
                MaterialDialog(this@ProcessActivity).show {
                    title(text = "申请权限")
                    message(text = "请授予相关权限以读取文件")
                    positiveButton(text = "好的") {
                        PermissionRequester.request(
                            this@ProcessActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    }
                    cancelOnTouchOutside(false)
                    cancelable(false)
                }

        }
        // The wizard dialog appears on each launch until 不再显示 stores false under
        // start_with_dialog.
        if (SettingManager.getValue(flag.start_with_dialog.name, true))
            MaterialDialog(this).show {
                title(text = "向导")
                listItems(
                    items = listOf(
                        "查看压缩效果点击示例",
                        "请关掉照片云备份!(不然会出现两份照片——一份本地一份云备份恢复的照片)",
                        "对处理结果满意后删掉原来的备份再备份处理后的照片(如果你想这么做的话)",
                        "待发现..."
                    )
                )
                positiveButton(text = "示例") {
                    startActivity(Intent(this@ProcessActivity, MainActivity::class.java))
                }
                negativeButton(text = "不再显示") {
                    SettingManager.setValue(flag.start_with_dialog.name, false)
                }
            }
    }


    /**
     * Returns every field that one run changes to its starting value, including all four worker
     * flags.
     */
    private fun initData() {
        fileList = mutableListOf()
        rawTotal = 0L
         compressedTotal = 0L
        dialog = null
         ts = 0L
         td = 0L
         exit = false
         loop = arrayOf(true,true,true,true)
         processed = 0
    }

    /**
     * Ignores the request code and checks the permission again; if it is still denied, a dialog
     * that cannot be dismissed asks once more.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (!PermissionRequester.check(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
            MaterialDialog(this).show {
                title(text = "申请权限")
                customView(R.layout.permission_request_dialog_again)
                positiveButton(text = "好的") {
                    PermissionRequester.request(
                        this@ProcessActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
                cancelOnTouchOutside(false)
                cancelable(false)
            }
    }

    /**
     * 获取目标文件夹下所有文件路径
     */
    private fun initAllPic(path: File) {
        // Depth-first walk: directories recurse and files are filtered and then collected.
        if (path.isDirectory) {
            // 开启文件过滤时跳过含 .noscan 的目录
            if (SettingManager.getValue(flag.file_filter.name, true) && File(path.path + "/.noscan").exists())
                return
            // listFiles gives null for a directory that cannot be read, and such a directory is
            // skipped.
            if (path.listFiles() == null)
                return
            path.listFiles()!!.forEach {

                initAllPic(it)

            }

        } else {
            // Shows the current file in the scanning dialog; the cast depends on that dialog's
            // custom view being the TextView set up in onCreate.
            handler.post { (dialog?.getCustomView() as TextView).text = path.path }
            // With filter on, a file must be at least size_filter_value KiB (the default 50 shl 10
            // = 51200 bytes); with filter off, every file passes.
            if (((SettingManager.getValue(flag.filter.name, true) && path.length() >= (SettingManager.getValue(
                    flag.size_filter_value.name,
                    50
                ) shl 10))
                        ||
                        !SettingManager.getValue(flag.filter.name, true))
            )

                // Extension check ignores case, so IMG.JPG matches; every collected path therefore
                // contains a dot, which the later substring calls rely on.
                if (path.name.endsWith(".jpg", true)
                    || path.name.endsWith(".jpeg", true)
                    || path.name.endsWith(".png", true)
                ) {
                    rawTotal += path.length()
                    fileList.add(path.path)
                }

        }
    }

    /**
     * One flag per worker, true while that worker still has files; the coordinator in compress
     * waits until all four are false.
     */
    var loop = arrayOf(true,true,true,true)

    /**
     * Runs a coordinator thread that starts four workers, waits for them and shows the result.
     */
    private fun compress() {

        object : Thread() {
            override fun run() {



                // Round-robin split: file i goes to list i % 4, so 10 files give lists of 3, 3, 2
                // and 2.
                val splitedList = listOf(
                    mutableListOf<String>(),
                    mutableListOf(),
                    mutableListOf(),
                    mutableListOf()
                )

                var i = 0
                fileList.forEach {
                    splitedList[i % 4].add(it)
                    i++
                }

                // Starts one worker per list, 200 ms apart; a worker whose list is empty clears
                // its flag at once.
                splitedList.forEachIndexed { index, paths ->
                    object : Thread() {
                        override fun run() {
                            for (path in paths) {

                                if (exit) break
                                // Local ts shadows the field and only times this file for the log
                                // below.
                                val ts = System.currentTimeMillis()

                                handler.post {
                                    // Reads processed without the lock, so the number shown may
                                    // briefly lag behind the other workers.
                                    dialog?.getCustomView()?.findViewById<TextView>(R.id.textView)?.text =
                                        "已处理${processed + 1} of ${fileList.size}"
                                }




                                // Output is written next to the source with the extension swapped,
                                // e.g. /DCIM/a.jpg becomes /DCIM/a.webp.
                                val newFile =
                                    File(path.substring(0, path.lastIndexOf('.')) + ".webp")
                                var stream: FileOutputStream? = null

                                var bp: Bitmap? = null

                                var size = ""
                                try {
                                    // If creating the WebP, saving the EXIF, decoding or
                                    // compressing throws, control jumps to the catch block. The
                                    // original is then neither deleted nor renamed, the unfinished
                                    // WebP is removed and the file counts as unchanged.
                                    stream = FileOutputStream(newFile)
                                if (SettingManager.getValue(
                                        flag.save_exif.name,
                                        false
                                    )
                                ) {
                                    // 将原图 EXIF 以 JSON 保存到同名 .exif 文件
                                    Unity.string2File(
                                        Gson().toJson(
                                            ExifInterface(path)
                                        ),
                                        path.substring(0, path.lastIndexOf('.')) + ".exif"
                                    )
                                }

                                    // The source is decoded fully into memory; size holds its
                                    // dimensions for the log tag.
                                    bp = BitmapFactory.decodeFile(path)
                                    size = bp.width.toString() + "x" + bp.height

                                    // Quality comes from settings, 0 to 100, with 75 by default.
                                    bp.compress(
                                        Bitmap.CompressFormat.WEBP,
                                        SettingManager.getValue(flag.quality.name, 75),
                                        stream
                                    )

                                    stream.flush()
                                    // The WebP takes over the source's modification time.
                                    newFile.setLastModified(File(path).lastModified())

                                    // Added under the activity lock because all four workers
                                    // update this total.
                                    synchronized(this@ProcessActivity) { compressedTotal += newFile.length() }

                                    // When size_filter is on and the WebP is larger than the
                                    // source, the WebP is deleted and the original stays as it was,
                                    // counted as unchanged. Only kept files are announced to the
                                    // media scanner and replace their originals.
                                    if (
                                        SettingManager.getValue(
                                            flag.size_filter.name,
                                            true
                                        ) && File(
                                            path
                                        ).length() < newFile.length()
                                    ) {
                                        Log.v("过滤", "最大值过滤")
                                        // Cancels the WebP size added above and adds the
                                        // original's size, e.g. a 200 KB source with a 250 KB WebP
                                        // adds 250 and then -50, 200 in total.
                                        synchronized(this@ProcessActivity) { compressedTotal += File(path).length() - newFile.length() }
                                        newFile.delete()
                                    } else {
                                        // Tells the media scanner about the new file so it shows
                                        // up in galleries.
                                        sendBroadcast(
                                            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                Uri.fromFile(
                                                    newFile
                                                ))
                                        )




                                        if (SettingManager.getValue(
                                                flag.backup_raw_photos.name,
                                                false
                                            )
                                        ) {
                                            Log.v("过滤", "备份原照片")
                                            val rawFile = File(path)
                                            // Puts .cpw in front of the extension without a dot,
                                            // so /DCIM/a.jpg is renamed to /DCIM/a.cpwjpg.
                                            val backupFile =
                                                File(
                                                    rawFile.path.substring(
                                                        0,
                                                        rawFile.path.lastIndexOf(".")
                                                    ) + ".cpw" + rawFile.path.substring(rawFile.path.lastIndexOf(
                                                        "."
                                                    ) + 1)
                                                )
                                            Log.v("file", backupFile.toString())
                                            rawFile.renameTo(backupFile)
                                        } else {
                                            Log.v("过滤", "删除原照片")
                                            File(path).delete()

                                        }
                                    }

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    newFile.delete()
                                    // A failed file counts at its original size, so it adds
                                    // nothing to the savings.
                                    synchronized(this@ProcessActivity) { compressedTotal += File(path).length() }
                                } finally {
                                    // Runs on success and on failure, so an opened output stream
                                    // is always closed and any decoded bitmap recycled.
                                    stream?.close()

                                    bp?.recycle()
                                }
                                val tf = System.currentTimeMillis()

                                // Logs the time spent on each file, tagged with its dimensions.
                                Log.v(size,
                                    (tf - ts).toString() + "ms"
                                )
                                // processed is shared by all four workers, so like compressedTotal
                                // it is updated under the activity's lock. It feeds the "已处理"
                                // progress text.
                                synchronized(this@ProcessActivity) { processed++ }

                            }
                            // Cleared after the loop ends, whether the list ran out or exit
                            // stopped it.
                            loop[index] = false
                        }
                    }.start()
                    sleep(200)
                }
                // Polls every 100 ms until all four workers have cleared their flags.
                while(loop[0]||loop[1]||loop[2]||loop[3]){
                    sleep(100)
                }

                    td = System.currentTimeMillis()


                // Summary: size after processing and savings in whole MB, and elapsed whole
                // seconds.
                handler.post {
                    dialog?.cancel()
                    dialog = MaterialDialog(this@ProcessActivity)
                    dialog!!.show {
                        title(text = "提示")
                        positiveButton(text = "完成")
                        listItems(
                            items = listOf(
                                "处理后: ${compressedTotal.shr(20)}MB",
                                "已节省: ${(rawTotal - compressedTotal).shr(20)}MB",
                                "总耗时: ${(td - ts) / 1000}s"
                            )
                        )
                        // Adds this run's savings to the stored running total, which is the value
                        // the button's gate compares with 2^30.
                        SettingManager.setValue(
                            flag.saved_bits.name,
                            SettingManager.getValue(
                                flag.saved_bits.name,
                                0L
                            ) + (rawTotal - compressedTotal)
                        )
                    }
                }
            }

        }.start()
    }

    /**
     * 软件设置页
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Builds the settings screen from R.xml.root_preferences, shown in the container filled in
         * onCreate.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }
    }
}
