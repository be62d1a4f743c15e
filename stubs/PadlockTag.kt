/*
 * Stand-in for the padlock's NFC tag, a device that can't be had here. PadlockTag plays the
 * padlock's mailbox as the app speaks it, and ShadowNfcV is a Robolectric shadow of
 * android.nfc.tech.NfcV (in the way Robolectric's ShadowIsoDep stands in for IsoDep) that hands
 * each transceive to the PadlockTag behind the Tag. Tests use it with @Config(shadows = [ShadowNfcV::class]).
 */
package ins.app.ins_nfc_ble.stubs

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import ins.app.ins_nfc_ble.nfc.Helper
import ins.app.ins_nfc_ble.nfc.Helper_val
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

/**
 * A padlock with its serial (8 hex digits), its mode and, when encrypted, its session id (SSID).
 * Its first message is its identity: one byte, the serial and the mode byte (bit 0x02: encrypted).
 * A command gets a pending reply on the first read, then the final one; a bare padlock's final
 * message is empty, so that read gives the flags byte alone.
 */
class PadlockTag(
    serial: String, private val encrypted: Boolean, private val ssid: String = "5A17C0DE", private val bare: Boolean = false
) {
    val tag: Tag = Tag.createMockTag(
        Helper.hexStringToByteArray("E004$serial"), intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 0L
    )

    /** Each message from the phone, as hex, decrypted for an encrypted padlock. */
    val received: MutableList<String> = mutableListOf()

    @Volatile
    var present = true
        private set

    private val identity = Helper.hexStringToByteArray("01" + serial + if (encrypted) "03" else "01")
    private var message = identity
    private var next: ByteArray? = null

    init {
        padlocks[Helper.byteArrayToHexString(tag.id)] = this
    }

    /** Puts the padlock on the phone, which then waits with its identity in the mailbox. */
    @Synchronized
    fun discoveredIntent(): Intent {
        present = true
        message = identity
        next = null
        return Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    /** Takes the padlock off the phone: every exchange then fails with TagLostException. */
    fun remove() {
        present = false
    }

    @Synchronized
    fun transceive(frame: ByteArray): ByteArray {
        if (!present) throw TagLostException("Tag was lost.")
        val hex = Helper.byteArrayToHexString(frame)
        return when {
            hex == "02AD020D" -> byteArrayOf(0x00, 0x03)
            hex == "02AB02" -> byteArrayOf(0x00, message.size.toByte())
            hex.startsWith("02AC0200") && frame.size == 5 -> read(frame[4].toInt() and 0xFF)
            hex.startsWith("02AA02") && frame.size > 4 && frame[3].toInt() and 0xFF == frame.size - 5 ->
                receive(frame.copyOfRange(4, frame.size))
            else -> byteArrayOf(0x01, 0x0F)
        }
    }

    private fun read(length: Int): ByteArray {
        val answer = byteArrayOf(0x00) + message.copyOf(minOf(length, message.size))
        next?.let {
            message = it
            next = null
        }
        return answer
    }

    private fun receive(data: ByteArray): ByteArray {
        if (!encrypted) {
            received.add(Helper.byteArrayToHexString(data))
            reply(byteArrayOf(0xA5.toByte(), data[0], 0x01), byteArrayOf(data[0], 0x00))
            return byteArrayOf(0x00)
        }
        val plain = Helper.byteArrayToHexString(Helper_val.decryptOFB(data, Helper_val.key, Helper_val.iv))
        received.add(plain)
        val session = plain.take(8)
        val command = plain.substring(8, plain.length - 4)
        val crcOk = plain.length > 12 && Helper.calculateCrcCciiiXmodem(plain.dropLast(4)) == plain.takeLast(4)
        when {
            crcOk && command == "39" -> message = sealed(session, ssid)
            crcOk && session == ssid -> reply(
                sealed(ssid, "16" + command.take(2) + "01"), sealed(ssid, command.take(2) + "00")
            )
            else -> message = sealed(session, "EE")
        }
        return byteArrayOf(0x00)
    }

    private fun reply(pending: ByteArray, final: ByteArray) {
        message = pending
        next = if (bare) ByteArray(0) else final
    }

    /** [session][reply][CRC], encrypted with the padlock's key pair. */
    private fun sealed(session: String, reply: String): ByteArray {
        val frame = session + reply + Helper.calculateCrcCciiiXmodem(session + reply)
        return Helper_val.encryptOFB(Helper.hexStringToByteArray(frame), Helper_val.key, Helper_val.iv)
    }

    companion object {
        private val padlocks = ConcurrentHashMap<String, PadlockTag>()

        fun on(tag: Tag): PadlockTag = padlocks.getValue(Helper.byteArrayToHexString(tag.id))
    }
}

@Implements(NfcV::class)
class ShadowNfcV : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var realNfcV: NfcV

    @Implementation
    override fun connect() {
        if (!PadlockTag.on(realNfcV.tag).present) throw TagLostException("Tag was lost.")
        super.connect()
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        check(isConnected()) { "Call connect() first!" }
        return PadlockTag.on(realNfcV.tag).transceive(data)
    }
}
