@file:JvmName("SquiddyActivityKt")

package ins.app.ins_nfc_ble.ble

/**
 * These top-level values outlive the activity. Only onCreate rewrites the device fields, and only
 * the GATT broadcasts in SquiddyActivity flip connected.
 */
internal var connected = false
internal var deviceAddress = ""
internal var deviceName = ""
internal var deviceType = ""
internal var disconnectTxt = ""
