/*
 * Keeps a single BLE GATT connection inside a bound service and reports its events to the screens
 * as local broadcasts. initialize must succeed first; otherwise connect returns false. connect
 * opens the GATT and stores it in the package-level bluetoothGatt, which Helper.writeCMD also
 * writes commands through. The callback announces the connection and then starts service
 * discovery. On success it turns on notifications for characteristicUUID and sends each notified
 * value as a hex string in EXTRA_DATA. A disconnect is broadcast and the GATT is closed.
 */
package ins.app.ins_nfc_ble.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ins.app.ins_nfc_ble.nfc.Helper.byteArrayToHexString
import java.util.UUID

/**
 * Replaced by each connect call; Helper.writeCMD sends its commands through whatever handle it
 * holds.
 */
var bluetoothGatt: BluetoothGatt? = null

/**
 * Filled by Helper.writeCMD with the characteristic it looks up before each write.
 */
var characteristic: BluetoothGattCharacteristic? = null

/**
 * Filled by Helper.writeCMD with the service found under serviceUUID.
 */
var service: BluetoothGattService? = null

const val REQUEST_PERMISSION = 90

/**
 * Address given to the latest connect call.
 */
var address_device: String = ""

/**
 * Bound service that holds the GATT connection to one device and tells the screens what happens on
 * it through LocalBroadcastManager, with the actions that their filters name.
 */
@SuppressLint("MissingPermission")
class BluetoothLeService : Service() {
    /**
     * Every client gets this same binder, and getService returns this instance, so clients call
     * the service's methods directly.
     */
    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null

    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Must succeed before connect. It returns false when the system gives no BluetoothManager or
     * adapter, and connect then returns false as well.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        return bluetoothAdapter != null
    }

    fun connect(address: String): Boolean {
        val adapter = bluetoothAdapter ?: return false
        // With autoConnect false, this makes one direct attempt. True only means the attempt
        // started; whether it connected arrives later in gattCallback.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback)
        address_device = address
        return true
    }

    /** Ends the connection; the disconnect callback then closes the GATT and the screen. */
    fun close() {
        bluetoothGatt?.disconnect()
    }

    /**
     * Receivers read EXTRA_DATA as a String, so bytes go out as hex text; without a value the
     * intent carries only the action.
     */
    private fun broadcastUpdate(action: String, value: ByteArray? = null) {
        val intent = Intent(action)
        if (value != null) {
            intent.putExtra(EXTRA_DATA, byteArrayToHexString(value))
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED)
                // Discovery can only start once connected; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED)
                // Closing here is what frees the GATT client, because close() above only requests
                // the disconnect.
                gatt.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // On a failed discovery nothing is broadcast and notifications stay off.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED)
            // If the device lacks the service or characteristic, SERVICES_DISCOVERED has already
            // gone out but notifications are never enabled.
            val notified = gatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID) ?: return
            // This only enables local delivery; the device sends notifications only after
            // ENABLE_NOTIFICATION_VALUE is written to its configuration descriptor.
            gatt.setCharacteristicNotification(notified, true)
            notified.getDescriptor(CLIENT_CONFIG)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
        }

        // Android 13 and later pass the value here, while older versions call the overload below;
        // both send the same broadcast.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, value)
        }

        @Deprecated("Called before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.value)
        }
    }

    companion object {
        /**
         * DefaultActivity matches these exact strings as literals in its filter and receiver, so
         * renaming one silently stops that event.
         */
        const val ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA"

        /** The standard Client Characteristic Configuration descriptor. */
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
