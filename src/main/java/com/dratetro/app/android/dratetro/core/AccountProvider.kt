/*
 * Wraps the account backend calls (check, create, delete, get, login and alter) in RxJava
 * observables. Each observable sends one request through ObservedBackendProvider and reads its
 * result out of the unified response by Function key. Each public method builds its observable,
 * subscribes on the io scheduler and hands events to the caller's observer, while the matching
 * @VisibleForTesting method holds the request and the response handling. Credentials live in
 * Preferences: create and login store the id, email and secret, and check stores the token. Delete
 * and get fail unless the id, token and secret are all present, and alter needs the email, token
 * and secret.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionParameters
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.Errors
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Image
import com.google.gson.annotations.SerializedName

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

import timber.log.Timber

/**
 * The context is used for every preference read and write and for opening the image cache
 * database.
 */
class AccountProvider(val context: Context) {

    /**
     * Each value is read from preferences on first access and then kept for the life of this
     * instance, so later writes, such as login storing a new id or delete removing them, are not
     * seen through this map. mapOf keeps the order id, token, secret, so firstMissingPreference
     * reports the id first when several are missing.
     */
    private val accountValues = mapOf(
            Preferences.ACCOUNT_ID to lazy { Preferences.ACCOUNT_ID.getString(context) },
            Preferences.ACCOUNT_TOKEN to lazy { Preferences.ACCOUNT_TOKEN.getString(context) },
            Preferences.ACCOUNT_SECRET to lazy { Preferences.ACCOUNT_SECRET.getString(context) }
    )

    /**
     * The default accountID is read from preferences at each call. When it is null the observable
     * is empty, so no request is sent and the observer gets only onComplete.
     */
    fun check(observer: Observer<Backend.Token>, secret: String, accountID: String? = Preferences.ACCOUNT_ID.getString(context)) {
        val observable = if (accountID == null) Observable.empty() else checkObservable(accountID, secret)

        // Both the subscription and the observer callbacks run on the io scheduler, here and in
        // every other public method, so an observer that touches views must switch to the main
        // thread itself.
        observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe { Timber.v("Checking link usage for account '%s'", accountID) }
                .subscribe(observer)
    }

    @VisibleForTesting
    fun checkObservable(accountID: String, secret: String): Observable<Backend.Token> = Observable.create(
            object : ObservedBackendProvider<Backend.Token>(context) {
                override val description = "Checking link usage"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
                    // One function per request, and its result comes back under
                    // ACCOUNT_CHECK_USAGE, which onSuccess reads.
                    return builder.add(AccountFunction.Check(accountID, secret))
                }

                override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
                    // Only the first element of the result list is examined. A missing body, a
                    // missing key or a value that is not a list ends here without any event.
                    response.body()?.get(UnifiedBackendRequest.Builder.Function.ACCOUNT_CHECK_USAGE)
                            ?.let { it as? List<*> }
                            ?.let { it.firstOrNull() as BackendFunctionResult? }
                            ?.let {
                                // An ApiError becomes an error event. A Token is stored before it
                                // is emitted, so an observer reading ACCOUNT_TOKEN in onNext
                                // already sees the new value. Other result types are dropped
                                // silently.
                                when (it) {
                                    is Errors.ApiError -> observer.tryOnError(it)
                                    is Backend.Token -> {
                                        Preferences.ACCOUNT_TOKEN.setValue(context, it.userToken)
                                        observer.onNext(it)
                                    }
                                    else -> Unit
                                }
                            }
                }
            })

    fun create(observer: Observer<Backend.AccountCreation>, firstname: String, lastname: String, email: String, pintag: String) {
        // Same threading as check. Storing the returned credentials happens in
        // AccountCreationBackendProvider.
        createObservable(firstname, lastname, email, pintag)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe { Timber.v("Creating account '%s' for %s", pintag, email) }
                .subscribe(observer)
    }

    /**
     * The ACCOUNT_ADD result is read by the shared provider, which stores the email given here
     * rather than any email echoed by the server.
     */
    @VisibleForTesting
    fun createObservable(firstname: String, lastname: String, email: String, pintag: String):
            Observable<Backend.AccountCreation> = Observable.create(
            object : AccountCreationBackendProvider(
                    context,
                    UnifiedBackendRequest.Builder.Function.ACCOUNT_ADD,
                    email
            ) {
                override val description = "Creating account"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) =
                        builder.add(AccountFunction.Add(firstname, lastname, email, pintag))
            })

    /**
     * The elvis builds the delete request only when firstMissingPreference returns null, meaning
     * the id, token and secret are all non-blank, which is what makes the three non-null
     * assertions hold. Otherwise the observer gets an IllegalStateException naming the first
     * missing preference, for example the token preference when the id is set but the token is
     * blank.
     */
    fun delete(observer: Observer<Boolean>) {
        (firstMissingPreference()?.let { Observable.error(IllegalStateException("Missing ${it.name}")) } ?:
                deleteObservable(
                        accountValues[Preferences.ACCOUNT_ID]?.value!!,
                        accountValues[Preferences.ACCOUNT_TOKEN]?.value!!,
                        accountValues[Preferences.ACCOUNT_SECRET]?.value!!
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    // The id logged here is the cached lazy value, the same one used to build the
                    // request.
                    accountValues[Preferences.ACCOUNT_ID]?.value
                            ?.let { Timber.v("Deleting account '%s'", it) }
                }
                .subscribe(observer)
    }

    @VisibleForTesting
    fun deleteObservable(accountID: String, token: String, secret: String): Observable<Boolean> =
            Observable.create(object : ObservedBackendProvider<Boolean>(context) {
                override val description = "Delete account"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) =
                        builder.add(AccountFunction.Delete(accountID, token, secret))

                override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
                    // Unlike check, every element of the list is handled, so each deletion result
                    // in it is emitted.
                    response.body()?.get(UnifiedBackendRequest.Builder.Function.ACCOUNT_DELETE)
                            ?.let { it as? List<*> }
                            ?.forEach {
                                when (it) {
                                    is Errors.ApiError -> observer.tryOnError(it)
                                    is Backend.AccountDeletion -> {
                                        // Local credentials are wiped only when the server reports
                                        // deleted. The flag is emitted in both cases, so false
                                        // means the account and its local data remain.
                                        if (it.deleted) {
                                            listOf(
                                                    Preferences.ACCOUNT_ID,
                                                    Preferences.ACCOUNT_EMAIL,
                                                    Preferences.ACCOUNT_TOKEN,
                                                    Preferences.ACCOUNT_SECRET
                                            ).forEach { it.remove(context) }
                                        }

                                        observer.onNext(it.deleted)
                                    }
                                }
                            }
                }
            })

    /**
     * Same precondition and error path as delete: a blank id, token or secret yields an error
     * naming it instead of a request.
     */
    fun get(observer: Observer<Backend.Account>) {
        (firstMissingPreference()?.let { Observable.error(IllegalStateException("Missing ${it.name}")) } ?:
                getObservable(
                        accountValues[Preferences.ACCOUNT_ID]?.value!!,
                        accountValues[Preferences.ACCOUNT_TOKEN]?.value!!,
                        accountValues[Preferences.ACCOUNT_SECRET]?.value!!
                ))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    accountValues[Preferences.ACCOUNT_ID]?.value
                            ?.let { Timber.v("Getting account '%s'", it) }
                }.subscribe(observer)
    }

    @VisibleForTesting
    fun getObservable(accountID: String, token: String, secret: String): Observable<Backend.Account> =
            Observable.create(object : ObservedBackendProvider<Backend.Account>(context) {
                override val description = "Getting account"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) =
                        builder.add(AccountFunction.Get(accountID, token, secret))

                override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
                    // These are eager list operations, so every ApiError in the list is reported
                    // before any Account is emitted.
                    response.body()
                            ?.get(UnifiedBackendRequest.Builder.Function.ACCOUNT_GET)
                            ?.let { it as? List<*> }
                            ?.onEach { if (it is Errors.ApiError) observer.tryOnError(it) }
                            ?.filterIsInstance<Backend.Account>()
                            ?.forEach { incoming ->
                                // The locally stored email replaces the incoming one; an incoming email other than
                                // "false" marks the email as set and is stored locally.
                                (Preferences.ACCOUNT_EMAIL.getString(context)).let { email ->
                                    observer.onNext(incoming.copy(
                                            email = email!!,
                                            emailSet = incoming.email != "false"
                                    ))
                                    // This runs after onNext, so the emitted account carries the
                                    // email stored before this response. With "a@x" stored and
                                    // "b@y" incoming, the observer gets "a@x" with emailSet true,
                                    // and "b@y" is stored afterwards. With "false" incoming it
                                    // gets "a@x" with emailSet false, and the stored value stays.
                                    incoming.email.takeUnless { it == "false" }
                                            ?.let { Preferences.ACCOUNT_EMAIL.setValue(context, incoming.email) }
                                }
                            }
                }
            })

    /**
     * Logs in by email alone. On success the shared provider stores the returned id and secret and
     * this email, exactly as create does.
     */
    fun login(observer: Observer<Backend.AccountCreation>, email: String) {
        loginObservable(email)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    Timber.v("Logging into account '%s'", email)
                }.subscribe(observer)
    }

    @VisibleForTesting
    fun loginObservable(email: String): Observable<Backend.AccountCreation> = Observable.create(

            object : AccountCreationBackendProvider(
                    context,
                    UnifiedBackendRequest.Builder.Function.ACCOUNT_LOGIN,
                    email
            ) {
                override val description = "Log into account"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) =
                        builder.add(AccountFunction.Login(email))
            })

    /**
     * Unlike delete and get, the credentials are read straight from preferences on each call, and
     * the stored email replaces the one in the passed account before sending. If the email, token
     * or secret is null, the observer gets an error and nothing is sent. The server's reply is
     * then rewritten to carry the caller's email, with emailSet true unless the server sent
     * "false".
     */
    fun alter(observer: Observer<Backend.Account>, account: Backend.Account) {
        val email = Preferences.ACCOUNT_EMAIL.getString(context)
        val token = Preferences.ACCOUNT_TOKEN.getString(context)
        val secret = Preferences.ACCOUNT_SECRET.getString(context)

        (if (listOf(email, token, secret).any { it == null }) Observable.error(IllegalStateException("Mandatory Account data missing"))
        else alterObservable(Backend.AccountModification(account.copy(email = email!!), token, secret)))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext {
                    // Runs once per Account the server returns, so the image of the passed
                    // account, not of the response, is cached, and only after a successful update.
                    // An account without an image skips caching.
                    account.image?.let {
                        DataHub.getDataHub(context).cacheDatabase.writableDatabase.let { writer ->
                            val cacher = ImageProvider.ImageCacher.AccountImage(context, writer, Image.Type.ACCOUNT)
                            // The cache entry is keyed by the account id converted with toInt.
                            cacher.update(it.value, account.id.toInt())
                        }
                    }
                }.map { incoming ->
                    incoming.copy(email = account.email, emailSet = incoming.email != "false")
                }.subscribe(observer)
    }

    @VisibleForTesting
    fun alterObservable(account: Backend.AccountModification): Observable<Backend.Account> =
            Observable.create(object : ObservedBackendProvider<Backend.Account>(context) {
                override val description = "Updating account"

                override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) =
                        builder.add(AccountFunction.Update(account))

                override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
                    // In list order, every Account in the ACCOUNT_MODIFY list is emitted and every
                    // ApiError is reported. Other entries are ignored.
                    response.body()
                            ?.get(UnifiedBackendRequest.Builder.Function.ACCOUNT_MODIFY)
                            ?.let { it as? List<*> }
                            ?.forEach { incoming ->
                                when (incoming) {
                                    is Errors.ApiError -> observer.tryOnError(incoming)
                                    is Backend.Account -> observer.onNext(incoming)
                                }
                            }
                }
            })

    /**
     * Returns the first preferences from [accountValues] with a missing or blank value, null if none found
     */
    private fun firstMissingPreference(): Preferences? = accountValues
            .filter { it.value.value.isNullOrBlank() }.keys.firstOrNull()

    abstract class AccountFunction {
        class Add(firstname: String, lastname: String, email: String, pintag: String) : UnifiedBackendRequest
        .BackendFunction<AccountFunction.Add.Param>(
                UnifiedBackendRequest.Builder.Function.ACCOUNT_ADD,
                Param(firstname, lastname, email, pintag)) {

            @Keep
            data class Param(
                    val firstname: String,
                    val lastname: String,
                    val email: String,
                    val pintag: String
            ) : BackendFunctionParameters()
        }

        // Sends the id and the shared secret but no user token, since this call is the one that
        // yields the token.
        class Check(accountID: String, secret: String) : UnifiedBackendRequest.BackendFunction<Check.Param>(
                UnifiedBackendRequest.Builder.Function.ACCOUNT_CHECK_USAGE,
                Param(accountID, secret)) {

            @Keep
            data class Param(
                    @SerializedName("account_id") val accountID: String,
                    val sharedSecret: String
            ) : BackendFunctionParameters()
        }

        // The Param constructor order differs from this class's (token, secret, id versus id,
        // token, secret), and the arguments are passed by position in that order. Reordering
        // either side would silently swap values, since all three are Strings.
        class Delete(accountID: String, token: String, secret: String) : UnifiedBackendRequest.BackendFunction<Delete.Param>(
                UnifiedBackendRequest.Builder.Function.ACCOUNT_DELETE,
                Param(token, secret, accountID)) {

            @Keep
            data class Param(
                    val userToken: String,
                    val sharedSecret: String,
                    @SerializedName("account_id") val accountID: String
            ) : BackendFunctionParameters()
        }

        // Same three values as Delete, but here Param takes them in the same order as the
        // constructor.
        class Get(accountID: String, token: String, secret: String) : UnifiedBackendRequest
        .BackendFunction<Get.Param>(
                UnifiedBackendRequest.Builder.Function.ACCOUNT_GET,
                Param(
                        accountID,
                        token,
                        secret)) {

            @Keep
            data class Param(
                    @SerializedName("account_id") val accountID: String,
                    val userToken: String,
                    val sharedSecret: String
            ) : BackendFunctionParameters()
        }

        // The only account call that needs no stored credential, only the email.
        class Login(email: String) : UnifiedBackendRequest.BackendFunction<Login.Param>(
                UnifiedBackendRequest.Builder.Function.ACCOUNT_LOGIN,
                Param(email)) {

            @Keep
            data class Param(
                    val email: String
            ) : BackendFunctionParameters()
        }

        // The AccountModification itself is the parameter object for ACCOUNT_MODIFY, so its
        // fields, including token and secret, are what gets sent.
        class Update(account: Backend.AccountModification) : UnifiedBackendRequest
        .BackendFunction<Backend.AccountModification>(UnifiedBackendRequest.Builder.Function.ACCOUNT_MODIFY, account)
    }

    /**
     * Shared response handling for create and login. The two differ only in their request and in
     * responseKey, the Function under which the result list is read.
     */
    private abstract class AccountCreationBackendProvider(
            context: Context,
            private val responseKey: UnifiedBackendRequest.Builder.Function,
            private val email: String
    ) :
            ObservedBackendProvider<Backend.AccountCreation>(context) {

        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            // Only the first list entry counts. An empty list gives null, which, like any type
            // other than ApiError or AccountCreation, ends in an IllegalStateException naming
            // responseKey. A missing body or key, or a value that is not a list, produces no event
            // at all.
            response.body()?.get(responseKey)
                    ?.let { it as? List<*> }
                    ?.let { list ->
                        when (val result = list.firstOrNull() as BackendFunctionResult?) {
                            is Errors.ApiError -> observer.tryOnError(result)
                            is Backend.AccountCreation -> {
                                // The id and secret come from the response and the email from the
                                // request. No token is set here, so it keeps its old value until
                                // check stores one.
                                Preferences.ACCOUNT_ID.setValue(context, result.id)
                                Preferences.ACCOUNT_EMAIL.setValue(context, email)
                                Preferences.ACCOUNT_SECRET.setValue(context, result.secret)

                                observer.onNext(result)
                            }
                            else -> observer.tryOnError(IllegalStateException("No proper API response from API method '${responseKey.getName()}'"))
                        }
                    }
        }
    }
}
