/*
 * Wraps one call to SupervisorActivity.runTagExchange as a Runnable so it can be posted or
 * scheduled. It passes the NfcV handle, the shared Ref holders and the activity through unchanged.
 */
package ins.app.ins_nfc_ble.nfc

import android.nfc.tech.NfcV

import kotlin.jvm.internal.Ref

internal class SupervisorActivityTagExchangeRunnable(
    private val nfcV: NfcV,
    private val cmd: Ref.ObjectRef<ByteArray>,
    private val response: Ref.ObjectRef<ByteArray>,
    private val data: Ref.ObjectRef<String>,
    private val format: Ref.ObjectRef<String>,
    private val decrypted: Ref.ObjectRef<ByteArray>,
    private val activity: SupervisorActivity
) : Runnable {
    /**
     * Forwards its stored arguments in constructor order. Any work, results or rescheduling depend
     * entirely on runTagExchange.
     */
    override fun run() {
        SupervisorActivity.runTagExchange(
            this.nfcV,
            this.cmd,
            this.response,
            this.data,
            this.format,
            this.decrypted,
            this.activity
        )
    }
}
