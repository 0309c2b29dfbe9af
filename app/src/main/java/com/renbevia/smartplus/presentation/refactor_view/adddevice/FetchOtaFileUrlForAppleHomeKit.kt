/*
 * Same as the general firmware check, but for the Apple HomeKit variant: the string result or any
 * thrown Exception is returned wrapped in an ApiResponse.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse

suspend fun fetchOtaFileUrlForAppleHomeKit(): ApiResponse<String> {
    return try {
        ApiResponse(Api2Service.Factory_2.api.checkFirmwareUpdateForAppleHomeKit())
    } catch (e: Exception) {
        ApiResponse(e)
    }
}
