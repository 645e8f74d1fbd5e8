package com.bank.j5.pace.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Plain-text session log in drive.log, written on a single background thread. Once the file
 * passes 256 KB it is rolled over to drive.log.1.
 */
object DriveLog {
    private const val MAX_BYTES = 256 * 1024
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private var file: File? = null
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun init(context: Context) {
        file = File(context.filesDir, "drive.log")
    }

    fun add(line: String) {
        // Lines added before init are dropped.
        val f = file ?: return
        // Stamped on the caller's thread, so the time is the call time, not the write time.
        val record = "${fmt.format(Date())}  $line\n"
        io.execute {
            // Write failures are swallowed, so logging never throws.
            runCatching {
                // The size is checked before each append, so the file can exceed 256 KB by one
                // record.
                if (f.length() > MAX_BYTES) {
                    val rolled = File(f.parentFile, "drive.log.1")
                    f.renameTo(rolled)
                }
                f.appendText(record)
            }
        }
    }
}
