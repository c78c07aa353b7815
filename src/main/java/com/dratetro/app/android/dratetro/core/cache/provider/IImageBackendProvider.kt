/*
 * Defines an RxJava source for a guide's images of one type. It delivers them as frontend image
 * resources through an emitter. subscribe simply hands its emitter to download, so implementations
 * supply only download and the context, database and identifiers it needs.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.base.data.Image
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import net.sqlcipher.database.SQLiteDatabase
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

interface IImageBackendProvider : ObservableOnSubscribe<Frontend.ImageResource> {

    val context: Context

    /**
     * The database is supplied as a function and is opened only when it is invoked.
     */
    val database: () -> SQLiteDatabase

    val type: Image.Type

    val guideID: Int

    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    fun download(observer: ObservableEmitter<Frontend.ImageResource>)

    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    override fun subscribe(emitter: ObservableEmitter<Frontend.ImageResource>) {
        download(emitter)
    }
}
