/*
 * Adapts SupervisorActivity.runTagExchangeWithCounter into a Runnable. It captures two sets of
 * command, response and data Ref holders, three decrypted holders and the antiStop counter, and
 * hands them over on each run. Because the holders are shared references, whatever the static
 * method writes stays visible to the activity and to later runs.
 */
package ins.app.ins_nfc_ble.nfc

import android.nfc.tech.NfcV

import kotlin.jvm.internal.Ref

internal class SupervisorActivityTagExchangeWithCounterRunnable(
    private val nfcV: NfcV,
    private val cmd: Ref.ObjectRef<ByteArray>,
    private val response: Ref.ObjectRef<ByteArray>,
    private val data: Ref.ObjectRef<String>,
    private val format: Ref.ObjectRef<String>,
    private val decrypted: Ref.ObjectRef<ByteArray>,
    private val activity: SupervisorActivity,
    private val cmd2: Ref.ObjectRef<ByteArray>,
    private val response2: Ref.ObjectRef<ByteArray>,
    private val data2: Ref.ObjectRef<String>,
    private val format2: Ref.ObjectRef<String>,
    private val antiStop: Ref.IntRef,
    private val decrypted2: Ref.ObjectRef<ByteArray>,
    private val decrypted3: Ref.ObjectRef<ByteArray>
) : Runnable {
    /**
     * Passes the fields in the static method's parameter order, which differs from this class's
     * constructor order. The activity comes after the first group of holders and before cmd2, and
     * antiStop sits between format2 and decrypted2, so keep both signatures aligned when changing
     * either.
     */
    override fun run() {
        SupervisorActivity.runTagExchangeWithCounter(
            this.nfcV,
            this.cmd,
            this.response,
            this.data,
            this.format,
            this.decrypted,
            this.activity,
            this.cmd2,
            this.response2,
            this.data2,
            this.format2,
            this.antiStop,
            this.decrypted2,
            this.decrypted3
        )
    }
}
