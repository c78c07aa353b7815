/*
 * Sets each campaign's subscribed flag from the time realm table, then emits the updated
 * campaigns. The campaign objects are changed in place, not copied.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.base.data.FrontEndCampaign

import io.reactivex.Observable
import io.reactivex.ObservableSource

import net.sqlcipher.database.SQLiteDatabase

internal class CampaignSubscriptionMapper(private val databaseProvider: () -> SQLiteDatabase) : (Set<FrontEndCampaign>) -> ObservableSource<out FrontEndCampaign> {
    override fun invoke(p1: Set<FrontEndCampaign>): ObservableSource<out FrontEndCampaign> {
        // All rows are read eagerly while mapping, before any subscriber receives an item; an
        // empty set gives an observable that emits nothing.
        return Observable.fromIterable(p1.map {
            // The database provider is called again for each campaign, and the row is matched on
            // the campaign's trigger ID.
            it.subscribed = Databases(databaseProvider()).singleBooleanValue(
                    Tables.Campaign.Realm.Time.tableName,
                    "subscribed",
                    "id = @tid",
                    it.triggerID.toString()
            )

            it
        })
    }
}
