/*
 * Same as the general firmware check, but for the Amazon variant: the string result or any thrown
 * Exception is returned wrapped in ApiResponse.
 */
package com.renbevia.smartplus.presentation.refactor_view.adddevice

import com.renbevia.smartplus.data.repository.Api2Service
import com.renbevia.smartplus.data.repository.ApiResponse

suspend fun fetchOtaFileUrlForAmazon(): ApiResponse<String> {
    return try {
        ApiResponse(Api2Service.Factory_2.api.checkFirmwareUpdateForAmazon())
    } catch (e: Exception) {
        ApiResponse(e)
    }
}
