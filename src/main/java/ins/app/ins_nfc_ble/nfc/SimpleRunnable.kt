/*
 * Polls an NfcV tag through a Handler, once every 100 ms, using the same two-step exchange as the
 * encrypted variant but reading the reply as plain data. The read reply, minus its first byte,
 * becomes both the displayed answer and new_response. Polling stops when that answer differs from
 * the activity's first_response or when antiStop reaches 30, and the payload is then logged with
 * the flag false.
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

class SimpleRunnable(
    val antiStop: Ref.IntRef,
    val cmd: Ref.ObjectRef<ByteArray>,
    val response: Ref.ObjectRef<ByteArray>,
    val nfcV: NfcV,
    val data: Ref.ObjectRef<String>,
    val normalactivity: NormalActivity,
    val handler: Handler
) : Runnable {
    override fun run() {
        // Incremented before the exchange, so errors count as attempts.
        antiStop.element = antiStop.element + 1
        try {
            this.cmd.element = Helper.hexStringToByteArray("02AB02")
            this.response.element = this.nfcV.transceive(this.cmd.element)
            Log.d("LOG", "MSG available : " + Helper.byteArrayToHexString(this.cmd.element))
            Log.d("LOG", "MSG size : " + Helper.byteArrayToHexString(this.response.element))
            // The second reply byte is inserted into the read command. For example, a reply of 00
            // 08 gives 02AC020008.
            this.data.element = Helper.byteArrayToHexString(this.response.element).substring(2, 4)
            this.cmd.element = Helper.hexStringToByteArray("02AC" + "02" + "00" + this.data.element)
            this.response.element = this.nfcV.transceive(this.cmd.element)
            Log.d("LOG", "Read MSG available : " + Helper.byteArrayToHexString(this.cmd.element))
            Log.d("LOG", "MSG : " + Helper.byteArrayToHexString(this.response.element))
            val txt = normalactivity.findViewById<TextView>(R.id.AnswerSimple)
            // drop(2).take(2) is the first byte after the leading reply byte. Answers starting
            // with A5 are stored but not shown.
            if (Helper.byteArrayToHexString(this.response.element).drop(2).take(2) != "A5") {
                txt.text = "Réponse du tag : " + Helper.byteArrayToHexString(this.response.element).substring(2, this.response.element.size * 2)
            }
            // Here payload and new_response are the same string, with only the first reply byte
            // removed.
            normalactivity.payload = Helper.byteArrayToHexString(this.response.element).substring(2, this.response.element.size * 2)
            normalactivity.new_response = Helper.byteArrayToHexString(this.response.element).substring(2, this.response.element.size * 2)
        } catch (e: TagLostException) {
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            // 30 forces the stop branch. Unlike the encrypted variant, this path does not change
            // the loading indicator.
            this.antiStop.element = 30
        } catch (e: IOException) {
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            this.antiStop.element = 30
        } catch (e: InvocationTargetException) {
            normalactivity.ready = false
            normalactivity.pendingCMD = ""
            this.antiStop.element = 30
        }
        // Poll again until the tag's answer changes or 30 attempts have been made
        if (this.antiStop.element >= 30 || normalactivity.first_response != normalactivity.new_response) {
            Helper_val.log(normalactivity.applicationContext, normalactivity.sn, normalactivity.payload, "", false)
        } else {
            // Reschedules this same Runnable, reusing its Refs and counter.
            this.handler.postDelayed(this, 100)
        }
    }
}
