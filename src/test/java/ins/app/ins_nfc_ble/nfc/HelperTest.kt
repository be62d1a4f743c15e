package ins.app.ins_nfc_ble.nfc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HelperTest {
    @Test
    fun hexConversionsAreUpperCaseAndRoundTrip() {
        assertEquals("00A50F7F80FF", Helper.byteArrayToHexString(byteArrayOf(0, 0xA5.toByte(), 0x0F, 0x7F, 0x80.toByte(), -1)))
        assertArrayEquals(byteArrayOf(0x1A, 0x01, -1), Helper.hexStringToByteArray("1a01FF"))
        assertEquals("02AD020D", Helper.byteArrayToHexString(Helper.hexStringToByteArray("02ad020d")))
    }

    @Test(expected = IllegalArgumentException::class)
    fun oddHexLengthIsRefused() {
        Helper.hexStringToByteArray("02A")
    }

    @Test
    fun crcIsCrc16Xmodem() {
        assertEquals("31C3", Helper.calculateCrcCciiiXmodem("313233343536373839")) // "123456789"
        assertEquals("0000", Helper.calculateCrcCciiiXmodem(""))
    }

    @Test
    fun aesOfbMatchesTheKnownVectorAndKeepsTheLength() {
        // NIST SP 800-38A F.4.1, OFB-AES128, whose key and IV the padlock pair uses.
        val plain = Helper.hexStringToByteArray("6BC1BEE22E409F96E93D7E117393172AAE2D8A57")
        val cipher = Helper_val.encryptOFB(plain, Helper_val.key, Helper_val.iv)
        assertEquals("3B3FD92EB72DAD20333449F8E83CFB4A7789508D", Helper.byteArrayToHexString(cipher))
        assertArrayEquals(plain, Helper_val.decryptOFB(cipher, Helper_val.key, Helper_val.iv))
    }
}
