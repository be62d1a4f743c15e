package ins.app.ins_nfc_ble.nfc

import android.widget.Button
import android.widget.TextView
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.enableNfc
import ins.app.ins_nfc_ble.idle
import ins.app.ins_nfc_ble.logLines
import ins.app.ins_nfc_ble.stubs.PadlockTag
import ins.app.ins_nfc_ble.stubs.ShadowNfcV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNfcV::class])
class SupervisorActivityTest {
    private lateinit var controller: ActivityController<SupervisorActivity>
    private lateinit var activity: SupervisorActivity
    private val padlocks = mutableListOf<PadlockTag>()

    @Before
    fun start() {
        enableNfc()
        controller = Robolectric.buildActivity(SupervisorActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun takeOff() = padlocks.forEach { it.remove() }

    private fun padlock(encrypted: Boolean) =
        PadlockTag(if (encrypted) "0A1B2C3D" else "11223344", encrypted).also { padlocks.add(it) }

    private fun userId(text: String) = activity.findViewById<TextView>(R.id.userID).setText(text)

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun eachCommandWithAValidUserIdReachesASimplePadlockAndLogsTheUser() {
        val commands = mapOf(
            R.id.LockSupervisor to "34FFBEEFEEEEEEEE42FFFFFFFF",
            R.id.UnlockSupervisor to "35FFBEEFEEEEEEEE40FFFFFFFF0000",
            R.id.SupervisorLock to "34FFBEEFEEEEEEEE43FFFFFFFF"
        )
        val padlock = padlock(encrypted = false)
        for ((button, command) in commands) {
            userId("BEEF")
            click(button)
            controller.newIntent(padlock.discoveredIntent())
            idle()
            assertEquals(command, padlock.received.last())
            assertEquals("Réponse du tag : ${command.take(2)}00", activity.findViewById<TextView>(R.id.AnswerSupervisor).text.toString())
            assertEquals("SN : 11223344 | Simple | CMD :  | Answer : ${command.take(2)}00 | User : BEEF", logLines().last())
        }
    }

    @Test
    fun commandWithAValidUserIdReachesAnEncryptedPadlock() {
        val padlock = padlock(encrypted = true)
        userId("1234")
        click(R.id.LockSupervisor)
        controller.newIntent(padlock.discoveredIntent())
        idle()
        assertEquals("5A17C0DEEEEEEEEE42FFFFFFFF", padlock.received.last().dropLast(4))
        assertEquals("Réponse du tag : EE00", activity.findViewById<TextView>(R.id.AnswerSupervisor).text.toString())
        assertEquals("SN : 0A1B2C3D | Encrypted | CMD :  | Answer : EE00 | User : 1234", logLines().last())
    }

    @Test
    fun userIdMustBeFourHexDigits() {
        userId("12G4xyz")
        assertEquals("124", activity.findViewById<TextView>(R.id.userID).text.toString())
        click(R.id.LockSupervisor)
        assertEquals("Enter a valid UserID", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.ready)

        userId("12345")
        click(R.id.UnlockSupervisor)
        assertFalse(activity.ready)
    }

    @Test
    fun menuSwitchesToTheSimpleScreen() {
        shadowOf(activity).clickMenuItem(R.id.Simple)
        assertEquals(NormalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
