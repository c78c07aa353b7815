/*
 * Shows a long toast with the given message when a Completable subscribes, then completes right
 * away without waiting for the toast to disappear.
 */
package com.dratetro

import android.content.Context
import android.widget.Toast

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

internal class Toaster(private val context: Context, private val message: String) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        emitter.onComplete()
    }
}
