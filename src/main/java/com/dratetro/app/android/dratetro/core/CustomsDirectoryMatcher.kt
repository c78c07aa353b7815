/*
 * Predicate that accepts a File only when its name equals the Utils.md5Hash of the CUSTOMS
 * directory name from DataHub.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.cache.DataHub
import java.io.File

internal object CustomsDirectoryMatcher : (File) -> Boolean {

    override fun invoke(file: File) = (file.name == Utils.md5Hash(DataHub.DirectoryName.CUSTOMS.toString()))

}
