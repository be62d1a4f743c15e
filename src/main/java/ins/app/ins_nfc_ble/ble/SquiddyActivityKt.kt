@file:JvmName("SquiddyActivityKt")

package ins.app.ins_nfc_ble.ble

/**
 * These top-level values outlive the activity and are shared by SquiddyActivity and
 * DefaultActivity. Only their onCreate rewrites the device fields, and only their GATT broadcasts
 * flip connected.
 */
internal var connected = false
internal var deviceAddress = ""
internal var deviceName = ""
internal var deviceType = ""
internal var disconnectTxt = ""
