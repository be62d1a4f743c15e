/*
 * Runs the control screen for one selected BLE device. It reads the address, name and type from
 * the launching intent, then binds BluetoothLeService when Connect is pressed. After binding, it
 * initializes the service and connects. Connection events come back as local broadcasts, which the
 * receiver turns into the shared connected flag, labels, toasts and Helper.log entries; a
 * disconnect finishes the screen. The version, black-list and disconnect buttons act only while
 * connected. Helper's list flags decide which buttons show and whether the device name is added to
 * device_filter_list.
 */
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
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ins.app.ins_nfc_ble.R

class DefaultActivity : AppCompatActivity() {
    private var bluetoothService: BluetoothLeService? = null
    private var bound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.default_layout)

        // Read once here; every later connect and log entry uses these values.
        deviceAddress = intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS).toString()
        deviceName = intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME).toString()
        deviceType = intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE).toString()

        val btn_connect:Button = findViewById(R.id.controlConnectDefault)
        btn_connect.setOnClickListener() {
            // Ignored while connected. Each press while not connected binds again, and bound keeps
            // only the latest bindService result.
            if(!connected) {
                updateConnectionState(R.string.pending)
                val gattServiceIntent = Intent(this, BluetoothLeService::class.java)
                // BIND_AUTO_CREATE starts the service if needed. The actual connect happens in
                // onServiceConnected, not here.
                bound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE)
            }
        }

        val btn_version:Button = findViewById(R.id.controlVersionDefault)
        btn_version.setOnClickListener() {
            if(connected) {
                // Helper.writeCMD decodes "01" into the single byte 0x01 and writes it to
                // characteristicUUID. Notifications from that characteristic arrive below as
                // ACTION_DATA_AVAILABLE.
                Helper.writeCMD("01", applicationContext)
                Helper.log(applicationContext, "CMD send : 01", deviceName, deviceType)
            }
        }

        val add_black:Button = findViewById(R.id.add_black_default)
        add_black.setOnClickListener() {

            // Needs Helper.isListed, and addBlackList keeps the name from being added twice while
            // it stays true.
            if(Helper.isListed) {
                if(!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(applicationContext, "Device added to the list", deviceName, deviceType)
                    Toast.makeText(applicationContext, "Device added to the list", Toast.LENGTH_SHORT).show()
                }
                else {
                    Toast.makeText(applicationContext, "Device already added to the list", Toast.LENGTH_SHORT).show()
                }
            }

            else {
                Toast.makeText(applicationContext, "No list file has been selected", Toast.LENGTH_SHORT).show()
            }
        }

        val btn_black:Button = findViewById(R.id.controlBlackDefault)
        btn_black.setOnClickListener() {
            // Adds the name at most once, guarded by addBlackList, then disconnects. The screen
            // closes only when the DISCONNECTED broadcast arrives.
            if(connected) {
                if(!Helper.addBlackList) {
                    Helper.device_filter_list.add(deviceName)
                    Helper.addBlackList = true
                    Helper.log(applicationContext, "Device added to black list | Disconnecting", deviceName, deviceType)
                }
                bluetoothService!!.close()
            }
            else {
                Toast.makeText(applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }

        val disconnect:Button = findViewById(R.id.controlDisconnectDefault)
        disconnect.setOnClickListener() {
            if(connected) {
                // disconnectTxt is chosen at the end of onCreate from Helper.isblackList.
                Helper.log(applicationContext, disconnectTxt, deviceName, deviceType)
                bluetoothService!!.close()
            }
            else {
                Toast.makeText(applicationContext, "Press Back Button to close this window", Toast.LENGTH_SHORT).show()
            }
        }

        // Decided once per creation. With isblackList set, the black-list button is shown and the
        // plain disconnect button is relabelled as not adding the device.
        if(Helper.isblackList) {
            btn_black.visibility = View.VISIBLE
            disconnect.text = getString(R.string.not_add_to_black_list)
            disconnectTxt = "Device not added to black list | Disconnecting"
        }
        else {
            btn_black.visibility = View.GONE
            disconnect.text = getString(R.string.disconnect)
            disconnectTxt = "Disconnecting"
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast holds because the service runs in this process and its onBind returns
            // LocalBinder.
            bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
            bluetoothService?.let { bluetooth ->
                if (!bluetooth.initialize()) {
                    Toast.makeText(applicationContext, "Unable to initialize Bluetooth", Toast.LENGTH_SHORT).show()
                    finish()
                    return@let
                }
                Toast.makeText(applicationContext, "perform device connection", Toast.LENGTH_SHORT).show()
                // The Boolean result is ignored; success or failure shows up only through the
                // broadcasts.
                bluetooth.connect(deviceAddress)
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Android calls this only when the service's process is lost, not on unbindService, so
            // normal unbinding leaves the reference set.
            bluetoothService = null
        }
    }

    /**
     * This overload takes a string resource and writes to the connection-state label, while the
     * String overload below writes to the answer label.
     */
    fun updateConnectionState(resId: Int) {
        val txt: TextView = findViewById(R.id.connectionStateDefault)
        txt.setText(resId)
    }

    fun updateConnectionState(text: String) {
        val txt: TextView = findViewById(R.id.answerDefault)
        txt.text = text
    }

    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.S)
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                    // Setting the shared connected flag is what enables the version, black-list
                    // and disconnect buttons.
                    connected = true
                    Toast.makeText(applicationContext, "Connected", Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.connected)
                    Helper.log(applicationContext, "Connection state : Connected", deviceName, deviceType)
                }

                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                    Toast.makeText(applicationContext, "SERVICES DISCOVERED", Toast.LENGTH_SHORT).show()
                }

                "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                    connected = false
                    Toast.makeText(applicationContext, "Disconnected", Toast.LENGTH_SHORT).show()
                    updateConnectionState(R.string.disconnected)
                    Helper.log(applicationContext, "Connection state : Disconnected", deviceName, deviceType)
                    // Any disconnect ends this screen, whichever button or event caused it;
                    // onDestroy then unbinds.
                    finish()
                }

                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                    Log.d("Bluetooth", "ACTION AVAILABLE")
                    // The value is the hex text that BluetoothLeService made from the notified
                    // bytes; it is logged and shown without decoding.
                    val reponse = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                    Toast.makeText(applicationContext, "ANSWER RECEIVED", Toast.LENGTH_SHORT).show()
                    if(reponse != null) {
                        Helper.log(applicationContext, "Answer received: " + reponse, deviceName, deviceType)
                        updateConnectionState(reponse)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        initFullScreen()
        // Registered only while resumed and removed in onPause, so broadcasts sent while paused
        // are not received here.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
        // When returning with the service already bound, this starts a new connect to the same
        // address, which replaces the shared bluetoothGatt.
        if (bluetoothService != null) {
            bluetoothService!!.connect(deviceAddress)
        }
    }

    fun initFullScreen() {
        // API 30 and later hide the bars through insetsController, while older versions use the
        // deprecated flags. In both cases a swipe shows the bars for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unbinds when bindService reported success, since unbinding a connection that was
        // never bound throws IllegalArgumentException.
        if (bound) unbindService(serviceConnection)
    }

    /**
     * Lists the action strings the receiver's when branches handle; an action not listed here
     * never reaches onReceive.
     */
    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
        return intentFilter
    }
}
