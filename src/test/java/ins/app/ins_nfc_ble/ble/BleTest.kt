package ins.app.ins_nfc_ble.ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.assertLogSharedAndSaved
import ins.app.ins_nfc_ble.idle
import ins.app.ins_nfc_ble.logLines
import ins.app.ins_nfc_ble.nfc.Helper.byteArrayToHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var shown: ActivityController<*>
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString("fec26ec4-6d71-4442-9f81-55bc21d658d6"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // The app keeps these for the process; each test starts from a fresh one.
        Helper.device_filter_list = mutableListOf()
        Helper.isListed = false
        Helper.isblackList = false
        Helper.addBlackList = false
        connected = false
    }

    private fun scanned(name: String?, address: String, rssi: Int = -50) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, 0L))
    }

    private fun selectDevice(): SelectDeviceActivity {
        val main = Robolectric.buildActivity(MainApp::class.java).setup().get()
        main.findViewById<Button>(R.id.selectBLE).performClick()
        return Robolectric.buildActivity(SelectDeviceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.selectDeviceList).adapter
        return (0 until list.count).map { list.getItem(it).toString() }
    }

    private fun <T : Activity> screen(type: Class<T>, name: String): T {
        val binder = Robolectric.setupService(BluetoothLeService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothLeService::class.java), binder)
        val intent = Intent(app, type)
            .putExtra(SelectDeviceActivity.EXTRA_ADDRESS, "00:11:22:33:44:55")
            .putExtra(SelectDeviceActivity.EXTRA_NAME, name)
            .putExtra(SelectDeviceActivity.EXTRA_TYPE, "Other")
        return Robolectric.buildActivity(type, intent).setup().also { shown = it }.get()
    }

    /** Taps Connect, then lets the device accept the connection with its command service. */
    private fun connect(activity: Activity, connectButton: Int, stateView: Int) {
        activity.findViewById<Button>(connectButton).performClick()
        assertEquals("pending", activity.findViewById<TextView>(stateView).text.toString())
        idle()
        val service = BluetoothGattService(UUID.fromString("4880c12c-fdcb-4077-8920-a450d7f9b907"), 0)
        service.addCharacteristic(characteristic)
        shadowOf(bluetoothGatt).addDiscoverableService(service)
        shadowOf(bluetoothGatt).notifyConnection("00:11:22:33:44:55")
        idle()
        assertEquals("connected", activity.findViewById<TextView>(stateView).text.toString())
    }

    private fun pickListFile(activity: SelectDeviceActivity, content: String): File {
        val file = File(app.filesDir, "devices.txt").apply { writeText(content) }
        activity.findViewById<Button>(R.id.textFile).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return file
    }

    @Test
    fun selectDeviceListsEachNamedDeviceOnceAndOpensItsScreen() {
        scanned("Squiddy-7", "00:11:22:33:44:55")
        scanned("Squiddy-7", "00:11:22:33:44:55", rssi = -60)
        scanned(null, "00:11:22:33:44:56")
        scanned("Tracker", "00:11:22:33:44:57")
        val activity = selectDevice()
        assertEquals(listOf("Squiddy-7\n00:11:22:33:44:55", "Tracker\n00:11:22:33:44:57"), rows(activity).sorted())

        Helper.addBlackList = true
        val list = activity.findViewById<ListView>(R.id.selectDeviceList)
        for (row in rows(activity).indices) {
            shadowOf(list).performItemClick(row)
            val intent = shadowOf(activity).nextStartedActivity
            val squiddy = intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME) == "Squiddy-7"
            assertEquals(if (squiddy) SquiddyActivity::class.java.name else DefaultActivity::class.java.name, intent.component!!.className)
            assertEquals(if (squiddy) "Squiddy" else "Other", intent.getStringExtra(SelectDeviceActivity.EXTRA_TYPE))
            assertEquals(if (squiddy) "00:11:22:33:44:55" else "00:11:22:33:44:57", intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS))
        }
        assertFalse(Helper.addBlackList)
    }

    @Test
    fun missingPermissionsAreAskedForBeforeTheScan() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        scanned("Tracker", "00:11:22:33:44:57")
        val activity = selectDevice()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(REQUEST_PERMISSION, request.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        assertEquals(emptyList<String>(), rows(activity))

        activity.onRequestPermissionsResult(REQUEST_PERMISSION, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("Tracker\n00:11:22:33:44:57"), rows(activity))
    }

    @Test
    fun bluetoothOffGivesAToastAndNoScan() {
        scanned("Tracker", "00:11:22:33:44:57")
        shadowOf(adapter).setEnabled(false)
        val activity = selectDevice()
        assertEquals(activity.getString(R.string.need_bluetooth), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), rows(activity))
    }

    @Test
    fun defaultScreenSendsVersionAndShowsTheNotifiedAnswer() {
        val activity = screen(DefaultActivity::class.java, "Tracker")
        connect(activity, R.id.controlConnectDefault, R.id.connectionStateDefault)
        activity.findViewById<Button>(R.id.controlVersionDefault).performClick()
        assertEquals("01", byteArrayToHexString(shadowOf(bluetoothGatt).latestWrittenBytes))

        shadowOf(bluetoothGatt).gattCallback.onCharacteristicChanged(bluetoothGatt!!, characteristic, byteArrayOf(0x01, 0x2A))
        idle()
        assertEquals("012A", activity.findViewById<TextView>(R.id.answerDefault).text.toString())
        assertEquals("Tracker : Other : Answer received: 012A", logLines().last())
    }

    @Test
    fun squiddyScreenSendsLockAndDisconnectClosesIt() {
        val activity = screen(SquiddyActivity::class.java, "Squiddy-7")
        connect(activity, R.id.controlConnectSquiddy, R.id.connectionStateSquiddy)
        activity.findViewById<Button>(R.id.controlLockSquiddy).performClick()
        assertEquals("020000000000050001420A0A00", byteArrayToHexString(shadowOf(bluetoothGatt).latestWrittenBytes))

        activity.findViewById<Button>(R.id.controlDisconnectSquiddy).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(
            listOf("Squiddy-7 : Other : Disconnecting", "Squiddy-7 : Other : Connection state : Disconnected"),
            logLines().takeLast(2)
        )
        shown.destroy()
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }

    @Test
    fun blackListButtonAddsTheNameAndDisconnects() {
        Helper.isblackList = true
        val activity = screen(DefaultActivity::class.java, "Tracker")
        val blackButton = activity.findViewById<Button>(R.id.controlBlackDefault)
        assertEquals(View.VISIBLE, blackButton.visibility)
        assertEquals(activity.getString(R.string.not_add_to_black_list), activity.findViewById<Button>(R.id.controlDisconnectDefault).text.toString())
        connect(activity, R.id.controlConnectDefault, R.id.connectionStateDefault)

        blackButton.performClick()
        idle()
        assertEquals(listOf("Tracker"), Helper.device_filter_list)
        assertTrue(logLines().contains("Tracker : Other : Device added to black list | Disconnecting"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun listFileLoadsTakesADeviceOnceHidesListedDevicesAndSavesBack() {
        scanned("Tracker", "00:11:22:33:44:57")
        scanned("Sensor", "00:11:22:33:44:58")
        val select = selectDevice()
        val file = pickListFile(select, "Tracker\n")
        assertEquals(select.getString(R.string.selected_loaded), ShadowToast.getTextOfLatestToast())

        val device = screen(DefaultActivity::class.java, "Sensor")
        val add = device.findViewById<Button>(R.id.add_black_default)
        add.performClick()
        add.performClick()
        assertEquals("Device already added to the list", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Tracker", "Sensor"), Helper.device_filter_list)

        select.findViewById<Switch>(R.id.BlackSwitch).isChecked = true
        assertEquals(emptyList<String>(), rows(select))
        select.findViewById<Switch>(R.id.BlackSwitch).isChecked = false
        assertEquals(2, rows(select).size)

        select.findViewById<Button>(R.id.saveListe).performClick()
        assertEquals(select.getString(R.string.uptated_list), ShadowToast.getTextOfLatestToast())
        assertEquals("Tracker\nSensor", file.readText())
    }

    @Test
    fun emptyListFileGivesNoList() {
        val select = selectDevice()
        pickListFile(select, "\n")
        assertEquals(select.getString(R.string.file_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(Helper.isListed)

        select.findViewById<Button>(R.id.saveListe).performClick()
        assertEquals(select.getString(R.string.no_list), ShadowToast.getTextOfLatestToast())
        screen(DefaultActivity::class.java, "Sensor").findViewById<Button>(R.id.add_black_default).performClick()
        assertEquals("No list file has been selected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuSharesAndSavesTheLogAndOpensMainApp() {
        Helper.log(app, "CMD send : 01", "Tracker", "Other")
        val select = selectDevice()
        assertLogSharedAndSaved(select, "Tracker : Other : CMD send : 01")
        shadowOf(select).clickMenuItem(R.id.MainMenu)
        assertEquals(MainApp::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)
    }
}
