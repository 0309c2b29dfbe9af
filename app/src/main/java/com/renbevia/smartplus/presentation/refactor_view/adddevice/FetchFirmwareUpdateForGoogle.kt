/*
 * Asks Api2Service for a firmware update check and wraps either its string result or any thrown
 * Exception in an ApiResponse, so callers never see the exception.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse

suspend fun fetchFirmwareUpdateForGoogle(): ApiResponse<String> {
    return try {
        ApiResponse<String>(Api2Service.Factory.api.checkFirmwareUpdateForGoogle())
    } catch (e: Exception) {
        ApiResponse<String>(e)
    }
}
