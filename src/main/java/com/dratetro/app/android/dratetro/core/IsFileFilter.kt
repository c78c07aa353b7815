/*
 * Predicate that keeps only regular files, so directories are rejected.
 */
package com.dratetro.app.android.dratetro.core

import java.io.File

internal object IsFileFilter : (File) -> Boolean {
    override fun invoke(file: File) = file.isFile
}
