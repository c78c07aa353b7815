/*
 * Appends one line per error call, as an Instant timestamp followed by "E/tag: message", to a log
 * file; context must be set first because the logger is built lazily from it.
 */
package com.dratetro.app.android.dratetro.core.utils

import android.content.Context
import org.threeten.bp.Instant

class FileLog {

    companion object {
        lateinit var context: Context
        val logger: FileLogger by lazy { FileLogger(context) }

        fun error(tag: String, message: String) {
            logger.logFile.appendText("${Instant.now()} E/$tag: $message\n")
        }

    }

}
