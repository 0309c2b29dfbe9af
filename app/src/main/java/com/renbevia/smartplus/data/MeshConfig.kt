package com.renbevia.smartplus.data

/**
 * The settings the mesh-config server sends (parsed with Gson): the new-app notice and the range the
 * lights' 0..50 brightness is mapped onto. The defaults show no notice and map 0..50 onto itself.
 */
data class MeshConfig(
    val isNotifyNewApp: Boolean = false,
    val isForceUpdateNewApp: Boolean = false,
    val targetAppUpgradeType: Int = 0,
    val targetVersionAndroid: Int = 0,
    val newAppMessageTitle: String = "",
    val newAppMessageContent: String = "",
    val newAppPathAndroid: String = "",
    val minBrightness: Float = 0f,
    val maxBrightness: Float = 50f
)
