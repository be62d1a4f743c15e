package ins.app.ins_nfc_ble.nfc

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.ble.LogManager

/**
 * Shows the log file, one entry a line.
 */
class Logs : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.logs)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarLogs))

        findViewById<EditText>(R.id.editTextTextMultiLineLogs)
            .setText(LogManager(this).getLogs().joinToString("\n"))
    }
}
