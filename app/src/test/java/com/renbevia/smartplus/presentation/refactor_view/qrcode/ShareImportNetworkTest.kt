/*
 * Tests sharing a signed-in session as a QR code and importing the account's network by scanning
 * that code. A helper signs in through CloudStandIn, provisions one lamp and uploads the exported
 * network file. The share screen's bitmap is decoded with ZXing, and the resulting text is fed
 * straight into the import screen's scanner callback. Between the two steps a second network is
 * created and the access token is cleared, so the devices found afterwards can only have come from
 * the imported file.
 */
package com.renbevia.smartplus.presentation.refactor_view.qrcode

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.renbevia.smartplus.presentation.Lights
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.lights.SimulatedLights

/** A phone shows its session as a QR code; a phone that scans it imports the account's network. */
@RunWith(RobolectricTestRunner::class)
class ShareImportNetworkTest {
    private val email = "ann@example.com"
    private val engine get() = MeshEngineManager.shared.mEngine
    private val noAnswer = object : ITCManagerCallback {
        override fun responseSuccess(cmd: String, obj: Any?) {}
        override fun responseError(cmd: String, code: Int, message: String?) {}
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() {
        TLMeshEngine.getInstance().destroyController()
        SimulatedLights.clear()
    }

    /** The account, signed in, holds the network file of a room with one lamp. */
    private fun signedInWithALampUploaded() {
        CloudStandIn.reset()
        CloudStandIn.addUser(email, "Secret123")
        ThinCloudManager.loginUser(email, "Secret123", noAnswer)
        idle()
        Lights.provision("Lamp", "Kitchen")
        // The exported JSON is uploaded to the account under the name meshNetwork.
        engine.exportNetworkFile { _, json -> ThinCloudManager.putNetworkFile("meshNetwork", json, noAnswer) }
        idle()
    }

    /** The code as the import screen's scanner reads it. */
    private fun scan(import: ImportNetworkActivity, text: String) {
        val scanner = import.requireViewById<DecoratedBarcodeView>(R.id.scanner).barcodeView
        // BarcodeView keeps the callback the screen registered in a private field; reading it by
        // reflection lets a scan result be delivered without any camera frames.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner)
        (callback as BarcodeCallback).barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        idle()
    }

    @Test
    fun sharedQrCodeScannedAndNetworkImported() {
        signedInWithALampUploaded()

        val share = Robolectric.buildActivity(ShareNetworkActivity::class.java).setup().get()
        val image = share.requireViewById<ImageView>(R.id.qrcode_image)
        // The code is drawn only after the session has been read, so the test polls for up to
        // about ten seconds until the image becomes visible.
        for (i in 0..100) if (image.visibility != View.VISIBLE) { Thread.sleep(100); idle() }
        val bmp = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // read as the clean picture it is: finding the code's corners fails on some contents
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
        val userId = PreferenceManager.getDefaultSharedPreferences(share).getString("user_id", "")
        // The text begins with the stored user id and the current access token, separated by
        // commas and followed by another field; on failure the assertion message shows the decoded
        // text.
        assertTrue(text, text.startsWith("$userId,${ThincloudAPI.getInstance().accessToken()},"))

        // the other phone: a network of its own and no session
        engine.createNetwork("Prov_2", "Network_2")
        // With its own token cleared, the import can only use the token carried in the code.
        ThincloudAPI.getInstance().accessToken(null)
        // Camera access is granted before the screen opens, so the scanner starts without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        val import = Robolectric.buildActivity(ImportNetworkActivity::class.java).setup().get()
        scan(import, text)
        // The imported network replaces Network_2, so only the uploaded lamp and room are listed.
        assertEquals(listOf("Lamp"), engine.getAllDevices())
        assertEquals(listOf("Kitchen"), engine.getAllGroups())
        assertTrue(import.isFinishing)
    }

    @Test
    fun cameraGrantedAtThePromptThenNetworkImported() {
        signedInWithALampUploaded()
        // A hand-built code in the same three-field form; only the token in it is taken from the
        // session.
        val text = "user,${ThincloudAPI.getInstance().accessToken()},0"

        engine.createNetwork("Prov_2", "Network_2")
        val import = Robolectric.buildActivity(ImportNetworkActivity::class.java).setup().get()
        // Here the grant comes after the screen has opened, and the permission result is delivered
        // by hand, as the system prompt would deliver it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        import.onRequestPermissionsResult(13, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        scan(import, text)
        assertEquals(listOf("Lamp"), engine.getAllDevices())
        assertTrue(import.isFinishing)
    }
}
