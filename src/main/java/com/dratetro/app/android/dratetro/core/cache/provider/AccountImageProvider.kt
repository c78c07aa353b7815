/*
 * Restricts ImageCacheProvider's image query to images linked to one account, through the account
 * image table.
 */
package com.dratetro.app.android.dratetro.core.cache.provider

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.base.data.Image
import net.sqlcipher.database.SQLiteDatabase

internal class AccountImageProvider(database: () -> SQLiteDatabase, type: Image.Type, private val account: Backend.AccountImageRetrieverWrapper) : ImageCacheProvider(database, type, listOf(Image.Type.ACCOUNT), listOf(Tables.Account.Image))
{
    override val join = "INNER JOIN ${Tables.Account.Image.tableName} AS thi ON (thi.image_id = i.id)"

    private val where2 = "${super.where} AND thi.account_id = @aid"

    /**
     * apply adds to the list the base getter returns and yields that same list, so the account id
     * comes last, after the base arguments.
     */
    private val selectionArguments2 = super.selectionArguments.apply {
        add(account.accountId.toString())
    }

    /**
     * Both overrides return values computed once at construction from the base where and
     * arguments.
     */
    override val where
        get() = where2

    override val selectionArguments
        get() = selectionArguments2

    /**
     * Freshness is read from the link row's updated column, not from the image row.
     */
    override val timestampColumn = "thi.updated"
}
