/*
 * Shows a QR code that another phone scans to import this user's network, and refreshes it every
 * 15 seconds while the screen is visible. A Timer runs a TimerTask from onStart. Each run looks up
 * the signed-in user id in preferences, finds the matching stored user for its access token, and
 * renders "userId,accessToken,timestamp". generateQRCode draws the bitmap on the IO dispatcher,
 * and the result is shown on the main thread. onStop cancels the task and builds a fresh one, and
 * onDestroy cancels the Timer itself.
 */
package com.renbevia.smartplus.presentation.refactor_view.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ShareNetworkActivity : AppCompatActivity() {
    private lateinit var timer: Timer
    lateinit var timerTask: TimerTask
    /**
     * A fixed US locale keeps the timestamp digits independent of the device language. Because the
     * time changes the encoded text, each refresh produces a different code.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_network)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.title = getString(R.string.share_network)
        toolbar.setTitleTextColor(toolbar.resources.getColor(R.color.white))

        timer = Timer()
        timerTask = newTimerTask()
    }

    // Periodically encodes "userId,accessToken,timestamp" into the QR code
    private fun newTimerTask(): TimerTask = object : TimerTask() {
        override fun run() {
            // This runs on the Timer's background thread, so the preference and database reads
            // stay off the UI thread.
            val preferences = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            val userId: String = preferences.getString("user_id", "") ?: ""
            // If no stored user matches, the token field is empty and the code still renders, for
            // example as "userId,,timestamp".
            val user = AppDatabase.getInstance().getUserDao().getUsers().find { userId == it.userId }
            val timestamp = simpleDateFormat.format(Date())
            val accessToken = user?.accessToken ?: ""
            updateQrCodeView("$userId,$accessToken,$timestamp")
        }
    }

    @WorkerThread
    fun generateQRCode(content: String): Bitmap? {
        val barcodeEncoder = QRCodeWriter()
        val width = 512
        val height = 512
        // Throws WriterException when the content cannot be encoded; updateQrCode catches it.
        val bitMatrix = barcodeEncoder.encode(content, BarcodeFormat.QR_CODE, width, height)
        val bmpWidth = bitMatrix.width
        val bmpHeight = bitMatrix.height
        val bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565)
        // Eight worker threads share the column tasks. A new pool is created on every call and
        // shut down once the latch opens.
        val executorService = Executors.newFixedThreadPool(8)
        // The latch counts one per column, so for a 512-wide matrix await returns after 512
        // countDowns. The finally block keeps a failing column from blocking the wait forever.
        val latch = CountDownLatch(bmpWidth)
        // One task per column; the latch waits for all columns to be drawn
        for (x in 0 until bmpWidth) {
            executorService.execute(Runnable {
                try {
                    for (y in 0 until bmpHeight) {
                        bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                } finally {
                    latch.countDown()
                }
            })
        }
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
        executorService.shutdown()
        LogUtil.w("execute finish")
        return bmp
    }

    private fun updateQrCode(content: String, cb: (Bitmap) -> Unit) {
        // Launching in lifecycleScope cancels a pending render when the activity is destroyed. The
        // callback switches to Main because it touches views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                var bitmap: Bitmap? = generateQRCode(content)
                bitmap ?: return@launch
                withContext(Dispatchers.Main) {
                    cb(bitmap)
                }
            } catch (e: WriterException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The first successful render hides the loading text and reveals the image; later renders only
     * swap the bitmap.
     */
    private fun updateQrCodeView(content: String) {
        updateQrCode(content) {
            val loadingText = findViewById<TextView>(R.id.loading_text)
            loadingText.visibility = View.GONE
            val imageView = findViewById<ImageView>(R.id.qrcode_image)
            imageView.visibility = View.VISIBLE
            imageView.setImageBitmap(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the Timer thread, and no task can be scheduled on it afterwards.
        timer.cancel()
    }

    override fun onStart() {
        super.onStart()
        // The first run happens immediately, then one every 15000 ms.
        timer.schedule(timerTask, 0L, 15000L)
    }

    override fun onStop() {
        super.onStop()
        // Cancelling only the task stops refreshes while the screen is hidden but keeps the Timer
        // alive for the next onStart.
        timerTask.cancel()
        // A cancelled TimerTask cannot be scheduled again in onStart
        timerTask = newTimerTask()
    }
}
