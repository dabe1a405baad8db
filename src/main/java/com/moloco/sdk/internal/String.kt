/*
 * Hashes the string's UTF-8 bytes with MD5 and formats the digest through toHex.
 */
package com.moloco.sdk.internal

import java.security.MessageDigest

internal fun String.toMD5(): String {
    val digest = MessageDigest.getInstance("MD5")
    digest.update(toByteArray())
    return digest.digest().toHex()
}
