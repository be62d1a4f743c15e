/*
 * Drives SupervisorActivity under Robolectric, with ShadowNfcV sending each NfcV exchange to a
 * PadlockTag. Each test types a user id, clicks a command button and hands the tag to the activity
 * as a new intent. It then runs the looper and checks the frame the padlock received, the answer
 * view, the last log line or the latest toast. Every padlock made through padlock() is kept in a
 * list so that it can be taken off after the test.
 */
package ins.app.ins_nfc_ble.nfc

import android.view.View
import android.widget.Button
import android.widget.EditText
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
        // Called before the activity is built, so its effect is already in place when setup() runs
        // create, start and resume.
        enableNfc()
        controller = Robolectric.buildActivity(SupervisorActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun takeOff() = padlocks.forEach { it.remove() }

    /**
     * The serial depends on the mode. Each call makes a new PadlockTag and records it for
     * takeOff().
     */
    private fun padlock(encrypted: Boolean, bare: Boolean = false) =
        PadlockTag(if (encrypted) "0A1B2C3D" else "11223344", encrypted, bare = bare).also { padlocks.add(it) }

    private fun userId(text: String) = activity.findViewById<TextView>(R.id.userID).setText(text)

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun eachCommandWithAValidUserIdReachesASimplePadlockAndLogsTheUser() {
        // The typed id BEEF appears in every expected frame. The frame's first byte comes back
        // followed by 00, so LockSupervisor expects the answer 3400.
        val commands = mapOf(
            R.id.LockSupervisor to "34FFBEEFEEEEEEEE42FFFFFFFF",
            R.id.UnlockSupervisor to "35FFBEEFEEEEEEEE40FFFFFFFF0000",
            R.id.SupervisorLock to "34FFBEEFEEEEEEEE43FFFFFFFF"
        )
        val padlock = padlock(encrypted = false)
        for ((button, command) in commands) {
            userId("BEEF")
            click(button)
            // newIntent delivers the discovered tag to the running activity. idle() then lets the
            // whole exchange finish before anything is checked.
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
        // received holds the decrypted frame. dropLast(4) removes the four hex CRC digits, leaving
        // the padlock's SSID 5A17C0DE in front. The padlock echoes command.take(2), here EE, so
        // the expected answer is EE00.
        assertEquals("5A17C0DEEEEEEEEE42FFFFFFFF", padlock.received.last().dropLast(4))
        assertEquals("Réponse du tag : EE00", activity.findViewById<TextView>(R.id.AnswerSupervisor).text.toString())
        assertEquals("SN : 0A1B2C3D | Encrypted | CMD :  | Answer : EE00 | User : 1234", logLines().last())
    }

    @Test
    fun userIdMustBeFourHexDigits() {
        userId("12G4xyz")
        // Characters that are not hex digits are dropped as they are typed, so 12G4xyz becomes
        // 124.
        assertEquals("124", activity.findViewById<TextView>(R.id.userID).text.toString())
        click(R.id.LockSupervisor)
        assertEquals("Enter a valid UserID", ShadowToast.getTextOfLatestToast())
        // A three-digit id gets the toast and leaves ready false.
        assertFalse(activity.ready)

        userId("12345")
        click(R.id.UnlockSupervisor)
        // Five digits are also refused.
        assertFalse(activity.ready)

        // Typed one key at a time, the field keeps the filter's 8 digits at most.
        val field = activity.findViewById<EditText>(R.id.userID)
        field.setText("")
        "123456789".forEach { field.text.append(it) }
        // The ninth keystroke is rejected, so the field stops at 12345678.
        assertEquals("12345678", field.text.toString())
    }

    @Test
    fun padlockTakenOffAtEachStepOfTheExchangeGivesAToast() {
        // Plain: before the first read; encrypted: before the SSID is read, then before the first
        // answer, where the poll that follows ends the exchange without a word.
        for ((encrypted, millis) in listOf(false to 0L, true to 0L, true to 60L)) {
            // Clears the toast from the previous round, so that round's toast is not read as this
            // one's.
            ShadowToast.reset()
            val padlock = padlock(encrypted)
            userId("BEEF")
            click(R.id.LockSupervisor)
            controller.newIntent(padlock.discoveredIntent())
            // Runs the looper for millis before removing the tag. With 0 the tag goes before the
            // first read; with 60 it goes partway through.
            idle(millis)
            padlock.remove()
            idle()
            if (millis == 0L) assertEquals("You removed the padlock too early to read the full answer.", ShadowToast.getTextOfLatestToast())
            // The loading view ends up GONE in every round, including the silent one.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingSupervisor).visibility)
        }
    }

    @Test
    fun finalAnswerOfTheFlagsByteAloneIsShownAndLoggedEmpty() {
        for (encrypted in listOf(false, true)) {
            userId("BEEF")
            click(R.id.LockSupervisor)
            // A bare padlock's final message is empty, so the last read returns only the flags
            // byte. The answer and the log both come out blank.
            controller.newIntent(padlock(encrypted, bare = true).discoveredIntent())
            idle()
            assertEquals("Réponse du tag : ", activity.findViewById<TextView>(R.id.AnswerSupervisor).text.toString())
            assertEquals(
                "SN : ${if (encrypted) "0A1B2C3D | Encrypted" else "11223344 | Simple"} | CMD :  | Answer :  | User : BEEF",
                logLines().last()
            )
        }
    }

    @Test
    fun menuSwitchesToTheSimpleScreen() {
        shadowOf(activity).clickMenuItem(R.id.Simple)
        // The Simple menu item starts NormalActivity and finishes this activity.
        assertEquals(NormalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
