/*
 * Drives one BLE device from a control screen. The connect button binds BluetoothLeService, and
 * once the binder arrives the service is initialised and asked to connect to deviceAddress. The
 * service's progress comes back as local broadcasts, which gattUpdateReceiver turns into the
 * shared connected flag, on-screen text and Helper.log entries. The version and lock buttons send
 * fixed hex commands through Helper.writeCMD only while connected. Two buttons add deviceName to
 * Helper.device_filter_list, and whether the black-list button shows is set once in onCreate from
 * Helper.isblackList.
 */
@file:JvmName("SquiddyActivityKt")

package ins.app.ins_nfc_ble.ble

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ins.app.ins_nfc_ble.R

/**
 * These top-level values outlive the activity and are shared by SquiddyActivity and
 * DefaultActivity. Only their onCreate rewrites the device fields, and only their GATT broadcasts
 * flip connected.
 */
internal var connected = false
internal var deviceAddress = ""
internal var deviceName = ""
internal var deviceType = ""
/**
 * Set in onCreate from Helper.isblackList and written to the log when the disconnect button is
 * pressed.
 */
internal var disconnectTxt = ""

class SquiddyActivity : AppCompatActivity() {
    /**
     * Filled only by onServiceConnected and cleared by onServiceDisconnected, so it stays null
     * until the connect button has bound the service.
     */
    private var bluetoothService : BluetoothLeService? = null
    /**
     * Holds the result of the last bindService call, so onDestroy unbinds only if a bind was
     * accepted.
     */
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.squiddy_layout)

        // getStringExtra gives null for a missing extra, and toString turns that into the text
        // "null" rather than leaving the field empty.
        deviceAddress = intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS).toString()
        deviceName = intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME).toString()
        deviceType = intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE).toString()


        val btn_connect = findViewById<Button>(R.id.controlConnectSquiddy)
        btn_connect.setOnClickListener{
            // Binding happens only while not connected; the connection itself is started later, in
            // onServiceConnected.
            if(connected == false){
                updateConnectionState(R.string.pending)

                val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
                // BIND_AUTO_CREATE creates the service if it is not running, and the reply arrives
                // asynchronously in serviceConnection.
                bound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
            }
        }

        val btn_version = findViewById<Button>(R.id.controlVersionSquiddy)
        btn_version.setOnClickListener{
            // Writes are guarded by the shared connected flag, which only the GATT_CONNECTED
            // broadcast sets to true.
            if(connected) {
                Helper.writeCMD("01", applicationContext)
                Helper.log(applicationContext, "CMD send : 01", deviceName, deviceType)
            }
        }

        val btn_lock = findViewById<Button>(R.id.controlLockSquiddy)
        btn_lock.setOnClickListener{
            if(connected) {
                // The hex string is passed as-is to Helper.writeCMD, and the same text is logged.
                Helper.writeCMD("020000000000050001420A0A00", applicationContext)
                Helper.log(
                    applicationContext,
                    "CMD send : 020000000000050001420A0A00",
                    deviceName,
                    deviceType
                )
            }
        }

        val add_black = findViewById<Button>(R.id.add_black_squiddy)
        add_black.setOnClickListener{
            // adding to the list
            if (Helper.isListed){
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(
                        applicationContext,
                        "Device added to the list",
                        deviceName,
                        deviceType
                    )
                    Toast.makeText(applicationContext, "Device added to the list",Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(applicationContext, "Device already added to the list",Toast.LENGTH_SHORT).show()
                }
            }
            else{
                Toast.makeText(applicationContext, "No list file has been selected",Toast.LENGTH_SHORT).show()
            }
        }

        val btn_black = findViewById<Button>(R.id.controlBlackSquiddy)
        btn_black.setOnClickListener{
            if(connected) {
                // Unlike the button above, this one does not check Helper.isListed. It adds the
                // name once, then closes the GATT link either way.
                if (!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(
                        applicationContext,
                        "Device added to black list | Disconnecting",
                        deviceName,
                        deviceType
                    )
                }

                // close itself does not finish the activity here; only the GATT_DISCONNECTED
                // broadcast clears connected and calls finish.
                bluetoothService!!.close()
            }
            else{
                Toast.makeText(applicationContext,"Press Back Button to close this window",
                    Toast.LENGTH_SHORT).show()
            }
        }


        val disconnect = findViewById<Button>(R.id.controlDisconnectSquiddy)
        disconnect.setOnClickListener{
            if(connected) {
                Helper.log(
                    applicationContext,
                    disconnectTxt,
                    deviceName,
                    deviceType
                )
                bluetoothService!!.close()
            }
            else{
                Toast.makeText(applicationContext,"Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }
        // Shows the black-list button only in black-list mode. The disconnect button's label and
        // log text then read as the "not added" choice.
        if(Helper.isblackList) {
            btn_black.visibility = View.VISIBLE
            disconnect.text = getString(R.string.not_add_to_black_list)
            disconnectTxt = "Device not added to black list | Disconnecting"
        }
        else{
            btn_black.visibility = View.GONE
            disconnect.text = getString(R.string.disconnect)
            disconnectTxt = "Disconnecting"
        }
    }

    /**
     * This overload writes a string resource into the connection-state view.
     */
    fun updateConnectionState(resId : Int){
        val txt = findViewById<TextView>(R.id.connectionStateSquiddy)
        txt.setText(resId)
    }

    /**
     * Despite the shared name, this overload writes free text into the answer view; the receiver
     * uses it for the device's reply data.
     */
    fun updateConnectionState(text : String){
        val txt = findViewById<TextView>(R.id.answerSquiddy)
        txt.text = text
    }

    // Code to manage Service lifecycle.
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast works only because the binder comes from BluetoothLeService in the same
            // process.
            bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.let { bluetooth ->
                // call functions on service to check connection and connect to devices
                if (!bluetooth.initialize()) {
                    Toast.makeText(applicationContext,"Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show()
                    finish()
                    return@let
                }
                // perform device connection
                Toast.makeText(applicationContext,"perform device connection",Toast.LENGTH_SHORT).show()
                bluetooth?.connect(deviceAddress)
            }
        }
        override fun onServiceDisconnected(componentName: ComponentName) {
            bluetoothService = null
        }
    }

    /**
     * The receiver is registered here and removed in onPause, so broadcasts sent while the screen
     * is paused are not seen.
     */
    override fun onResume() {
        super.onResume()
        initFullScreen()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            gattUpdateReceiver,
            makeGattUpdateIntentFilter()
        )

        // When the activity comes back with the service already bound, it asks the service to
        // connect to the same address again.
        if (bluetoothService != null) {
            bluetoothService?.connect(deviceAddress)
        }
    }

    fun initFullScreen() {
        // API 30 and above hide the system bars through WindowInsetsController. Older versions use
        // the immersive-sticky visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinding when bound is false would throw, because the connection was never registered.
        if (bound) unbindService(serviceConnection)
    }

    /**
     * These action strings must match the ones BluetoothLeService broadcasts, or onReceive never
     * sees them.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        filter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return filter
    }

    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    // The connected flag lives at top level, so its value outlives this activity
                    // instance.
                    connected = true
                    Toast.makeText(applicationContext,"Connected", Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.connected)
                    Helper.log(applicationContext, "Connection state : Connected", deviceName, deviceType)
                }
                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    connected = false
                    Toast.makeText(applicationContext,"Disconnected", Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.disconnected)
                    Helper.log(applicationContext, "Connection state : Disconnected", deviceName, deviceType)
                    // Any disconnect, whether from the buttons or from the device, ends this
                    // screen.
                    finish()
                }
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    Toast.makeText(applicationContext,"SERVICES DISCOVERED", Toast.LENGTH_SHORT).show()
                }
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // The reply text is read from the EXTRA_DATA extra. If it is missing, the
                    // toast still shows but nothing is logged or displayed.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Toast.makeText(applicationContext,"ANSWER RECEIVED", Toast.LENGTH_SHORT).show()
                    reponse?.let {
                        Helper.log(applicationContext, "Answer received: $it", deviceName, deviceType)
                        updateConnectionState(it)
                    }
                }
            }
        }
    }
}
