package ins.app.ins_nfc_ble.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.UUID

/**
 * writeCMD looks these UUIDs up on the connected GATT to find the target service and
 * characteristic; BluetoothLeService turns on that characteristic's notifications.
 */
internal val serviceUUID: UUID = UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907")
internal val characteristicUUID: UUID = UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6")

class Helper {
    companion object {
        var device_filter_list: MutableList<String> = mutableListOf()

        var addBlackList: Boolean = false

        var isblackList: Boolean = false

        var isListed: Boolean = false

        /**
         * Each pair of hex digits becomes one byte. For example, "1A01" gives 0x1A (1 shl 4 + 10 =
         * 26) and 0x01. An odd length fails the require.
         */
        fun hexStringToByteArray(hexString: String): ByteArray {
            val len = hexString.length
            require(len % 2 == 0) { "Hex string must have an even length" }

            val data = ByteArray(len / 2)
            for (i in 0 until len step 2) {
                data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(hexString[i + 1], 16)).toByte()
            }

            return data
        }

        /**
         * The value is a hex string. For example, "01" writes the single byte 0x01. The !! throws
         * unless a GATT connection exposing serviceUUID is present.
         */
        fun writeCMD(value: String, context: Context) {
            service = bluetoothGatt?.getService(serviceUUID)
            characteristic = service!!.getCharacteristic(characteristicUUID)
            val byteArray = hexStringToByteArray(value)
            characteristic!!.value = byteArray

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) Log.e("PERMISSION", "PERMISSION NOT GRANTED")

            bluetoothGatt?.writeCharacteristic(characteristic)
        }

        fun log(context: Context, message: String, deviceName: String, type: String) {
            val txtLog = "$deviceName : $type : $message"
            val logManager = LogManager(context)
            logManager.addLog(txtLog)
        }

        fun downloadLogs(context: Context) {
            val logManager = LogManager(context)
            logManager.saveLogFileToDownloads()
        }

        fun shareLogs(context: Context) {
            val logManager = LogManager(context)
            logManager.shareLogFile()
        }

        /**
         * Each two hex digits become one character. For example, "4869" gives 0x48 = 'H' and 0x69
         * = 'i', so "Hi". An odd length makes substring throw, and a non-hex pair makes parseInt
         * throw.
         */
        fun asciiStringToReadable(input: String): String {
            val result = StringBuilder()
            val length = input.length

            var i = 0
            while (i < length) {
                val asciiCodeHex = input.substring(i, i + 2)
                val asciiCode = Integer.parseInt(asciiCodeHex, 16)
                result.append(asciiCode.toChar())
                i += 2
            }

            return result.toString()
        }

        /**
         * Under the InputFilter contract, returning null keeps the source unchanged and returning
         * "" drops the whole edit. Otherwise only the hex characters of the edit that fit in maxLength
         * are inserted.
         */
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
                // An empty source is a deletion, so returning null lets it through.
                if (source == null || source.isEmpty()) return null

                // Calculate the resulting length of the input
                val newLength = (dest?.length ?: 0) + (end - start) - (dend - dstart)

                // Create a filtered string with only hexadecimal characters
                val filtered = StringBuilder()

                // Room left for this edit's characters, so the field never passes maxLength
                val room = maxLength - (newLength - (end - start))
                for (i in start until end) {
                    if (isHexadecimalChar(source[i]) && filtered.length < room) {
                        filtered.append(source[i])
                    }
                }

                // If there are valid hex characters, return the filtered result
                return if (filtered.isNotEmpty()) filtered.toString() else ""
            }

            private fun isHexadecimalChar(char: Char): Boolean {
                return char in '0'..'9' || char in 'A'..'F' || char in 'a'..'f'
            }
        }
    }
}
