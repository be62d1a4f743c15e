package ins.app.ins_nfc_ble

import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import ins.app.ins_nfc_ble.ble.LogManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

/**
 * FileProvider keeps each authority's roots in a static cache, while Robolectric gives every test
 * a new files dir: forget the roots before a test shares the log.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}
