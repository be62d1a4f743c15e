package ins.app.ins_nfc_ble

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import ins.app.ins_nfc_ble.ble.SelectDeviceActivity
import ins.app.ins_nfc_ble.nfc.NormalActivity

/**
 * The app's start: one button opens the NFC padlock screen, the other the BLE device list.
 */
class MainApp : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)

        findViewById<Button>(R.id.selectNFC).setOnClickListener {
            startActivity(Intent(this, NormalActivity::class.java))
        }
        findViewById<Button>(R.id.selectBLE).setOnClickListener {
            startActivity(Intent(this, SelectDeviceActivity::class.java))
        }
    }
}
