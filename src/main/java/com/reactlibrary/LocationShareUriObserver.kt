/*
 * Once the account arrives, builds a share link from the given text, wraps it in a plain-text
 * ACTION_SEND intent with the username as subject, and launches a chooser titled with the module
 * name.
 */
package com.reactlibrary

import android.content.Intent
import android.net.Uri
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver

class LocationShareUriObserver(private val link: String, private val module: DratetroCoreModule): SimpleObserver<Backend.Account>() {

    override fun onNext(account: Backend.Account) {
        // The prefix is added only when missing, so an already complete link is not prefixed
        // twice.
        val uri = Uri.parse(link.takeIf { it.startsWith("http://short.example/!") } ?: "http://short.example/!$link")
        val intent = Intent(Intent.ACTION_SEND, uri)
        intent.setTypeAndNormalize("text/plain")
        intent.putExtra(Intent.EXTRA_SUBJECT, account.username)
        intent.putExtra(Intent.EXTRA_TEXT, uri.toString())
        val chooser = Intent.createChooser(intent, module.name)
        // Starting an activity from a non-Activity context such as the React context requires this
        // flag.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        module.reactContext.startActivity(chooser)
    }

}
