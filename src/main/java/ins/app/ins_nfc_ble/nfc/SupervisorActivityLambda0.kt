package ins.app.ins_nfc_ble.nfc

import android.nfc.tech.NfcV

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured refs to runTagExchange. The refs are shared holders, so
 * anything written there is visible to the creating code.
 */
internal class SupervisorActivityLambda0(
    private val nfcV: NfcV,
    private val cmd: Ref.ObjectRef<*>,
    private val response: Ref.ObjectRef<*>,
    private val data: Ref.ObjectRef<*>,
    private val format: Ref.ObjectRef<*>,
    private val decrypted: Ref.ObjectRef<*>,
    private val activity: SupervisorActivity
) : Runnable {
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
