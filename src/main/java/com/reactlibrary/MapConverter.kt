/*
 * Function object converting any non-null value to a map via Utils.toMap.
 */
package com.reactlibrary

object MapConverter : (Any) -> Any? {

    override fun invoke(it: Any): Any? {
        return Utils.toMap(it)
    }

}
