package ins.app.ins_nfc_ble.ble

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogManagerTest {
    @Test
    fun keepsTheNewestThousandLines() {
        val logs = LogManager(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<String>(), logs.getLogs())
        repeat(1001) { logs.addLog("line $it") }
        val lines = logs.getLogs()
        assertEquals(1000, lines.size)
        assertEquals("line 1", lines.first())
        assertEquals("line 1000", lines.last())
    }
}
