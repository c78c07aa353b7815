/*
 * Decodes backend text: Base64 to UTF-8 text, Base64 gzip data to text through a stream chain, and
 * RGBA hex colors to ARGB; it also holds a tag-matching regex.
 */
package com.dratetro.app.android.dratetro.base

import android.util.Base64
import android.util.Base64InputStream
import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.util.Scanner
import java.util.zip.GZIPInputStream

class Utils {

    @Throws(IOException::class)
    private fun toGzipStream(str: String?): InputStream {
        // The !! means a null input throws NullPointerException instead of giving an empty result.
        val unzippedData = str!!.toByteArray(charset("UTF-8"))
        // Base64 is decoded inside the chain, then gunzipped; corrupt input surfaces as
        // IOException while reading.
        return GZIPInputStream(Base64InputStream(ByteArrayInputStream(unzippedData), Base64.NO_PADDING))
    }

    fun debase64(str: String?): String {
        // A null input gives an empty string.
        return if (str != null) String(Base64.decode(str, Base64.DEFAULT), Charsets.UTF_8) else ""
    }

    fun getUtf8OrIso8891Encoding(str: String): String {
        // The charset names ("UTF-8"), not the enum constants' names ("UTF_8")
        val utf8 = Xml.Encoding.UTF_8.name.replace('_', '-')
        return try {
            try {
                String(str.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
                utf8
            } catch (e: UnsupportedEncodingException) {
                Xml.Encoding.ISO_8859_1.name.replace('_', '-')
            }
        } catch (e: Throwable) {
            utf8
        }
    }

    fun rgba2argb(str: String): String {
        if (str.length !in 7..9) {
            throw IllegalArgumentException("Invalid hex color definition")
        }

        if (!str.startsWith('#')) {
            throw IllegalArgumentException("Missing hex code marker")
        }

        // Moves the alpha pair to the front, e.g. "#11223344" becomes "#44112233"; for "#112233"
        // substring(7..8) fails, so the result is "#112233".
        return "#" + runCatching { str.substring(7..8) }.getOrDefault("") + str.substring(1..6)
    }

    fun stream2string(stream: InputStream?): String {
        // The "\A" delimiter makes next() return the whole stream as one token.
        val scanner = Scanner(stream, InputStreamReader(stream).encoding).useDelimiter("\\A")

        // An empty stream yields ""; closing the scanner also closes the stream.
        return (if (scanner.hasNext()) scanner.next() else "").also { scanner.close() }
    }

    @Throws(IOException::class)
    fun unzipBase64String(str: String?): String {
        return toGzipStream(str).use { stream -> stream2string(stream) }
    }

    companion object {
        /**
         * Matches an optional http(s) host prefix, then an 8-character code with an optional p or
         * a plus four digits, or ! plus ten or more characters, then any further slash-separated
         * codes; line breaks are removed first.
         */
        val TAG_REGEX = Regex("""^
(https?://cn\.gt/)?
((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,})))
((/(([a-zA-Z0-9]{8})|(!([a-zA-Z0-9]{10,}))))*)
$""".replace("\n", ""), RegexOption.IGNORE_CASE)
    }
}
