/*
 * Holds preference key names as compile-time strings, plus two process-wide flags that start as
 * false each time the process starts.
 */
package com.renbevia.smartplus.utils

/** Switches of the mesh test screen: preference keys, and two flags kept only in memory. */
object TestConstants {
    const val testUIEnable = "test_ui_enable"
    const val supportGoogleProvision = "support_google_provision"
    const val meshSdkType = "mesh_sdk_type"
    const val readDevMeshConfig = "read_dev_mesh_config"

    var isMeshUpdateTest = false
    var allowOldVerProvision = false
}
