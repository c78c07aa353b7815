package com.dratetro.app.android.dratetro.core.cache.provider

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * A function which wraps functionality for getting the next entry out of a ZIP input stream.
 *
 * @param stream ZIP bundle input stream.
 */
internal class GuideBundleEntryFunction(private val stream: ZipInputStream) : () -> ZipEntry? by stream::getNextEntry
