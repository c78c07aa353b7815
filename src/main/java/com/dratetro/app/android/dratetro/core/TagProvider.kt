package com.dratetro.app.android.dratetro.core

import android.content.Context

import androidx.annotation.Keep

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Account
import com.dratetro.base.data.ConTag
import com.dratetro.base.data.GuideLocation
import com.dratetro.base.data.LocationShare
import com.dratetro.locationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.tagprocessor.TagProcessor
import com.dratetro.tagprocessor.TagResolver

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

import net.sqlcipher.database.SQLiteDatabase

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Resolves [ConTag] data using stored and online data.
 *
 * Use `processTagUri` to get a [ConTag] object from a URL string.
 * Failed share resolution will be reported through [resolvedCallback] as a [ConTag.Invalid].
 *
 * Share resolution may take longer since it involves network. The
 * `shareConfig` must be passed in order to successfully process a share
 * value in a URL string.
 */
@Keep
class TagProvider(private val resolvedCallback: OnTagResolved, private val shareConfig: ShareProvider.CreationParameter? = null) : TagResolver {
    /**
     * Logs in with the configured API user and runs block with the token. On success the token is
     * also stored as the shared userToken. If there is no body, an HTTP error, a backend error or
     * a transport failure, failed runs instead.
     */
    private fun apiLogin(activity: Context, block: (String) -> Unit, failed: () -> Unit) {
        val dratetro = DratetroManager.getInstance()!!
        UnifiedBackendRequest.Builder()
            .add(
                UnifiedBackendRequest.LoginFunction(
                    dratetro.settingsProvider.configApiUser,
                    dratetro.settingsProvider.configApiPassword
                )
            )
            .call(activity, object : Callback<UnifiedBackendRequest.StrictResponse> {
                override fun onResponse(
                    call: Call<UnifiedBackendRequest.StrictResponse>,
                    response: Response<UnifiedBackendRequest.StrictResponse>,
                ) {
                    response.body()?.let {
                        // Both the HTTP status and the backend's own success flag must pass.
                        if (response.isSuccessful && it.isSuccessful) {
                            (it.get(UnifiedBackendRequest.Builder.Function.LOGIN) as List<*>).filterIsInstance<UnifiedBackendRequest.LoginFunction.Result>().forEach { loginResult ->
                                dratetro.userToken = loginResult.userToken
                                // Runs once per login result, so several results would start
                                // several resolutions.
                                block(loginResult.userToken)
                            }
                            return
                        }
                    }
                    failed()
                }

                override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
                    failed()
                }
            })
    }

    @Keep
    fun processTagUri(url: String): ConTag {
        val dratetro = DratetroManager.getInstance()
        // This provider is passed as the TagResolver, and its resolve() handles ConTag.Share
        // values.
        val tag = TagProcessor.setWhitelist(dratetro.whiteListedDratetroIds).getTag(url, this)

        if(tag !is ConTag.Share) {
            // Shares are reported through the callback once they have been resolved.
            resolvedCallback.onTagResolved(tag)
        }

        // A Share is returned at once, before it is resolved; the resolved form arrives later
        // through resolvedCallback.
        return tag
    }

    /**
     * Without shareConfig, shares are dropped and nothing is reported. A missing token triggers a
     * login, and a copy of the config carrying the new token is used for the request.
     */
    override fun resolve(tag: ConTag.Share) {
        shareConfig?.let {
            if(it.token == null) {
                apiLogin(it.context, { token -> resolve(it.copy(token = token), tag) }) {
                    resolvedCallback.onTagResolved(ConTag.Invalid(tag.key, setOf(ConTag.Type.SHARE)))
                }
            } else  {
                resolve(it, tag)
            }
        }
    }
    /**
     * Requests the shared location for tag.key once. Network errors are reported as ConTag.Invalid
     * with type SHARE.
     */
    private fun resolve(shareConf: ShareProvider.CreationParameter, tag: ConTag.Share) {
        ShareProvider.getInstance(shareConf).resolveSharedLocationOnce(object : SingleObserver<RequestSharedLocationResponse> {
            override fun onError(e: Throwable) {
                // Trigger callback with invalid ConTag to communicate the problem back to the client
                resolvedCallback.onTagResolved(ConTag.Invalid(
                    tag.key, setOf(ConTag.Type.SHARE)
                ))
            }

            override fun onSuccess(response: RequestSharedLocationResponse) {
                // Latitude, longitude and rootTag are all required. If any is missing, a
                // warning is logged and an invalid tag is reported.
                if(response.location?.latitude != null && response.location?.longitude != null && response.location?.rootTag != null) {
                    // The metadata carries only the key. A missing floor becomes 0.
                    resolvedCallback.onTagResolved(ConTag.ResolvedShare(
                        tag.key,
                        ConTag.Standard(
                            response.location?.rootTag!!
                        ),
                        LocationShare.Metadata(tag.key, null, null, null),
                        account = response.account?.run {
                            // A missing account_id becomes 0.
                            Account(
                                account_id ?: 0, username, firstname, lastname, email?.toString(), birthday?.toString(), profilePictureUri,
                                twitter?.toString(), facebook?.toString(), instagram?.toString(), linkedin?.toString(), xing?.toString(),
                                skype?.toString(), teams?.toString(), zoom?.toString()
                            )
                        },
                        GuideLocation(
                            response.location!!.latitude,
                            response.location!!.longitude,
                            response.location?.floor ?: 0,
                            response.location?.guideID,
                            response.location?.rootTag
                        )
                    ))
                } else {
                    Timber.w("Resolved share '%s' is missing vital data", response)
                    resolvedCallback.onTagResolved(ConTag.Invalid(
                        tag.key, setOf(ConTag.Type.SHARE)
                    ))
                }
            }

            // The Disposable is not kept, so the request cannot be cancelled from here.
            override fun onSubscribe(d: Disposable) = Unit
        }, tag.key)
    }

    companion object {
        /**
         * Get root Tag for the given Tag ID
         *
         * @param tag Tag ID of which the root is requested
         * @param db Cache Database to use
         * @return The Tag ID of the root tag or null if it couldn't be determined
         */
        fun getRootTag(tag: String, db: SQLiteDatabase? = DratetroManager.getInstance()?.dataHub?.cacheDatabase?.readableDatabase): String? {
            // Walks parent links up from the given tag and returns the row with no parent. For
            // example, C→B→A, where A's parent_id is NULL or '', returns A. The @tid placeholder
            // is bound from arrayOf(tag).
            return """
                WITH RECURSIVE cte_tag (id, parent_id) AS (
                    SELECT
                        id,
                        parent_id
                    FROM ${Tables.Tag.tableName}
                    WHERE id = @tid
                    UNION ALL
                    SELECT 
                        t2.id, 
                        t2.parent_id 
                    FROM ${Tables.Tag.tableName} AS t2
                    JOIN cte_tag ON (cte_tag.parent_id = t2.id)
                )
                SELECT id
                FROM cte_tag
                WHERE parent_id IS NULL OR parent_id = '' 
                """.trimIndent().run {
                // With no cache database available, returns null without querying.
                db?.rawQuery(this, arrayOf(tag))?.use { cursor ->
                    Cursors(cursor).tryString(
                        "id", true
                    )
                }
            }
        }
    }
}
