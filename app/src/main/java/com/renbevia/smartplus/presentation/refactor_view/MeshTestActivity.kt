/*
 * A developer test screen for mesh network operations. Each button goes through onClick to an
 * operation on MeshEngineManager.shared.mEngine, and each switch stores a test flag either in
 * default shared preferences or in a TestConstants field. Importing a file follows this path:
 * btnImport checks storage permission, openToSelectFile opens a picker with request code 140, then
 * onActivityResult resolves a path with getRealPathFromURI and hands it to TestingMeshHandler.
 * Uploading starts at putFile, which exports the network and sends it to ThinCloudManager with
 * this activity as callback, so results return through responseSuccess or responseError.
 * showDialog and hideDialog share the single mDialog field.
 */
package com.renbevia.smartplus.presentation.refactor_view

import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.switchmaterial.SwitchMaterial
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.CypressEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.TestingMeshHandler
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.PermissionManager
import com.renbevia.smartplus.utils.TestConstants
import com.renbevia.smartplus.utils.Utility
import kotlinx.coroutines.launch

class MeshTestActivity : AppCompatActivity(R.layout.activity_mesh_test), ITCManagerCallback,
    View.OnClickListener {
    /**
     * Holds at most one progress dialog at a time; showDialog replaces it and hideDialog dismisses
     * it, including when a putNetworkFile response arrives.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Used only by the btnImport branch to check for and request storage permission.
     */
    val mPermissionManager = PermissionManager()

    /**
     * Creates the dialog but does not show it, and the user cannot cancel it. An empty message
     * gives a dialog with only dialog_progress_view; any other message is set as text above that
     * view.
     */
    private fun dialogDownloadProgress(message: String): AlertDialog {
        if (message.isEmpty()) {
            return AlertDialog.Builder(this)
                .setView(
                    LayoutInflater.from(this).inflate(
                        R.layout.dialog_progress_view, null, false
                    )
                )
                .setCancelable(false).create()
        } else {
            return AlertDialog.Builder(this)
                .setMessage(message)
                .setView(
                    LayoutInflater.from(this).inflate(
                        R.layout.dialog_progress_view, null, false
                    )
                )
                .setCancelable(false).create()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All eleven buttons share this activity as their listener, and onClick tells them apart
        // by view id.
        findViewById<Button>(R.id.exportMesh).setOnClickListener(this)
        findViewById<Button>(R.id.btnCreate).setOnClickListener(this)
        findViewById<Button>(R.id.btnImport).setOnClickListener(this)
        findViewById<Button>(R.id.btnDelete).setOnClickListener(this)
        findViewById<Button>(R.id.btnOpen).setOnClickListener(this)
        findViewById<Button>(R.id.btnConnect).setOnClickListener(this)
        findViewById<Button>(R.id.putFile).setOnClickListener(this)
        findViewById<Button>(R.id.closeWindow).setOnClickListener(this)
        findViewById<Button>(R.id.btnReset).setOnClickListener(this)
        findViewById<Button>(R.id.btnImportExport).setOnClickListener(this)
        findViewById<Button>(R.id.btn_changed_json).setOnClickListener(this)

        val isMeshUpdate = findViewById<SwitchMaterial>(R.id.isMeshUpdate)
        // This switch reads and writes the in-memory TestConstants.isMeshUpdateTest field (see the
        // listener below) rather than shared preferences.
        isMeshUpdate.isChecked = TestConstants.isMeshUpdateTest
        val testUIEnable = PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            .getBoolean(
                TestConstants.testUIEnable, false
            )
        val supportGoogle =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getBoolean(
                    TestConstants.supportGoogleProvision, false
                )
        // When no engine type has been stored, this falls back to the DefaultMeshEngineCate value.
        val customMeshEngine =
            PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                .getInt(
                    TestConstants.meshSdkType,
                    MeshEngineManager.EngineCategory.DefaultMeshEngineCate.value
                )


        // The checked state is set before the listener is attached, so restoring the saved value
        // does not write it back.
        findViewById<SwitchMaterial>(R.id.sw_support_google).let {
            it.isChecked = supportGoogle
        }

        findViewById<SwitchMaterial>(R.id.sw_support_google).setOnCheckedChangeListener { buttonView, checked ->
            val pref =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            // The core-ktx edit block applies changes asynchronously by default, because commit is
            // false.
            pref.edit {
                putBoolean(TestConstants.supportGoogleProvision, checked)
            }

        }
        findViewById<SwitchMaterial>(R.id.sw_send_cct).let {
            it.isChecked = testUIEnable
        }
        // This switch stores TestConstants.testUIEnable, the same key read into testUIEnable above.
        findViewById<SwitchMaterial>(R.id.sw_send_cct).setOnCheckedChangeListener { buttonView, checked ->
            val pref =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            pref.edit {
                putBoolean(TestConstants.testUIEnable, checked)
            }
        }

        findViewById<SwitchMaterial>(R.id.isMeshUpdate).setOnCheckedChangeListener { buttonView, checked ->
            TestConstants.isMeshUpdateTest = checked
        }
        // Like isMeshUpdate, this flag lives only in a TestConstants field and is not written to
        // preferences.
        findViewById<SwitchMaterial>(R.id.sw_allow_old_ver_provision).let {
            it.isChecked = TestConstants.allowOldVerProvision
        }
        findViewById<SwitchMaterial>(R.id.sw_allow_old_ver_provision).setOnCheckedChangeListener { buttonView, checked ->
            TestConstants.allowOldVerProvision = checked
        }

        findViewById<SwitchMaterial>(R.id.sw_read_dev_mesh_config).let {
            it.isChecked =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
                    .getBoolean(
                        TestConstants.readDevMeshConfig, false
                    )
        }
        findViewById<SwitchMaterial>(R.id.sw_read_dev_mesh_config).setOnCheckedChangeListener { buttonView, checked ->
            val pref =
                PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext)
            pref.edit {
                putBoolean(TestConstants.readDevMeshConfig, checked)
            }
        }

        // Only a stored value equal to TeLinkMeshEngineCate marks the network as non-default; any
        // other value, including the fallback, counts as default.
        var defaultNetwork = true
        if (customMeshEngine == MeshEngineManager.EngineCategory.TeLinkMeshEngineCate.value) {
            defaultNetwork = false
        }

        // A checked switch means TeLink. The label is replaced only in that case, otherwise the
        // layout's own text stays.
        findViewById<SwitchMaterial>(R.id.sw_changed_network).let {
            it.isChecked = !defaultNetwork
            if (it.isChecked) {
                it.text = "Click Changed network\nnow : TeLink"
            }
        }
        // Attached after the initial isChecked assignment so that restoring the state does not
        // trigger NetworkChangedListener.
        findViewById<SwitchMaterial>(R.id.sw_changed_network).setOnCheckedChangeListener(
            NetworkChangedListener(
                this
            )
        )
    }

    /**
     * Only request code 140, the code used by openToSelectFile, is handled. A cancelled pick or a
     * null data URI leads to no import.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 140) {
            if (resultCode == RESULT_OK) {
                val selectedFile = data?.data
                // The import runs in a coroutine tied to the activity's lifecycle, so it is
                // cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    selectedFile?.let {
                        val path = getRealPathFromURI(it)
                        TestingMeshHandler.importTestingMeshStorage(path)
                    }
                }
            }
        }
    }

    private fun getRealPathFromURI(contentURI: Uri): String {
        val result: String
        // When the resolver returns no cursor, no row or no DATA value, the URI's own path is
        // used. Otherwise the DATA column of the first row gives the path.
        val cursor: Cursor? = contentResolver.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI.path.toString()
        } else {
            // getColumnIndex returns -1 when the provider has no DATA column, and the idx >= 0
            // check below relies on that.
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            // For example, a document URI whose cursor lacks DATA gives idx -1, so takeIf yields
            // null and the URI path is returned instead.
            result = cursor.takeIf { it.moveToFirst() && idx >= 0 }?.getString(idx) ?: contentURI.path.toString()
            cursor.close()
        }
        return result
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeWindow -> {
                finish()
            }
            // Uses whatever provision and network names the engine currently holds; btnReset is
            // the branch that reassigns them.
            R.id.btnCreate -> {
                val res = MeshEngineManager.shared.mEngine.createNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                )
                Log.e("CypressEngine", "createNetwork $res")
                Utility.snackBar("createNetwork $res", window.decorView.rootView)
            }
            // Unlike btnReset, this calls deleteNetwork on CypressEngine.mMeshController directly
            // rather than through mEngine.
            R.id.btnDelete -> {
                val res = CypressEngine.mMeshController.deleteNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                )
                Utility.snackBar("deleteNetwork $res", window.decorView.rootView)
                Log.e("CypressEngine", "deleteNetwork $res")
            }
            // When permission is missing, only the request is made with code 180, and nothing in
            // this class opens the picker afterwards, so the user must tap again.
            R.id.btnImport -> {
                if (mPermissionManager.hasStoragePermission(this)) {
                    openToSelectFile()
                } else {
                    mPermissionManager.requestStoragePermssion(
                        this,
                        180
                    )
                }
            }
            R.id.exportMesh -> {
                MeshEngineManager.shared.mEngine.exportNetworkFile(ExportMeshFileCallback(this))
            }
            R.id.btnConnect -> {
                MeshEngineManager.shared.mEngine.connectNetwork { type, ok ->
                    Log.e("SmartHome", "connectNetwork type -> $type openedStatus -> $ok")
                }
            }
            // Disconnects before exporting; the exported result is handled by
            // ImportExportFileCallback, which receives this activity.
            R.id.btnImportExport -> {
                MeshEngineManager.shared.mEngine.disconnectNetwork()
                MeshEngineManager.shared.mEngine.exportNetworkFile(
                    ImportExportFileCallback(
                        this
                    )
                )
            }
            R.id.btn_changed_json -> {
                Utility.snackBar("Temporary does not support", window.decorView.rootView)
            }
            // On ENGINE_SUCCESS the callback creates SYLVANIA_ALL_DEVICE_GROUP and shows the
            // result; any other status only shows an error snackbar.
            R.id.btnOpen -> {
                MeshEngineManager.shared.mEngine.openNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                ) { type, openedStatus ->
                    if (openedStatus == MeshState.ENGINE_SUCCESS.value) {
                        val group =
                            MeshEngineManager.shared.mEngine.createGroup(Constants.SYLVANIA_ALL_DEVICE_GROUP)
                        Log.e("CypressEngine", "createGroup $group")
                        Utility.snackBar("createGroup $group", window.decorView.rootView)
                    } else {
                        Utility.snackBar("createGroup error", window.decorView.rootView)
                    }
                }
            }
            // The order matters. The old network is deleted under the old names, the names are
            // rebuilt from the prefixes plus ANDROID_ID, then the network is created and opened
            // under those new names. For example, with ANDROID_ID "abc" the network name becomes
            // NETWORK_PREFIX followed by "abc".
            R.id.btnReset -> {
                val res = MeshEngineManager.shared.mEngine.deleteNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                )
                Log.e("CypressEngine", "deleteNetwork $res")
                val androidId = Settings.Secure.getString(
                    SmartPlusApplication.appContext.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                MeshEngineManager.shared.mEngine.mNetworkName = "${Constants.NETWORK_PREFIX}$androidId"
                MeshEngineManager.shared.mEngine.mProvisionName = "${Constants.PROVISIONER_PREFIX}$androidId"
                // The create result is not checked, so openNetwork runs even if creation fails.
                MeshEngineManager.shared.mEngine.createNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName
                )
                Log.e(
                    "CypressEngine",
                    "createNetwork ${MeshEngineManager.shared.mEngine.mProvisionName} mProvisionName ${MeshEngineManager.shared.mEngine.mProvisionName}"
                )

                MeshEngineManager.shared.mEngine.openNetwork(
                    MeshEngineManager.shared.mEngine.mProvisionName,
                    MeshEngineManager.shared.mEngine.mNetworkName,
                    ResetNetworkCallback(this)
                )
            }
            // Only a non-empty exported string is uploaded, under the name "meshNetwork"; an empty
            // one ends silently with no snackbar. Replies come back as cmd "putNetworkFile".
            R.id.putFile -> {
                val exportNetworkFile =
                    MeshEngineManager.shared.mEngine.exportNetworkFile { type, msg ->
                        if (msg.isNotEmpty()) {
                            ThinCloudManager.putNetworkFile(
                                "meshNetwork",
                                msg,
                                this@MeshTestActivity
                            )
                        }
                    }
                Log.e("CypressEngine", "exportNetworkFile $exportNetworkFile")
            }

        }
    }

    /**
     * Reacts only to putNetworkFile. An error with code -1 whose message mentions
     * JsonReader.setLenient is reported as Success. A null message makes the safe call yield null,
     * which is not true, so "Error null" is shown.
     */
    override fun responseError(cmd: String, code: Int, message: String?) {
        if (cmd == "putNetworkFile") {
            hideDialog()
            if (code == -1 && message?.contains("Use JsonReader.setLenient(true)") == true) {
                Utility.snackBar("Success", window.decorView.rootView)
            } else {
                Utility.snackBar("Error $message", window.decorView.rootView)
            }
        }
    }

    /**
     * Any other cmd is ignored; for putNetworkFile the dialog is hidden before the snackbar.
     */
    override fun responseSuccess(cmd: String, obj: Any?) {
        if (cmd == "putNetworkFile") {
            hideDialog()
            Utility.snackBar("Success", window.decorView.rootView)
        }
    }

    fun openToSelectFile() {
        Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT).also {
            startActivityForResult(
                Intent.createChooser(it, "Select a Json file without suffix"),
                140
            )
        }
    }

    /**
     * On success the all-device group is created only if getAllGroups does not already contain it,
     * so repeated imports do not duplicate it. The isChecked parameter is not read.
     */
    fun importNetwork(testBean: String, isChecked: Boolean) {
        MeshEngineManager.shared.mEngine.importNetworkFile(testBean) { type, status ->
            LogUtil.e("import status->$type status ->$status")
            if (status == MeshState.ENGINE_SUCCESS.value) {
                val containsGroup =
                    MeshEngineManager.shared.mEngine.getAllGroups().contains(Constants.SYLVANIA_ALL_DEVICE_GROUP)
                if (!containsGroup) {
                    val group =
                        MeshEngineManager.shared.mEngine.createGroup(Constants.SYLVANIA_ALL_DEVICE_GROUP)
                    Log.e("CypressEngine", "createGroup $group")
                }
            } else {
                // runOnUiThread makes sure the failure dialog is built and shown on the main
                // thread whatever thread the import callback uses.
                runOnUiThread {
                    AlertDialog.Builder(this)
                        .setTitle("Notice")
                        .setMessage("Import json file failed, please checkout import file")
                        .setNegativeButton(
                            "OK"
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()
                }
            }
        }
    }

    /**
     * Dismisses the dialog but keeps the reference, so a later showDialog sees a non-null,
     * non-showing dialog and simply overwrites it.
     */
    fun hideDialog() {
        if (mDialog != null) {
            mDialog!!.dismiss()
        }
    }

    /**
     * A dialog that is currently showing is dismissed before the new one replaces it. The default
     * empty message gives a dialog with only the progress view.
     */
    fun showDialog(message: String = "") {
        if (mDialog != null && mDialog!!.isShowing) {
            if (mDialog != null) {
                mDialog!!.dismiss()
            }
            mDialog = null
        }
        mDialog = dialogDownloadProgress(message)
        mDialog!!.show()
    }
}
