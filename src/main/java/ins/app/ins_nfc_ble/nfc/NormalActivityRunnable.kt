package ins.app.ins_nfc_ble.nfc

import android.nfc.tech.NfcV
import kotlin.jvm.internal.Ref

/**
 * Wraps the fourteen captured values so NormalActivity.keepTagAlive can run as a Runnable.
 */
class NormalActivityRunnable(
    val nfcV: NfcV,
    val first_response: Ref.ObjectRef<Any?>,
    val cmd_begin: Ref.ObjectRef<Any?>,
    val response_begin: Ref.ObjectRef<Any?>,
    val data_begin: Ref.ObjectRef<Any?>,
    val decrypted_begin: Ref.ObjectRef<Any?>,
    val normalactivity: NormalActivity,
    val cmd: Ref.ObjectRef<ByteArray>,
    val response: Ref.ObjectRef<Any?>,
    val data: Ref.ObjectRef<Any?>,
    val decrypted: Ref.ObjectRef<Any?>,
    val antiStop: Ref.IntRef,
    val cmd_simple: Ref.ObjectRef<Any?>,
    val response_simple: Ref.ObjectRef<Any?>
) : Runnable {
    override fun run() {
        // The Ref holders are passed as objects, so whatever keepTagAlive writes into them is seen
        // by every holder of the same Ref.
        NormalActivity.keepTagAlive(this.nfcV, this.first_response, this.cmd_begin, this.response_begin, this.data_begin, this.decrypted_begin, this.normalactivity, this.cmd, this.response, this.data, this.decrypted, this.antiStop, this.cmd_simple, this.response_simple)
    }
}
