/*
 * Runs the supervisor screen, which stages a lock, unlock or supervisor-lock command for a
 * 4-character user ID and delivers it to an NfcV padlock tag. Foreground dispatch sends tag
 * intents to onNewIntent. With no command staged, it reads the tag's status, serial and mode, then
 * starts a background thread that polls the tag every 200 ms and sends the command once a button
 * sets ready. With a command already staged, it sends the command at once. Sending goes through
 * simple or crypt, chosen by the tag's mode bit. Both read the answer back through delayed
 * main-looper callbacks that show and log it. The flags ready and tagActive, and the fields
 * pendingCMD, cmd_payload, first_response and new_response, are shared by the UI thread, the
 * polling thread and those callbacks.
 */
package ins.app.ins_nfc_ble.nfc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText

import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.ble.LogManager

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kotlin.jvm.internal.Ref

class SupervisorActivity : AppCompatActivity() {
    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var display_main : LinearLayout
    private lateinit var cancel : Button
    private lateinit var progressBar : LinearLayout

    /**
     * True while a command waits in pendingCMD for a tag. The three command buttons set it;
     * Cancel, simple, crypt and the send failure handlers clear it. The polling loop and the ready
     * branch of onNewIntent send only while it is true.
     */
    var ready = false

    /**
     * Keeps the polling thread's loop running. It is set when onNewIntent opens a connection and
     * cleared when a poll fails or the activity is destroyed.
     */
    private var tagActive = false
    private var user_ready = false
    /**
     * Holds SIMPLE_MODE or ENCRYPTION_MODE, taken from the mode bit of the last tag read. It
     * chooses between simple and crypt when a command is sent.
     */
    private var mode = 0
    /**
     * Background loop that polls the tag while it stays in range. Its own lost-connection handler
     * interrupts it.
     */
    private var nfcThread: Thread? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu_nfc, menu)
        return true
    }

    /**
     * Each navigation entry starts its target activity and finishes this one, so onPause turns
     * foreground dispatch off. The Supervisor, share and download entries stay on this screen and
     * re-apply full-screen mode.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.MainMenu -> {
                // Navigate to the main app
                val intent = Intent(this, MainApp::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.Simple -> {
                // Navigate to the NormalActivity
                val intent = Intent(this, NormalActivity::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.Supervisor -> {
                // Already on this screen
                initFullScreen()
                true
            }
            R.id.LogsView -> {
                // View logs
                val intent = Intent(this, Logs::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.LogsShare -> {
                // Share the logs
                initFullScreen()
                val logManager = LogManager(this)
                logManager.shareLogFile()
                true
            }
            R.id.LogsDownload -> {
                // Save the logs to Downloads
                initFullScreen()
                val logManager = LogManager(this)
                logManager.saveLogFileToDownloads()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hex string of the staged command. crypt cuts its first 8 digits off before use; simple,
     * Cancel and the failure handlers clear it.
     */
    var pendingCMD: String = ""
    private var user = ""
    /**
     * User ID copied when a button stages a command, then passed to Helper_val.log with each
     * answer.
     */
    var idUser = ""

    /**
     * Hex answers from the tag. Both are set to the same value when an answer is read, and the
     * repeat-read code posts its runnables only while the two still match.
     */
    var first_response : String = ""
    var new_response : String = ""
    /**
     * Wires the user-ID field and the command buttons. Nothing is sent here: the buttons only
     * stage a command, which onNewIntent or the polling loop delivers when a tag is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supervisor)

        val toolbar: Toolbar = findViewById(R.id.toolbarSupervisor)
        setSupportActionBar(toolbar)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        display_main = findViewById(R.id.main_displaySupervisor)
        progressBar = findViewById(R.id.loadingSupervisor)
        cancel = findViewById(R.id.CancelSupervisor)


        val userID = findViewById<TextInputEditText>(R.id.userID)

        userID.filters = arrayOf(Helper.HexadecimalInputFilter())

        userID.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Any edit stores the text and re-arms user_ready, including the setText in the button
            // handlers. So right after a command is staged, resetting the field fills user with
            // the R.string.userID text.
            override fun afterTextChanged(s: Editable?) {
                // Store the entered user ID
                user = userID.text.toString()
                user_ready = true
            }
        })




        val lock: Button = findViewById(R.id.LockSupervisor)
        lock.setOnClickListener {

            // A command is staged only for exactly 4 characters entered after an edit. ready makes
            // the next tag contact, or the running polling loop, send pendingCMD. showLoading
            // swaps the form for the progress view and its Cancel button.
            if ( (user.length == 4) && (user_ready) ){
                user_ready = false
                // With a 4-digit user this string is 26 hex digits, i.e. 13 bytes, so the
                // simple-mode frame gets length byte 0c (13 - 1).
                pendingCMD = "34FF${user}EEEEEEEE42FFFFFFFF"
                idUser = user
                // cmd_payload keeps the full command for logging, because crypt trims pendingCMD
                // and simple clears it before the answer arrives.
                cmd_payload = pendingCMD
                userID.setText(getString(R.string.userID))
                ready = true
                showLoading(true)
            }
            else{
                Toast.makeText(this, "Enter a valid UserID", Toast.LENGTH_SHORT).show()
            }
        }

        val unlock: Button = findViewById(R.id.UnlockSupervisor)
        unlock.setOnClickListener {

            if ( (user.length == 4) && (user_ready) ){
                user_ready = false
                // 30 hex digits, i.e. 15 bytes, giving length byte 0e in simple mode. crypt drops
                // the leading 8 digits before encrypting.
                pendingCMD = "35FF${user}EEEEEEEE40FFFFFFFF0000"
                idUser = user
                cmd_payload = pendingCMD
                userID.setText(getString(R.string.userID))
                ready = true
                showLoading(true)
            }
            else{
                Toast.makeText(this, "Enter a valid UserID", Toast.LENGTH_SHORT).show()
            }
        }

        val supervisorLock: Button = findViewById(R.id.SupervisorLock)
        supervisorLock.setOnClickListener {

            if ( (user.length == 4) && (user_ready) ){
                user_ready = false
                // Same 26-digit layout as the lock command; only the byte after the EEEEEEEE block
                // differs (43 instead of 42).
                pendingCMD = "34FF${user}EEEEEEEE43FFFFFFFF"
                idUser = user
                cmd_payload = pendingCMD
                userID.setText(getString(R.string.userID))
                ready = true
                showLoading(true)
            }
            else{
                Toast.makeText(this, "Enter a valid UserID", Toast.LENGTH_SHORT).show()
            }
        }

        //Cancel the pending command
        cancel.setOnClickListener {
            // Clearing ready stops the polling loop and the ready branch of onNewIntent from
            // sending. Delayed reads already scheduled by simple or crypt still run.
            ready = false
            pendingCMD = ""
            showLoading(false)
        }


        val rootView = findViewById<View>(R.id.linearLayoutSupervisor)
        // Touching outside the field hides the keyboard and drops focus. Returning false leaves
        // the touch unconsumed.
        rootView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideKeyboard()
                rootView.clearFocus()
                v.performClick()
            }
            false
        }

        // From API 33 back presses go through this dispatcher callback. Older versions rely on
        // onBackPressed, which then calls back() itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.onBackPressedDispatcher.addCallback(this) {
                back()
            }
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    /**
     * Touches views, so callers on the polling thread wrap it in runOnUiThread.
     */
    internal fun showLoading(isLoading: Boolean) {
        hideKeyboard()
        display_main.visibility = if (isLoading) View.GONE else View.VISIBLE
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        cancel.visibility = if (isLoading) View.VISIBLE else View.GONE
    }


    /**
     * Compared with the mode field when a command is sent. The tag's mode bit 0x02 selects
     * ENCRYPTION_MODE, and a clear bit selects SIMPLE_MODE.
     */
    private val SIMPLE_MODE = Helper_val.SIMPLE_MODE
    private val ENCRYPTION_MODE = Helper_val.ENCRYPTION_MODE

    //New tag discover
    override fun onNewIntent(intent: Intent) {
        //Read the TAG SN

        //Status request of the padlock
        val readingMode : String = "02AD020D"

        // First contact with no command staged. It reads status, serial and mode, then keeps the
        // link open with a polling thread, so a command staged later is sent while the padlock
        // stays on the phone. The ready block below handles a tag presented after the command was
        // staged.
        if (!ready) {
            super.onNewIntent(intent)

            var cmd : ByteArray = ByteArray(0)

            // Only ACTION_TAG_DISCOVERED intents are processed. From API 33 the tag extra is read
            // through the typed getParcelableExtra.
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tag : Tag? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
                }
                else{
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                }

            val id = tag?.id
            val hexId = id?.let { Helper.byteArrayToHexString(it) }

                val payload: String

                // NfcV.get returns null for tags without NfcV technology, and such an intent is
                // ignored.
                val nfcV = NfcV.get(tag)

                if (nfcV != null) {
                    try {
                        // Connect to the NfcV tag

                        if(!nfcV.isConnected){
                            // tagActive arms the polling loop started below.
                            nfcV.connect()
                            tagActive = true
                        }

                        if (nfcV.isConnected) {
                            var response = ByteArray(0)

                            cmd = Helper.hexStringToByteArray(readingMode)

                            response = nfcV.transceive(cmd)
                            var state = Helper.byteArrayToHexString(response)
                            // Keeps the fourth hex digit, i.e. the low nibble of the second
                            // response byte; a response starting 0003 gives "3". Only "3"
                            // continues; any other value closes the link.
                            state = state.substring(3, 4)
                            if (state == "3") {
                                // Get the memory address, command 02 AB 02

                                cmd = Helper.hexStringToByteArray("02AB02")

                                response = nfcV.transceive(cmd)
                                var adress = Helper.byteArrayToHexString(response)
                                // Second response byte as two hex digits, appended to the read
                                // command below; a reply 00 05 gives "05".
                                adress = adress.substring(2, 4)

                                // Read the memory at this address to get the SN

                                cmd = Helper.hexStringToByteArray("02AC0200" + adress)

                                response = nfcV.transceive(cmd)
                                val txt_sn : TextView = findViewById<TextView>(R.id.SNSupervisor)
                                // Hex digits 4 to 11 are the third to sixth bytes of the read.
                                // They are shown as the serial and kept in sn for logging.
                                txt_sn.text = "Padlock SN : " + Helper.byteArrayToHexString(response).substring(4, 12)
                                sn = Helper.byteArrayToHexString(response).substring(4, 12)

                                //Mode
                                payload = Helper.byteArrayToHexString(response)
                                // Seventh byte masked with 0x02: 03 gives 2, so Encrypted; 01
                                // gives 0, so Simple.
                                val info_mode = payload.substring(12, 14).toInt(16) and 0x02
                                val text_mode: String

                                if (info_mode != 0){
                                    //Encrypted mode
                                    text_mode = "Encrypted"
                                    mode = ENCRYPTION_MODE
                                }
                                else{
                                    //Simple mode
                                    text_mode = "Simple"
                                    mode = SIMPLE_MODE
                                }
                                val txt_mode : TextView = findViewById<TextView>(R.id.ModeSupervisor)
                                txt_mode.text = "Mode : " + text_mode

                                // Polls the status every 200 ms to keep the link open. When a
                                // button sets ready, it sends pendingCMD in the current mode. It
                                // runs off the main thread, so UI updates go through
                                // runOnUiThread.
                                nfcThread = Thread {
                                    while (tagActive && nfcV.isConnected) {
                                        try {
                                            // Poll the padlock status
                                            cmd = Helper.hexStringToByteArray(readingMode)
                                            response = nfcV.transceive(cmd)

                                            // ready is read on every pass, so a command staged
                                            // while the padlock rests on the phone is sent within
                                            // about 200 ms.
                                            if (ready) {
                                                try {
                                                    if (!nfcV.isConnected) {
                                                        nfcV.connect()
                                                    }
                                                    if (nfcV.isConnected) {

                                                        if (mode == SIMPLE_MODE) {
                                                            // The frame is 02AA02, then a length byte equal to
                                                            // the command's byte count minus one as two hex
                                                            // digits, then the command; 13 bytes give 0c. This
                                                            // assumes pendingCMD has 1 to 256 bytes, so the
                                                            // length stays two digits.
                                                            val size = pendingCMD.length / 2
                                                            var hexsize = (size - 1).toString(16)
                                                            if (hexsize.length < 2) {
                                                                hexsize = "0" + hexsize
                                                            }
                                                            cmd = Helper.hexStringToByteArray("02AA02" + hexsize + pendingCMD)
                                                            response = nfcV.transceive(cmd)


                                                            // simple schedules the answer reads on the main
                                                            // looper and clears ready and pendingCMD before
                                                            // returning, so the next pass does not resend.
                                                            simple(nfcV)


                                                        }
                                                        else if (mode == ENCRYPTION_MODE) {
                                                            // crypt closes the link after its first exchange, so
                                                            // this loop's isConnected test fails. The thread
                                                            // then leaves the loop and closes nfcV, while the
                                                            // rest of the encrypted exchange reconnects from
                                                            // main-looper callbacks.
                                                            crypt(nfcV)
                                                        }
                                                    }
                                                } catch (e: TagLostException) {
                                                    ready = false
                                                    pendingCMD = ""
                                                    runOnUiThread { showLoading(false) }
                                                    Log.d("DEBUG", "ELOIGNE")
                                                } catch (e: IOException) {
                                                    ready = false
                                                    pendingCMD = ""
                                                    runOnUiThread { showLoading(false) }
                                                } catch (e: InvocationTargetException) {
                                                    ready = false
                                                    pendingCMD = ""
                                                    runOnUiThread { showLoading(false) }
                                                    Log.d("DEBUG", "TARGET")
                                                }
                                            }

                                            // Wait 0.2 seconds
                                            Thread.sleep(200)

                                        } catch (e: IOException ) {
                                            // Exit loop when tag is not connected anymore
                                            runOnUiThread {
                                                // A failed poll means the tag is gone. The handler
                                                // resets the serial and mode labels, clears
                                                // tagActive and leaves the loop, which then closes
                                                // nfcV. ready is not touched, so a staged command
                                                // waits for the next tag.
                                                Toast.makeText(this, "Lost connection", Toast.LENGTH_SHORT).show()
                                                var txt_sn : TextView = findViewById<TextView>(R.id.SNSupervisor)
                                                txt_sn.text = getString(R.string.padlock_sn)

                                                txt_sn = findViewById<TextView>(R.id.ModeSupervisor)
                                                txt_sn.text = getString(R.string.padlock_mode)
                                                nfcThread?.interrupt()
                                                tagActive = false

                                            }
                                            break
                                        } catch (e: InterruptedException) {
                                            // Reached when the sleep is interrupted, and handled
                                            // the same way as a lost link.
                                            runOnUiThread {
                                                Toast.makeText(this, "Lost connection", Toast.LENGTH_SHORT).show()
                                                var txt_sn : TextView = findViewById<TextView>(R.id.SNSupervisor)
                                                txt_sn.text = getString(R.string.padlock_sn)

                                                txt_sn = findViewById<TextView>(R.id.ModeSupervisor)
                                                txt_sn.text = getString(R.string.padlock_mode)
                                                nfcThread?.interrupt()
                                                tagActive = false
                                            }
                                            break
                                        }
                                    }
                                    // Close the NfcV connection
                                    nfcV.close()
                                }

                                // Start the NFC thread
                                nfcThread?.start()

                            } else {
                                // A status digit other than 3 means no serial is read and no
                                // polling thread starts.
                                nfcV.close()
                            }
                        }

                    } catch (e: IOException) {
                        // Handle communication errors
                        nfcV.close()

                        // Errors in the first exchange, before any thread starts, close the tag
                        // and reset the staged state on the main thread.
                        ready = false
                        pendingCMD = ""
                        showLoading(false)

                        Log.d("DEBUG", "IOException")

                    }
                }


            }
        }

        // A command was staged before the tag came near. This block reads status, serial and mode
        // again, sends at once and closes the tag, with no polling thread.
        if (ready) {
            super.onNewIntent(intent)

            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tag : Tag? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
                }
                else{
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                }

                val id = tag?.id
                val hexId = id?.let { Helper.byteArrayToHexString(it) }


                val nfcV = NfcV.get(tag)
                if (nfcV != null) {
                    try {
                        // Connect to the NfcV tag
                        if (!nfcV.isConnected) {
                            nfcV.connect()
                        }
                        if (nfcV.isConnected) {

                            var response = ByteArray(0)

                            //Status request of the padlock
                            var cmd: ByteArray = Helper.hexStringToByteArray(readingMode)
                            response = nfcV.transceive(cmd)
                            var state = Helper.byteArrayToHexString(response)
                            state = state.substring(3, 4)

                            // Nothing is sent unless the status digit is 3; the tag is still
                            // closed below.
                            if (state == "3") {
                                /** <---------------     Recover Padlock SN     ----------------->  **/

                                // Get the memory address, command 02 AB 02
                                cmd = Helper.hexStringToByteArray("02AB02")
                                response = nfcV.transceive(cmd)

                                var adress = Helper.byteArrayToHexString(response)
                                // Keep the second byte (address)
                                adress = adress.substring(2, 4)

                                // Read the memory at this address to get the SN
                                cmd = Helper.hexStringToByteArray("02AC0200" + adress)
                                response = nfcV.transceive(cmd)
                                val txt_sn = findViewById<TextView>(R.id.SNSupervisor)
                                txt_sn.text = "Padlock SN : " + Helper.byteArrayToHexString(response).substring(4, 12)
                                sn = Helper.byteArrayToHexString(response).substring(4, 12)

                                //Mode
                                val payload = Helper.byteArrayToHexString(response)
                                val info_mode = payload.substring(12, 14).toInt(16) and 0x02
                                val text_mode: String

                                if (info_mode != 0){
                                    //Encrypted mode
                                    text_mode = "Encrypted"
                                    mode = ENCRYPTION_MODE
                                }
                                else{
                                    //Simple mode
                                    text_mode = "Simple"
                                    mode = SIMPLE_MODE
                                }
                                val txt_mode : TextView = findViewById<TextView>(R.id.ModeSupervisor)
                                txt_mode.text = "Mode : " + text_mode


                                /** <---------------     Send the command     ----------------->  **/

                                //Mode normal commands
                                if (mode == SIMPLE_MODE) {
                                    // Same frame as in the polling loop; the 15-byte unlock
                                    // command gets length byte 0e.
                                    val size = pendingCMD.length / 2
                                    var hexsize = (size - 1).toString(16)
                                    if (hexsize.length < 2) {
                                        hexsize = "0" + hexsize
                                    }
                                    cmd = Helper.hexStringToByteArray("02AA02" + hexsize + pendingCMD)
                                    response = nfcV.transceive(cmd)

                                    // On the main thread, simple's runOnUiThread runs at once. The
                                    // close below happens before its delayed reads, which
                                    // reconnect the tag themselves.
                                    simple(nfcV)
                                }
                                else if (mode == ENCRYPTION_MODE){
                                    crypt(nfcV)
                                }
                            }
                            // Close the NfcV connection
                            nfcV.close()
                        }

                    } catch (e: TagLostException) {
                        // Handle lost connection or tag not present
                        nfcV.close()
                        // Every handler here closes the tag and clears the staged command, so a
                        // failed send has to be staged again from the buttons.
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                        Log.d("DEBUG", "ELOIGNE")
                    } catch (e: IOException) {
                        // Handle IO exceptions
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    } catch (e: InvocationTargetException) {
                        // Handle invocation errors
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                        Log.d("DEBUG", "TARGET")
                    }
                }
            }
        }

    }

    /**
     * Foreground dispatch sends tag intents to this activity while it is visible.
     * FLAG_ACTIVITY_SINGLE_TOP delivers them to onNewIntent on this instance, and FLAG_MUTABLE
     * lets the system add the tag extra.
     */
    override fun onResume() {
        super.onResume()

        initFullScreen()

        val adapter = NfcAdapter.getDefaultAdapter(this)

        val pendingIntent = PendingIntent.getActivity(this, 0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)

        val filters = arrayOf(
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        )

        adapter.enableForegroundDispatch(this, pendingIntent, filters, null)
    }

    /**
     * Hides the status and navigation bars, with WindowInsetsController from API 30 and with the
     * deprecated immersive-sticky flags before that. Swiping shows the bars temporarily.
     */
    fun initFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = window.insetsController
            windowInsetsController?.hide(android.view.WindowInsets.Type.statusBars() or android.view.WindowInsets.Type.navigationBars())
            windowInsetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Pairs with onResume, so dispatch is off whenever the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()

        val adapter = NfcAdapter.getDefaultAdapter(this)
        adapter.disableForegroundDispatch(this)
    }

    /**
     * The polling loop checks the flag before each poll, then leaves and closes its nfcV.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Ends the keep-alive thread of a padlock that is still on the phone
        tagActive = false
    }

    /**
     * Opens NormalActivity and finishes this screen.
     */
    fun back(){
        val intent = Intent(this, NormalActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * back() is called here only below API 33; from API 33 the callback registered in onCreate
     * calls it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            back()
        }
    }

    /**
     * Key and IV shared by every encryptOFB and decryptOFB call in the encrypted exchange.
     */
    val key: ByteArray = Helper_val.key
    val iv: ByteArray = Helper_val.iv

    /**
     * Last answer shown and logged. Simple mode drops the leading byte; encrypted mode drops the
     * first 8 and last 4 decrypted hex digits.
     */
    var payload = ""
    /**
     * Full staged command, kept for Helper_val.log after pendingCMD is trimmed or cleared.
     */
    private var cmd_payload = ""

    /**
     * Serial read from the last tag, used when logging.
     */
    var sn = ""

    /**
     * Reads the answer after a simple-mode send. After 50 ms it fetches the memory address, reads
     * that memory, shows and logs the answer, and sets first_response and new_response. After 2 s
     * it posts SupervisorActivitySimpleRunnable, unless the answer ends in 00. Both reads run on
     * the main looper, and ready and pendingCMD are cleared at once so the sender does not repeat
     * the command.
     */
    fun simple(nfcV : NfcV){
        var response = ByteArray(0)
        var cmd = ByteArray(0)

        var data = ""

        val mainHandler = Handler(Looper.getMainLooper())

        // Explicit reference for the anonymous Runnable object below, where this would mean the
        // object itself.
        var activity : SupervisorActivity = this

        mainHandler.postDelayed(Runnable {
            try {
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }
                if (nfcV.isConnected) {

                    //Adress mem
                    cmd = Helper.hexStringToByteArray("02AB02")
                    response = nfcV.transceive(cmd)
                    data = Helper.byteArrayToHexString(response)
                    // The second reply byte is the address to read, as in onNewIntent.
                    data = data.substring(2, 4)

                    //Read mem
                    cmd = Helper.hexStringToByteArray("02AC0200" + data)
                    response = nfcV.transceive(cmd)

                    // substring(2, size*2) drops the first response byte; a 9-byte reply yields
                    // its last 8 bytes as 16 hex digits.
                    Log.d("AFTER 0.05s", Helper.byteArrayToHexString(response).substring(2, response.size * 2))

                    val txt = findViewById<TextView>(R.id.AnswerSupervisor)
                    txt.text = "Réponse du tag : " + Helper.byteArrayToHexString(response).substring(2, response.size * 2)
                    activity.payload = Helper.byteArrayToHexString(response).substring(2, response.size * 2)
                    Helper_val.log(
                        applicationContext,
                        activity.sn, activity.payload, activity.cmd_payload, false, idUser
                    )
                    //First response
                    activity.first_response = Helper.byteArrayToHexString(response).substring(2, response.size * 2)

                    //New response
                    activity.new_response = activity.first_response
                }
            } catch (e: IOException) {
                // The padlock was removed: runnable2, 2 s later, ends the exchange
            }
        }, 50)

        // Runs 2 s after the send. If the padlock was removed meanwhile, the reconnect fails, the
        // staged state is cleared and a message says the answer is incomplete.
        val runnable2 = object : Runnable {
            override fun run() {
                if (!nfcV.isConnected) {
                    try {
                        nfcV.connect()
                    }
                    catch (e: IOException) {
                        activity.ready = false
                        activity.pendingCMD = ""
                        Toast.makeText(activity, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                    }
                }
                if (nfcV.isConnected) {
                    // antiStop starts at 0, so the < 30 test passes for this first post. The
                    // runnable gets the same IntRef and fresh Ref holders for its own exchange.
                    val antiStop = Ref.IntRef()
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = SupervisorActivitySimpleRunnable(antiStop, Ref.ObjectRef(), Ref.ObjectRef(), nfcV, Ref.ObjectRef(), activity, handler)
                    if (antiStop.element < 30 && activity.first_response == activity.new_response) {
                        // A first answer whose last byte is 00 gets no further reads.
                        if (activity.first_response.takeLast(2) != "00") {
                            handler.post(runnable)
                        }
                    }
                }
            }
        }
        // Read the answer again after 2 s
        mainHandler.postDelayed(runnable2, 2000)

        // Cleared before the delayed reads run, which is why they log cmd_payload rather than
        // pendingCMD.
        ready = false
        pendingCMD = ""

        runOnUiThread {
            showLoading(false)
        }
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Starts an encrypted send. It encrypts a fixed request plus CRC, writes it and closes the
     * tag. 50 ms later cryptStep reconnects, decrypts the reply, and sends the real command
     * prefixed with 8 hex digits taken from it. The Ref holders are created here so the delayed
     * steps and the runnables they post share the same buffers.
     */
    fun crypt (nfcV : NfcV){
        val response = Ref.ObjectRef<ByteArray>()
        val cmd = Ref.ObjectRef<ByteArray>()

        val data = Ref.ObjectRef<String>()
        val format = Ref.ObjectRef<String>()

        val encrypted = Ref.ObjectRef<ByteArray>()
        val decrypted = Ref.ObjectRef<ByteArray>()

        val ssid = Ref.ObjectRef<String>()
        val crcCMD = Ref.ObjectRef<String>()
        val preCMD = Ref.ObjectRef<String>()
        val encCMD = Ref.ObjectRef<ByteArray>()

        val sizeCMD = Ref.IntRef()
        val hexsize = Ref.ObjectRef<String>()

        // Drops the first 8 hex digits, e.g. 34FF plus the user ID, leaving EEEEEEEE42FFFFFFFF for
        // a lock command. cryptStep prefixes the rest with the 8 digits it reads back.
        pendingCMD = pendingCMD.substring(8)

        //Step init write CMD
        var cmd_ssid = "0000000039"
        // The CRC is appended before encryption. The frame below hard-codes length byte 06, which
        // fits a 7-byte plaintext (7 - 1).
        cmd_ssid += Helper.calculateCrcCciiiXmodem(cmd_ssid)
        val cmdCRC = Helper.hexStringToByteArray(cmd_ssid)
        encrypted.element = Helper_val.encryptOFB(cmdCRC, key, iv)

        // The ciphertext is cut to the plaintext's length in hex digits so it matches that length
        // byte.
        var getSSID = "02AA0206" + Helper.byteArrayToHexString(encrypted.element).substring(0, cmdCRC.size*2)
        cmd.element = Helper.hexStringToByteArray(getSSID)
        response.element = nfcV.transceive(cmd.element)

        // Closing here makes cryptStep, 50 ms later on the main looper, start with a fresh
        // connect. The polling loop also exits when it sees the link closed.
        nfcV.close()

        Handler(Looper.getMainLooper()).postDelayed({

            try {
                cryptStep(nfcV, cmd, response, data, format, decrypted, ssid, crcCMD, preCMD, encCMD, sizeCMD, hexsize, encrypted)
            } catch (e: IOException) {
                // A reconnect or read failure in cryptStep, such as a padlock pulled away, only
                // shows a message. ready was already cleared below, and pendingCMD stays set.
                Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
            }

        }, 50)

        // ready is cleared before the delayed steps run, so the polling loop does not send again.
        // pendingCMD is kept because cryptStep still needs it.
        ready = false
        runOnUiThread {
            showLoading(false)
        }
    }

    /**
     * Reads the reply to crypt's request, decrypts it and builds ssid + pendingCMD + CRC. It
     * encrypts that into a 02AA02 frame and sends it, then posts the 50 ms answer read and the 2 s
     * repeat read. It throws IOException when the tag cannot be reached.
     */
    private fun cryptStep(
        nfcV: NfcV,
        cmd: Ref.ObjectRef<ByteArray>,
        response: Ref.ObjectRef<ByteArray>,
        data: Ref.ObjectRef<String>,
        format: Ref.ObjectRef<String>,
        decrypted: Ref.ObjectRef<ByteArray>,
        ssid: Ref.ObjectRef<String>,
        crcCMD: Ref.ObjectRef<String>,
        preCMD: Ref.ObjectRef<String>,
        encCMD: Ref.ObjectRef<ByteArray>,
        sizeCMD: Ref.IntRef,
        hexsize: Ref.ObjectRef<String>,
        encrypted: Ref.ObjectRef<ByteArray>
    ) {
        if (!nfcV.isConnected) {
            nfcV.connect()
        }

        if (nfcV.isConnected) {

            //Step 1 get adress mem
            cmd.element = Helper.hexStringToByteArray("02AB02")
            response.element = nfcV.transceive(cmd.element)

            data.element = Helper.byteArrayToHexString(response.element)
            // Second reply byte, used as the memory address as in simple.
            data.element = data.element.substring(2, 4)

            cmd.element = Helper.hexStringToByteArray("02AC0200" + data.element)
            response.element = nfcV.transceive(cmd.element)

            //Step 2, decrypt the answer
            format.element = Helper.byteArrayToHexString(response.element)
                .substring(2, response.element.size * 2)

            // format has dropped the first reply byte, and the rest is decrypted with the shared
            // key and IV.
            decrypted.element = Helper_val.decryptOFB(Helper.hexStringToByteArray(format.element), key, iv)

            // Fall back to an empty SSID when the answer is too short
            if (Helper.byteArrayToHexString(decrypted.element).length >= 16) {
                // ssid is hex digits 8 to 15 of the decrypted reply, i.e. its fifth to eighth
                // bytes.
                ssid.element =
                    Helper.byteArrayToHexString(decrypted.element).substring(8, 16)
            } else {
                ssid.element = "00000000"
            }


            // The CRC covers ssid and the trimmed command together and is appended after them.
            crcCMD.element = Helper.calculateCrcCciiiXmodem(ssid.element + pendingCMD)
            preCMD.element = ssid.element + pendingCMD + crcCMD.element
            //Command to encrypt
            encCMD.element = Helper.hexStringToByteArray(preCMD.element)
            //Calculate size command
            sizeCMD.element = preCMD.element.length / 2
            // The length byte is the byte count minus one; a 30-digit preCMD gives 15 bytes and
            // 0e.
            hexsize.element = (sizeCMD.element - 1).toString(16)
            if (hexsize.element.length < 2) {
                hexsize.element = "0" + hexsize.element
            }
            encrypted.element = Helper_val.encryptOFB(encCMD.element, key, iv)

            // The ciphertext is cut to the plaintext's hex length so the frame matches its length
            // byte.
            val getSSID = "02AA02" + hexsize.element + Helper.byteArrayToHexString(encrypted.element).substring(0, sizeCMD.element*2)
            cmd.element = Helper.hexStringToByteArray(getSSID)

            response.element = nfcV.transceive(cmd.element)

            // The 50 ms runnable shares this step's Ref holders. The 2 s one below gets fresh
            // holders and an IntRef starting at 0 for its own exchange.
            Handler(Looper.getMainLooper()).postDelayed(SupervisorActivityTagExchangeRunnable(nfcV, cmd, response, data, format, decrypted, this), 50)


            Handler(Looper.getMainLooper()).postDelayed(SupervisorActivityTagExchangeWithCounterRunnable(nfcV, cmd, response, data, format, decrypted, this, Ref.ObjectRef<ByteArray>(), Ref.ObjectRef<ByteArray>(), Ref.ObjectRef<String>(), Ref.ObjectRef<String>(), Ref.IntRef(), Ref.ObjectRef<ByteArray>(), Ref.ObjectRef<ByteArray>()), 2000)
        }
    }

    /**
     * Reads the padlock's encrypted answer. It drops the first reply byte, decrypts the rest,
     * removes the first 8 hex digits when the result is longer than that, and hides the last 4
     * from display and log. It sets first_response and new_response to the value before the last 4
     * digits are hidden. It throws IOException when the tag is gone; runTagExchange swallows it.
     */
    private fun cryptAnswer(
        nfcV: NfcV,
        cmd: Ref.ObjectRef<ByteArray>,
        response: Ref.ObjectRef<ByteArray>,
        data: Ref.ObjectRef<String>,
        format: Ref.ObjectRef<String>,
        decrypted: Ref.ObjectRef<ByteArray>
    ) {
        if (!nfcV.isConnected) {
            nfcV.connect()
        }
        if (nfcV.isConnected) {

            //Step 1 get adress mem
            cmd.element = Helper.hexStringToByteArray("02AB02")
            response.element = nfcV.transceive(cmd.element)

            data.element = Helper.byteArrayToHexString(response.element)
            data.element = data.element.substring(2, 4)
            Log.d("AFTER 0.05s", data.element)

            cmd.element = Helper.hexStringToByteArray("02AC0200" + data.element)
            response.element = nfcV.transceive(cmd.element)

            //Step 2, decrypt the answer
            format.element = Helper.byteArrayToHexString(response.element)
                .substring(2, response.element.size * 2)

            decrypted.element = Helper_val.decryptOFB(Helper.hexStringToByteArray(format.element), key, iv)

            format.element =
                Helper.byteArrayToHexString(decrypted.element)

            // Results of 8 hex digits or fewer are kept whole.
            if(format.element.length > 8){
                format.element = format.element.substring(8, format.element.length)

            }
            Log.d("AFTER 0.05s", format.element)

            val txt = findViewById<TextView>(R.id.AnswerSupervisor)
            // A 20-digit decrypted value loses 8 leading and 4 trailing digits, leaving 8 shown.
            txt.text = "Réponse du tag : " + format.element.dropLast(4)
            payload = format.element.dropLast(4)

            // Differs from simple's log call only in the boolean, which is true here.
            Helper_val.log(
                applicationContext,
                sn, payload, cmd_payload, true, idUser
            )

            //First response
            first_response = format.element

            //New response
            new_response = first_response

        }
    }


    /**
     * Companion members can call the private cryptAnswer, so these functions give callers outside
     * the class access to that step.
     */
    companion object {
        /**
         * cryptStep's 50 ms read of the padlock's first answer.
         */
        fun runTagExchange(
            nfcV: NfcV,
            cmd: Ref.ObjectRef<ByteArray>,
            response: Ref.ObjectRef<ByteArray>,
            data: Ref.ObjectRef<String>,
            format: Ref.ObjectRef<String>,
            decrypted: Ref.ObjectRef<ByteArray>,
            activity: SupervisorActivity
        ) {
            // On failure, first_response and new_response keep their earlier values.
            try {
                activity.cryptAnswer(nfcV, cmd, response, data, format, decrypted)
            } catch (e: IOException) {
                // The padlock was removed: runTagExchangeWithCounter, 2 s later, ends the exchange
            }
        }

        /**
         * cryptStep's 2 s block: polls the final answer with SupervisorActivityCryptRunnable, whose
         * refs are cmd2, response2, data2, format2, decrypted2 and antiStop.
         */
        fun runTagExchangeWithCounter(
            nfcV: NfcV,
            cmd: Ref.ObjectRef<ByteArray>,
            response: Ref.ObjectRef<ByteArray>,
            data: Ref.ObjectRef<String>,
            format: Ref.ObjectRef<String>,
            decrypted: Ref.ObjectRef<ByteArray>,
            activity: SupervisorActivity,
            cmd2: Ref.ObjectRef<ByteArray>,
            response2: Ref.ObjectRef<ByteArray>,
            data2: Ref.ObjectRef<String>,
            format2: Ref.ObjectRef<String>,
            antiStop: Ref.IntRef,
            decrypted2: Ref.ObjectRef<ByteArray>,
            decrypted3: Ref.ObjectRef<ByteArray>
        ) {
            with(activity) {
                // Reconnecting fails when the padlock was removed during the 2 s wait. The tag is
                // then closed, the staged command cleared and the form restored.
                if (!nfcV.isConnected) {
                    try {
                        nfcV.connect()
                    } catch (e: IOException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                        Toast.makeText(this, "You removed the padlock too early to read the full answer.", Toast.LENGTH_LONG).show()
                    }
                }
                if (nfcV.isConnected) {
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = SupervisorActivityCryptRunnable(antiStop, cmd2, response2, nfcV, data2, format2, decrypted2, activity, handler)
                    // antiStop arrives from cryptStep as a new IntRef at 0, so the limit check
                    // passes for this first post. Unlike simple, no check on a trailing 00 is made
                    // here.
                    if (antiStop.element < 30 && first_response == new_response) {
                        handler.post(runnable)
                    }
                }
            }
        }
    }
}
