/*
 * Lets the user pick a fixed hex command on screen and delivers it to an NFC-V padlock tag in
 * plain or encrypted form, then shows and logs the tag's answer. Tags arrive through foreground
 * dispatch in onNewIntent, which first reads the tag's status to fill sn and mode. If no command
 * is chosen yet, it leaves the tag connected to a background thread. If a command is chosen, it
 * sends the command at once. Buttons set pendingCMD, cmd_payload and ready, which onNewIntent and
 * keepTagAlive read to decide whether to send. simple and crypt finish the exchange in steps
 * posted to the main looper, sharing first_response, new_response and payload with the re-read
 * runnables.
 */
package ins.app.ins_nfc_ble.nfc

import android.annotation.SuppressLint
import android.app.PendingIntent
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
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ins.app.ins_nfc_ble.MainApp
import ins.app.ins_nfc_ble.R
import ins.app.ins_nfc_ble.ble.LogManager
import ins.app.ins_nfc_ble.nfc.Helper.byteArrayToHexString
import ins.app.ins_nfc_ble.nfc.Helper.calculateCrcCciiiXmodem
import ins.app.ins_nfc_ble.nfc.Helper.hexStringToByteArray
import ins.app.ins_nfc_ble.nfc.Helper_val.Companion.decryptOFB
import ins.app.ins_nfc_ble.nfc.Helper_val.Companion.encryptOFB
import ins.app.ins_nfc_ble.nfc.Helper_val.Companion.log
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.jvm.internal.Ref

class NormalActivity : AppCompatActivity(){

    /**
     * Fetched in onCreate; onResume and onPause look the adapter up again instead of using this
     * field.
     */
    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var display_main:LinearLayout
    private lateinit var progressBar: LinearLayout
    private lateinit var cancel: Button

    /**
     * Starts at 0 until the first tag read sets it from the tag's status reply; decides between
     * simple() and crypt() when a command is sent.
     */
    private var mode=0
    /**
     * Loop condition of keepTagAlive. Set true when onNewIntent itself has to open the connection,
     * and set false by the loop's own error handling and by onDestroy.
     */
    private var tagActive = false
    /**
     * Thread started for a tag read with no command pending; the keep-alive loop's error handler
     * interrupts it.
     */
    private var nfcThread: Thread? = null
    /**
     * True between a command button press and the moment the command is sent, fails or is
     * cancelled. onNewIntent and keepTagAlive only send while it is set.
     */
    var ready = false
    /**
     * Hex body of the chosen command, without the frame header or size byte added at send time.
     * Cleared on cancel, on failure and by simple(), but not by crypt().
     */
    var pendingCMD = ""
    /**
     * Answer text from the latest exchange. simple and crypt set new_response equal to it and only
     * post their re-read runnable while the two are equal.
     */
    var first_response = ""
    var new_response = ""
    private val SIMPLE_MODE= Helper_val.SIMPLE_MODE
    private val ENCRYPTION_MODE= Helper_val.ENCRYPTION_MODE
    /**
     * Decoded answer last passed to log().
     */
    var payload =""
    /**
     * Copy of pendingCMD kept for log(). simple() clears pendingCMD right after posting its steps,
     * so its 50 ms step logs this copy instead.
     */
    private var cmd_payload=""
    /**
     * Eight hex chars taken from the tag's status reply and passed to log() with each answer.
     */
    var sn = ""

    /**
     * Key and IV handed to encryptOFB and decryptOFB for every encrypted frame in crypt().
     */
    val key = Helper_val.key
    val iv = Helper_val.iv

    override fun onCreateOptionsMenu(menu: android.view.Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu_nfc, menu)
        return true
    }

    /**
     * Items that open another screen start it and finish this activity. The Simple and log items
     * stay here and reapply full screen. Unmatched ids return the superclass result.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        var processed = true

        when (item.itemId) {
            R.id.Simple -> {
                initFullScreen()
            }
            R.id.Supervisor -> {
                val intent = Intent(this, SupervisorActivity::class.java)
                startActivity(intent)
                finish()
            }
            R.id.LogsView -> {
                val intent = Intent(this, Logs::class.java)
                startActivity(intent)
                finish()
            }
            R.id.LogsShare -> {
                initFullScreen()
                val logManager = LogManager(this)
                logManager.shareLogFile()
            }
            R.id.LogsDownload -> {
                initFullScreen()
                val logManager = LogManager(this)
                logManager.saveLogFileToDownloads()
            }
            R.id.MainMenu -> {
                val intent = Intent(this, MainApp::class.java)
                startActivity(intent)
                finish()
            }
            else -> processed = super.onOptionsItemSelected(item)
        }

        return processed
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("DEBUG","onCreate")
        setContentView(R.layout.activity_normal)
        val toolbar = findViewById<Toolbar>(R.id.toolbarSimple)
        setSupportActionBar(toolbar)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        display_main = findViewById(R.id.main_displaySimple)
        progressBar = findViewById(R.id.loadingSimple)
        cancel= findViewById(R.id.CancelSimple)

        // Every command button follows one pattern: it stores a fixed hex body in pendingCMD and
        // cmd_payload, sets ready and switches to the loading view until a tag tap or the
        // keep-alive loop sends it. Only the body's length shapes the frame; e.g. the lock body
        // has 26 hex chars, so 13 bytes and size byte 0c.
        val btnLock = findViewById<Button>(R.id.LockSimple)
        btnLock.setOnClickListener {
            pendingCMD = "34FF1234EEEEEEEE41FFFFFFFF"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnUnlock = findViewById<Button>(R.id.UnlockSimple)
        btnUnlock.setOnClickListener {
            pendingCMD = "35FF1234EEEEEEEE40FFFFFFFF0000"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnVersion = findViewById<Button>(R.id.Version)
        btnVersion.setOnClickListener {
            pendingCMD = "01"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnSeal = findViewById<Button>(R.id.Seal_ID)
        btnSeal.setOnClickListener {
            pendingCMD = "03019608"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnNewSeal = findViewById<Button>(R.id.New_Seal_ID)
        btnNewSeal.setOnClickListener {
            pendingCMD = "371234"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnRUN = findViewById<Button>(R.id.RUN)
        btnRUN.setOnClickListener {
            pendingCMD = "0401020200B2"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        val btnSTANDBY = findViewById<Button>(R.id.STANDBY)
        btnSTANDBY.setOnClickListener {
            pendingCMD = "0401020200B3"
            cmd_payload = pendingCMD
            ready = true
            showLoading(true)
        }

        // Cancel only clears the request. A tag already held by the keep-alive loop stays
        // connected, and the next tap just reads status again.
        cancel.setOnClickListener {
            ready=false
            pendingCMD=""
            showLoading(false)
        }

        // On API 33 and up, back presses go through this dispatcher callback; older versions use
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.onBackPressedDispatcher.addCallback(this) {
                back()
            }
        }
    }

    /**
     * Swaps the main panel for the progress view and Cancel button while a command waits for a
     * tag, and swaps them back afterwards.
     */
    fun showLoading(isLoading: Boolean) {
        display_main.visibility = if (isLoading) View.GONE else View.VISIBLE
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        cancel.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
    @SuppressLint("SetTextI18n")
    override fun onNewIntent(intent: Intent) {
        if(!ready) {
            super.onNewIntent(intent)
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                // getParcelableExtra with a class argument exists from API 33; older versions use
                // the deprecated untyped form.
                val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG , Tag::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                }
                val uid = tag?.id?.let { byteArrayToHexString(it) }
                // NfcV.get returns null for tags without NfcV tech, so the let below skips them.
                val nfcV = NfcV.get(tag)
                nfcV?.let {
                    try {
                        var cmd: ByteArray
                        var response: ByteArray
                        if (!it.isConnected) {
                            it.connect()
                            // Only set when this call opened the connection; keepTagAlive keeps
                            // running while this stays true.
                            tagActive = true
                        } // Connecte au tag
                        if (it.isConnected) {
                            // Commande pour sélectionner le tag
                            cmd = hexStringToByteArray("02AD020D")
                            response = it.transceive(cmd)
                            val select=byteArrayToHexString(response)
                            // The select reply is judged by its fourth hex char, the low nibble of
                            // its second byte. E.g. a reply of 0003 gives 3 and the read
                            // continues; any other value closes the tag.
                            val select_code=select.substring(3,4)
                            if(select_code == "3") {
                                val msg_size = "02AB02"
                                cmd = hexStringToByteArray(msg_size)
                                response = it.transceive(cmd)
                                Log.d("LOG", "MSG available : " + byteArrayToHexString(cmd))
                                Log.d("LOG", "MSG size : " + byteArrayToHexString(response))
                                // The second byte of the size reply (hex chars 2..4) is appended
                                // to the read command; e.g. a reply of 0010 gives 02AC020010.
                                var data = byteArrayToHexString(response).substring(2, 4)
                                val read_msg_size = "02AC0200" + data
                                cmd = hexStringToByteArray(read_msg_size)
                                response = it.transceive(cmd)
                                Log.d("LOG", "Read MSG available : " + byteArrayToHexString(cmd))
                                Log.d("LOG", "MSG : " + byteArrayToHexString(response))

                                // A reply under 12 hex chars (6 bytes) carries no serial, so the
                                // tag is treated as simple. Otherwise hex chars 4..12 are the SN
                                // and the byte at 12..14 holds flags: bit 0x02 set means
                                // encrypted. E.g. 03 gives Encrypted and 01 gives Simple.
                                if (byteArrayToHexString(response).length < 12) {
                                    mode = SIMPLE_MODE
                                    val txtMode = "Simple"
                                    val txt = findViewById<TextView>(R.id.ModeSimple)
                                    txt.text = "Mode : $txtMode"

                                } else {
                                    findViewById<TextView>(R.id.SNSimple).text =
                                        "Padlock SN : ${byteArrayToHexString(response).substring(4, 12)}"
                                    sn = byteArrayToHexString(response).substring(4, 12)
                                    val infoMode = byteArrayToHexString(response).substring(12, 14)
                                    val isEncrypted = infoMode.toInt(16) and 0x02 != 0

                                    val txtMode = if (isEncrypted.not()) {
                                        mode = SIMPLE_MODE
                                        "Simple"
                                    } else {
                                        mode = ENCRYPTION_MODE
                                        "Encrypted"
                                    }
                                    val txt = findViewById<TextView>(R.id.ModeSimple)
                                    txt.text = "Mode : $txtMode"

                                }

                                // Thread pour maintenir la connexion active et envoyer la commande en attente
                                nfcThread = Thread(NormalActivityRunnable(it, ref(), ref(), ref(), ref(), ref(), this, ref(cmd), ref(response), ref(), ref(), Ref.IntRef(), ref(), ref()))
                                nfcThread?.start()
                            } else {
                                nfcV.close()
                            }
                        }
                    } catch (e: IOException) {
                        nfcV.close()
                        ready=false
                        pendingCMD=""
                        showLoading(false)
                    }
                }
            }
        } else {
            super.onNewIntent(intent)
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(NfcAdapter.EXTRA_TAG , Tag::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                }
                val uid = tag?.id?.let { byteArrayToHexString(it) }
                val nfcV = NfcV.get(tag)
                nfcV?.let {
                    try {
                        var cmd: ByteArray
                        var response: ByteArray
                        // tagActive is not set on this path, so no keep-alive loop is tied to this
                        // tap.
                        if (!it.isConnected) {
                            it.connect()
                        } // Connecte au tag
                        if (it.isConnected) {
                            // Commande pour sélectionner le tag
                            cmd = hexStringToByteArray("02AD020D")
                            response = it.transceive(cmd)
                            val select=byteArrayToHexString(response)
                            val select_code=select.substring(3,4)
                            if(select_code == "3") {
                                val msg_size = "02AB02"
                                cmd = hexStringToByteArray(msg_size)
                                response = it.transceive(cmd)
                                var data = byteArrayToHexString(response).substring(2, 4)
                                val read_msg_size = "02AC0200" + data
                                cmd = hexStringToByteArray(read_msg_size)
                                response = it.transceive(cmd)

                                // Same status parse as the no-command branch, with the length test
                                // written the other way round.
                                if (byteArrayToHexString(response).length >= 12) {
                                    findViewById<TextView>(R.id.SNSimple).text =
                                        "Padlock SN : ${byteArrayToHexString(response).substring(4,12)}"
                                    sn=byteArrayToHexString(response).substring(4,12)
                                    val infoMode=byteArrayToHexString(response).substring(12,14)
                                    val isEncrypted = infoMode.toInt(16) and 0x02 != 0
                                    val txtMode = if (isEncrypted){
                                        mode=ENCRYPTION_MODE
                                        "Encrypted"
                                    }else{
                                        mode= SIMPLE_MODE
                                        "Simple"
                                    }
                                    val txt=findViewById<TextView>(R.id.ModeSimple)
                                    txt.text="Mode : $txtMode"
                                } else {
                                    mode = SIMPLE_MODE
                                    val txtMode = "Simple"
                                    val txt = findViewById<TextView>(R.id.ModeSimple)
                                    txt.text = "Mode : $txtMode"
                                }

                                // Simple mode frames the body with 02AA02 and a size byte of body
                                // bytes minus one in two hex chars. E.g. body 01 is 1 byte, giving
                                // 00 and the frame 02AA020001. The send's reply is not inspected;
                                // simple() reads the answer afterwards.
                                if (mode == SIMPLE_MODE) {
                                    val size = pendingCMD.length / 2
                                    var hexsize = (size - 1).toString(16)
                                    if (hexsize.length < 2) {
                                        hexsize = "0$hexsize"
                                    }
                                    val send = "02AA02" + hexsize + pendingCMD
                                    cmd = hexStringToByteArray(send)
                                    response = it.transceive(cmd)
                                    simple(it)
                                } else if (mode == ENCRYPTION_MODE) {
                                    // crypt() builds and encrypts its own frame, so pendingCMD is
                                    // not framed here.
                                    crypt(it)
                                }
                            }
                            // Closed right after simple or crypt return; the steps they posted to
                            // the main looper reconnect before reading.
                            nfcV.close()
                        }

                    } catch (e: TagLostException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    } catch (e: IOException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    } catch (e: InvocationTargetException) {
                        nfcV.close()
                        ready = false
                        pendingCMD = ""
                        showLoading(false)
                    }
                }
            }
        }

    }
    /**
     * Foreground dispatch sends tags to this instance while it is resumed. SINGLE_TOP makes a tap
     * arrive through onNewIntent rather than a new activity, and FLAG_MUTABLE lets the system add
     * the tag extra. Of the three filters, onNewIntent acts only on ACTION_TAG_DISCOVERED.
     */
    override fun onResume() {
        super.onResume()

        Log.d("DEBUG","onResume")

        // Active le plein écran
        initFullScreen()

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_MUTABLE
        )

        val intentFilters = arrayOf(
            IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        )

        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null)
    }

    /**
     * Hides the status and navigation bars. API 30+ uses WindowInsetsController with bars shown
     * briefly on swipe; older versions use the deprecated immersive sticky flags.
     */
    fun initFullScreen(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ (API 30)
            val controller = window.insetsController
            controller?.apply {
                // Cache les barres système
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Comportement pour remonter via swipe
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
        }
    }

    /**
     * Foreground dispatch has to be turned off before the activity leaves the foreground, matching
     * the enable call in onResume.
     */
    override fun onPause() {
        super.onPause()

        Log.d("DEBUG","onPause")

        val nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter.disableForegroundDispatch(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the keep-alive thread of a padlock that is still on the phone
        tagActive = false
    }

    /**
     * Opens the main menu and finishes this screen instead of returning to whatever lies below it.
     */
    fun back(){
        // Revenir vers le menu principal
        val intent = Intent(this, MainApp::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Below API 33 the main menu is opened here. From 33 on, the dispatcher callback set in
     * onCreate calls back(), and the version check keeps it from running here as well.
     */
    override fun onBackPressed() {
        super.onBackPressed()

       Log.d("DEBUG","onRBackPressed")

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            back()
        }
    }

    /**
     * Reads the answer to a command already sent in simple mode, in two steps on the main looper.
     * At 50 ms it reads size and message, then shows and logs the answer. At 2 s, if the tag is
     * connected or reconnects, it may post SimpleRunnable. ready and pendingCMD are cleared as
     * soon as the steps are posted, before either runs.
     */
    fun simple(nfcV: NfcV){
        var cmd: ByteArray
        var response: ByteArray
        var data:String

        Handler(Looper.getMainLooper()).postDelayed({
            try {
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }
                if (nfcV.isConnected) {
                    val msg_size="02AB02"
                    cmd = hexStringToByteArray(msg_size)
                    response = nfcV.transceive(cmd)
                    Log.d("LOG", "MSG available : " + byteArrayToHexString(cmd))
                    Log.d("LOG", "MSG size : " + byteArrayToHexString(response))
                    // Same size-then-read pair as in onNewIntent: the second reply byte becomes
                    // the length in the read command.
                    data = byteArrayToHexString(response).substring(2, 4)
                    val read_msg_size ="02AC0200" + data
                    cmd = hexStringToByteArray(read_msg_size)
                    response = nfcV.transceive(cmd)
                    Log.d("LOG", "Read MSG available : " + byteArrayToHexString(cmd))
                    Log.d("LOG", "MSG : " + byteArrayToHexString(response))

                    // Drops the first byte of the read reply by taking hex chars 2 to size*2; e.g.
                    // the 4-byte reply 00AB12CD shows AB12CD.
                    findViewById<TextView>(R.id.AnswerSimple).text ="R\u00e9ponse du tag : " + byteArrayToHexString(
                        response
                    ).substring(2, response.size * 2)

                    payload=byteArrayToHexString(
                        response
                    ).substring(2, response.size * 2)

                    // Logged with cmd_payload, since pendingCMD is already cleared when this step
                    // runs.
                    log(applicationContext,sn,payload,cmd_payload,false)

                    first_response = byteArrayToHexString(
                        response
                    ).substring(2, response.size * 2)
                    new_response = first_response

                }
            } catch (e: IOException) {
                // The padlock was removed: the 2 s step below ends the exchange
            }
        },50)

        Handler(Looper.getMainLooper()).postDelayed({
            // A failed reconnect means the tag left before the answer could be polled; the request
            // is dropped and a toast tells the user.
            if (!nfcV.isConnected) {
                try {
                    nfcV.connect()
                } catch (e: IOException) {
                    ready=false
                    pendingCMD=""
                    Toast.makeText(this,"You removed the padlock too early to read the full answer.",
                        Toast.LENGTH_LONG).show()
                }
            }
            if (nfcV.isConnected) {
                // A fresh counter starts at 0, so the first post depends only on the two response
                // fields and the answer's last byte.
                val antiStop = Ref.IntRef()
                val handler = Handler(Looper.getMainLooper())

                // Relit la réponse du tag tant qu'elle n'a pas changé (30 essais au plus)
                val runnable = SimpleRunnable(antiStop, Ref.ObjectRef(), Ref.ObjectRef(), nfcV, Ref.ObjectRef(), this, handler)

                if (antiStop.element < 30 && first_response == new_response) {
                    // An answer whose last two hex chars are 00 is not polled again. Any other
                    // ending, including an empty answer, starts the re-read.
                    val result= first_response.takeLast(2)
                    if(result != "00") {
                        handler.post(runnable)
                    }
                }
            }
        },2000)

        // Runs before either posted step, so keepTagAlive sees ready false on its next pass and
        // does not resend.
        ready=false
        pendingCMD=""

        // Wrapped in runOnUiThread because simple() is also called from the keep-alive thread.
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
     * Sends the command encrypted with key and iv in timed stages. First, synchronously, an
     * encrypted request whose reply carries an SSID. At 50 ms it reads and decrypts that reply,
     * then sends SSID, pendingCMD and CRC encrypted. At 100 ms it reads and decrypts the answer.
     * At 2050 ms it may start CryptRunnable.
     */
    fun crypt(nfcV: NfcV){
        var cmd: ByteArray
        var response: ByteArray
        var data:String
        var format: String
        var encrypted: ByteArray
        var decrypted: ByteArray
        var ssid:String
        var crcCMD:String
        var preCMD:String
        var encCMD:ByteArray
        var sizeCMD:Int
        var hexsize: String

        //Get SSID
        var cmdCRC = "0000000039"
        cmdCRC += calculateCrcCciiiXmodem(cmdCRC)
        cmdCRC = hexStringToByteArray(cmdCRC).let { byteArrayToHexString(it) }
        Log.d("LOG", "Read SSID : "+cmdCRC)
        encrypted= encryptOFB(hexStringToByteArray(cmdCRC),key,iv)
        // The size byte 06 is fixed here, unlike the computed one below. The encrypted output is
        // cut to as many hex chars as the plain frame has.
        val getSSID="02AA0206"+(byteArrayToHexString(encrypted)).substring(0, hexStringToByteArray(cmdCRC).size*2)
        cmd = hexStringToByteArray(getSSID)
        response = nfcV.transceive(cmd)
        //Disconnect
        nfcV.close()

        // Runs after the connection was closed above, so it reconnects before reading the SSID
        // reply.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                if (!nfcV.isConnected) {
                    nfcV.connect()
                }
                if (nfcV.isConnected) {
                    var msg_size="02AB02"
                    cmd = hexStringToByteArray(msg_size)
                    response = nfcV.transceive(cmd)
                    Log.d("LOG", "MSG available : " + byteArrayToHexString(cmd))
                    Log.d("LOG", "MSG size : " + byteArrayToHexString(response))
                    data = byteArrayToHexString(response).substring(2, 4)
                    var read_msg_size ="02AC0200" + data
                    cmd = hexStringToByteArray(read_msg_size)
                    response = nfcV.transceive(cmd)
                    Log.d("LOG", "Read MSG available : " + byteArrayToHexString(cmd))
                    format = byteArrayToHexString(response).substring(2, response.size * 2)
                    // The read reply minus its first byte is decrypted with the same key and iv
                    // used for sending.
                    decrypted = hexStringToByteArray(format).let { decryptOFB(it, key, iv) }
                    Log.d("LOG", "MSG : " + byteArrayToHexString(decrypted))

                    //Decrypted SSID
                    ssid = if (byteArrayToHexString(decrypted).length >= 16) {
                        // The SSID is hex chars 8..16 of the decrypted reply (bytes 4 to 7). A
                        // decrypted reply shorter than 16 hex chars gives 00000000 instead.
                        byteArrayToHexString(decrypted).substring(8, 16)
                    } else {
                        "00000000"
                    }

                    //Send Cmd
                    crcCMD = calculateCrcCciiiXmodem("$ssid$pendingCMD")
                    // The plain frame is SSID, pendingCMD and a CRC over both; pendingCMD is still
                    // set because crypt() never clears it. Size byte is frame bytes minus one.
                    // E.g. with a four-hex-char CRC, an 8-char SSID and body 01 make 14 hex chars,
                    // so 7 bytes and size byte 06.
                    preCMD ="$ssid" + pendingCMD + crcCMD
                    encCMD=hexStringToByteArray(preCMD)
                    sizeCMD=preCMD.length/2
                    hexsize=(sizeCMD-1).toString(16)
                    if(hexsize.length<2){
                        hexsize="0$hexsize"
                    }
                    encrypted=encryptOFB(encCMD, key, iv)
                    Log.d("LOG", "Send CMD : " + byteArrayToHexString(encCMD))
                    // Only as many encrypted hex chars as the plain frame has are sent, so the
                    // length matches the size byte.
                    msg_size="02AA02"+hexsize+ byteArrayToHexString(encrypted).substring(0, sizeCMD*2)
                    cmd = hexStringToByteArray(msg_size)
                    response = nfcV.transceive(cmd)


                    // Nested 50 ms step, 100 ms after crypt started: reads and decrypts the answer
                    // to the command.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            if (!nfcV.isConnected) {
                                nfcV.connect()
                            }
                            if (nfcV.isConnected) {
                                msg_size="02AB02"
                                cmd = hexStringToByteArray(msg_size)
                                response = nfcV.transceive(cmd)
                                Log.d("LOG", "MSG available : " + byteArrayToHexString(cmd))
                                Log.d("LOG", "MSG size : " + byteArrayToHexString(response))
                                data = byteArrayToHexString(response).substring(2, 4)
                                read_msg_size ="02AC0200" + data
                                cmd = hexStringToByteArray(read_msg_size)
                                response = nfcV.transceive(cmd)
                                Log.d("LOG", "Read MSG available : " + byteArrayToHexString(cmd))
                                format = byteArrayToHexString(response).substring(2, response.size * 2)
                                decrypted = hexStringToByteArray(format).let { decryptOFB(it, key, iv) }
                                format= byteArrayToHexString(decrypted)
                                Log.d("LOG", "MSG : " + byteArrayToHexString(decrypted))

                                // Drops the first 4 decrypted bytes when the text is longer than 8
                                // hex chars. The shown and logged payload also drops the last 4
                                // hex chars, while first_response keeps them.
                                if(format.length>8){
                                    format = format.substring(8,format.length)
                                }

                                findViewById<TextView>(R.id.AnswerSimple).text ="R\u00e9ponse du tag : " + format.dropLast(4)
                                payload = format.dropLast(4)
                                // Logged with the encrypted flag set and cmd_payload as the
                                // command sent.
                                log(applicationContext,sn,payload,cmd_payload,true)

                                first_response = format
                                new_response = first_response

                            }
                        } catch (e: IOException) {
                            // The padlock was removed: the 2 s step below ends the exchange
                        }
                    },50)

                    // Two seconds after the command was sent, it reconnects if needed. On failure
                    // it closes the tag, clears the request and restores the main panel.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!nfcV.isConnected) {
                            try {
                                nfcV.connect()
                            } catch (e: IOException) {
                                nfcV.close()
                                ready=false
                                pendingCMD=""
                                showLoading(false)
                                Toast.makeText(this,"You removed the padlock too early to read the full answer.",Toast.LENGTH_LONG).show()
                            }
                        }
                        if (nfcV.isConnected) {
                            val antiStop = Ref.IntRef()
                            val handler = Handler(Looper.getMainLooper())

                            // Relit et déchiffre la réponse du tag tant qu'elle n'a pas changé (30 essais au plus)
                            val runnable = CryptRunnable(antiStop, Ref.ObjectRef(), Ref.ObjectRef(), nfcV, Ref.ObjectRef(), Ref.ObjectRef(), Ref.ObjectRef(), this, handler)

                            // antiStop is fresh at 0, so this posts whenever the two response
                            // fields are equal. Unlike simple(), no last-byte check applies.
                            if (antiStop.element < 30 && first_response == new_response) {
                                handler.post(runnable)
                            }
                        }
                    },2000)

                }
            } catch (e: IOException) {
                // Covers the whole 50 ms step, including the encrypted send; the request is not
                // cleared here.
                Toast.makeText(this,"You removed the padlock too early to read the full answer.",Toast.LENGTH_LONG).show()
            }
            },50)
        // ready drops before the posted steps run, so keepTagAlive will not resend. pendingCMD is
        // left set for the 50 ms step to read.
        ready = false

        runOnUiThread {
            showLoading(false)
        }

    }


    companion object {
        /**
         * Wraps a value in Kotlin's Ref holder so several calls can share one mutable slot; the
         * overload below gives a holder of null.
         */
        private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }
        private fun ref() = ref<Any?>(null)

        /**
         * Body of the keep-alive thread that onNewIntent starts: it polls the tag every 200 ms and
         * sends the pending command once one is chosen. cmd and response are the loop's own refs.
         */
        fun keepTagAlive(
            nfcV: NfcV,
            first_response: Ref.ObjectRef<Any?>,
            cmd_begin: Ref.ObjectRef<Any?>,
            response_begin: Ref.ObjectRef<Any?>,
            data_begin: Ref.ObjectRef<Any?>,
            decrypted_begin: Ref.ObjectRef<Any?>,
            normalactivity: NormalActivity,
            cmd: Ref.ObjectRef<ByteArray>,
            response: Ref.ObjectRef<Any?>,
            data: Ref.ObjectRef<Any?>,
            decrypted: Ref.ObjectRef<Any?>,
            antiStop: Ref.IntRef,
            cmd_simple: Ref.ObjectRef<Any?>,
            response_simple: Ref.ObjectRef<Any?>
        ) {
            with(normalactivity) {
                nfcV.let {
                    // Runs while tagActive holds and the tag stays connected. Each pass sends the
                    // select command. If a command is pending, it frames and sends it as
                    // onNewIntent does and then hands over to simple or crypt.
                    while (tagActive && it.isConnected) {
                        try {
                            val selectTagCmd =
                                hexStringToByteArray("02AD020D")
                            val selectResponse = it.transceive(selectTagCmd)

                            // simple and crypt both set ready false before returning, and a
                            // failure sets it false in the catches below, so each button press is
                            // sent at most once here.
                            if (ready) {
                                try {
                                    if (!nfcV.isConnected) {
                                        nfcV.connect()
                                    } // Connecte au tag
                                    if (nfcV.isConnected) {
                                        if (mode == SIMPLE_MODE) {
                                            val size = pendingCMD.length / 2
                                            var hexsize = (size - 1).toString(16)
                                            if (hexsize.length < 2) {
                                                hexsize = "0$hexsize"
                                            }
                                            val send =
                                                "02AA02" + hexsize + pendingCMD
                                            cmd.element = hexStringToByteArray(send)
                                            response.element = it.transceive(cmd.element)
                                            Log.d(
                                                "LOG",
                                                "Send CMD : " + byteArrayToHexString(
                                                    cmd.element
                                                )
                                            )
                                            simple(it)

                                        } else if (mode == ENCRYPTION_MODE) {
                                            // crypt closes the tag before returning, so the loop's
                                            // isConnected check may end the loop unless the
                                            // main-thread step has reconnected by then.
                                            crypt(it)
                                        }
                                    }
                                } catch (e: TagLostException) {
                                    // These catches only drop the request; the loop goes on, and
                                    // the next select decides whether the tag is gone.
                                    ready = false
                                    pendingCMD = ""
                                    runOnUiThread { showLoading(false) }
                                } catch (e: IOException) {
                                    ready = false
                                    pendingCMD = ""
                                    runOnUiThread { showLoading(false) }
                                } catch (e: InvocationTargetException) {
                                    ready = false
                                    pendingCMD = ""
                                    runOnUiThread { showLoading(false) }
                                }
                            }
                            // Sets the polling rate: one select per 200 ms, which is also about
                            // the longest wait before a pending command is picked up.
                            Thread.sleep(200) // Pause avant de maintenir active

                        } catch (e: IOException) {
                            // A failed select means the tag is gone. The labels are reset and
                            // tagActive is cleared on the main thread, while break ends this loop
                            // at once.
                            runOnUiThread {
                                Toast.makeText(
                                    this, "Lost connection",
                                    Toast.LENGTH_SHORT
                                ).show()
                                findViewById<TextView>(R.id.SNSimple).text =
                                    getString(R.string.padlock_sn)
                                findViewById<TextView>(R.id.ModeSimple).text =
                                    getString(R.string.padlock_mode)
                                nfcThread?.interrupt()
                                tagActive = false
                            }
                            break // Arrête la boucle en cas d'erreur de lecture ou perte du tag
                        } catch (e: InterruptedException) {
                            // Thrown when the sleeping thread is interrupted; handled like a lost
                            // tag.
                            runOnUiThread {
                                Toast.makeText(
                                    this, "Lost connection",
                                    Toast.LENGTH_SHORT
                                ).show()
                                findViewById<TextView>(R.id.SNSimple).text =
                                    getString(R.string.padlock_sn)
                                findViewById<TextView>(R.id.ModeSimple).text =
                                    getString(R.string.padlock_mode)
                                nfcThread?.interrupt()
                                tagActive = false
                            }
                            break // Arrête la boucle si interrompu
                        }
                    }
                    // Reached on every loop exit, whether the condition failed or a catch broke
                    // out.
                    nfcV.close() // Proper disconnection attempt
                }
            }
        }
    }
}
