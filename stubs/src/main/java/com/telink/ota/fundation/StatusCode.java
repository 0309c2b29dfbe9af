// Stand-in for the Telink OTA library's StatusCode, with the vendor's added codes (FAIL_GET_VERSION_NEW, NOT_SUPPORT, UNKNOWN_DEVICE).
package com.telink.ota.fundation;

public enum StatusCode {
    SUCCESS(0x00, "ota success"),
    STARTED(0x01, "ota started"),
    FAIL_UNCONNECTED(0x21, "device not connected"),
    FAIL_SERVICE_NOT_FOUND(0x22, "ota service not found"),
    FAIL_CHARACTERISTIC_NOT_FOUND(0x23, "ota characteristic not found"),
    FAIL_CONNECTION_INTERRUPT(0x25, "connection interrupted"),
    FAIL_FIRMWARE_CHECK_ERR(0x26, "firmware check error"),
    FAIL_GET_VERSION_NEW(0x30, "device version is not older than the new version"),
    NOT_SUPPORT(0x31, "device not supported"),
    UNKNOWN_DEVICE(0x32, "unknown device");

    private final int code;
    private final String desc;

    StatusCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isComplete() {
        return this == SUCCESS;
    }

    public boolean isFailed() {
        return code >= 0x20;
    }
}
