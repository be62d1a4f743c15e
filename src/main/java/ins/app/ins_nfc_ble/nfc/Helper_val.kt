package ins.app.ins_nfc_ble.nfc

import android.content.Context
import ins.app.ins_nfc_ble.ble.LogManager
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The padlock's modes and its AES-128 key pair, with the OFB cipher and the log line of an
 * exchange.
 */
class Helper_val {
    companion object {
        const val SIMPLE_MODE = 1
        const val ENCRYPTION_MODE = 2

        /** AES-128 key and IV; the padlock holds the same pair. */
        val key: ByteArray = Helper.hexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F3C")
        val iv: ByteArray = Helper.hexStringToByteArray("000102030405060708090A0B0C0D0E0F")

        fun encryptOFB(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
            ofb(Cipher.ENCRYPT_MODE, data, key, iv)

        fun decryptOFB(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray =
            ofb(Cipher.DECRYPT_MODE, data, key, iv)

        private fun ofb(mode: Int, data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/OFB/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            return cipher.doFinal(data)
        }

        fun log(context: Context, sn: String, payload: String, cmd: String, encrypted: Boolean, idUser: String = "") {
            var line = "SN : $sn | ${if (encrypted) "Encrypted" else "Simple"} | CMD : $cmd | Answer : $payload"
            if (idUser.isNotEmpty()) {
                line += " | User : $idUser"
            }
            LogManager(context).addLog(line)
        }
    }
}
