/*
 * Polls an NfcV tag from a Handler using the same two-step exchange as the encrypted variant, but
 * it uses the reply without decryption. Each pass stores the reply (minus its first byte) as
 * payload and new_response on the SupervisorActivity. It reschedules itself every 100 ms while
 * antiStop is below 30 and the reply still matches first_response, and otherwise logs once with
 * the flag set to false.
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

internal class SupervisorActivitySimpleRunnable(
    private val antiStop: Ref.IntRef,
    private val cmd: Ref.ObjectRef<ByteArray>,
    private val response: Ref.ObjectRef<ByteArray>,
    private val nfcV: NfcV,
    private val data: Ref.ObjectRef<String>,
    private val supervisor: SupervisorActivity,
    private val handler: Handler
) : Runnable {
    override fun run() {
        antiStop.element = antiStop.element + 1
        try {
            cmd.element = Helper.hexStringToByteArray("02AB02")
            response.element = nfcV.transceive(cmd.element)
            // Characters 2 to 3 are the second reply byte, and they are appended to the follow-up
            // command.
            data.element = Helper.byteArrayToHexString(response.element).substring(2, 4)
            Log.d("AFTER 2.0s", data.element)
            cmd.element = Helper.hexStringToByteArray("02AC0200" + data.element)
            response.element = nfcV.transceive(cmd.element)
            Log.d(
                "AFTER 2.0s",
                Helper.byteArrayToHexString(response.element).substring(
                    2,
                    response.element.size * 2
                )
            )

            // Reads the second reply byte as two hex characters.
            val strAnswer = Helper.byteArrayToHexString(response.element).drop(2).take(2)
            val txt = supervisor.findViewById<TextView>(R.id.AnswerSupervisor)
            // The tag text is shown unless that byte is A5. The payload is stored either way.
            if ("A5" != strAnswer) {
                txt.text = "Réponse du tag : " + Helper.byteArrayToHexString(response.element)
                    .substring(2, response.element.size * 2)
            }
            // Unlike the encrypted variant, no trailing bytes are cut, so payload and new_response
            // hold the same string.
            supervisor.payload = Helper.byteArrayToHexString(response.element)
                .substring(2, response.element.size * 2)
            supervisor.new_response = Helper.byteArrayToHexString(response.element)
                .substring(2, response.element.size * 2)
        } catch (e: TagLostException) {
            supervisor.ready = false
            supervisor.pendingCMD = ""
            Log.d("DEBUG", "ELOIGNE")
            // Setting antiStop to 30 forces the stop branch, so the payload from the last good
            // pass gets logged. These handlers leave the loading indicator untouched.
            antiStop.element = 30
        } catch (e: IOException) {
            supervisor.ready = false
            supervisor.pendingCMD = ""
            antiStop.element = 30
        } catch (e: InvocationTargetException) {
            supervisor.ready = false
            supervisor.pendingCMD = ""
            Log.d("DEBUG", "TARGET")
            antiStop.element = 30
        }
        // A changed reply or the pass limit ends polling, and the log call then runs exactly once.
        if (antiStop.element < 30 && (supervisor.first_response == supervisor.new_response)) {
            handler.postDelayed(this, 100)
        } else {
            Helper_val.log(
                supervisor.applicationContext, supervisor.sn,
                supervisor.payload, "", false, supervisor.idUser
            )
        }
    }
}
