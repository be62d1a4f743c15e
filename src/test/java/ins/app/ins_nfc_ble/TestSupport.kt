package ins.app.ins_nfc_ble

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import ins.app.ins_nfc_ble.ble.LogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Runs what the main looper holds for the next [millis] of the app's clock. */
fun idle(millis: Long = 3000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits for a background thread of the app, up to 5 s of real time. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out", condition())
}

fun enableNfc() =
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)

fun logLines(): List<String> = LogManager(RuntimeEnvironment.getApplication()).getLogs()

/** Clicks the menu's LogsShare and LogsDownload: the log file reaches a chooser and Downloads. */
fun assertLogSharedAndSaved(activity: Activity, log: String) {
    val shadow = shadowOf(activity)
    // FileProvider keeps each authority's roots in a static cache, while Robolectric gives every
    // test a new files dir: forget the roots first.
    val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (roots.get(null) as MutableMap<*, *>).clear()
    shadow.clickMenuItem(R.id.LogsShare)
    val chooser = shadow.nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals(
        Uri.parse("content://ins.app.ins_nfc_ble.ble.provider/logs/app_logs_ble.txt"),
        chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    )

    val download = ByteArrayOutputStream()
    shadowOf(activity.contentResolver).registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), download
    )
    shadow.clickMenuItem(R.id.LogsDownload)
    assertEquals(log, download.toString())
}
