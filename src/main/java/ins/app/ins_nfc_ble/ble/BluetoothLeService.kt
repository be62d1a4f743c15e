package ins.app.ins_nfc_ble.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

/**
 * Top-level shared state: Helper.writeCMD reads bluetoothGatt and overwrites service and
 * characteristic.
 */
var bluetoothGatt: BluetoothGatt? = null

var characteristic: BluetoothGattCharacteristic? = null

var service: BluetoothGattService? = null

const val REQUEST_PERMISSION = 90

var address_device: String = ""
