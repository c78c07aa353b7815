/*
 * Restricts ImageCacheProvider's image query to images linked to one asset, joining the asset
 * image table by image id.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

internal class AssetImageProvider(database: () -> SQLiteDatabase, type: Image.Type, private val asset: Backend.AssetImageRetrieverWrapper) : ImageCacheProvider(database, type, listOf(Image.Type.ASSET), listOf(Tables.Asset.Image))
{
    override val join = "INNER JOIN ${Tables.Asset.Image.tableName} AS ahi ON (ahi.image_id = i.id)"

    private val where2 = "${super.where} AND ahi.asset_alias = @aid"

    /**
     * apply appends the alias to the base argument list and returns that same list, so base
     * arguments keep their positions.
     */
    private val selectionArguments3 = super.selectionArguments.apply {
        add(asset.assetAlias)
    }

    override val where
        get() = where2

    override val selectionArguments
        get() = selectionArguments3

    /**
     * Freshness comes from the asset link row's updated column.
     */
    override val timestampColumn = "ahi.updated"
}
