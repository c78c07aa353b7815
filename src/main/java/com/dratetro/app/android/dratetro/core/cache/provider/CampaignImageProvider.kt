/*
 * Restricts ImageCacheProvider's image query to one campaign of one guide, covering both campaign
 * and campaign panorama images.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

internal class CampaignImageProvider(database: () -> SQLiteDatabase, type: Image.Type, private val guideID : Int, private val campaignID: Int) : ImageCacheProvider(database, type, listOf(Image.Type.CAMPAIGN,Image.Type.CAMPAIGN_PANORAMA), listOf(com.dratetro.app.android.dratetro.base.persistence.database.Tables.Campaign.Image))
{
    override val join = "INNER JOIN ${com.dratetro.app.android.dratetro.base.persistence.database.Tables.Campaign.Image.tableName} AS ci ON (ci.image_id = i.id)"

    private val where4 = "${super.where} AND ci.guide_id = @gid AND ci.campaign_id = @cid"

    private val selectionArguments4 = super.selectionArguments.apply {
        add(guideID.toString())
        add(campaignID.toString())
    }

    /**
     * Returns the condition fixed at construction, so later changes to the base where are not
     * picked up.
     */
    override val where
        get() = where4

    override val selectionArguments
        get() = selectionArguments4

    /**
     * Freshness comes from the campaign link row's updated column.
     */
    override val timestampColumn = "ci.updated"
}
