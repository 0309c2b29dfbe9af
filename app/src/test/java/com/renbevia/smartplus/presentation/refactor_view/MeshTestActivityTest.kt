/*
 * Drives MeshTestActivity with Robolectric. One test logs a CloudStandIn user in and uploads the
 * network file. The same test then resets the network. The other walks the import button through
 * the all-files access request and a document picked from a content provider. Documents answers
 * every query with one row that has a display name and no path column, and the test checks that
 * the screen closed that cursor after reading it.
 */
package com.renbevia.smartplus.presentation.refactor_view

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import co.yonomi.thincloud.tcsdk.thincloud.CloudStandIn
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ITCManagerCallback
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The mesh test screen: its network file uploaded to the account, then the network reset to an empty one. */
@RunWith(RobolectricTestRunner::class)
class MeshTestActivityTest {
    private val email = "ann@example.com"
    private val engine get() = MeshEngineManager.shared.mEngine

    /**
     * Defaults to 100 ms of looper time per call.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After
    fun tearDown() = TLMeshEngine.getInstance().destroyController()

    @Test
    fun networkFileUploadedThenNetworkReset() {
        // Clears users and files from earlier tests before adding the one account.
        CloudStandIn.reset()
        CloudStandIn.addUser(email, "Secret123")
        // Empty callbacks: the login is only proven by the upload that follows.
        ThinCloudManager.loginUser(email, "Secret123", object : ITCManagerCallback {
            override fun responseSuccess(cmd: String, obj: Any?) {}
            override fun responseError(cmd: String, code: Int, message: String?) {}
        })
        idle()
        // The groups exist before the screen opens, so the uploaded network file contains Kitchen.
        engine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
        engine.createGroup("Kitchen")
        val screen = Robolectric.buildActivity(MeshTestActivity::class.java).setup().get()

        screen.requireViewById<View>(R.id.putFile).performClick()
        idle()
        assertTrue(CloudStandIn.file(email, "meshNetwork").contains("Kitchen"))
        // The upload is stored under the name meshNetwork, and the user's custom record points at
        // that name.
        assertEquals("meshNetwork", CloudStandIn.user(email).custom().networkJsonName())

        screen.requireViewById<View>(R.id.btnReset).performClick()
        idle()
        var current = ""
        // current stays empty unless the callback runs before the next line, so the assertions
        // rely on it being called synchronously.
        engine.currentNetwork { _, name -> current = name }
        assertEquals(engine.mNetworkName, current)
        // After reset the network gets a new Network_ name, and only the one fixed group remains;
        // Kitchen is gone.
        assertTrue(current.startsWith("Network_"))
        assertEquals(listOf("SYLVANIA_ALL_DEVICE_GROUP"), engine.getAllGroupsIncludeMaster())
    }

    /** A document provider whose rows carry a display name and no file path. */
    class Documents : ContentProvider() {
        /**
         * One row with only DISPLAY_NAME; public so the test can check afterwards that it was
         * closed.
         */
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("network.json")) }
        override fun onCreate() = true
        /**
         * Returns the same cursor whatever the uri, projection or selection.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = cursor
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun importAsksForAllFilesAccessThenTakesADocumentWithoutAFilePath() {
        // Registered under the authority used by the picked uri below.
        val documents = Robolectric.setupContentProvider(Documents::class.java, "com.example.documents")
        val screen = Robolectric.buildActivity(MeshTestActivity::class.java).setup().get()
        // shared storage, with all-files access left to its permission, as a new install has it
        ShadowEnvironment.addExternalDir("external")
        // MODE_DEFAULT leaves all-files access to the permission, which is not granted yet, so the
        // first tap asks for it.
        shadowOf(screen.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            screen.applicationInfo.uid, screen.packageName, AppOpsManager.MODE_DEFAULT)
        screen.requireViewById<View>(R.id.btnImport).performClick()
        // First tap: the screen sends the user to the all-files access settings page instead of a
        // picker.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(screen).nextStartedActivity.action)
        shadowOf(screen.application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // With the permission granted, the second tap opens a chooser.
        screen.requireViewById<View>(R.id.btnImport).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picked = Intent().setData(Uri.parse("content://com.example.documents/document/7"))
        // Delivered as if the chooser returned this document.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, picked)
        idle()
        assertTrue(documents.cursor.isClosed)
    }
}
