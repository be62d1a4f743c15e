/*
 * Polls an NfcV tag through a Handler, once every 100 ms. Each run sends a fixed command and
 * copies the second byte of its reply into a read command. It then decrypts that reply with the
 * activity's key and iv and shows and stores the result. The Ref holders and the activity's fields
 * carry state from one run to the next. antiStop counts attempts, and any caught tag error pushes
 * it to 30, which ends the loop and logs the payload with the flag true.
 */
package ins.app.ins_nfc_ble.nfc

import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Handler
import android.util.Log
import android.widget.TextView
import ins.app.ins_nfc_ble.R
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import kotlin.jvm.internal.Ref

class CryptRunnable(
    val antiStop: Ref.IntRef,
    val cmd: Ref.ObjectRef<ByteArray>,
    val response: Ref.ObjectRef<ByteArray>,
    val nfcV: NfcV,
    val data: Ref.ObjectRef<String>,
    val format: Ref.ObjectRef<String>,
    val decrypted: Ref.ObjectRef<ByteArray>,
    val normalactivity: NormalActivity,
    val handler: Handler
) : Runnable {
    override fun run() {
        // Counted before the try, so failed attempts also use up the 30 allowed.
        antiStop.element = antiStop.element + 1
        try {
            this.cmd.element = Helper.hexStringToByteArray("02AB02")
            this.response.element = this.nfcV.transceive(this.cmd.element)
            Log.d("LOG", "MSG available : " + Helper.byteArrayToHexString(this.cmd.element))
            Log.d("LOG", "MSG size : " + Helper.byteArrayToHexString(this.response.element))
            // Hex characters 2 to 4 are the second reply byte. For example, a reply of 00 10 gives
            // "10", so the next command becomes 02AC020010.
            this.data.element = Helper.byteArrayToHexString(this.response.element).substring(2, 4)
            this.cmd.element = Helper.hexStringToByteArray("02AC" + "02" + "00" + this.data.element)
            Log.d("LOG", "Read MSG available : " + Helper.byteArrayToHexString(this.cmd.element))
            this.response.element = this.nfcV.transceive(this.cmd.element)
            // Skips the reply's first byte and keeps the rest. For example, a 5-byte reply leaves
            // 8 hex characters.
            this.format.element = Helper.byteArrayToHexString(this.response.element).substring(2, this.response.element.size * 2)
            this.decrypted.element = Helper_val.decryptOFB(Helper.hexStringToByteArray(this.format.element), normalactivity.key, normalactivity.iv)
            Log.d("LOG", "MSG : " + Helper.byteArrayToHexString(this.decrypted.element))
            this.format.element = Helper.byteArrayToHexString(this.decrypted.element)
            // The length check keeps substring from throwing on a short decryption.
            if (this.format.element.length > 8) {
                // Drops the first four decrypted bytes (8 hex characters).
                this.format.element = this.format.element.substring(8, this.format.element.length)
            }
            val txt = normalactivity.findViewById<TextView>(R.id.AnswerSimple)
            // Answers whose first byte is 16 are still stored below but are not displayed.
            // dropLast(4) removes the last two bytes.
            if (this.format.element.take(2) != "16") {
                txt.text = "Réponse du tag : " + this.format.element.dropLast(4)
            }
            // new_response keeps the trailing two bytes and payload does not, so the stop check
            // compares the full answer.
            normalactivity.payload = this.format.element.dropLast(4)
            normalactivity.new_response = this.format.element
        } catch (e: TagLostException) {
            // Forcing 30 makes the check after the try stop polling, and the activity is reset so
            // no command stays pending.
            this.antiStop.element = 30
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            normalactivity.showLoading(false)
        } catch (e: IOException) {
            this.antiStop.element = 30
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            normalactivity.showLoading(false)
        } catch (e: InvocationTargetException) {
            this.antiStop.element = 30
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            normalactivity.showLoading(false)
        } catch (e: IllegalStateException) {
            this.antiStop.element = 30
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            normalactivity.showLoading(false)
        }
        // Poll again until the tag's answer changes or 30 attempts have been made
        if (this.antiStop.element >= 30 || normalactivity.first_response != normalactivity.new_response) {
            // The last payload is logged once, whether the loop ended by change, by count or by
            // error.
            Helper_val.log(normalactivity.applicationContext, normalactivity.sn, normalactivity.payload, "", true)
        } else {
            // Re-posts the same instance, so the shared Refs keep their values into the next
            // attempt.
            this.handler.postDelayed(this, 100)
        }
    }
}
