/*
 * Lets the app supply its own cipher; both directions take the same key, the data and a length.
 */
package com.evbenia.meshenginelib.apihelper

/** Encrypts and decrypts the OTA data of CyMeshOtaManager with the given key. */
interface ICyMeshDataEncryptionDecryption {
    fun encryption(key: String, data: ByteArray, length: Int): ByteArray
    fun decryption(key: String, data: ByteArray, length: Int): ByteArray
}
