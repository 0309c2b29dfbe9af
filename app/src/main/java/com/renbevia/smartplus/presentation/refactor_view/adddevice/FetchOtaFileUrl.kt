/*
 * Calls the firmware-update check and wraps either its string result or any thrown Exception in an
 * ApiResponse, so such failures come back as a value.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse

suspend fun fetchOtaFileUrl(): ApiResponse<String> {
    return try {
        ApiResponse(Api2Service.Factory_2.api.checkFirmwareUpdate())
    } catch (e: Exception) {
        ApiResponse(e)
    }
}
