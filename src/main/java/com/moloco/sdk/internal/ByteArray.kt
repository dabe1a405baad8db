/*
 * Converts bytes to an uppercase hexadecimal string with two characters per byte.
 */
package com.moloco.sdk.internal

private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

internal fun ByteArray.toHex(): String {
    val array = CharArray(size * 2)
    for (j in indices) {
        // Masking turns a signed byte such as -1 into 255, so it encodes as "FF".
        val value = this[j].toInt() and 0xFF
        array[j * 2] = HEX_ARRAY[value ushr 4]
        array[j * 2 + 1] = HEX_ARRAY[value and 0x0F]
    }
    return String(array)
}
