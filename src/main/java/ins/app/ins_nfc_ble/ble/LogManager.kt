package ins.app.ins_nfc_ble.ble

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files

class LogManager(private val context: Context) {

    private val logFileName = "app_logs_ble.txt"
    private val logFile = File(context.filesDir, logFileName)
    private val maxLines = 1000  // Maximum number of lines to store

    /**
     * Every call reads and rewrites the whole file, so the cost grows with the number of stored
     * lines.
     */
    fun addLog(message: String) {
        // Đảm bảo rằng tệp log tồn tại trước khi đọc
        val logs = if (logFile.exists()) logFile.readLines().toMutableList() else mutableListOf()

        // Loại bỏ ký tự xuống dòng trong từng dòng log
        for (i in 0 until logs.size) {
            logs[i] = logs[i].replace("\n", "")  // Xóa các ký tự xuống dòng còn sót lại trong từng log
        }

        // Thêm thông điệp mới vào cuối danh sách log
        logs.addAll(message.lines())

        // Nếu số dòng vượt quá giới hạn tối đa, xóa các dòng đầu tiên (các log cũ nhất)
        while (logs.size > maxLines) {
            // A message of several lines adds several entries, so as many old lines go.
            logs.removeAt(0)
        }

        // Ghi lại các dòng vào tệp log mà không có ký tự xuống dòng thừa
        logFile.writeText(logs.joinToString("\n"))
    }


    /**
     * Lines come back oldest first, and the result is empty when no log has been written yet.
     */
    fun getLogs(): List<String> {
        val logFile = File(context.filesDir, logFileName)  // Lấy đối tượng File bằng cách sử dụng context
        return if (logFile.exists()) {
            logFile.readLines()  // Đọc tất cả các dòng từ tệp log
        } else {
            emptyList()  // Nếu không có file log, trả về danh sách trống
        }
    }

    fun shareLogFile() {
        if (logFile.exists()) {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // filesDir, otherwise getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(
                context,
                "ins.app.ins_nfc_ble.ble.provider",
                logFile
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val chooser = Intent.createChooser(shareIntent, "Share log file")
            // The chooser is the intent actually started, so it needs FLAG_ACTIVITY_NEW_TASK when
            // the context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  // Add flag here as well
            context.startActivity(chooser)
        } else {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
        }
    }

    fun saveLogFileToDownloads() {
        if (!logFile.exists()) {
            Toast.makeText(context, "The log file does not exist.", Toast.LENGTH_SHORT).show()
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Xử lý cho phiên bản Android dưới 10 (API < 29)
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val downloadLogFile = File(downloadsDir, logFileName)

            // Nếu tệp tin cũ tồn tại, xóa nó
            if (downloadLogFile.exists()) {
                downloadLogFile.delete()
            }

            try {
                // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException, which is
                // why any old copy is deleted first.
                Files.copy(logFile.toPath(), downloadLogFile.toPath())
                Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Xử lý cho phiên bản Android 10 trở lên (API >= 29)
            val downloadsUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Downloads._ID)
            val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(logFileName)

            // Kiểm tra nếu tệp tin đã tồn tại, và xóa nó nếu có
            context.contentResolver.query(downloadsUri, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val id = cursor.getLong(idColumn)
                    val existingFileUri = Uri.withAppendedPath(downloadsUri, id.toString())
                    // Removing the previous entry keeps the same display name, since MediaStore
                    // would otherwise rename the new insert.
                    context.contentResolver.delete(existingFileUri, null, null) // Xóa tệp tin cũ
                }
            }

            // Thêm mới tệp tin
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, logFileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            // insert returns null when MediaStore cannot create the entry, which is handled by the
            // run branch below.
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            uri?.let {
                try {
                    FileInputStream(logFile).use { inputStream ->
                        context.contentResolver.openOutputStream(it).use { outputStream ->
                            inputStream.copyTo(outputStream!!)
                        }
                    }
                    Toast.makeText(context, "The log file has been copied to the Downloads folder.", Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(context, "Error copying log file to Downloads folder.", Toast.LENGTH_SHORT).show()
                }
            } ?: run {
                Toast.makeText(context, "Error creating URI for log file.", Toast.LENGTH_SHORT).show()
            }
        }
    }


}
