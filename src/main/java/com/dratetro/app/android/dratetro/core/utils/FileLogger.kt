/*
 * Puts log/<fileName> in the parent of the external cache directory, or inside the internal cache
 * directory when there is none, and creates both the directory and the file if the file is
 * missing.
 */
package com.dratetro.app.android.dratetro.core.utils

import android.content.Context
import java.io.File

class FileLogger(context: Context, fileName:String = "app.log")
{
    var logDirectory:File

    var logFile:File

    init {
        val parent = context.externalCacheDir?.parent ?: context.cacheDir.absolutePath

        logDirectory = File(parent, "log")
        logFile = File(logDirectory, fileName)

        if ( ! logFile.exists()) {
            logDirectory.mkdirs()
            logFile.createNewFile()
        }
    }
}
