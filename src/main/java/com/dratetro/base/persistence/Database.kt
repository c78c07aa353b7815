/*
 * Abstracts SQL access into cursor-returning queries and statements that return nothing.
 */
package com.dratetro.base.persistence

interface Database {
    fun query(query: String, arguments: List<String>?): KCursor

    fun state(statement: String)
}
