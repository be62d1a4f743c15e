package ins.app.ins_nfc_ble.nfc

import android.text.InputFilter
import ins.app.ins_nfc_ble.ble.Helper as BleHelper

/**
 * Hex and CRC helpers for the padlock exchanges. Hex text is upper case, as the screens compare
 * it with literals such as "A5" and "16".
 */
object Helper {
    fun byteArrayToHexString(bytes: ByteArray): String =
        bytes.joinToString("") { "%02X".format(it) }

    fun hexStringToByteArray(hexString: String): ByteArray = BleHelper.hexStringToByteArray(hexString)

    /**
     * CRC-16/XMODEM (polynomial 0x1021, start 0) of the bytes that the hex names, as 4 hex digits.
     */
    fun calculateCrcCciiiXmodem(hex: String): String {
        var crc = 0
        for (byte in hexStringToByteArray(hex)) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
        }
        return "%04X".format(crc and 0xFFFF)
    }

    class HexadecimalInputFilter : InputFilter by BleHelper.Companion.HexadecimalInputFilter()
}
