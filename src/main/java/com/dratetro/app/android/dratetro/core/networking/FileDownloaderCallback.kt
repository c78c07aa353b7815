/*
 * Downloads a response body into a file whose path is the request's String tag plus an extension
 * taken from the response content type, then hands that path to onSuccess. Subclasses supply the
 * success and failure handlers. HTTP errors become a retrofit HttpException, while file-write and
 * handler errors go to OkHttp's onFailure(Call, IOException). Every branch closes the response.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.os.Looper
import android.text.TextUtils
import com.dratetro.base.data.Image.Format
import com.google.common.base.Preconditions
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.HttpException
import timber.log.Timber

abstract class FileDownloaderCallback : Callback {

    abstract fun onFailure()

    abstract fun onFailure(call: Call, e: HttpException)

    @Throws(IOException::class)
    abstract fun onSuccess(call: Call, response: Response, path: String)

    override fun onResponse(call: Call, response: Response) {
        // Writing the file blocks, so this callback must not run on the main thread.
        Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
        val tag = call.request().tag(String::class.java);
        Preconditions.checkArgument(!TextUtils.isEmpty(tag), "Request must have a path defined as <String> tag.")

        val format =
                Format.get(response.headers.get("content-type"))
        // For example, a tag "/cache/a" with Format.EMPTY gives "/cache/a.empty".
        val filePath = tag!! + "." + format.name.toLowerCase(Locale.ENGLISH)
        if (response.isSuccessful) {
            try {
                // This copies the whole body into memory first, and the file is truncated rather
                // than appended to.
                val body = response.peekBody(Long.MAX_VALUE)
                FileOutputStream(filePath, false).use { fos ->
                    fos.write(
                            body.bytes())
                }
                // An IOException thrown by onSuccess is also caught below and reported as a
                // failure.
                onSuccess(call, response, filePath)
            } catch (exception: IOException) {
                onFailure(call, exception)
            } finally {
                response.close()
            }

        } else {
            Timber.w("Failed to download data (%s).", response.message)
            val ex = HttpException(retrofit2.Response.error<ResponseBody>(response.code, response.body!!))
            try {
                onFailure(call, ex)
            } finally {
                response.close()
            }
        }
    }
}
