package com.welvirel.am.ble

import com.welvirel.am.plusWithoutOverflow

private val HEX_CHARS = "0123456789ABCDEF"
/**
 * Expects an even-length, uppercase hex string; a lowercase or non-hex char gives index -1, which
 * corrupts the byte rather than throwing.
 */
fun String.hexStringToByteArray() : ByteArray {

    val result = ByteArray(length / 2)

    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i])
        val secondIndex = HEX_CHARS.indexOf(this[i + 1])

        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}

/**
 * Expects six hex digits as RRGGBB, e.g. "FF8000" becomes "5801FF800000" plus checksum plus "88".
 */
fun hexToColorCommand(hex : String): String {
    var result = "5801"
    val red = hex.slice(0..1).toUByte(16)
    val green = hex.slice(2..3).toUByte(16)
    val blue = hex.slice(4..5).toUByte(16)
    result += hex
    // Checksum byte, summed without overflowing past a single byte
    val crc = 1.toUByte().plusWithoutOverflow(red).plusWithoutOverflow(green).plusWithoutOverflow(blue).plusWithoutOverflow(0.toUByte())
    // Pads to two digits so a checksum below 0x10 still fills one byte.
    result += "00" + crc.toString(16).padStart(2, '0')

    result += "88"
    return result.toUpperCase()
}
