package ins.app.ins_nfc_ble

import android.view.View
import android.widget.Button
import ins.app.ins_nfc_ble.ble.SelectDeviceActivity
import ins.app.ins_nfc_ble.nfc.NormalActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as its launcher does: MainApp with its NFC and BLE buttons. */
@RunWith(RobolectricTestRunner::class)
class MainAppTest {
    @Test
    fun startsWithItsTwoButtons() {
        val activity = Robolectric.buildActivity(MainApp::class.java).setup().visible().get()
        val nfc = activity.findViewById<Button>(R.id.selectNFC)
        val ble = activity.findViewById<Button>(R.id.selectBLE)
        assertEquals(listOf("NFC", "BLE"), listOf(nfc.text.toString(), ble.text.toString()))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(nfc.visibility, ble.visibility))

        nfc.performClick()
        assertEquals(NormalActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        ble.performClick()
        assertEquals(SelectDeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
