/*
 * Function object returning its non-null argument unchanged, typed as Any for pass-through
 * mapping.
 */
package com.reactlibrary

object IdentityFunction : (Any) -> Any {

    override fun invoke(it: Any): Any {
        return it
    }

}
