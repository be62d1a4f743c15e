/*
 * Polls an NfcV tag from a Handler. Each pass runs a two-step exchange, decrypts the reply and
 * publishes it on the SupervisorActivity. The caller supplies all working values in shared Ref
 * holders, so the activity sees the same state. The pass posts itself again every 100 ms until
 * antiStop reaches 30 or the reply no longer matches first_response, and then logs the payload
 * once with the flag set to true.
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

internal class SupervisorActivityCryptRunnable(
    private val antiStop: Ref.IntRef,
    private val cmd: Ref.ObjectRef<ByteArray>,
    private val response: Ref.ObjectRef<ByteArray>,
    private val nfcV: NfcV,
    private val data: Ref.ObjectRef<String>,
    private val format: Ref.ObjectRef<String>,
    private val decrypted: Ref.ObjectRef<ByteArray>,
    private val supervisor: SupervisorActivity,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Counts passes. Starting from 0, the 30th pass brings the count to the limit checked
        // below, so at most 30 exchanges run.
        antiStop.element = antiStop.element + 1
        try {
            cmd.element = Helper.hexStringToByteArray("02AB02")
            response.element = nfcV.transceive(cmd.element)
            // The hex string gives two characters per byte, so characters 2 to 3 are the reply's
            // second byte, which becomes the last byte of the next command.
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

            // Drops the first reply byte and keeps the rest as hex before decrypting it with the
            // activity's key and iv.
            format.element = Helper.byteArrayToHexString(response.element)
                .substring(2, response.element.size * 2)
            decrypted.element = Helper_val.decryptOFB(
                Helper.hexStringToByteArray(format.element),
                supervisor.key,
                supervisor.iv
            )
            format.element = Helper.byteArrayToHexString(decrypted.element)
            // Strips the first 4 decrypted bytes (8 hex characters). A result of 8 characters or
            // fewer is kept whole.
            if (format.element.length > 8) {
                format.element = format.element.substring(8, format.element.length)
            }

            Log.d("AFTER 0.05s", format.element)

            val txt = supervisor.findViewById<TextView>(R.id.AnswerSupervisor)
            // A result that starts with 16 still updates payload and new_response but leaves the
            // text view unchanged.
            if (format.element.take(2) != "16") {
                txt.text = "Réponse du tag : " + format.element.dropLast(4)
            }
            // payload loses its last 2 bytes (4 hex characters), while new_response keeps them for
            // the comparison that decides whether to poll again.
            supervisor.payload = format.element.dropLast(4)
            supervisor.new_response = format.element
        } catch (e: TagLostException) {
            // Setting antiStop to 30 makes the check below fail, so after any of these tag errors
            // polling stops and control goes to the logging branch.
            antiStop.element = 30
            supervisor.ready = false
            supervisor.pendingCMD = ""
            supervisor.showLoading(false)
            Log.d("DEBUG", "ELOIGNE")
        } catch (e: IOException) {
            antiStop.element = 30
            supervisor.ready = false
            supervisor.pendingCMD = ""
            supervisor.showLoading(false)
        } catch (e: InvocationTargetException) {
            antiStop.element = 30
            supervisor.ready = false
            supervisor.pendingCMD = ""
            supervisor.showLoading(false)
            Log.d("DEBUG", "TARGET")
        }
        // Only a reply equal to first_response keeps the loop running. A changed reply ends
        // polling even before 30 passes.
        if (antiStop.element < 30 && supervisor.first_response == supervisor.new_response) {
            handler.postDelayed(this, 100)
        } else {
            Helper_val.log(
                supervisor.applicationContext, supervisor.sn,
                supervisor.payload, "", true, supervisor.idUser
            )
        }
    }
}
