/*
 * Reads a guide's floors and floor map paths from the local cache on the io scheduler and reports
 * them to a caller's Observer. loadFloorList runs FloorCacheProvider, which queries the map table
 * and emits one Frontend.Floor per row. It then gathers those floors into one list and forwards
 * the subscription, the result or the error. loadMapFilePath emits a map file's path only if that
 * file exists. Both methods return at once, and results arrive on an io thread.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.google.common.base.Preconditions
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

@Keep
class FloorListProvider(
        private val context: Context
) {

    @Keep
    fun loadFloorList(observer: Observer<List<Frontend.Floor>>, guideID: Long) {
        Timber.i("Loading floor list for Guide %d.", guideID)
        // Load floor list from local cache.
        Observable
                .create(FloorCacheProvider({ DataHub.getDataHub(this.context).cacheDatabase.readableDatabase },
                        guideID, context))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .toList()
                .subscribe(object : SingleObserver<List<Frontend.Floor>> {

                    override fun onError(e: Throwable) {
                        Timber.tag(FloorListProvider::class.java.simpleName)
                            .e(e, "Error while loading floor list")
                        observer.onError(e)
                    }

                    override fun onSubscribe(d: Disposable) {
                        observer.onSubscribe(d)
                    }

                    override fun onSuccess(t: List<Frontend.Floor>) {
                        Timber.tag(FloorListProvider::class.java.simpleName)
                            .i("Successfully load %d floor(s).", t.size)
                        observer.onNext(t)
                        observer.onComplete()
                    }

                })
    }

    /**
     * Emits the path of a floor's map file when the file is in the cache, else completes empty.
     */
    @Keep
    fun loadMapFilePath(observer: Observer<String>, guideID: Long, floor: Int) {
        // A null from the callable makes the Maybe complete empty, so the observer then gets
        // onComplete with no onNext.
        Maybe.fromCallable<String> { CacheUtils.getMapFile(context, guideID, floor).takeIf { it.exists() }?.absolutePath }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .toObservable()
                .subscribe(observer)
    }

    @VisibleForTesting
    class FloorCacheProvider(
            val database: () -> SQLiteDatabase,
            val guideID: Long,
            val context: Context,
    ) : ObservableOnSubscribe<Frontend.Floor> {

        override fun subscribe(observer: ObservableEmitter<Frontend.Floor>) {
            // Must not run on the main thread.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Querying local cache for floors.")
            val database = this.database()
            val cursors = mutableListOf<Cursor>()
            try {
                val databases = Databases(database)
                // A missing table is not an error: the source completes with no floors, giving the
                // caller an empty list.
                if (databases.areTablesPresent(Tables.Guide.Map.tableName)) {
                    val cursor =
                            database.query(Tables.Guide.Map.tableName, null, "guide_id = @gid",
                                    arrayOf(this.guideID.toString()), null, null, "floor")
                    cursors.add(cursor)
                    while (cursor.moveToNext()) {
                        Cursors(cursor).also {
                            val name = it.getString("floor_name")
                            val ordinal = it.getInt("floor")
                            // If name is empty, use default.
                            observer.onNext(Frontend.Floor(ordinal,
                                    if (name.isEmpty()) Utils.getFloorLabel(this.context, ordinal)
                                    else name))
                        }
                    }
                }
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for floors.")
                // tryOnError drops the error instead of passing it to the global handler when the
                // subscriber has already disposed.
                observer.tryOnError(e)
            } finally {
                // Close all cursors.
                cursors.forEach {
                    if (!it.isClosed) {
                        it.close()
                    }
                }
            }
        }

    }

}
