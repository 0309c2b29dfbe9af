/*
 * Reads a sharing QR code with the camera and uses it to load another account's mesh network onto
 * this phone. A scan stops decoding and passes the text to importNetwork, which sets the token
 * from its second comma field on the ThincloudAPI singleton and then requests the user. Replies
 * come back through responseSuccess keyed by command name: the user is stored with that token, the
 * "meshNetwork" file is fetched, and the file is handed to the mesh engine. The order matters,
 * because the token kept with the user is read back from ThincloudAPI and so must be set first.
 */
package com.renbevia.smartplus.presentation.refactor_view.qrcode

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import co.yonomi.thincloud.tcsdk.thincloud.ThincloudAPI
import co.yonomi.thincloud.tcsdk.thincloud.models.AccessToken
import co.yonomi.thincloud.tcsdk.thincloud.models.User
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ThinCloudTokenManager
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.utils.ToastUtil
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Scans the code ShareNetworkActivity shows ("userId,accessToken,time"): this phone signs in to the
 * sharing account with its token, and that account's network file is imported into the mesh engine.
 */
class ImportNetworkActivity : AppCompatActivity(), ITCManagerCallback {
    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var capture: CaptureManager
    /**
     * Continuous decoding calls this for every read, so decoding is stopped right away to keep one
     * scanned code from starting several imports.
     */
    private val barcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            val qrStr = result.text
            ToastUtil.showToast(this@ImportNetworkActivity, qrStr)
            barcodeScannerView.barcodeView.stopDecoding()
            importNetwork(qrStr)
        }
    }

    /**
     * Only the middle field is used; the user id and timestamp are ignored. For "a1,t9,x" the
     * split gives [a1, t9, x] and the token is t9. Text with no comma gives a one-element list,
     * getOrNull(1) is null, and the method returns without making any request.
     */
    fun importNetwork(qrStr: String) {
        val token = qrStr.split(",").getOrNull(1) ?: return
        ThincloudAPI.getInstance().accessToken(token)
        ThinCloudManager.getUser(this)
    }

    /**
     * This is a two-step chain driven by command names: the getUser reply leads to the network
     * file request, and that reply leads to the import. Any other command name is ignored.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "getUser") {
            // The fetched user is saved with the token just set on ThincloudAPI, which is read
            // back from the singleton rather than from the QR text.
            ThinCloudTokenManager.getInstance().keep((obj as Response<User>).body(), AccessToken().accessToken(ThincloudAPI.getInstance().accessToken()))
            ThinCloudManager.getNetworkFile("meshNetwork", this)
        } else if (cmd == "getNetworkFile") {
            // A null body becomes an empty string, which is still passed to the importer and left
            // to its status code.
            val json = (obj as Response<ResponseBody>).body()?.string() ?: ""
            MeshEngineManager.shared.mEngine.importNetworkFile(json) { _, status ->
                runOnUiThread {
                    if (status == MeshState.ENGINE_SUCCESS.value) {
                        ToastUtil.showToast(this, getString(R.string.network_imported))
                        // On success the imported network is connected before the screen closes;
                        // on failure the activity stays open.
                        MeshEngineManager.shared.mEngine.connectNetwork()
                        finish()
                    } else {
                        ToastUtil.showToast(this, getString(R.string.unknown_error))
                    }
                }
            }
        }
    }

    /**
     * A failed request at either step only shows its message, or the generic error when the
     * message is null, and the chain stops there.
     */
    override fun responseError(cmd: String, code: Int, message: String?) {
        ToastUtil.showToast(this, message ?: getString(R.string.unknown_error))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_network)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.title = getString(R.string.import_network)
        toolbar.setTitleTextColor(toolbar.resources.getColor(R.color.white))

        barcodeScannerView = findViewById(R.id.scanner)
        capture = CaptureManager(this, barcodeScannerView)
        // The capture manager must exist before onResume, which forwards to it, and it reads its
        // scanner options from the launching intent.
        capture.initializeFromIntent(intent, savedInstanceState)

        // Decoding starts here only if the camera is already allowed; otherwise it starts from
        // onRequestPermissionsResult once permission is granted. Request code 13 must match the
        // case there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 13)
        } else {
            barcodeScannerView.decodeContinuous(barcodeCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            13 -> {
                // An empty results array, as when the request is interrupted, counts as denied.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    barcodeScannerView.decodeContinuous(barcodeCallback)
                } else {
                    ToastUtil.showToast(this, "Camera permission is requested for scanning")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    /**
     * Camera capture pauses when the activity is no longer visible and restarts in onResume.
     */
    override fun onStop() {
        super.onStop()
        capture.onPause()
    }
}
