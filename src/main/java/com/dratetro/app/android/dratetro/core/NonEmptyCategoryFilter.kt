/*
 * Predicate that keeps only categories whose destination list has at least one entry.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Frontend

internal object NonEmptyCategoryFilter : (Frontend.Category) -> Boolean {

    override fun invoke(cat: Frontend.Category): Boolean =
            !cat.destinations.isEmpty()

}
